package ru.zenrenix.www.misc;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;

/**
 * The driver's orders of one day as the server sent them: the day (unix time), the orders and the
 * sum of the completed ones.
 */
public class OrdersHistoryList {
	private static final int DAY_SEC = 24 * 60 * 60;

	private final ArrayList<OrderListItem> list;
	private final int time;
	private final float sum;

	/**
	 * The list is copied, since the sender fills its list again with the next day.
	 */
	public OrdersHistoryList(ArrayList<OrderListItem> list, int time, float sum) {
		this.list = new ArrayList<OrderListItem>(list);
		this.time = time;
		this.sum = sum;
	}

	public int getTime() {
		return time;
	}

	public float getSum() {
		return sum;
	}

	public int size() {
		return list.size();
	}

	/** Null when the index is outside the list. */
	public OrderListItem getByIndex(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public int getPrevDayTime() {
		// A fixed 86400 s step: e.g. time 172800 gives 86400 here and 259200 for the next day.
		return time - DAY_SEC;
	}

	public int getNextDayTime() {
		return time + DAY_SEC;
	}
}
