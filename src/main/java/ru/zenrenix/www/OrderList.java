package ru.zenrenix.www;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The orders of one list: a park (its id), the pseudo-parks (-1 outside parks, -2 free prior,
 * -3 my prior, -4 queue, -5 requested) or the parts of a combined order (0).
 */
public class OrderList implements Serializable {
	private final int parkId;
	private ArrayList<OrderListItem> list = new ArrayList<OrderListItem>();

	public OrderList(int parkId) {
		this.parkId = parkId;
	}

	public int getParkId() {
		return parkId;
	}

	public ArrayList<OrderListItem> getList() {
		return list;
	}

	/**
	 * The list keeps its own copy, since the sender fills its list again with the next message.
	 */
	public void setList(ArrayList<OrderListItem> newList) {
		// Only the references are copied, so the items themselves stay shared with the sender's
		// list.
		list = new ArrayList<OrderListItem>(newList);
	}

	/**
	 * In the server's sort order (OrderListItem compares by distance or by pickup time).
	 */
	public void sort() {
		// OrderListItem serves as its own comparator, so a fresh instance is made on each call.
		Collections.sort(list, new OrderListItem());
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public void clear() {
		list.clear();
	}

	public void add(OrderListItem item) {
		list.add(item);
	}

	/**
	 * The items are added by reference and end up shared between both lists.
	 */
	public void addAll(OrderList other) {
		list.addAll(other.getList());
	}

	/** Null when the index is outside the list. */
	public OrderListItem getByIndex(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public OrderListItem getByID(int id) {
		return getByID(list, id);
	}

	public boolean isExist(int id) {
		return getByID(id) != null;
	}

	/**
	 * True when newList is not this list: an order came, or an order left that the driver did not
	 * reject himself (those in rejected).
	 */
	public boolean isChanged(ArrayList<OrderListItem> newList, ArrayList<OrderListItem> rejected) {
		// The check runs both ways: first orders new to this list, then orders gone from newList.
		// Only ids are compared, so an order whose data changed under the same id does not count
		// as a change.
		for (OrderListItem item : newList) {
			if (!isExist(item.id))
				return true;
		}
		for (OrderListItem item : list) {
			// An order that left newList still counts as unchanged when it is found in rejected.
			if (getByID(newList, item.id) == null && getByID(rejected, item.id) == null)
				return true;
		}
		return false;
	}

	/**
	 * True when newList holds an order waiting for the driver's confirmation that this list does
	 * not hold yet.
	 */
	public boolean isHasNewUnConfirmed(ArrayList<OrderListItem> newList) {
		for (OrderListItem item : newList) {
			// An order that is already in this list does not count, even if it became unconfirmed
			// only now.
			if (item.isUnConfirmed() && !isExist(item.id))
				return true;
		}
		return false;
	}

	/**
	 * The search is linear, and when ids repeat, the first match wins.
	 */
	private static OrderListItem getByID(ArrayList<OrderListItem> orders, int id) {
		for (OrderListItem item : orders) {
			if (item.id == id)
				return item;
		}
		return null;
	}
}
