/*
 * Represents one order row in the order list, adding display, market and pricing fields to Order
 * and turning them into screen text. getRowInfo caches the row text that generateOrderInfo builds
 * from server templates, and rebuilds it when changeType is Diff or the cache is empty. parseOrder
 * fills addresses, time, amount and type from a control-character-delimited string; configureRoute
 * turns coords and stops into route points; setDistFromCrew derives the minutes-to-pickup
 * estimate. equals and getChangeText compare two items field by field, and compare orders a list
 * by distance or pickup time according to the static Orders.sOrdersSortType. Many getters hide
 * data unless ServerSettings allows it for a given OrderState, while OEC (market) orders show it
 * regardless.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.text.Spannable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.service.ServicesStorage;
import ru.zenrenix.www.TariffStorage.MarketTariffParamType;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.TMDriverClasses.Tariff;
import ru.zenrenix.www.misc.Enums.GPRSOrderStateEnum;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.MarketChannel;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TMDriverClasses.MapPoint;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Implements Comparator on itself, so any instance can serve as the list comparator; compare reads
 * only its two arguments and the static sort type, never this instance.
 */
public class OrderListItem extends Order implements Serializable, Cloneable, Comparator<OrderListItem> {
	/**
	 * Cached row text returned by getRowInfo; an empty value forces a rebuild on the next call.
	 */
	private String orderInfo = "";

	/**
	 * Used instead of sourceAddress before acceptance when the server enables short addresses (see
	 * getSourceAddress).
	 */
	public String shortSourceAddress = "";

	/**
	 * Set to true by parseOrder when a valid time was read; controls whether the pickup time
	 * appears in toString and the row text.
	 */
	public boolean isShowSourceTime = false;
	
	public String clientPhone = "";  
	public boolean clientTariff = false;
	public String comments;
	public float taximeterZonesSum = 0;
	public boolean isRealPrior = false;
	public String counterName;
	public String counterTariff;
	public float amount;

	public float totalAbsDisc = 0;
	public float totalRelDisc = 0;
	public boolean clientAbsent = false;

	public byte systemState = 0;
	/**
	 * Passed through formateTimeToText like sourceTime, so it is read as unix seconds.
	 */
	public int finishTime = 0;

	public boolean backWay = false;
	public String sourcePointDescription = "";
	public String destPointDescription = "";

	public float sourceOutOfCity = 0;

	/**
	 * Estimated minutes to reach the pickup point, recalculated by setDistFromCrew and shown by
	 * getDistFromCrewText.
	 */
	private int avgTimeOfSource = 0;
	/**
	 * Copy of the estimate for a button; in auto mode it is capped by
	 * Orders.getLastMinutesTemplates().
	 */
	int avgTimeOfSourceForButton = 0;
	/**
	 * A negative value means the distance is unknown; compare puts such orders after those with a
	 * known distance.
	 */
	public float distFromCrew = -1;
	public boolean virtualMarketOrder = false;
	public String marketOrderId = "";
	public String creatorTaxiMarketName = "";
	public int creatorTaxiId = 0;
	public String creatorTaxiName = "";
	public float marketFixedSum = 0;
	public String marketTariffParams = "";
	public float bankCardSum = 0;
	/**
	 * Route coordinates: configureRoute pairs the first with the source address, the last with the
	 * destination and the ones between with stops.
	 */
	public MapPoint[] coords = new MapPoint[0];
	public boolean needStartWaiting = false;
	public boolean isDistanceFromReleaseCoord = false;

	/**
	 * Drives the next-button text and icon and getOrderStateByGPRSState.
	 */
	public GPRSOrderStateEnum gprsState = GPRSOrderStateEnum.Confirmed;
	public long gprsStateTime = 0;

	public int clientSmsStatus = -1;
	public int callBackToClientState = -1;
	public boolean clientUseBankCard = false;
	public float balanceChangeSum = 0;
	public boolean useBalanceChange;
	public boolean crewCanGetOrder = true;
	/**
	 * Server time in milliseconds, compared with Core.getServerCurrentTimeMillis() in
	 * getTimeDelayedOrderFirstAccept.
	 */
	public long firstAcceptTime = 0;
	public boolean driverSentOrderAcceptRequest = false;

	/**
	 * Hours, multiplied by 3600 in formateTimeToText to shift unix seconds.
	 */
	public int timeOffset = 0;
	public String flightNumber = "";
	public boolean intercity = false;

	/**
	 * Set to Diff to make getRowInfo regenerate the cached text.
	 */
	public ChangeType changeType;
	/**
	 * Pickup time in epoch milliseconds for prior orders, 0 otherwise; filled by configurePreTime
	 * or parseOrder and compared in equals.
	 */
	public long preTimeMsec;

	/**
	 * Rebuilds only when marked Diff or nothing is cached, then resets changeType to None so later
	 * calls reuse orderInfo until the item is marked changed again.
	 */
	public String getRowInfo() {

		if (changeType == ChangeType.Diff || orderInfo.equals("")) {
			generateOrderInfo();
			changeType = ChangeType.None;
		}

		return orderInfo;
	}

	/**
	 * Prefixes the id only when it is positive and the server allows showing it, e.g. id 57 gives
	 * "№57: " followed by the address.
	 */
	public String getRowInfoForHist() {
		return (id > 0 && ServerSettings.isShowOrderId() ? "№" + id + ": " : "") + sourceAddress;
	}

	public String getOrderTitle(Context context) {
		return context.getString(R.string.s_order) + (id > 0 && ServerSettings.isShowOrderId() ? "№" + id : "");
	}

	/**
	 * Falls back in steps: the OEC label, then the order's own tariff, then the taximeter's tariff
	 * if this order is the one running there and it is at place or inside, then a shift tariff,
	 * then the crew's own tariff, and finally counterTariff if none was found.
	 */
	String getTariffName() {


		if (isOECOrder())
			return Core.getString(R.string.order_oec_tariff);

		Tariff tariff = null;

		if (tariffID > 0)
			tariff = TariffStorage.getTariffById(tariffID);


		// Only the taximeter's current order in the at-place or inside state lends its tariff, so
		// other orders never pick up the active ride's tariff.
		if (tariff == null && Core.getTaximeterData().getOrderData() != null && Core.getTaximeterData().getOrderData().getId() == id && (Core.getTaximeterData().getOrderState().isAtPlace() || Core.getTaximeterData().getOrderState().isInside()))
			tariff = TariffStorage.getTariffById(Core.getTaximeterData().getTariffId());

		if (tariff == null && TariffStorage.getMyTariffShiftId() > 0)
			tariff = TariffStorage.getTariffById(TariffStorage.getTariffShiftsId());

		if (tariff == null)
			tariff = TariffStorage.getMyTariff();

		return tariff == null ? counterTariff : tariff.name;
	}

	public String getClientPhone(OrderState orderState) {
		// OEC orders always show the phone; otherwise it is blanked to an empty string when the
		// server hides it for this state.
		return isOECOrder() || ServerSettings.isVisiblePhone(orderState,true,clientAbsent)?clientPhone:"";
	}

	/**
	 * Joins stops with "; ", e.g. stops A and B give "A; B"; no stops give an empty string.
	 */
	String getStopString() {
		StringBuilder s = new StringBuilder();
		for (String stop : this.stops) {
			s.append(s.length() > 0 ? "; " : "").append(stop);
		}

		return s.toString();

	}

	/**
	 * Reports only whether the server lets the phone be shown for this state and absence flag, not
	 * whether clientPhone holds a number.
	 */
	public boolean isExistClientPhone(OrderState orderState) {
		return ServerSettings.isVisiblePhone(orderState,true,clientAbsent);
	}
	
	/**
	 * One badge for the order card: small and large drawable ids plus a string id, built by
	 * getStandardAttribute.
	 */
	public class StandardAttribute {
		public int littleIcoId;
		public int bigIcoId;
		public int stringId;
		
		StandardAttribute(int littleIcoId,int bigIcoId, int stringId){
			this.littleIcoId = littleIcoId;
			this.bigIcoId = bigIcoId;
			this.stringId = stringId;
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	boolean isJurPerson() {
		// A clientType of 0 is taken as a legal entity.
		return clientType == 0;
	}

	/**
	 * Labels each coordinate: index 0 takes sourceAddress, the last index destAddress, and the
	 * ones between take stops in order, or "?" once stops run out. For example, 4 coords and stops
	 * S1, S2 give source, S1, S2, dest. A single coordinate is labeled as the source only.
	 */
	public void configureRoute() {
		if (coords != null && this.stops != null) {
			RoutePoints r = new RoutePoints();

			int j = 0;
			for (int i = 0; i < coords.length; i++) {
				String stop = "?";
				if (i == 0)
					stop = this.sourceAddress;
				else if (i == coords.length - 1)
					stop = this.destAddress;
				else {
					if (j < this.stops.length) {
						stop = this.stops[j];
					}
					// The stop index advances for every middle coordinate, even after stops are
					// exhausted, so labels stay aligned with coords.
					j++;
				}

				// For a combined order, each member order that holds the address gets its own
				// typed point with these coordinates; "?" labels are skipped, so unlabeled
				// coordinates produce no point.
				if (this.isCombinedOrders) {
					for (OrderListItem order : this.combinedOrders.getList()) {
						if (order.isExistAddress(stop) && !stop.equals("?")) {
							RoutePoint rp = order.getRoutePointByAddress(stop);

							if (rp != null) {
								rp.lat = coords[i].lat;
								rp.lon = coords[i].lon;

								if (rp.isStop()) {
									// Stop visibility is read from the current route before it is
									// replaced below, so an existing route's settings carry over.
									rp.visible = this.route.isVisiblePoint(rp);
								}

								// Skips a point the new route already reports as present, so an
								// address shared by several member orders is not added twice.
								if (!r.checkExist(rp))
									r.add(rp);
							}
						}
					}

				} else {
					r.add(new RoutePoint(coords[i], stop));
				}
			}

			// The route is replaced only when both coords and stops are non-null; otherwise the
			// previous route stays.
			this.route = r;
		}
	}

	/**
	 * Matches exact strings only: the source, the destination, or any stop.
	 */
	private boolean isExistAddress(String address) {
		if (!address.equals(this.sourceAddress) && !address.equals(this.destAddress)) {
			for (String stop : this.stops) {
				if (address.equals(stop))
					return true;
			}

			return false;
		}

		return true;
	}

	private RoutePoint getRoutePointByAddress(String address) {
		// The type is chosen by the first match, so an address equal to both source and
		// destination becomes a pick-up point.
		RoutePoint rp;
		if (address.equals(this.sourceAddress))
			rp = new RoutePoint(address, RoutePoint.PointType.GotIn);
		else if (address.equals(this.destAddress))
			rp = new RoutePoint(address, RoutePoint.PointType.GotOut);
		else
			rp = new RoutePoint(address, RoutePoint.PointType.Stop);

		rp.name = address;
		rp.orderId = id;
		rp.gprsState = gprsState;

		// The label becomes the client name followed by a space and then the customer, e.g. name N
		// and customer C give "N C"; an empty name leaves just the customer.
		if (this.clientName == null || this.clientName.equals(""))
			rp.clientName = "";
		else
			rp.clientName = this.clientName + " ";

		if (this.customer != null && !this.customer.equals(""))
			rp.clientName = rp.clientName + this.customer;

		return rp;
	}

	/**
	 * Must run after sourceTime and isPrior are set, since equals compares preTimeMsec; non-prior
	 * orders get 0.
	 */
	public void configurePreTime() {
		if (this.isPrior)
			preTimeMsec = Utils.unixTime2Date(this.sourceTime).getTime();
		else
			preTimeMsec = 0;
	}

	public boolean isCanPutOrdersInQueue(){
		// Orders that are not from a market can always be queued; market orders depend on their
		// market's setting.
		return (!isMarket() || MarketsStorage.isCanPutOrdersInQueueByMarketId(creatorTaxiMarketId));
	}

	boolean isMarket() {
		return creatorTaxiMarketId > 0;
	}

	boolean isCashless(){
		return (cashless || yandexCreditCardPayment);
	}
	
	public boolean isOECOrder() {
		// An OEC order is a market order whose market type is not 2.
		return isMarket() && creatorTaxiMarketType != 2;
	}


		
	String getSourceTimeStr(){
		return formateTimeToText(this.sourceTime);
	}
	
	String getFinishTimeStr(){
		return formateTimeToText(finishTime);
	}

	/**
	 * Shifts the unix time by timeOffset hours and passes an explicit zone only when the server
	 * offset differs from the order's. For example, timeOffset 2, server offset 0 and server zone
	 * 3 give time + 7200 s with zone 5; equal offsets give zone 0.
	 */
	private String formateTimeToText(int time) {
		int zoneHours = 0;

		if (ServerSettings.getServerTimeOffset()!=this.timeOffset)
			zoneHours = ServerSettings.getServerTimeZone()+this.timeOffset;

		int offset = this.timeOffset * 3600;

		time += offset;

		return Utils.unixDateTime2Text(Core.getApplication(), time, zoneHours);
	}

	public boolean isNone(){
		return this.gprsState.equals(GPRSOrderStateEnum.None);
	}

	public boolean isConfirmed(){
		return this.gprsState.equals(GPRSOrderStateEnum.Confirmed);
	}

	boolean isUnConfirmed(){
		return this.gprsState.equals(GPRSOrderStateEnum.UnConfirmed);
	}

	public boolean isCancelledDrv (){
		return this.gprsState.equals(GPRSOrderStateEnum.CancelledDrv);
	}

	/**
	 * In auto mode the estimate comes from the average-speed settings, and the button value is the
	 * estimate only when it is at most 256 and at most the minutes template, else that template.
	 * Otherwise minutes are distance divided by 23 (13 with miles) per hour, times 60, rounded:
	 * 11.5 gives 30.
	 */
	public void setDistFromCrew(float distFromCrew){
		this.distFromCrew = distFromCrew;

		if (ServerSettings.getAvgSpeedSettings().useAutoCalcDriverSourceTime){
			avgTimeOfSource = ServerSettings.getAvgSpeedSettings().calcSourceTime(this);
			
			// Both bounds must hold; an estimate of 300 falls back to
			// Orders.getLastMinutesTemplates() even if that is larger.
			if (avgTimeOfSource <= 256 &&  avgTimeOfSource <= Orders.getLastMinutesTemplates())
				avgTimeOfSourceForButton = avgTimeOfSource;
			else
				avgTimeOfSourceForButton = Orders.getLastMinutesTemplates();

		}else {
			avgTimeOfSource = (int)(((distFromCrew /(ServerSettings.isUseMilesAndFeet()? 13F : 23F))*60)+.5);
			avgTimeOfSourceForButton = avgTimeOfSource;
		}

	}

	public String getDistFromCrewText(){
		// Builds "[≈", then the minutes, the minute word and the formatted distance, then "]".
		return "[≈"+this.avgTimeOfSource+" "+Core.getString(R.string.s_min)+" "+Core.getStringDist(distFromCrew)+"]";
	}
	
	public boolean isEmptyCoords(){
		// Treats a missing array, an empty array, or a first point with latitude or longitude
		// exactly 0 as having no coordinates.
		return (this.coords == null || this.coords.length <= 0 || this.coords[0].lat == 0 || this.coords[0].lon == 0 );
	}
	
	String getSourceAddress(OrderState orderState) {
		// OEC orders and orders past acceptance always show the full address; before acceptance
		// the short one is used only if the server says so.
		return isOECOrder() || !orderState.isBeforeAccepted() ? this.sourceAddress: ServerSettings.isUseShortSourceAddressBeforeAccept() ? shortSourceAddress : this.sourceAddress;
	}

	float getAmount(){
		// Uses costForDriver when isUseCostForDriver is set, else amount.
		return isUseCostForDriver() ? costForDriver : amount;
	}

	/**
	 * Appends a localized field label and a newline for each group that differs between this item
	 * and activeOrder, and returns an empty builder when nothing differs. Visibility uses
	 * activeOrder's OEC flag and the taximeter's current state, not either order's own state.
	 */
	public StringBuilder getChangeText(Context context, OrderListItem activeOrder) {

		StringBuilder fieldsName = new StringBuilder();
		OrderState orderState = Core.getTaximeterData().getOrderState();

		// Source time, source address and parameters are listed without any visibility check.
		if (this.timeOffset != activeOrder.timeOffset || this.sourceTime != activeOrder.sourceTime) {
			fieldsName.append(context.getString(R.string.order_str_source_time));
			fieldsName.append("\n");
		}

		// stringEquals treats null and empty values alike, so a null description versus "" is not
		// reported as a change.
		if (!stringEquals(this.sourceAddress, activeOrder.sourceAddress) || !stringEquals(this.sourcePointDescription, activeOrder.sourcePointDescription) || this.sourceZoneId != activeOrder.sourceZoneId || !stringEquals(this.shortSourceAddress,activeOrder.shortSourceAddress)) {
			fieldsName.append(context.getString(R.string.order_str_feed));
			fieldsName.append("\n");
		}

		// Unlike equals, stops and stop zones are compared by content here.
		if (!Arrays.equals(this.stops, activeOrder.stops) || !Arrays.equals(this.stopZones, activeOrder.stopZones)) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_stops));
				fieldsName.append("\n");
			}
		}

		if ((!stringEquals(this.destAddress, activeOrder.destAddress) || !stringEquals(this.destPointDescription, activeOrder.destPointDescription) || this.destZoneId != activeOrder.destZoneId)) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_destination));
				fieldsName.append("\n");
			}
		}

		if (!stringEquals(this.clientPhone, activeOrder.clientPhone)) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisiblePhone(orderState,true,activeOrder.clientAbsent)) {
				fieldsName.append(context.getString(R.string.order_str_phone));
				fieldsName.append("\n");
			}
		}
		
		// Any change in cashless, card, bonus or Yandex card flags is reported as one payment-type
		// change.
		if (this.isCashless() != activeOrder.isCashless() || this.clientUseBankCard != activeOrder.clientUseBankCard || this.isUseBonus() != activeOrder.isUseBonus() || this.yandexCreditCardPayment != activeOrder.yandexCreditCardPayment) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisiblePaymentType(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_payment_type));
				fieldsName.append("\n");
			}
			
		}
		
		if (this.amount != activeOrder.amount || this.taximeterZonesSum != activeOrder.taximeterZonesSum) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisibleAmount(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_sum));
				fieldsName.append("\n");
			}
		}
		
		// getTariffName may consult the taximeter, so the tariff comparison can differ while a
		// ride is active.
		if (!stringEquals(this.getTariffName(), activeOrder.getTariffName())) {
			if (activeOrder.isOECOrder() || ServerSettings.isVisibleTariff(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_tariff));
				fieldsName.append("\n");
			}
		}
		
		if (!stringEquals(this.orderParamName, activeOrder.orderParamName)) {
			fieldsName.append(context.getString(R.string.order_str_parameters));
			fieldsName.append("\n");
		}
		
		if (this.isPersonalOrder != activeOrder.isPersonalOrder
				|| this.isPrizeOrder != activeOrder.isPrizeOrder
				|| this.isPrior != activeOrder.isPrior
				|| this.isBorderOrder != activeOrder.isBorderOrder
				|| this.isHourly != activeOrder.isHourly
				|| this.isCountry != activeOrder.isCountry) {

			if (activeOrder.isOECOrder() || ServerSettings.isVisibleOrderType(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_type));
				fieldsName.append("\n");
			}
		}

		if (!stringEquals(this.comments, activeOrder.comments)) {

			if (activeOrder.isOECOrder() || ServerSettings.isVisibleComment(orderState,true)) {
				fieldsName.append(context.getString(R.string.order_str_comment));
				fieldsName.append("\n");
			}
		}

		return fieldsName;

	}

	@Override
	public String toString() {

		String s = "";

		// The time prefix appears only for a positive sourceTime with display enabled; a personal
		// order then gets "*" right before the address.
		if (this.sourceTime > 0 && this.isShowSourceTime) {
			s = getSourceTimeStr()+ " ";

		}

		return (this.isPersonalOrder ? s + "*" : s) + this.sourceAddress;

	}

	/**
	 * Numeric codes for list changes; value() maps a code back, returning None for an unknown code
	 * such as 7.
	 */
	public enum ChangeType {
		None(0), Add(1), Delete(2), Diff(3);

		private int number;

		ChangeType(int number) {
			this.number = number;
		}

		public static ChangeType value(int number) {
			ChangeType[] source = ChangeType.values();

			for (ChangeType e : source) {
				if (e.number == number)
					return e;
			}

			return None;
		}

	}

	/**
	 * Compares a long list of fields, but stops and stopZones only by length, so changing a stop's
	 * text keeps two items equal; route equality is delegated to route.equals. Floats use ==, so
	 * values computed differently by rounding can differ.
	 */
	@Override
	public boolean equals(Object obj) {

		OrderListItem order = (OrderListItem) obj;
		return id == order.id
				&& stringEquals(sourceAddress, order.sourceAddress)
				&& stringEquals(shortSourceAddress, order.shortSourceAddress)
				&& stringEquals(customer, order.customer)
				&& stringEquals(destAddress, order.destAddress)
				&& preTimeMsec == order.preTimeMsec
				&& stringEquals(counterName, order.counterName)
				&& stringEquals(counterTariff, order.counterTariff)
				&& stringEquals(comments, order.comments)
				&& stops.length == order.stops.length
				&& amount == order.amount
				&& isHourly == order.isHourly
				&& isCountry == order.isCountry
				&& stringEquals(clientPhone, order.clientPhone)
				&& isPersonalOrder == order.isPersonalOrder
				&& tariffID == order.tariffID
				&& clientTariff == order.clientTariff
				&& isPrizeOrder == order.isPrizeOrder
				&& taximeterZonesSum == order.taximeterZonesSum
				&& isPrior == order.isPrior
				&& totalAbsDisc == order.totalAbsDisc
				&& totalRelDisc == order.totalRelDisc
				&& stringEquals(orderParamName, order.orderParamName)
				&& orderParamSum == order.orderParamSum
				&& orderParamPercent == order.orderParamPercent
				&& clientAbsent == order.clientAbsent
				&& systemState == order.systemState
				&& sourceTime == order.sourceTime
				&& finishTime == order.finishTime
				&& isBorderOrder == order.isBorderOrder
				&& backWay == order.backWay
				&& stringEquals(sourcePointDescription, order.sourcePointDescription)
				&& stringEquals(destPointDescription, order.destPointDescription)
				&& sourceOutOfCity ==  order.sourceOutOfCity
				&& clientType == order.clientType
				&& cashless == order.cashless
				&& bankCardSum == order.bankCardSum
				&& cashSum == order.cashSum
				&& cashlessSum == order.cashlessSum
				&& bonusSum == order.bonusSum
				&& clientUseBonus == order.clientUseBonus
				&& clientBonusBalance == order.clientBonusBalance
				&& clientBalance == order.clientBalance
				&& clientMinBalance == order.clientMinBalance
				&& clientUseMinBalance == order.clientUseMinBalance
				&& canUseBonus == order.canUseBonus
				&& creationWay == order.creationWay
				&& clientGroupId ==order.clientGroupId
				&& stringEquals(clientGroupName, order.clientGroupName)
				&& sourceZoneId==order.sourceZoneId
				&& destZoneId ==order.destZoneId
				&& stopZones.length == order.stopZones.length
				&& discountId == order.discountId
				&& stringEquals(discountName, order.discountName)
				&& route.equals(order.route)
				&& yandexCreditCardPayment == order.yandexCreditCardPayment
				&& marketBonusSum == order.marketBonusSum
				&& marketChannel == order.marketChannel;

	}

	/**
	 * Two values that Utils.isEmpty considers empty are equal; otherwise s1 must be non-empty and
	 * equal s2.
	 */
	private boolean stringEquals(String s1,String s2) {
		return (Utils.isEmpty(s1) && Utils.isEmpty(s2)) ||  (!Utils.isEmpty(s1) && s1.equals(s2));
	}

	/**
	 * Starts from the source address, plus the time on a new line if enabled; when the prior or
	 * normal template is non-empty it is replaced by the filled template. Any exception, for
	 * example from a null template or destination, is logged and leaves the plain text in place.
	 */
	private void generateOrderInfo(){
		String template;

		if (isPrior)
			template  = ServerSettings.getTemplatePriorOrder();
		else
			template  = ServerSettings.getTemplateNormalOrder();

		// Uses the pre-acceptance address rules (NewOrder), so list rows can show the short
		// address.
		String source = this.getSourceAddress(OrderState.NewOrder);
		orderInfo = source;
		if (isShowSourceTime)
			orderInfo += "\n"+getSourceTimeStr();

		try {
			if (!template.equals("")){

				String sourceZoneName = "";

				// The zone name is used when the zone is known; with no zone and no %source%
				// placeholder, the source address is put into %source_zone% so the address still
				// appears.
				if (sourceZoneId > 0 && Core.getTMService()!=null && Core.getTMService().getZonesStorage() != null && Core.getTMService().getZonesStorage().getZoneById(sourceZoneId) != null)
					sourceZoneName = Core.getTMService().getZonesStorage().getZoneById(sourceZoneId).name;
				else if (!template.contains("%source%"))
					sourceZoneName = source;

				// The tariff lookup runs only when the template asks for it.
				if (template.contains("%tariff_name%"))
					template = template.replaceAll("%tariff_name%", this.getTariffName());

				// replaceAll reads its replacement as a regex replacement, so a "$" or backslash
				// in an address can throw; the catch then keeps the plain text.
				orderInfo = template
						.replaceAll("%source%", source)
						.replaceAll("%dest%", this.destAddress)
						.replaceAll("%source_time%", (isShowSourceTime ? getSourceTimeStr() : ""))
						.replaceAll("%sum%",  Utils.amnt2Str(this.getAmount()))
						.replaceAll("%source_zone%", sourceZoneName);
			}

		} catch (Exception e) {
			Logger.error(e);
		}	
	}

	public boolean isVisibleOECButton(){
		// Shown only for market orders that carry a fixed sum or a market tariff.
		return (this.creatorTaxiMarketId > 0 && (this.marketFixedSum > 0 || this.marketTariffId > 0));
	}
	public boolean isVisibleMinuteButton(){
		// Hidden for prior orders, when the server uses an accept button, and for combined orders.
		return !isPrior && !ServerSettings.isUseAcceptButton() && combinedOrders.isEmpty();
	}

	public boolean isTPOrderAndUseBonusOrBankCard() {
		return creationWay.isFromTaxophone() && (this.clientUseBonus || this.clientUseBankCard);
	}

	public String getBalanceChangeSumStr(){
		// The English locale keeps "." as the decimal separator, e.g. 12.5 gives "[12.50]".
		return String.format(Locale.ENGLISH, "[%.2f]", balanceChangeSum);
	}

	public ArrayList<StandardAttribute> getStandardAttribute(boolean isAllowOwnConditions){
		return getStandardAttribute(OrderState.NewOrder, isAllowOwnConditions);
	}

	/**
	 * Adds badges in a fixed order: cashless, bonus, prior, OEC, card, intercity or country,
	 * prize, phone-created, stops, combined. Prior, OEC, intercity and combined ignore the server
	 * visibility flags.
	 */
	public ArrayList<StandardAttribute> getStandardAttribute(OrderState orderState, boolean isAllowOwnConditions){
		boolean visiblePayment = ServerSettings.isVisiblePaymentType(orderState,isAllowOwnConditions);
		boolean visibleBonus = ServerSettings.isVisibleBonus(orderState,isAllowOwnConditions);
		boolean visibleBankCard = ServerSettings.isVisibleBankCard(orderState,isAllowOwnConditions);
		boolean visibleOrderType = ServerSettings.isVisibleOrderType(orderState,isAllowOwnConditions);
		boolean visiblePrize = ServerSettings.isVisiblePrize(orderState,isAllowOwnConditions);
		boolean visibleTaxoPhoneOrder = ServerSettings.isVisibleTaxoPhoneOrder(orderState,isAllowOwnConditions);
		boolean visibleDestAdr = ServerSettings.isVisibleDestAdr(orderState,isAllowOwnConditions);

		ArrayList<StandardAttribute> stdAtr = new ArrayList<>();

		if (isCashless() && visiblePayment){
			stdAtr.add(new StandardAttribute(R.drawable.cashless, R.drawable.cashless_big, R.string.order_comment_cashless));
		}

		if (isUseBonus() && visibleBonus){
			stdAtr.add(new StandardAttribute(R.drawable.bonus, R.drawable.bonus_big, R.string.order_comment_bonus));
		}

		if (isPrior)
			stdAtr.add(new StandardAttribute(R.drawable.prior, R.drawable.prior_big, R.string.order_comment_prior));

		if (isOECOrder())
			stdAtr.add(new StandardAttribute(R.drawable.oec, R.drawable.oec_big, R.string.order_comment_oec));

		if (clientUseBankCard && visibleBankCard)
			stdAtr.add(new StandardAttribute(R.drawable.card, R.drawable.card_big, R.string.order_comment_card));

		// Intercity takes precedence, so an intercity order never also gets the country badge.
		if (this.intercity)
			stdAtr.add(new StandardAttribute(R.drawable.intercity, R.drawable.intercity_big, R.string.order_comment_intercity));
		else if (this.isCountry && visibleOrderType)
			stdAtr.add(new StandardAttribute(R.drawable.country, R.drawable.country_big, R.string.order_comment_country));

		if (this.isPrizeOrder && visiblePrize)
			stdAtr.add(new StandardAttribute(R.drawable.prize, R.drawable.prize_big, R.string.order_comment_prize));

		if (creationWay.isFromTaxophone() && visibleTaxoPhoneOrder)
			stdAtr.add(new StandardAttribute(R.drawable.taxophone_order, R.drawable.taxophone_order_big, R.string.order_comment_taxophone_order));

		if (this.stops!=null && this.stops.length > 0 && (isOECOrder() || visibleDestAdr))
			stdAtr.add(new StandardAttribute(R.drawable.stop, R.drawable.stop_big, R.string.order_comment_stop));

		if (this.isCombinedOrders)
			stdAtr.add(new StandardAttribute(R.drawable.combined, R.drawable.combined_big, R.string.combined_order));

		return stdAtr;
	}

	/**
	 * Resolves each attribute id through ServicesStorage, silently dropping ids with no match; the
	 * local list shadows the field of the same name.
	 */
	public ArrayList<TMDriverClasses.OrderParam> getAttributes(){
		ArrayList<TMDriverClasses.OrderParam> attributes = new ArrayList<TMDriverClasses.OrderParam>();

		if (this.attributes != null && this.attributes.length > 0)
			for (int id : this.attributes){
				TMDriverClasses.OrderParam atr = ServicesStorage.getInstance().getOrderParamById(id);

				if (atr != null)
					attributes.add(atr);
			}

		return attributes;
	}

	/**
	 * Shows either the fixed market sum, or the parsed market tariff name with one line per
	 * parameter, then any discount or markup lines. If the tariff cannot be parsed, only a
	 * not-found line is returned and the discount lines are skipped.
	 */
	Spannable getOECTariffText(Context context){
		TwoTypesText stParam = new TwoTypesText(context);

		if (this.marketFixedSum > 0){
			stParam.addFirst(R.string.order_str_fixed_sum);

			stParam.addSecond(Utils.convertFloatToString(this.marketFixedSum));
		}
		else {

			MarketTariff currentTariff = MarketsStorage.parseMarketTariffParamsValues(this.creatorTaxiMarketId, this.marketTariffId, this.marketTariffParams);
			if (currentTariff == null || currentTariff.tariffParams == null){
				stParam.addSecond(R.string.order_str_tarrif_not_found);

				return stParam.getSpannable();
			}

			stParam.addFirst(context.getString(R.string.order_str_tariff) + ":");
			stParam.addSecond(currentTariff.name + "\r\n\r\n");

			for (int iTariffParam = 0; iTariffParam < currentTariff.tariffParams.size(); iTariffParam++) {
				stParam.addFirst(currentTariff.tariffParams.get(iTariffParam).descr + ": ");

				MarketTariffParamType paramType = currentTariff.tariffParams.get(iTariffParam).type;
				switch (paramType) {
					case Boolean:
						// Boolean parameters read "true" in any case as yes; any other value is
						// no.
						stParam.addSecond(currentTariff.tariffParams.get(iTariffParam).value.equalsIgnoreCase("true") ? R.string.s_yes : R.string.s_no);
						break;
					case ZonesPathsGroup:
						// The value is parsed as an int, 0 if invalid, and shown as the zone-paths
						// group name.
						stParam.addSecond(MarketsStorage.getZonesPathsGroupNameById(this.creatorTaxiMarketId, Utils.str2Int(currentTariff.tariffParams.get(iTariffParam).value, 0)));
						break;
					default:

						stParam.addSecond(currentTariff.tariffParams.get(iTariffParam).value);
						break;
				}
				// A line break separates parameters but is not added after the last one.
				if (iTariffParam < currentTariff.tariffParams.size() - 1)
					stParam.addFirst("\r\n");
			}

		}

		if (this.marketDiscountSum != 0){
			// A positive value is a discount, with a to-be-compensated suffix for the mc1331
			// channel; a negative value is a markup, and both print the absolute amount, e.g. -50
			// shows a markup of 50.
			if (this.marketDiscountSum > 0){
				String sourceStr = context.getString(R.string.order_str_discount);
				String result = isMarket1331()?sourceStr + context.getString(R.string.to_be_compensated):sourceStr;

				stParam.addFirst(result+": ");
			}
			else
				stParam.addFirst(R.string.order_str_markup);

			stParam.addSecond(Utils.amnt2Str(Math.abs(this.marketDiscountSum)));
		}

		if (this.marketDiscountPercent != 0){
			if (this.marketDiscountPercent > 0) {

				String sourceStr = context.getString(R.string.order_str_discount);
				String result = isMarket1331()?sourceStr + context.getString(R.string.to_be_compensated):sourceStr;

				stParam.addFirst(result+": ");
			}
			else
				stParam.addFirst(R.string.order_str_markup);

			stParam.addSecond(Utils.amnt2Str(Math.abs(this.marketDiscountPercent))+" %");
		}

		return stParam.getSpannable();
	}

	private boolean isMarket1331(){
		return marketChannel == MarketChannel.mc1331.getNumber();
	}

	private boolean isUseBonus() {
		// && binds tighter than ||, so this is clientUseBonus, or canUseBonus together with a
		// positive bonusSum.
		return this.clientUseBonus || this.canUseBonus && this.bonusSum > 0;
	}

	public boolean isCanGetOrder(){
		// False once this crew has sent an accept request, even if it could otherwise take the
		// order.
		return crewCanGetOrder &&  !driverSentOrderAcceptRequest;
	}

	/**
	 * Returns the configured seconds minus the seconds elapsed since firstAcceptTime; e.g. 60
	 * configured and 45000 ms elapsed give 15. The result goes negative once time runs out, and
	 * Math.abs makes a future firstAcceptTime count as elapsed too.
	 */
	public int getTimeDelayedOrderFirstAccept() {
		int timePassed = (int) ((Core.getServerCurrentTimeMillis() - firstAcceptTime) / 1000);

		return ServerSettings.getTimeDelayedOrderAcceptOptions() - Math.abs(timePassed);
	}

	/**
	 * Scans characters: those below space act as delimiters that switch the target field, and
	 * other characters go to the current field. Text before the first delimiter and unknown
	 * control characters are dropped; the type field keeps only its last character.
	 */
	public void parseOrder(String orderStr){
		StringBuilder source = new StringBuilder();
		StringBuilder customer = new StringBuilder();
		StringBuilder dest = new StringBuilder();
		StringBuilder time = new StringBuilder();
		StringBuilder counterName = new StringBuilder();
		StringBuilder counterTariff = new StringBuilder();
		StringBuilder comments = new StringBuilder();
		StringBuilder amount = new StringBuilder();
		StringBuilder phone = new StringBuilder();

		int nextField = 0;
		char typeOrder = 'O';

		for (int i = 0; i< orderStr.length();i++){
			char c = orderStr.charAt(i);
			if (c<' '){
				switch (c){
					case '\r':
						// CR is taken as a line break, the character after it is skipped
						i++;
						c = '\n';
						break;
					case Consts.ORDER_DELIM_COUTARIFF:
						nextField = 6;
						continue;

					case Consts.ORDER_DELIM_COUNAME:
						nextField = 5;
						continue;

					case Consts.ORDER_DELIM_PRETIME:
						nextField = 4;
						continue;

					case Consts.ORDER_DELIM_DEST:
						nextField = 3;
						continue;

					case Consts.ORDER_DELIM_NAME:
						nextField = 2;
						continue;

					case Consts.ORDER_DELIM_SOURCE:
						nextField = 1;
						continue;

					case Consts.ORDER_DELIM_COMMENT:
						nextField = 7;
						continue;

					case Consts.ORDER_DELIM_AMOUNT:
						nextField = 8;
						continue;

					case Consts.ORDER_DELIM_TYPE:
						nextField = 9;
						continue;

					case Consts.ORDER_DELIM_CLIENT_PHONE:
						nextField = 10;
						continue;
					default:
						continue;
				}
			}

			switch (nextField){
				case 1:
					source.append(c);
					break;
				case 2:
					customer.append(c);
					break;
				case 3:
					dest.append(c);
					break;
				case 4:
					time.append(c);
					break;
				case 5:
					counterName.append(c);
					break;
				case 6:
					counterTariff.append(c);
					break;
				case 7:
					comments.append(c);
					break;
				case 8:
					amount.append(c);
					break;
				case 9:
					typeOrder = c;
					break;
				case 10:
					phone.append(c);
					break;
			}
		}

		this.sourceAddress = source.toString();
		this.source = source.toString();
		this.destAddress = dest.toString();

		this.preTimeMsec = 0;
		this.sourceTime = 0;

		// Parsed with the default locale and time zone; on failure preTimeMsec and sourceTime stay
		// 0.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
		try{
			Date date = format.parse(time.toString());
			this.preTimeMsec = date.getTime();
			this.sourceTime = Utils.date2UnixTime(date);
			this.isShowSourceTime = true;
		}
		catch (Exception e){
			// no valid source time, the previous display setting is kept
		}

		this.counterName = counterName.toString();
		this.counterTariff = counterTariff.toString();
		this.comments = comments.toString();
		this.customer = customer.toString();
		
		this.clientPhone = phone.toString();
	
		
		// A decimal comma is accepted, e.g. "150,50" becomes 150.5; empty or unparsable text gives
		// 0.
		StringBuilder amountStr = new StringBuilder(amount.toString().replace(",", "."));
		
		try {
			if (!amountStr.toString().equals(""))
				this.amount = Float.parseFloat(amountStr.toString());
			else this.amount = 0;

		}
		catch (Exception e){
			this.amount = 0;
		}

		// Any other type character clears both isCountry and isHourly.
		this.isCountry = typeOrder==Consts.ORDER_TYPE_OUTCOUNTRY;

		this.isHourly = typeOrder==Consts.ORDER_TYPE_HOURBY;
	}

	public int getTextForNextButton(){
		// Accepted and None both lead to the at-place step; AtPlace leads to inside and Inside to
		// the calculation. Any other state returns -1, meaning no next step.
		if (gprsState.equals(GPRSOrderStateEnum.Accepted) ||  gprsState.equals(GPRSOrderStateEnum.None))
			return R.string.s_im_here;
		else if (gprsState.equals(GPRSOrderStateEnum.AtPlace))
			return R.string.inside;
		else if (gprsState.equals(GPRSOrderStateEnum.Inside))
			return R.string.btn_calc;

		return -1;
	}

	public int getDrawableForNextButton(){
		// Uses the same state mapping as getTextForNextButton, so the label and icon stay in step.
		if (gprsState.equals(GPRSOrderStateEnum.Accepted) ||  gprsState.equals(GPRSOrderStateEnum.None))
			return R.drawable.ic_order_at_place;
		else if (gprsState.equals(GPRSOrderStateEnum.AtPlace))
			return R.drawable.ic_order_inside;
		else if (gprsState.equals(GPRSOrderStateEnum.Inside))
			return R.drawable.ic_taxm_term;

		return -1;
	}

	public OrderState getOrderStateByGPRSState(){
		switch(gprsState){
			case Confirmed:
				return OrderState.Confirmed;
			case Accepted:
				return OrderState.Accepted;
			case AtPlace:
				return OrderState.AtPlace;
			case Inside:
				return OrderState.Inside;
		}
		// States not listed, such as None, UnConfirmed or CancelledDrv, map to OrderState.None.
		return OrderState.None;
	}

	/**
	 * The order of a list as the server sorts it (Orders.sOrdersSortType): by the distance to the
	 * crew, unknown distances (below 0) last, or by the pickup time.
	 */
	@Override
	public int compare(OrderListItem o1, OrderListItem o2) {
		if (Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance) {
			// Boolean.compare puts false before true, so a known distance sorts first; e.g. -1
			// against 5 returns 1, and two unknown distances compare as equal.
			if (o1.distFromCrew < 0 || o2.distFromCrew < 0)
				return Boolean.compare(o1.distFromCrew < 0, o2.distFromCrew < 0);
			return Float.compare(o1.distFromCrew, o2.distFromCrew);
		}
		// Integer.compare avoids the overflow that subtracting the two times could cause.
		return Integer.compare(o1.sourceTime, o2.sourceTime);
	}
}
