package ru.zenrenix.www;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * The data of an order as the server sends it. OrderListItem adds what the lists and screens
 * need. Arrays and texts start empty, not null, so orders can be compared before every part has
 * arrived.
 */
public class Order {
	/**
	 * The id is what OrderList matches orders by when it looks them up or compares two lists.
	 */
	public int id;
	public String name = "";
	public String source = "";
	public String sourceAddress = "";
	public String destAddress = "";
	public String[] stops = new String[0];
	public int sourceZoneId;
	public int destZoneId;
	public int[] stopZones = new int[0];
	// pre-order time as text; empty for an order to go now
	public String preTime = "";
	// unix time of the pickup
	public int sourceTime;
	public String customer = "";
	public String passenger = "";

	public boolean isPrior;
	public boolean isCountry;
	public boolean isHourly;
	public boolean isPersonalOrder;
	public boolean isPrizeOrder;
	public boolean isBorderOrder;

	public int tariffID;
	public String orderParamName = "";
	public float orderParamSum;
	public float orderParamPercent;
	public int[] orderParams = new int[0];
	/**
	 * Unlike the other arrays, this one has no initial value and starts null.
	 */
	public int[] attributes;

	public int clientId;
	public String clientName = "";
	public String clientNumber = "";
	// 0 is a legal entity
	public byte clientType;
	public int clientGroupId;
	public String clientGroupName = "";
	public int udsId;
	public String udsName = "";
	public String discountCardName = "";
	public int discountId;
	public String discountName = "";
	/**
	 * Until the server sends the creation way, an order counts as made by a dispatcher.
	 */
	public Enums.OrderCreationWayEnum creationWay = Enums.OrderCreationWayEnum.Dispatcher;

	public boolean cashless;
	public boolean yandexCreditCardPayment;
	public float cashSum;
	public float cashlessSum;
	public float bonusSum;
	public boolean canUseBonus;
	public boolean clientUseBonus;
	public float clientBonusBalance;
	public float clientBalance;
	public float clientMinBalance;
	public boolean clientUseMinBalance;
	public boolean useMaxBonusSum;
	public float maxBonusSum;
	// what the driver gets when it differs from the order sum; 0 when not used
	public float costForDriver;

	public int creatorTaxiMarketId;
	public int creatorTaxiMarketType;
	public int marketTariffId;
	/**
	 * This field has no initial value, so it is null until the server sends a market city.
	 */
	public City marketCity;
	public float marketDiscountSum;
	public float marketDiscountPercent;
	public float marketBonusSum;
	public int marketChannel;

	public boolean useFiscalization;
	/**
	 * The status is None until the server reports a fiscal operation for the order.
	 */
	public Enums.FiscalOperationStatusEnum fiscalStatus = Enums.FiscalOperationStatusEnum.None;

	/**
	 * The route starts as an empty RoutePoints rather than null.
	 */
	public RoutePoints route = new RoutePoints();
	public boolean isCombinedOrders;
	/**
	 * Park id 0 is the id OrderList reserves for the parts of a combined order.
	 */
	public OrderList combinedOrders = new OrderList(0);

	/**
	 * Only a positive amount switches to the driver's own sum, so 0 and negative values both mean
	 * the order sum is used.
	 */
	public boolean isUseCostForDriver() {
		return costForDriver > 0;
	}
}
