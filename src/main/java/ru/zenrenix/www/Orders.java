/*
 * Keeps the driver app's order state in static fields. That state covers the order lists keyed by
 * park id (-3 for prior orders, -4 for the queue, -5 read for request orders), the current order,
 * the confirm, accept and at-place times kept in orderTimes.xml, and one countdown timer. Server
 * updates arrive through setParkingOrderList, setCurrentOrder and setRoute, which refresh the kept
 * lists, message the Handler registered for the park and close an order screen whose order
 * vanished. Driver actions (getOrder, confirmOrder, atPlace, the fast buttons) send requests
 * through Network and register a reply handler that sets the current order and moves the taximeter
 * state. The rest builds the order card texts, shown only where the server settings allow, and
 * polls or subscribes to park order lists.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.MarketsStorage.Market;
import ru.zenrenix.www.MarketsStorage;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.Enums.OrderViewActEnum;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.CombinedOrdersAct;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.DialogMsg.IDialogThreeListener;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Everything but the three instance fields is static, so all screens share one set of lists, one
 * current order and one timer.
 */
public class Orders {
	// Network and the order screens reach these through instance: whether the driver may refuse
	// his prior orders, how many orders his queue may take, and the server's answer to putting an
	// order in it (0 added, 1 and 2 two refusals).
	public static Orders instance = new Orders();
	public int queueOrdersCount;
	public int setOrderInQueueResult;
	private boolean canRefusePreOrder;

	/**
	 * setOrdersSortType also pushes ByDistance into ServerSettings, which getText and the fast
	 * button code read through isSortedByDistance.
	 */
	public enum OrdersSortType {
		BySourceTime, ByDistance
	}

	// the order of the orders lists, as the server sets it
	public static OrdersSortType sOrdersSortType = OrdersSortType.BySourceTime;

	/**
	 * Park id of the last list set through setParkingOrderList other than -3 and -4; getOrderById,
	 * the default branch of getOrderByTypeAndIndex and the car check in getText all use it.
	 */
	static int currentParkId;

	/**
	 * One-shot: setOrdersHistoryList sends it message 0 and then drops it, so each history request
	 * must register its handler again.
	 */
	private static Handler ordersHistoryHandler;
	private static OrdersHistoryList ordersHistoryList;
	/**
	 * Park whose orders are polled or subscribed to, 0 for none; startRequestOrder,
	 * stopRequestOrder, clearRequestOrderParkId and the unsubscribe timer move it.
	 */
	private static int requestOrderParkId;
	/**
	 * Polling timer used when order subscriptions are off; startRequestOrder builds a new one per
	 * park and stops the old one first.
	 */
	private static EverySecTimer requestOrdersTimer;

	/**
	 * Order the driver confirmed, with the server time in milliseconds by which he promised to
	 * arrive; id 0 means the time applies to any order (see getLastConfirmOrderSeconds).
	 */
	private static int lastConfirmOrderId;
	/**
	 * 0 when the order was taken by time, since its pickup time then counts instead.
	 */
	private static long lastConfirmOrderTime;
	/**
	 * Promised minutes for lastConfirmOrderId, -1 when none; not written to orderTimes.xml, so it
	 * reads -1 after loadOrderTimes until the next confirm.
	 */
	private static int lastConfirmOrderMinutes = -1;
	/**
	 * Accept stamp on the local clock; getLastAcceptOrderTime fills it with the current time when
	 * it is 0 for this id.
	 */
	private static int lastAcceptOrderId;
    private static long lastAcceptOrderTime;
    /** last time Accept Order Time by Server. UTC millisecond */
    private static long lastAcceptServerOrderTime;
	/**
	 * At-place id and local time, saved with the other times on each change.
	 */
	private static int lastAtPlaceOrderId;
	private static long lastAtPlaceOrderTime;
	/**
	 * Order taken with a fast button while the accept button is in use; checkNeedCloseOrderViewAct
	 * and isNeedAtPlace read it, and it is persisted.
	 */
	private static int usedAcceptButtonOrderId;
	/**
	 * Order taken with 0 minutes; not persisted. Both button ids go back to -1 when the current
	 * order is cleared.
	 */
	private static int usedAtPlaceButtonOrderId;
	/**
	 * Minute choices from the server; starts empty so getMinutesTemplatesSize gives 0 and
	 * getLastMinutesTemplates gives 0 before any arrive.
	 */
	private static int[] minutesTemplates = new int[0];
	private static boolean enableRefuseAfterConfirm = true;

	/**
	 * One OrderList per park id, made on first request by getParkingOrderList and then reused.
	 */
	private static SparseArray<OrderList> orderListMap = new SparseArray<OrderList>();
	/**
	 * At most one Handler per park; it gets an empty message whose what is the park id when that
	 * park's list is set.
	 */
	private static SparseArray<Handler> parkOrdersHandlerMap = new SparseArray<Handler>();
	/**
	 * Items only ever added here; passed to OrderList.isChanged when the queue is compared.
	 */
	private static ArrayList<OrderListItem> rejectOrderListItems = new ArrayList<OrderListItem>();

	/**
	 * Single countdown; each set*TimerSettings stops the previous one before making its own, so
	 * only one state timer runs.
	 */
	private static EverySecTimer timer;
	/**
	 * Seconds to answer a new order, already reduced by 3 in setTimeoutNewOrder; 0 means no
	 * countdown.
	 */
	private static int timeoutNewOrder;
	/** New order receiving time. || UTC millisecond */
	private static long newOrderTime;

	/**
	 * Always a clone of what setCurrentOrder received, so later edits to the caller's item do not
	 * reach it.
	 */
	private static OrderListItem currentOrder;

	/**
	 * Given to the unsubscribe timer, which stopRequestOrder starts to drop a park's subscription
	 * later rather than at once.
	 */
	private static final int UN_SUBSCRIBE_ORDERS_TIME = 60000;

	/**
	 * Fires once: it unsubscribes the pending park, clears requestOrderParkId and stops itself.
	 * startRequestOrder and stopRequestOrder also call onTick directly to unsubscribe at once.
	 */
	private static EverySecTimer unSubscribeOrdersTimer = new EverySecTimer(UN_SUBSCRIBE_ORDERS_TIME) {
		@Override
		public void onTick() {
			if (requestOrderParkId != 0) {
				Network.getInstance().sendUnSubscribeOrdersReq(requestOrderParkId);
				requestOrderParkId = 0;
			}
			stop();
		}
	};

	/**
	 * A second handler for the same park replaces the first.
	 */
	private static void addParkOrdersHandler(int parkId, @NotNull Handler handler) {
		parkOrdersHandlerMap.put(parkId, handler);
	}

	public static void deletParkOrdersHandler(int parkId) {
		parkOrdersHandlerMap.delete(parkId);
	}

	static void deletAllParkOrdersHandler() {
		parkOrdersHandlerMap.clear();
	}

	@Nullable
	public static OrderListItem getOrderByTypeAndIndex(Enums.OrderViewActEnum ovae, int index) {
		return switch (ovae) {
			case CurrentOrder, InsideOrder -> getCurrentOrder();
			case OrderHistory -> ordersHistoryList.getByIndex(index);
			case MyPreOrder -> getMyPriorOrdersList().getByIndex(index);
			case InQueueOrder -> getQueueOrderList().getByIndex(index);
			case RequestOrder -> getParkingOrderList(-5).getByIndex(index);
			case CombinedOrder -> {
				if (currentOrder != null) {
					yield getCurrentOrder().combinedOrders.getByID(index);
				}
				yield Core.getTaximeterData().getOrderData().combinedOrders.getByID(index);
			}
			default -> getParkingOrderList(currentParkId).getByIndex(index);
		};
	}

	/**
	 * Never returns null: an empty list is created and kept on first use, and later updates go
	 * into this same instance through setList.
	 */
	public static OrderList getParkingOrderList(int parkId) {
		if (orderListMap.get(parkId) == null)
			orderListMap.put(parkId, new OrderList(parkId));
		return orderListMap.get(parkId);
	}

	/**
	 * Unlike getParkingOrderList, creates nothing and returns null for a park that was never seen.
	 */
	public static OrderListItem getOrderByParkIdAndIndex(int parkId, int index) {
		OrderList orderList = orderListMap.get(parkId);
		return orderList != null ? orderList.getByIndex(index) : null;
	}

	public static OrderList getQueueOrderList() {
		return getParkingOrderList(-4);
	}

	public static OrderList getMyPriorOrdersList() {
		return getParkingOrderList(-3);
	}

	/**
	 * Goes through setParkingOrderList, so the park's handler is messaged and currentParkId moves
	 * to this park; the prior (-3) and queue (-4) lists are never cleared here.
	 */
	private static void clearParkingOrderList(int parkId) {
		if (parkId != -3 && parkId != -4)
			setParkingOrderList(new OrderList(parkId));
	}

	/**
	 * Sorts first so every list kept and shown follows sOrdersSortType. Then comes the queue
	 * check, the swap into the kept list, the next unconfirmed queue order, the park's handler and
	 * the open order screen.
	 */
	public static void setParkingOrderList(@NotNull OrderList orderList) {
		int parkId = orderList.getParkId();
		orderList.sort();
		ArrayList<OrderListItem> list = orderList.getList();

		// getQueueOrderList still holds the old queue here; both checks compare it with the new
		// one, so they must run before setList below replaces it.
		if (parkId == -4) {
			checkQueueOrderList(list);
			if (getQueueOrderList().isHasNewUnConfirmed(list))
				SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
		}

		// The passed OrderList is not kept; its list goes into the instance already held for the
		// park, so references from getParkingOrderList stay valid.
		getParkingOrderList(parkId).setList(list);
		if (parkId != -3 && parkId != -4)
			currentParkId = parkId;

		// Runs after setList so Core sees the new queue contents.
		if (parkId == -4)
			Core.checkAndShowNextNotConfirmOrderInQueue();

		Handler handler = parkOrdersHandlerMap.get(parkId);
		if (handler != null) {
			handler.sendEmptyMessage(parkId);
		}
		checkNeedCloseOrderViewAct(orderList);
	}

	/**
	 * Closes the open order screen when its order is gone from the list just set for the same
	 * park. Example: a park 7 screen on order 100 closes once a park 7 list without 100 arrives.
	 */
	private static void checkNeedCloseOrderViewAct(@NotNull OrderList orderList) {
		int orderId = Core.getOrderIdFromOrderViewAct();
		int parkId = Core.getParkIdFromOrderViewAct();

		// Orders the driver just confirmed, was at place on, or took with a fast button are
		// skipped, so their screen stays open.
		if (lastConfirmOrderId != orderId && lastAtPlaceOrderId != orderId && usedAcceptButtonOrderId != orderId && usedAtPlaceButtonOrderId != orderId) {
			if (orderList.getParkId() == parkId && orderId > 0 && !orderList.isExist(orderId)) {
				Core.closeOrderViewActivity();
				// The toast is shown only for park ids from -2 up, never for the prior (-3) or
				// queue (-4) lists.
				if (parkId >= -2) Core.showToast(R.string.you_no_time);
			}
		}
	}

	/**
	 * Shows a toast when the queue goes from empty to filled, or when isChanged reports a change,
	 * with the rejected items passed in.
	 */
	private static void checkQueueOrderList(@NotNull ArrayList<OrderListItem> list) {
		OrderList oldList = getQueueOrderList();
		if (oldList.isEmpty() && !list.isEmpty()) {
			Core.showToastLong(R.string.s_create_in_queue_order_list, -1);
		} else if (oldList.isChanged(list, rejectOrderListItems)) {
			Core.showToastLong(R.string.s_change_in_queue_order_list, -1);
			// An open queue screen on a confirmed order that is still in the new queue is closed.
			OrderListItem orderTmp = Core.getThisOrderFromOrderViewAct(OrderViewActEnum.InQueueOrder);
			if (orderTmp != null && orderTmp.isConfirmed() && list.contains(orderTmp)) {
				Core.closeOrderViewActivity();
			}
		}
	}

	@Nullable
	public static OrderListItem getOrderById(int orderId) {
		return getParkingOrderList(currentParkId).getByID(orderId);
	}

	static void addRejectOrderListItem(@NotNull OrderListItem orderListItem) {
		rejectOrderListItems.add(orderListItem);
	}

	public void setCanRefusePreOrder(boolean value) {
		canRefusePreOrder = value;
	}

	public boolean getCanRefusePreOrder() {
		return canRefusePreOrder;
	}

	/**
	 * Keeps the enum and the server setting in step; set both through this method.
	 */
	public static void setOrdersSortType(OrdersSortType type) {
		sOrdersSortType = type;
		ServerSettings.setSortedByDistance(type == OrdersSortType.ByDistance);
	}

	/**
	 * The state of the current order; the taximeter keeps it.
	 */
	public static Enums.OrderState getCurrentOrderState() {
		return Core.getTaximeterData().getOrderState();
	}

	public static void setCurrentOrderState(Enums.OrderState orderState) {
		Core.getTaximeterData().setOrderState(orderState);
	}

	/**
	 * The text of an order in the lists and in the new-order notification (the server's template
	 * filled from the order).
	 */
	public static String getOrderInfoText(OrderListItem orderListItem) {
		return orderListItem.getRowInfo();
	}

	public static OrderListItem getCurrentOrder() {
		return currentOrder;
	}

	/**
	 * The server's route of the current order: its points become the order's coordinates and
	 * route, as if the order came again with them.
	 */
	public static void setRoute(TMDriverClasses.MapPoint[] route) {
		if (currentOrder == null)
			return;
		try {
			OrderListItem order = (OrderListItem) currentOrder.clone();
			order.coords = route;
			order.configureRoute();
			setCurrentOrder(order);
		} catch (CloneNotSupportedException e) {
			Logger.error(e);
		}
	}

	/**
	 * Merges the new data into the current order, exports a changed route, stores a clone and
	 * updates the taximeter. Passing null clears the order.
	 */
	public static void setCurrentOrder(OrderListItem orderListItem) {
		StringBuilder changeText = new StringBuilder();
		// True when there was no order before, so the first order's route is always exported.
		boolean isNewRouteAcquired = currentOrder == null;

		if (currentOrder != null && orderListItem != null) {
	    	// The absent-client and combined flags are kept from the old copy, since incoming data
	    	// does not set them here.
	    	orderListItem.clientAbsent = currentOrder.clientAbsent;
	    	orderListItem.isCombinedOrders = currentOrder.isCombinedOrders;

			changeText = currentOrder.getChangeText(Core.getApplication(), orderListItem);
			isNewRouteAcquired = !currentOrder.route.equals(orderListItem.route);

			// marketCity carries over only when the incoming item is the same order.
			if (currentOrder.marketCity != null && currentOrder.id == orderListItem.id) {
				orderListItem.marketCity = currentOrder.marketCity;
			}
		}

		if (isNewRouteAcquired && orderListItem != null && orderListItem.route != null) {
			NavigatorManager.exportRoute(new RoutePoints(orderListItem.route), orderListItem.id);
        }

		if (orderListItem == null) {
			currentOrder = null;
		} else {
			// If cloning fails, currentOrder keeps its old value and the taximeter gets that old
			// order.
			try {
				currentOrder = (OrderListItem) orderListItem.clone();
			} catch (CloneNotSupportedException e) {
				Logger.error(e);
			}
		}

	    // Clearing resets both fast-button ids; the order is closed in Core only when the
	    // taximeter state is not a border state.
	    if (currentOrder == null) {
	    	usedAcceptButtonOrderId = -1;
	    	usedAtPlaceButtonOrderId = -1;
	    	if (!Core.getTaximeterData().getOrderState().isBorder())
	    		Core.closeOrder();
	    } else {
	    	Core.setOrderChangedDataInTaximeter(currentOrder, changeText);
	    }
	}
	
	/**
	 * Each tick reports the seconds left from calcConfirmTimer. At 0 or below with an order
	 * present, it closes the screen, stops, clears the order and sets state None. Example: timeout
	 * 30 is stored as 27, so 27 seconds after the order came the order is dropped.
	 */
	public static void setConfirmTimerSettings(final IOnTick iOnTick) {
		if (timer != null)
			timer.stop();
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				int takeTime = calcConfirmTimer();
				if (iOnTick != null && getCurrentOrder() != null)
					iOnTick.onTick(getCurrentOrder().id, takeTime);

				if (takeTime <= 0 && getCurrentOrder() != null) {
					Core.closeOrderViewActivity();
					stop();
					setCurrentOrder(null);
					Core.getTaximeterData().setOrderState(OrderState.None);
				}
			}
		};
		timer.startNow();
	}

	/**
	 * Only reports the seconds from calcAcceptTimer; it never stops itself or changes state.
	 */
	public static void setAcceptTimerSettings(final IOnTick iOnTick) {
		if (timer != null) timer.stop();
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				if (iOnTick != null && getCurrentOrder() != null)
					iOnTick.onTick(getCurrentOrder().id, calcAcceptTimer(currentOrder));
			}
		};
		timer.startNow();
	}

	/**
	 * Reports calcAtPlaceTimer and starts waiting once due, but only while the taximeter is not
	 * already waiting.
	 */
	public static void setAtPlaceTimerSettings(final IOnTick iOnTick) {
		if (timer != null) timer.stop();
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				int time = calcAtPlaceTimer(currentOrder);
				if (iOnTick != null && getCurrentOrder() != null)
					iOnTick.onTick(getCurrentOrder().id, time);

				if (!Core.getTaximeterData().getState().isWaiting() && currentOrder != null) {
					// With the start-waiting setting, prior orders start once their time is past
					// and others when the server flagged needStartWaiting; without it, any order
					// starts once its time is past.
					if (ServerSettings.isUseStartWaitingOrderState()) {
			    		if (currentOrder.isPrior) {
			    			if (time < 0) {
			    				startWaiting(currentOrder);
			    			}
			    		} else {
			    			if (currentOrder.needStartWaiting)
			    				startWaiting(currentOrder);
			    		}
			    	} else if (time < 0) {
			    		startWaiting(currentOrder);
			    	}
			    }
			}
		};
		timer.startNow();
	}

	public static int getTimeoutNewOrder() {
		return timeoutNewOrder;
	}

	/**
	 * Stores seconds minus 3, but leaves 0 as 0 so "no timeout" survives. Example: 30 becomes 27;
	 * newOrderTime marks the start on the local clock.
	 */
	public static void setTimeoutNewOrder(int sec) {
		timeoutNewOrder = sec;
		if (timeoutNewOrder != 0) timeoutNewOrder -= 3;
		newOrderTime = System.currentTimeMillis();
	}

	/**
	 * Ignored for an order other than the current one; with no current order it always applies.
	 */
	public static void setTimeoutNewOrder(int orderId, int sec) {
		if (getCurrentOrder() == null || orderId == getCurrentOrder().id)
			setTimeoutNewOrder(sec);
	}

	private static long getNewOrderTime() {
		return newOrderTime;
	}

	/**
	 * The pending history handler is messaged once and dropped.
	 */
	public static void setOrdersHistoryList(OrdersHistoryList ordersHistoryList) {
		Orders.ordersHistoryList = ordersHistoryList;
		if (ordersHistoryHandler != null) {
			ordersHistoryHandler.sendEmptyMessage(0);
			ordersHistoryHandler = null;
		}
	}

	public static void setOrdersHistory(ArrayList<OrderListItem> list, int time, float sum) {
		setOrdersHistoryList(new OrdersHistoryList(list, time, sum));
	}

	public static OrdersHistoryList getOrdersHistoryList() {
		return ordersHistoryList;
	}

	/**
	 * Reads the day after the loaded list, so a history list must be loaded first.
	 */
	public static void sendOrdersHistoryReqNextDay(final Handler orderHandler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getNextDayTime());
		ordersHistoryHandler = orderHandler;
    }

	/**
	 * Date 0 is passed for today. The Handler binds to the calling thread's Looper and opens the
	 * history screen when the list arrives.
	 */
	public static void sendOrdersHistoryReqToday(final Context context) {
		Network.getInstance().sendOrdersHistoryReq(0);
		ordersHistoryHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				OrderHistAct.show(context);
			}
		};
	}

	public static void sendOrdersHistoryReqDate(int date, final Handler orderHandler) {
		Network.getInstance().sendOrdersHistoryReq(date);
		ordersHistoryHandler = orderHandler;
    }

	public static void sendOrdersHistoryReqPrevDay(final Handler orderHandler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getPrevDayTime());
		ordersHistoryHandler = orderHandler;
    }

	/**
	 * Uses id 0, so getLastConfirmOrderSeconds applies this time to any order and
	 * isNotLastConfirmOrderTime returns false.
	 */
	public static void setLastConfirmOrder(long time) {
		setLastConfirmOrder(0, time);
	}

	/**
	 * The promised time is the order's own preTimeMsec.
	 */
	public static void setLastConfirmOrder(OrderListItem order) {
		setLastConfirmOrder(order.id, order.preTimeMsec);
	}

	/**
	 * The driver promised to be at the client in minutes (an unsigned byte on the wire); -1 takes
	 * a prior order "by time", which its pickup time counts (calcAcceptTimer), so no time is kept.
	 */
	public static void setLastConfirmOrder(int id, byte minutes) {
		// Example: minutes 15 sets now + 900000 ms; byte -56 is read as 200 through the 0xFF mask.
		// The minutes line must follow the call, which resets them to -1.
		setLastConfirmOrder(id, minutes == -1 ? 0 : Core.getServerCurrentTimeMillis() + (minutes & 0xFF) * 60000L);
		lastConfirmOrderMinutes = minutes == -1 ? -1 : minutes & 0xFF;
	}

	/**
	 * The minutes the driver promised for the order, -1 when none (another order, or taken "by
	 * time").
	 */
	public static int getLastConfirmOrderMinutes(int orderId) {
		return orderId == lastConfirmOrderId ? lastConfirmOrderMinutes : -1;
	}

	/**
	 * Resets the promised minutes, so the byte overload sets them afterwards; each call rewrites
	 * orderTimes.xml.
	 */
	private static void setLastConfirmOrder(int id, long confirmOrderTime) {
		lastConfirmOrderMinutes = -1;
		lastConfirmOrderId = id;
		lastConfirmOrderTime = confirmOrderTime;
		saveOrderTimes();
	}

	/**
	 * True only while another order holds the confirm slot; false when the slot is empty (id 0).
	 */
	public static boolean isNotLastConfirmOrderTime(int orderId) {
		return orderId != lastConfirmOrderId && lastConfirmOrderId != 0;
	}

	/**
	 * Seconds from server time until the promised arrival, negative once passed. Example: promise
	 * at now + 600000 gives 600. For another order the time is 0, so the result is minus the
	 * current server time in seconds.
	 */
	public static long getLastConfirmOrderSeconds(int orderId) {
		long time = orderId == lastConfirmOrderId || lastConfirmOrderId == 0 ? lastConfirmOrderTime : 0;
		return (time - Core.getServerCurrentTimeMillis()) / 1000;
	}

	private static void setUsedAcceptButton(int id) {
		usedAcceptButtonOrderId = id;
		saveOrderTimes();
	}

	/**
	 * Returns 0 for any other order. For this order a missing stamp becomes the current time in
	 * memory only, so the Accepted and AtPlace checks in startTimerByOrderState pass.
	 */
	public static long getLastAcceptOrderTime(int orderId) {
		if (orderId == lastAcceptOrderId) {
			if (lastAcceptOrderTime == 0)
				lastAcceptOrderTime = System.currentTimeMillis();
			return lastAcceptOrderTime;
		}
		else
			return 0;
	}
	
	/**
	 * Local clock despite the name; getEnableRefuseAfterConfirm measures the refuse window from
	 * it.
	 */
	private static void setAcceptServerOrderTime() {
		lastAcceptServerOrderTime = System.currentTimeMillis();
	}

	/**
	 * Needs a current order; it reads currentOrder.id.
	 */
	private static void setLastAcceptOrderTime() {
		setLastAcceptOrderTime(currentOrder.id);
	}

	public static void setLastAcceptOrderTime(int id) {
		lastAcceptOrderId = id;
		lastAcceptOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}

	public static void setLastAtPlaceOrderTime(int id) {
		lastAtPlaceOrderId = id;
		lastAtPlaceOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}

	public static void setMinutesTemplates(int[] times) {
		minutesTemplates = times;
	}

	public static int getMinutesTemplatesSize() {
		return minutesTemplates.length;
	}

	/**
	 * id must be below getMinutesTemplatesSize; the value is returned as text.
	 */
	public static String getMinutesTemplates(int id) {
		return minutesTemplates[id] + "";
	}

	static int getLastMinutesTemplates() {
		return minutesTemplates.length > 0 ? minutesTemplates[minutesTemplates.length - 1] : 0;
	}

	/**
	 * Задать флаг снятия с заказа после подтверждения
	 */
	public static void setEnableRefuseAfterConfirm(boolean state) {
		enableRefuseAfterConfirm = state;
	}

	/**
	 * Получить разрешение на снятие с заказа в данное вермя
	 */
	public static boolean getEnableRefuseAfterConfirm(OrderListItem orderContext) {
		// refuseTimeSec is the whole seconds since setAcceptServerOrderTime, or 0 when no order is
		// given.
		int refuseTimeSec = 0;
		if (orderContext != null){
			long currentTime = System.currentTimeMillis();
			refuseTimeSec = (int) (currentTime - lastAcceptServerOrderTime) / 1000;
		}

		// A server limit of 0 means no limit, a positive limit is a window, and a negative one
		// forbids refusal. Example: limit 60, accepted 45 s ago gives true; 75 s ago gives false.
		return enableRefuseAfterConfirm && (ServerSettings.getAllowOrderRefuseAfterConfirmSec() == 0
		|| (ServerSettings.getAllowOrderRefuseAfterConfirmSec() > 0 && (ServerSettings.getAllowOrderRefuseAfterConfirmSec()) > refuseTimeSec));
	}
	
	/**
	 * Проверка разрешения к отказу от заказом
	 * @param replyOrderId Отменяемый заказ
	 */
	public static boolean isCanRefuse(int replyOrderId) {
		// Reads as A || (B && C): refusal is allowed unless this is the order Core marked as
		// cancelled by the driver. Even then it is allowed when a different order is current.
		return Core.sDriverCancelOrderId != replyOrderId || getCurrentOrder() != null && replyOrderId != getCurrentOrder().id;
	}
	
	/**
	 * Builds the order card: warnings first, then label and value pairs in a fixed order. Most
	 * fields appear only when non-empty and either the order is an OEC order or the server's
	 * visibility setting allows them for this state and for the second-order flag.
	 */
	public static Spannable getText(OrderListItem orderItem, Context context, Enums.OrderState orderState, boolean isSecondOrder, boolean canOpenSessionOnWeb) {
		TwoTypesText twoTypeText = new TwoTypesText(context);

		if(orderState.equals(OrderState.Confirmed)) {
			twoTypeText.addWarning(context.getString(R.string.order_wait_accepted));
		}

		if(orderItem.isPersonalOrder) {
			twoTypeText.addWarning(context.getString(R.string.order_personal_from_customer));
		}

		// Shown only before the order is taken (state None) and when no web session can be opened.
		if(!orderItem.crewCanGetOrder && orderState.isNone() && !canOpenSessionOnWeb) {
			twoTypeText.addWarning(context.getString(R.string.order_crew_cant_get_order));
		}

		String clientSmsStateText = getClientSmsStatus(context, orderItem, orderState, isSecondOrder);
		if (clientSmsStateText != null) {
			twoTypeText.addFirst(context.getString(R.string.order_str_client_sms_status) + ":\n");
			twoTypeText.addSecond(clientSmsStateText + "\n\n");
		}

		String callBackToClientStateText = getCallBackToClientState(context, orderItem, orderState, isSecondOrder);
		if (callBackToClientStateText != null) {
			twoTypeText.addFirst(context.getString(R.string.order_str_call_back_to_client_state) + ":\n");
			twoTypeText.addSecond(callBackToClientStateText + "\n\n");
		}

		twoTypeText.addFirst(context.getString(R.string.order_str_feed) + ":\n");
		twoTypeText.addSecond(orderItem.getSourceAddress(orderState));
		// Distance is added to the pickup label only when lists sort by distance, the distance
		// rounds above 0, and the order is not yet accepted.
		if(ServerSettings.isSortedByDistance() && Utils.RoundSumm(orderItem.distFromCrew, 2) > 0 && orderState.isBeforeAccepted())
			twoTypeText.addFirstWithOneCarryInStart(orderItem.getDistFromCrewText());


		if (!orderItem.sourcePointDescription.equals(""))
			twoTypeText.addSecond("\n" + orderItem.sourcePointDescription);

		if((orderItem.isOECOrder() || ServerSettings.isVisibleCustomer(orderState, isSecondOrder)) && !Utils.isEmpty(orderItem.customer)) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_customer);
			twoTypeText.addSecond(orderItem.customer);
		}

		if(!Utils.isEmpty(orderItem.destAddress) && (orderItem.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState, isSecondOrder))) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_destination);
			twoTypeText.addSecond(orderItem.destAddress);

			if (!orderItem.destPointDescription.equals(""))
				twoTypeText.addSecond("\n" + orderItem.destPointDescription);
		}

		if(orderItem.isShowSourceTime) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_source_time);
			twoTypeText.addSecond(orderItem.getSourceTimeStr());
		}

		// Client-name visibility may come from a per-group rule (isClientNameVisible); the label
		// says legal or private person.
		if(!Utils.isEmpty(orderItem.counterName) && (orderItem.isOECOrder() || isClientNameVisible(orderState, orderItem.clientGroupId, isSecondOrder))) {
			twoTypeText.addFirstWithCarryColon(orderItem.isJurPerson() ?
					R.string.order_str_jur_person : R.string.order_str_fiz_person);
			twoTypeText.addSecond(orderItem.counterName);
		}

		// The payment line's visibility depends on whether the current park has cars standing in
		// it; the line appears only for orders that are not cashless.
		boolean hasUDSInCurrentPark = Core.isCarsInParkingByParkId(currentParkId);
		if ((orderItem.isOECOrder() || ServerSettings.isVisiblePaymentType(orderState, hasUDSInCurrentPark)) && !orderItem.isCashless()) {
			twoTypeText.addFirstWithCarryColon(R.string.payment_type);
			twoTypeText.addSecond(R.string.order_str_not_cashless);
		}

		if (orderItem.isOECOrder() || ServerSettings.isVisibleTariff(orderState, isSecondOrder)) {
			// Tariff name is hidden for orders from another market that carry a fixed sum or a
			// market tariff.
			if (orderItem.creatorTaxiMarketId <= 0 || (orderItem.marketFixedSum <= 0.f && orderItem.marketTariffId <= 0)) {
				if (!Utils.isEmpty(orderItem.getTariffName())) {
					twoTypeText.addFirstWithCarryColon(R.string.order_str_tariff);
					twoTypeText.addSecond(orderItem.getTariffName());
				}
			}

		}

		// Shown only when the order has no attributes; protocol versions above 94 label it
		// parameters, older ones services.
		if (!Utils.isEmpty(orderItem.orderParamName) && (orderItem.attributes == null || orderItem.attributes.length == 0)) {
			if (ServerSettings.getExtraProtoVersion() > 94)
				twoTypeText.addFirstWithCarryColon(R.string.order_str_parameters);
			else
				twoTypeText.addFirstWithCarryColon(R.string.order_str_services);
			twoTypeText.addSecond(orderItem.orderParamName);
		}

		// UDS name, stops and passenger need extra protocol version above 84.
		if(!Utils.isEmpty(orderItem.udsName) && (orderItem.isOECOrder() || ServerSettings.isVisibleUdsName(orderState, isSecondOrder)) && ServerSettings.getExtraProtoVersion() > 84) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_uds);
			twoTypeText.addSecond(orderItem.udsName);
		}

		if ((orderItem.isOECOrder() || ServerSettings.isVisibleComment(orderState, isSecondOrder)) && !Utils.isEmpty(orderItem.comments)) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_comment);
			twoTypeText.addSecond(orderItem.comments);
		}

		if (ServerSettings.getExtraProtoVersion() > 84 && orderItem.stops != null && orderItem.stops.length > 0) {
			if (orderItem.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState, isSecondOrder)) {
				twoTypeText.addFirstWithCarryColon(R.string.order_str_stops);
				twoTypeText.addSecond(orderItem.getStopString());
			}
		}
		
		if(!Utils.isEmpty(orderItem.passenger) && ServerSettings.getExtraProtoVersion() > 84) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_passenger);
			twoTypeText.addSecond(orderItem.passenger);
		}

		if((orderItem.getAmount() > 0.f ) && (orderItem.isOECOrder() || ServerSettings.isVisibleAmount(orderState, isSecondOrder))) {
			twoTypeText.addFirstWithCarryColon(R.string.s_stat_text_summ);
			twoTypeText.addSecond(Utils.amnt2Str(orderItem.getAmount()));
		}

		if ((orderItem.isOECOrder() || ServerSettings.isVisibleOrderType(orderState, isSecondOrder)) && orderItem.isHourly) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_type);
			twoTypeText.addSecond(context.getString(R.string.order_str_hourly));
		}

		if (!Utils.isEmpty(orderItem.clientPhone) && (orderItem.isOECOrder() || ServerSettings.isVisiblePhone(orderState, isSecondOrder, orderItem.clientAbsent))) {
			twoTypeText.addFirstWithCarryColon(R.string.order_str_phone);
			twoTypeText.addSecond(orderItem.clientPhone);
		}

		// The creator service name also needs the market's own showCreatorTaxiName flag; an
		// unknown market id shows nothing.
		if (orderItem.creatorTaxiMarketId > 0 && !Utils.isEmpty(orderItem.creatorTaxiName) && ServerSettings.isVisibleCreatorTaxiName(orderState, isSecondOrder, orderItem.clientAbsent)) {
			Market market = MarketsStorage.getMarketById(orderItem.creatorTaxiMarketId);
			if (market != null && market.showCreatorTaxiName){
				twoTypeText.addFirstWithCarryColon(R.string.order_str_service_creator);
				twoTypeText.addSecond(orderItem.creatorTaxiName);
			}
		}

		if(!Utils.isEmpty(orderItem.flightNumber)){
			twoTypeText.addFirstWithCarryColon(R.string.flightNumber);
			twoTypeText.addSecond(orderItem.flightNumber);
		}

		return twoTypeText.getSpannable();
	}

	/**
	 * A null order gets only the not-found text; otherwise the order builds its own tariff text.
	 */
	public static Spannable getOECTariffText(OrderListItem orderItem, Context context){
		TwoTypesText twoTypesText = new TwoTypesText(context);
		if (orderItem == null) {
			twoTypesText.addSecond(context.getString(R.string.order_str_info_not_found));
			return twoTypesText.getSpannable();
		}

		return orderItem.getOECTariffText(context);
	}

	/**
	 * History card: visibility settings are checked for state Inside with no second order, so
	 * history follows the in-progress rules. systemState 3 adds a red discontinued line.
	 */
	public static Spannable getTextForHist(OrderListItem orderItem, Context context) {
		TwoTypesText twoTypesText = new TwoTypesText(context);

		if (orderItem.systemState == 3) {
			twoTypesText.addFirst(context.getString(R.string.order_str_state_completed) + ":\n");
			twoTypesText.addSecond(context.getString(R.string.order_str_discontinued) + "\n\n",
					context.getResources().getColor(R.color.red));
		}

		twoTypesText.addFirst(context.getString(R.string.order_str_feed) + ":\n");
		twoTypesText.addSecond(orderItem.sourceAddress);
		if(!orderItem.sourcePointDescription.equals(""))
			twoTypesText.addSecond("\n" + orderItem.sourcePointDescription);

		if (!Utils.isEmpty(orderItem.orderParamName)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_services);
			twoTypesText.addSecond(orderItem.orderParamName);
		}

		if(!Utils.isEmpty(orderItem.customer) && ServerSettings.isVisibleCustomer(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_customer);
			twoTypesText.addSecond(orderItem.customer);
		}

		if(!Utils.isEmpty(orderItem.destAddress) && ServerSettings.isVisibleDestAdr(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_destination);
			twoTypesText.addSecond(orderItem.destAddress);

			if (!orderItem.destPointDescription.equals(""))
				twoTypesText.addSecond("\n" + orderItem.destPointDescription);
		}
		
		if(orderItem.isShowSourceTime) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_source_time);
			twoTypesText.addSecond(orderItem.getSourceTimeStr());
		}

		if(orderItem.finishTime > 0) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_finish_time);
			twoTypesText.addSecond(orderItem.getFinishTimeStr());
		}

		if(!Utils.isEmpty(orderItem.counterName) && isClientNameVisible(OrderState.Inside, orderItem.clientGroupId, false)) {
			twoTypesText.addFirstWithCarryColon(orderItem.isJurPerson() ?
					R.string.order_str_jur_person : R.string.order_str_fiz_person);
			twoTypesText.addSecond(orderItem.counterName);
		}

		if (orderItem.cashless && ServerSettings.isVisiblePaymentType(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.payment_type);
			twoTypesText.addSecond(R.string.order_str_cashless);
		}

		if (!Utils.isEmpty(orderItem.counterTariff) && ServerSettings.isVisibleTariff(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_tariff);
			twoTypesText.addSecond(orderItem.counterTariff);
		}

		if(!Utils.isEmpty(orderItem.comments) && ServerSettings.isVisibleComment(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_comment);
			twoTypesText.addSecond(orderItem.comments);
		}
		
		if(orderItem.amount > 0.0f){
			twoTypesText.addFirstWithCarryColon(R.string.s_stat_text_summ);
			twoTypesText.addSecond(Utils.amnt2Str(orderItem.amount));
		}

		// With balance change, the cash sum is always listed; cashless, bonus and bank card only
		// when above 0.
		if (orderItem.useBalanceChange) {
			twoTypesText.addFirstWithOneCarry(R.string.s_cash);
			twoTypesText.addSecond(Utils.amnt2Str(orderItem.cashSum), true);
			if (orderItem.cashlessSum > 0){
				twoTypesText.addFirstWithOneCarry(R.string.s_cashless);
				twoTypesText.addSecond(Utils.amnt2Str(orderItem.cashlessSum), true);
			}
			if (orderItem.bonusSum > 0){
				twoTypesText.addFirstWithOneCarry(R.string.s_bonus);
				twoTypesText.addSecond(Utils.amnt2Str(orderItem.bonusSum), true);
			}
			if (orderItem.bankCardSum > 0){
				twoTypesText.addFirstWithOneCarry(R.string.s_bank_card);
				twoTypesText.addSecond(Utils.amnt2Str(orderItem.bankCardSum), true);
			}

			if (orderItem.useBalanceChange){
				twoTypesText.addFirstWithCarryColon(R.string.s_balance_change);
				// Negative balance change is red, zero or positive green.
				int colorResId = orderItem.balanceChangeSum < 0 ? R.color.c_red_text : R.color.c_green_price;
				twoTypesText.addSecond(Utils.amnt2Str(orderItem.balanceChangeSum), context.getResources().getColor(colorResId));
			}
		}

		// When both flags are set, country wins over hourly.
		if((orderItem.isCountry || orderItem.isHourly) && ServerSettings.isVisibleOrderType(OrderState.Inside, false)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_type);
			twoTypesText.addSecond(orderItem.isCountry ? R.string.order_str_country : R.string.order_str_hourly);
		}

		// Phone visibility is checked as if the client were absent.
		if (!Utils.isEmpty(orderItem.clientPhone) && ServerSettings.isVisiblePhone(OrderState.Inside, false, true)) {
			twoTypesText.addFirstWithCarryColon(R.string.order_str_phone);
			twoTypesText.addSecond(orderItem.clientPhone);
		}

		
		return twoTypesText.getSpannable();
	}

	@Nullable
	private static String getCallBackToClientState(Context context, OrderListItem orderItem, Enums.OrderState orderState, boolean isSecondOrder) {
		if (orderItem.callBackToClientState > 0 && (orderItem.isOECOrder() || ServerSettings.isVisibleClientCallBackState(orderState, isSecondOrder, orderItem.clientAbsent))) {
			switch (orderItem.callBackToClientState) {
				case 4: return context.getString(R.string.order_str_call_back_state_no_answer);
				case 3: return context.getString(R.string.order_str_call_back_state_busy);
				case 2: return context.getString(R.string.order_str_call_back_state_success);
				case 1: return context.getString(R.string.order_str_call_back_state_outgoing);
				default: return context.getString(R.string.order_str_call_back_state_error);
			}
		}
		return null;
	}

	@Nullable
	private static String getClientSmsStatus(Context context, OrderListItem orderItem, Enums.OrderState orderState, boolean isSecondOrder) {
		if (orderItem.clientSmsStatus > -1 && (orderItem.isOECOrder() || ServerSettings.isVisibleClientSmsStatus(orderState, isSecondOrder, orderItem.clientAbsent))) {
			switch (orderItem.clientSmsStatus) {
				case 3: return context.getString(R.string.order_str_sms_status_success);
				case 2: return context.getString(R.string.order_str_sms_status_send);
				case 0: case 1: return context.getString(R.string.order_str_sms_status_work);
				default: return context.getString(R.string.order_str_sms_status_error);
			}
		}
		return null;
	}

	/**
	 * A rule for the client's group wins; without one the general client-name setting applies.
	 */
	private static boolean isClientNameVisible(Enums.OrderState orderState, int clientGroupId, boolean isSecondOrder) {
		ClientGroupsAccess groupAccessData = ServerSettings.getClientNameAccessForGroupId(clientGroupId);
		return groupAccessData != null ? groupAccessData.access.isHaveAccess(orderState, isSecondOrder, false) : ServerSettings.isVisibleClientName(orderState, isSecondOrder, false);
	}

    /**
     * Rewrites the whole file on each call from the current static values; a write error is only
     * logged.
     */
    private static void saveOrderTimes() {
        try {
            OutputStreamWriter osw = new OutputStreamWriter(Core.getApplication().openFileOutput("orderTimes.xml", Context.MODE_PRIVATE));
            osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                    + "<orderTimes><confirmSeconds id=\"" + lastConfirmOrderId + "\"  v=\"" + lastConfirmOrderTime + "\" />"
                    + "<acceptTime id=\"" + lastAcceptOrderId + "\"  v=\"" + lastAcceptOrderTime + "\" v2=\"" + lastAcceptServerOrderTime + "\" />"
                    + "<atPlaceTime id=\"" + lastAtPlaceOrderId + "\"  v=\"" + lastAtPlaceOrderTime + "\" />"
                    + "<acceptButton id=\"" + usedAcceptButtonOrderId + "\" />"
                    + "</orderTimes>");
            osw.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * A missing file leaves all values as they are. Each element is read alone; a bad number stops
     * that element at the failing attribute, so earlier attributes keep their new values. Example:
     * an unparsable v2 in acceptTime still loads its id and v.
     */
    public static void loadOrderTimes() {
        InputStream is = null;

        try {
            try {
                is = Core.getApplication().openFileInput("orderTimes.xml");
            } catch (FileNotFoundException e) {
            }
            if (is != null) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(is, null);
                NodeList nodes = doc.getElementsByTagName("confirmSeconds");

                if (nodes.getLength() > 0) {
                    Element element = (Element) nodes.item(0);
                    try {
                        lastConfirmOrderId = Integer.parseInt(element.getAttribute("id"));
                        lastConfirmOrderTime = Long.parseLong(element.getAttribute("v"));
                    } catch (NumberFormatException e) {
						Logger.error(e);
                    }
                }
                nodes = doc.getElementsByTagName("acceptTime");
                if (nodes.getLength() > 0) {
                    Element element = (Element) nodes.item(0);
                    try {
                        lastAcceptOrderId = Integer.parseInt(element.getAttribute("id"));
                        lastAcceptOrderTime = Long.parseLong(element.getAttribute("v"));
                        lastAcceptServerOrderTime = Long.parseLong(element.getAttribute("v2"));
                    } catch (NumberFormatException e) {
						Logger.error(e);
                    }
                }

                nodes = doc.getElementsByTagName("atPlaceTime");
                if (nodes.getLength() > 0) {
                    Element node = (Element) nodes.item(0);
                    try {
                        lastAtPlaceOrderId = Integer.parseInt(node.getAttribute("id"));
                        lastAtPlaceOrderTime = Long.parseLong(node.getAttribute("v"));
                    } catch (NumberFormatException e) {
						Logger.error(e);
                    }
                }


                nodes = doc.getElementsByTagName("acceptButton");
                if (nodes.getLength() > 0) {
                    Element node = (Element) nodes.item(0);
                    try {
                        usedAcceptButtonOrderId = Integer.parseInt(node.getAttribute("id"));
                    } catch (NumberFormatException e) {
						Logger.error(e);
                    }
                }

                is.close();

            }
        } catch (Exception e) {
			Logger.error(e);
        }
    }

	/**
	 * Receives the order id and the seconds left, which go negative once the time has passed.
	 */
	public interface IOnTick {
		abstract void onTick(int orderId, int takeTime);
	}

	/**
	 * Example: stored timeout 27 and 10 s since setTimeoutNewOrder gives 17.
	 */
	public static int calcConfirmTimer() {
		return (int) (timeoutNewOrder - (System.currentTimeMillis() - getNewOrderTime()) / 1000);
	}

	public static void stopTimer() {
		if (timer != null)
			timer.stop();
	}

	/**
	 * Non-prior orders count down to the promised arrival (getLastConfirmOrderSeconds); prior
	 * orders count to their pickup time on the server clock. A null order gives 0.
	 */
	public static int calcAcceptTimer(OrderListItem order) {
		if (order == null) return 0;
		else if (!order.isPrior) return (int) getLastConfirmOrderSeconds(order.id);
		else
			return (int) (order.preTimeMsec - Core.getServerCurrentTimeMillis()) / 1000;
	}

	/**
	 * With free waiting, counts to the taximeter's free-waiting end on the local clock; otherwise
	 * uses the accept countdown.
	 */
	private static int calcAtPlaceTimer(OrderListItem order) {
		if (Core.getTaximeterData().isUseFreeWaitingTime())
			return (int) (Core.getTaximeterData().getFreeWaitingTime() - System.currentTimeMillis()) / 1000;
		else
			return calcAcceptTimer(order);
	}

	/**
	 * Example: reject time 30 s and state set 5 s ago gives 30 - 5 - 2 = 23. gprsStateTime is
	 * stamped by getOrderInQueue.
	 */
	public static int calcOrderInQueueTimer(OrderListItem order) {
		if (order == null) return 0;
		long nowTime = Core.getServerCurrentTimeMillis();
		long deltaTimeMl = nowTime - order.gprsStateTime;
		return (int) (ServerSettings.getRejectOrderInQueueTimeSec() - deltaTimeMl / 1000 - 2);
	}
	

    /**
     * A non-prior order stamps its accept time and needs currentOrder set, since that method reads
     * the static field. A prior order moves its pickup time to now, so calcAcceptTimer reads about
     * 0 from then on.
     */
    private static void startWaiting(OrderListItem currentOrder) {
    	if (currentOrder != null) {
    		if (!currentOrder.isPrior) {
    			setLastAcceptOrderTime();
    		} else {
    			currentOrder.preTimeMsec = Core.getServerCurrentTimeMillis();
    		}
    	}
    	Core.getTaximeterData().startWaiting();
    }
    

	/**
	 * Restarts the countdown for a state: NewOrder only with a timeout, Accepted and AtPlace only
	 * for the current order with an accept stamp (or a prior order / pickup time). Other states
	 * leave the timer as it is.
	 */
	public static void startTimerByOrderState(Enums.OrderState orderState) {
        switch (orderState) {
            case NewOrder:
            	if (getTimeoutNewOrder() != 0) setConfirmTimerSettings(null);
                break;
            case Accepted:
                if ((currentOrder != null && getLastAcceptOrderTime(currentOrder.id) != 0) || (currentOrder != null && currentOrder.isPrior)) {
	    			setAcceptTimerSettings(null);
				} 
                break;
            case AtPlace:
            	if ((currentOrder != null && getLastAcceptOrderTime(currentOrder.id) != 0) || (currentOrder != null && currentOrder.preTimeMsec != 0)) {
	    			setAtPlaceTimerSettings(null);
				} 
                break;
        }
	}

	/**
	 * Needs a current order. The server accept time opens the refuse window; combined orders go
	 * straight inside, others may be put at place and become Accepted.
	 */
	public static void setAcceptState(boolean isNeedAtPlace) {
    	setAcceptServerOrderTime();
        setLastAcceptOrderTime();

        if (currentOrder.isCombinedOrders) {
            Core.insideOrder(true);
    	} else {
			if (isNeedAtPlace) 
                checkNeedAtPlace();
            Core.getTaximeterData().setOrderState(Enums.OrderState.Accepted);
		}
	}

	/**
	 * atPlace is posted through a Handler, so it runs after setAcceptState has set Accepted and
	 * returned; calling it directly would let Accepted overwrite AtPlace.
	 */
	private static void checkNeedAtPlace() {
    	if (isNeedAtPlace()) {
            new Handler() {
                @Override
                public void handleMessage(Message message) {
                    atPlace(Core.getMainActivity());
                }
            }.sendEmptyMessage(0);
        }
	}

	private static boolean isNeedAtPlace() {
    	// Parsed as !((A && B) || C || D): true only when the order was taken with 0 minutes, is
    	// not prior, and did not go through the accept button.
    	boolean isNeedAtPlace1 = !(ServerSettings.isUseAcceptButton() && (currentOrder.id == usedAcceptButtonOrderId) 
    			|| (usedAtPlaceButtonOrderId != currentOrder.id) || currentOrder.isPrior);
    	// Also true for a non-market order when the server does not use driver at-place and the
    	// taximeter reports it cannot change the amount or use the meter.
    	boolean isNeedAtPlace2 = !currentOrder.isMarket() && !ServerSettings.isUseDriverAtPlace()
    			&& Core.getTaximeterData().canNotAmountModifyOrUseTaximeter(currentOrder.amount);
    	return isNeedAtPlace1 || isNeedAtPlace2;
	}

	//------------------------------------- Кнопки быстрой обработки заказов ---------------------------------------------------------------------------

	public static boolean isAtPlaceFastButton(OrderListItem item) {
		// Если кнопка "Принять" не используется и время передачи заказа равно 0, то кнопка "На месте"
		return !ServerSettings.isUseAcceptButton() && getFastGetOrderButtonMinute(item) == 0;
	}

	/**
	 * The minutes come from getFastGetOrderButtonMinute; with the accept button in use, the order
	 * id is recorded after the request is sent.
	 */
	public static void onClickFastGetOrderButton(Activity activity, OrderListItem item) {
		getOrder(activity, getFastGetOrderButtonMinute(item), item);
		if (ServerSettings.isUseAcceptButton())
			setUsedAcceptButton(item.id);
	}

	public static void onClickFastConfirmOrderButton(Activity activity, OrderListItem order) throws CloneNotSupportedException {
		confirmOrder(activity, getFastGetOrderButtonMinute(order), order);
		if (ServerSettings.isUseAcceptButton())
			setUsedAcceptButton(order.id);
	}

	//------------------------------------- работа с заказом -----------------------------------------------------

	public static void atPlace(Context context) {
		// The at-place request is always sent and the taximeter always reset, whether or not there
		// is a current order.
		Network.getInstance().sendAtPlace();
		if (Core.getTaximeterData().isUseSystemLog())
			Core.getTaximeterData().addLog("Orders.atPlace()", false);
		if (getCurrentOrder() != null) {
			// Read before setOrderState so the check below sees the previous state; the card is
			// reopened only when the state really changes.
			Enums.OrderState orderState = Core.getTaximeterData().getOrderState();
			if (Core.getTaximeterData().isUseSystemLog())
				Core.getTaximeterData().addLog("Orders.atPlace(): state=AtPlace", false);
			Core.getTaximeterData().setOrderState(Enums.OrderState.AtPlace);
			setLastAtPlaceOrderTime(getCurrentOrder().id);

			if (orderState != Enums.OrderState.AtPlace)
				Core.showCurrentOrder();
		} else if (context != null) {
			// With no current order, the current-order screen opens when a context is given.
			showOrderViewAct(context, OrderViewActEnum.CurrentOrder);
		}
		Core.getTaximeterData().reset();
	}

	/**
	 * The countdown stops and the reply handler is registered before the request goes out, so the
	 * reply finds it. minutes 0 marks at place, -1 by time (prior orders).
	 */
	public static void getOrder(final Context context, final byte minutes, final OrderListItem orderListItem) {
		stopTimer();
		setOrderGetedHandler(context, orderListItem);
		showWaitDialog(context, orderListItem.isOECOrder());
		if (ServerSettings.isUseDelayedOrderAcceptOptions()) {
			orderListItem.driverSentOrderAcceptRequest = true;
		}
		Network.getInstance().sendGetOrder(orderListItem, minutes);

		if (minutes == 0)
			usedAtPlaceButtonOrderId = orderListItem.id;
	}

	/**
	 * Unlike getOrder there is no wait dialog; state Confirmed and the order screen are set at
	 * once, without waiting for the reply.
	 */
	public static void confirmOrder(Context context, byte minutes, OrderListItem orderListItem) {
		stopTimer();
		setOrderGetedHandler(context, orderListItem);
		Network.getInstance().sendConfirmIncomingOrder(orderListItem, minutes);
		if (minutes == 0)
			usedAtPlaceButtonOrderId = orderListItem.id;
		Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
		showOrderViewAct(context, OrderViewActEnum.CurrentOrder);
	}

	public static void setStateForPartCombinedOrder(int clientUID, StatePartCombinedEnum state) {
		Network.getInstance().sendSetStateForPartCombinedOrder(clientUID, state.getNumber());
	}

	private static void setOrderGetedHandler(Context context, OrderListItem order) {
		// Replaces any earlier reply handler; a reply with what 0 counts as taken.
		Network.getInstance().setOrderGetedHandler(new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {
					responseGetedOrder(context, message.what == 0, order);
				} catch (CloneNotSupportedException e) {
					Logger.error(e);
				}
			}
		});
	}

	/**
	 * The current order is set from the item the driver tapped; with delayed accept options even a
	 * success only closes the screen.
	 */
	private static void responseGetedOrder(Context context, boolean taken, OrderListItem orderListItem) throws CloneNotSupportedException {
		closeWaitDialog();

		if (taken && !ServerSettings.isUseDelayedOrderAcceptOptions()) {
			if (orderListItem != null) {
				setCurrentOrder(orderListItem);
				Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
				Core.closeOrdersListAct();
				showOrderViewAct(context, OrderViewActEnum.CurrentOrder);
			}
		} else {
			// ошибка получения заказа или отложенное подтверждение
			Core.closeOrderViewActivity();
		}
	}

	/**
     * Функция подтверждения, подтверждение считается успешным.
     */
    public static void getOrderInQueue(boolean take, OrderListItem order) {
    	// Marked confirmed and stamped on the server clock before sending, so
    	// calcOrderInQueueTimer counts from now. take true asks for the order, false only confirms
    	// it.
    	order.gprsState = Enums.GPRSOrderStateEnum.Confirmed;
    	order.gprsStateTime = Core.getServerCurrentTimeMillis();
    	if (take)
    		Network.getInstance().sendGetOrderInQueue(order.id);
    	else
    		Network.getInstance().sendConfirmOrderInQueue(order.id);
    }

	static void showWaitDialog(Context context, boolean isOECOrder) {
		LoadingDialog.getInstance(isOECOrder ? LoadingDialog.DialogType.WaitConfirmOECOrder : LoadingDialog.DialogType.OrderView).show(context);
	}

	/**
	 * Both dialog types are closed, since the caller does not know which one showWaitDialog
	 * opened.
	 */
	public static void closeWaitDialog() {
		LoadingDialog.getInstance(LoadingDialog.DialogType.OrderView).close();
		LoadingDialog.getInstance(LoadingDialog.DialogType.WaitConfirmOECOrder).close();
	}
	
	/**
	 * Example: 12 gives "(12) " before the refusal label; 0 or less gives the label alone.
	 */
	public static String timeSecToStrForRefuse(Context context, int time) {
		return (time <= 0 ? "" : "(" + time + ") ") + context.getString(R.string.btn_refusal);
	}
	
	public static void showHistoryOrder(Context context, int index) {
		// Out-of-range indexes open nothing.
		if (index >= 0 && index < getOrdersHistoryList().size())
			showOrderViewAct(context, index, OrderViewActEnum.OrderHistory, 0);
	}
	
	/**
	 * True while a later entry exists; the last index is size - 1.
	 */
	public static boolean canEnableNextHistOrder(int index) {
		return index < getOrdersHistoryList().size() - 1;
	} 

	public static void showCurrentOrderInfo() {
		if (getCurrentOrder() == null) return;
		Logger.info("showCurrentOrderInfo " + getCurrentOrder().combinedOrders.isEmpty() + " " + getCurrentOrder().gprsState + " " + (getCurrentOrder().combinedOrders.isEmpty() || getCurrentOrder().gprsState.isNone()));
		// Combined parts open the combined list unless the order's state is None; otherwise an
		// Inside order opens the inside screen.
		if (!getCurrentOrder().combinedOrders.isEmpty() && !getCurrentOrder().gprsState.isNone()) {
			showCurrentCombinedOrders();
		}
		else {
			if (getCurrentOrder().gprsState.equals(Enums.GPRSOrderStateEnum.Inside)) {
				showOrderViewAct(OrderViewActEnum.InsideOrder);
			}
			else {
				showOrderViewAct(OrderViewActEnum.CurrentOrder);
			}
		}
	}

	/**
	 * A null context opens nothing.
	 */
	public static void showOrderViewAct(Context context, int orderId, Enums.OrderViewActEnum ovae, int scrollToPart) {
    	if (context != null)
    		OrderViewAct.show(context, ovae, orderId, scrollToPart);
	}

	public static void showOrderViewAct(Context context, int index, Enums.OrderViewActEnum ovae, OrderListItem orderListItem) {
		if (context != null)
     		OrderViewAct.show(context, index, ovae, orderListItem);
	}

	public static void showOrderViewAct(OrderViewActEnum ovae) {
		showOrderViewAct(Core.getMainActivity(), ovae);
	}

	/**
	 * Opens at index 0 with no scroll target.
	 */
	public static void showOrderViewAct(Context context, OrderViewActEnum ovae) {
		showOrderViewAct(context, 0, ovae, 0);
	}

	public static void showCombinedOrders(Context context, int index, OrderViewActEnum ovae, int scrollToPart) {
		CombinedOrdersAct.show(context, index, ovae, scrollToPart);
	}

	private static void showCurrentCombinedOrders() {
		CombinedOrdersAct.show(Core.getMainActivity(), 0, OrderViewActEnum.CurrentOrder, 0);
	}

	/**
	 * Only real parks (ids above -3) that are not already being fetched need the loading dialog.
	 */
	public static boolean isNeedShowLoadingDialog(int parkId) {
		return parkId > -3 && requestOrderParkId != parkId;
	}

	/**
	 * The handler is registered for any id, but only parks above -3 are fetched. Example:
	 * subscribed to 5 with its unsubscribe pending, opening 5 again cancels the pending
	 * unsubscribe and keeps the subscription. Opening 8 unsubscribes 5 now and subscribes 8.
	 */
	public static void startRequestOrder(int parkingId, @NotNull Handler parkHandler) {
		addParkOrdersHandler(parkingId, parkHandler);
		if (parkingId > -3) {
			if (ServerSettings.isUseSubscribeOrders()) {
				if (unSubscribeOrdersTimer.isLaunched()) {
					if (parkingId == requestOrderParkId) {
						unSubscribeOrdersTimer.stop();
						return;
					}

					// Called directly so the old park is unsubscribed at once and
					// requestOrderParkId drops to 0 before the new subscription.
					unSubscribeOrdersTimer.onTick();
				}

				if (requestOrderParkId != parkingId) {
					requestOrderParkId = parkingId;
					Network.getInstance().sendSubscribeOrdersReq(parkingId);
				}
			} else if (requestOrderParkId != parkingId) {
				if (requestOrdersTimer != null)
					requestOrdersTimer.stop();
				requestOrderParkId = parkingId;
				// Polls the park's list through the new timer until stopRequestOrder or
				// clearRequestOrderParkId stops it.
				requestOrdersTimer = new EverySecTimer(5000) {
					@Override
					public void onTick() {
						Network.getInstance().sendParkingOrdersReq(parkingId);
					}
				};
				requestOrdersTimer.startNow();
			}
		}
	}

	/**
	 * In subscribe mode the unsubscribe is delayed: requestOrderParkId is set to the given park
	 * and the 60000 timer is started. A different park still pending is unsubscribed first. In
	 * poll mode polling stops at once and the argument is unused.
	 */
	public static void stopRequestOrder(int newRequestOrderParkId) {
		if (ServerSettings.isUseSubscribeOrders()) {
			if (unSubscribeOrdersTimer.isLaunched() && newRequestOrderParkId != requestOrderParkId) {
				unSubscribeOrdersTimer.onTick();
			}
			unSubscribeOrdersTimer.stop();
			requestOrderParkId = newRequestOrderParkId;
			unSubscribeOrdersTimer.start();
		} else {
			requestOrderParkId = 0;
			if (requestOrdersTimer != null)
				requestOrdersTimer.stop();
		}
	}

	/**
	 * Forgets the park without sending an unsubscribe and stops whichever timer the mode uses.
	 */
	public static void clearRequestOrderParkId() {
		requestOrderParkId = 0;
		if (ServerSettings.isUseSubscribeOrders() && unSubscribeOrdersTimer != null) {
			unSubscribeOrdersTimer.stop();
		} else if (requestOrdersTimer != null) {
			requestOrdersTimer.stop();
		}
	}

	public static void openOrdersListAct(int parkingId, Activity activity) {
		// The kept list is emptied unless that park is already subscribed, in which case its list
		// stays.
		if (!ServerSettings.isUseSubscribeOrders() || parkingId != requestOrderParkId) {
			clearParkingOrderList(parkingId);
		}
		OrdersListAct.show(activity, parkingId);
	}

	/**
	 * Prior orders give -1 (by time) and the accept button gives 0. With auto-calculated pickup
	 * time, distance sorting and a known distance, the order's average time is used. Otherwise the
	 * server setting; values above 127 wrap when cast to byte.
	 */
	private static byte getFastGetOrderButtonMinute(OrderListItem item) {
		if (item.isPrior) return -1; // Для будущих заказов кнопка всегда "по времени"
		if (ServerSettings.isUseAcceptButton()) return 0;

		if (ServerSettings.getAvgSpeedSettings().useAutoCalcDriverSourceTime && ServerSettings.isSortedByDistance() && item.distFromCrew > 0)
			return (byte) item.avgTimeOfSourceForButton;
		else
			return ServerSettings.getFastGetOrderButtonMinute();
	}

	public static String getFastGetOrderButtonText(Context context, OrderListItem item) {
		if (item.isPrior && !item.isCombinedOrders) return context.getString(R.string.by_time); // Для будущих заказов кнопка всегда "по времени"
		// Combined orders show accept, even when prior.
		if (ServerSettings.isUseAcceptButton() || item.isCombinedOrders) return context.getString(R.string.s_accept);

		if (ServerSettings.getAvgSpeedSettings().useAutoCalcDriverSourceTime && ServerSettings.isSortedByDistance() && item.distFromCrew > 0)
			return item.avgTimeOfSourceForButton + " " + context.getString(R.string.s_min);
		// Mirrors getFastGetOrderButtonMinute: 0 reads "here", and a negative byte is shown
		// unsigned, e.g. -56 + 256 = 200 min.
		if (ServerSettings.getFastGetOrderButtonMinute() == 0) 
			return context.getString(R.string.s_im_here);
		else if (ServerSettings.getFastGetOrderButtonMinute() > 0)
			return ServerSettings.getFastGetOrderButtonMinute() + " " + context.getString(R.string.s_min);
		else
			return ServerSettings.getFastGetOrderButtonMinute() + 256 + " " + context.getString(R.string.s_min);
	}

	// **************** для составных заказов **************************************

	public enum StatePartCombinedEnum {
		/**
		 * The numbers are what setStateForPartCombinedOrder sends to the server.
		 */
		AtPlace(0), Absent(1), Inside(2), Success(3), Unsuccess(4);

		private int number;

		StatePartCombinedEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		/**
		 * An unknown number falls back to AtPlace.
		 */
		public static StatePartCombinedEnum value(int number) {
			for (StatePartCombinedEnum item : StatePartCombinedEnum.values())
				if (item.number == number)
					return item;
			return StatePartCombinedEnum.AtPlace;
		}
	}

	public static void nextCombinedPart(Activity context, OrderListItem order, boolean fromList) {
		nextCombinedPart(context, order.id, order.gprsState, fromList);
	}

	public static void nextCombinedPart(Activity context, int id, Enums.GPRSOrderStateEnum orderState, boolean fromList) {
		// Moves one part a step: Accepted or None to AtPlace, AtPlace to Inside, Inside to the
		// finish dialog; other states do nothing.
		if (orderState.equals(Enums.GPRSOrderStateEnum.Accepted) || orderState.equals(Enums.GPRSOrderStateEnum.None))
			Orders.setStateForPartCombinedOrder(id, Orders.StatePartCombinedEnum.AtPlace);
		else if (orderState.equals(Enums.GPRSOrderStateEnum.AtPlace))
			Orders.setStateForPartCombinedOrder(id, Orders.StatePartCombinedEnum.Inside);
		else if (orderState.equals(Enums.GPRSOrderStateEnum.Inside))
			showCombinedPartTermDialog(context, id, fromList);
	}

	private static void showCombinedPartTermDialog(final Activity activity, final int id, final boolean fromList) {
		// Success and failure send their state and close the screen unless it was opened from the
		// list; cancel does nothing.
		new DialogMsg(activity).showMessageWithOkMoreAndCancel(
				activity.getString(R.string.btn_finish_order),
				activity.getString(R.string.finish_order_quest),
				activity.getString(R.string.btn_success),
				activity.getString(R.string.unsuccess),
				activity.getString(R.string.s_cancel), new IDialogThreeListener() {

					@Override
					public void onPositive() {
						Orders.setStateForPartCombinedOrder(id, Orders.StatePartCombinedEnum.Success);
						if (!fromList)
							activity.finish();
					}

					@Override
					public void onNegative() {
					}

					@Override
					public void onNeutral() {
						Orders.setStateForPartCombinedOrder(id, Orders.StatePartCombinedEnum.Unsuccess);
						if (!fromList)
							activity.finish();
					}
				});
	}

	public static void successTermCombinedOrders(OrderList list) {
		// Sends one success request per part, in list order.
		for (OrderListItem itemOrder : list.getList()) {
			Orders.setStateForPartCombinedOrder(itemOrder.id, Orders.StatePartCombinedEnum.Success);
		}
	}

	public static boolean canEnablePrevHistOrder(int index) {
		return index > 0;
	}
}
