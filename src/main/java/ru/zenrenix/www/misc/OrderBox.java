/*
 * Holds the fields of one finished order behind plain getters and setters, and computes nothing
 * except the ordering in compareTo. Some fields have two setters. setSum and setOrderAmount both
 * write orderAmount, and setBorderTariff and setBorderTariffType both write borderTariff, so the
 * later call wins. fillOrderBox sets four fields in one call by going through their single
 * setters, and leaves every other field as it was. No serialVersionUID is declared, so adding,
 * removing or retyping a field changes the default serial version, and boxes serialized before
 * that change no longer deserialize.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.interfaces.IOrderBox;

/**
 * A finished order as it is sent to the server and, until the server confirms it, kept in a file
 * (utils.OrderStorage). Boxes sort by finish time, so saved orders are sent again in the order
 * they were finished.
 */
public class OrderBox implements IOrderBox, Serializable, Comparable<OrderBox> {
	// -1 until the order gets an id; border orders get one from OrderStorage
	private int orderId = -1;
	private int orderMsgId;
	private long startTime;
	private long finishTime;
	private boolean orderSuccess;
	// the sum sent to the server; -1 means no taximeter sum
	private float orderAmount;
	/**
	 * Kept apart from orderAmount: setSum and setOrderAmount never touch it, so the two can
	 * differ.
	 */
	private float totalSum;
	private float cashSum;
	private float cashlessSum;
	private float bonusSum;
	private float bankCardSum;
	private float costForDriver;
	private double orderTripDistance;
	private long orderTripTime;
	private String orderBillExtra = "";
	private boolean borderAspect;
	private int borderTariff;
	private int tariffId;
	/**
	 * Starts as an empty list rather than null. setCashlessPayment stores the caller's list
	 * itself, so later edits to that list show up in this box.
	 */
	private ArrayList<PaymentInfo> cashlessPayment = new ArrayList<PaymentInfo>();
	/**
	 * The route points stay null until they are set.
	 */
	private RoutePoint source;
	private RoutePoints stops;
	private RoutePoint destination;
	private boolean useOnlyOperSum;
	/**
	 * Both strings start empty rather than null.
	 */
	private String taximeterLog = "";
	private String borderGuid = "";

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int ID) {
		orderId = ID;
	}

	public int getOrderMsgId() {
		return orderMsgId;
	}

	public void setOrderMsgId(int msgId) {
		orderMsgId = msgId;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long endTime) {
		finishTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long StartOrder) {
		startTime = StartOrder;
	}

	public boolean getOrderSuccess() {
		return orderSuccess;
	}

	public void setOrderSuccess(boolean success) {
		orderSuccess = success;
	}

	public float getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(float amount) {
		orderAmount = amount;
	}

	// The taximeter's sum is the amount of the order.
	public void setSum(float sum) {
		// Writes the same field as setOrderAmount, so whichever of the two runs last decides the
		// amount.
		orderAmount = sum;
	}

	public float getTotalSum() {
		return totalSum;
	}

	public void setTotalSum(float sum) {
		totalSum = sum;
	}

	public double getOrderTripDistance() {
		return orderTripDistance;
	}

	public void setOrderTripDistance(double distance) {
		orderTripDistance = distance;
	}

	public long getOrderTripTime() {
		return orderTripTime;
	}

	public void setOrderTripTime(long time) {
		orderTripTime = time;
	}

	public String getOrderBillExtra() {
		return orderBillExtra;
	}

	public void setOrderBillExtra(String billExtra) {
		orderBillExtra = billExtra;
	}

	/**
	 * The four setters write different fields, so their order does not matter. Fields not passed
	 * in keep the values they had.
	 */
	public void fillOrderBox(int orderID, float orderAmount, boolean orderSuccess, String orderBillExtra) {
		setOrderId(orderID);
		setOrderAmount(orderAmount);
		setOrderSuccess(orderSuccess);
		setOrderBillExtra(orderBillExtra);
	}

	public void setBorderAspect(boolean isBorderAspect) {
		borderAspect = isBorderAspect;
	}

	public boolean isBorder() {
		return borderAspect;
	}

	public void setBorderTariff(int tariff) {
		borderTariff = tariff;
	}

	public void setBorderTariffType(int type) {
		// Writes the same field as setBorderTariff, so getBorderTariff returns whichever value was
		// set last.
		borderTariff = type;
	}

	public int getBorderTariff() {
		return borderTariff;
	}

	public int getTariffId() {
		return tariffId;
	}

	public void setTariffId(int id) {
		tariffId = id;
	}

	public float getCashSum() {
		return cashSum;
	}

	public void setCashSum(float sum) {
		cashSum = sum;
	}

	public float getCashlessSum() {
		return cashlessSum;
	}

	public void setCashlessSum(float sum) {
		cashlessSum = sum;
	}

	public float getBonusSum() {
		return bonusSum;
	}

	public void setBonusSum(float sum) {
		bonusSum = sum;
	}

	public float getBankCardSum() {
		return bankCardSum;
	}

	public void setBankCardSum(float sum) {
		bankCardSum = sum;
	}

	public float getCostForDriver() {
		return costForDriver;
	}

	public void setCostForDriver(float sum) {
		costForDriver = sum;
	}

	public ArrayList<PaymentInfo> getCashlessPayment() {
		return cashlessPayment;
	}

	public void setCashlessPayment(ArrayList<PaymentInfo> payments) {
		cashlessPayment = payments;
	}

	public RoutePoint getSource() {
		return source;
	}

	public void setSource(RoutePoint point) {
		source = point;
	}

	public RoutePoints getStops() {
		return stops;
	}

	public void setStops(RoutePoints points) {
		stops = points;
	}

	public RoutePoint getDestination() {
		return destination;
	}

	public void setDestination(RoutePoint point) {
		destination = point;
	}

	public boolean isUseOnlyOperSum() {
		return useOnlyOperSum;
	}

	public void setUseOnlyOperSum(boolean value) {
		useOnlyOperSum = value;
	}

	public String getTaximeterLog() {
		return taximeterLog;
	}

	public void setTaximeterLog(String log) {
		taximeterLog = log;
	}

	public String getBorderGuid() {
		return borderGuid;
	}

	public void setBorderGuid(String guid) {
		borderGuid = guid;
	}

	@Override
	public int compareTo(OrderBox o) {
		// Long.compare avoids subtracting the two times and casting to int, which could overflow
		// and flip the sign for times far apart. For example, finish times 1000 and 2000 give a
		// negative result, so the box finished at 1000 sorts first. Equal finish times compare as
		// 0.
		return Long.compare(finishTime, o.finishTime);
	}
}
