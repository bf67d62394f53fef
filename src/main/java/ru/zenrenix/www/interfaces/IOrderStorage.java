/*
 * Contract for storing OrderBox orders by integer id, with save, load-all, count, existence check
 * and removal.
 */
package ru.zenrenix.www.interfaces;

import java.util.ArrayList;

import ru.zenrenix.www.misc.OrderBox;

public interface IOrderStorage {
	int getOrdersCount();
	boolean removeOrder(int orderId, boolean all);
	boolean orderExists(int orderId);
	boolean saveOrder(OrderBox order);
	ArrayList<OrderBox> loadOrders();
}
