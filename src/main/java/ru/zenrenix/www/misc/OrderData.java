/*
 * Public fields carry the order's tariff, market, client, payment and route data, and the getters
 * hand them back unchanged. Only isCashSumNotNull, isUseCostForDriver, isMarketOrder and
 * isOECOrder derive a value. Because the fields are public, any code can write them without going
 * through a setter. Arrays and objects are returned as they are, not copied, so a caller that
 * edits the array from getStops() or getOrderParams() edits this order. Every String field starts
 * empty and most arrays start with no elements, so readers need no null check on them. The
 * exceptions are attributes, marketCity and the three fact route fields, which stay null until
 * assigned.
 */
package ru.zenrenix.www.misc;

import ru.zenrenix.www.OrderList;

/**
 * The order the taximeter counts: copied from the current order when it is reset, kept in the
 * taximeter's saved state, and read by the tariff script through the getters.
 */
public class OrderData {
	/**
	 * getId returns -1 until an id is assigned.
	 */
	public int id = -1;
	/**
	 * Read and written through getTariffId and setTariffId, whose names differ in case from the
	 * field.
	 */
	public int tariffID;
	// the sum is fixed and the tariff script does not run
	public boolean blockAmount;
	// the sum is entered by hand
	public boolean handSum;
	public float minHandSum;
	// the order sum from the server
	public float operSum;
	public float costForDriver;

	public int creatorTaxiMarketId;
	public int creatorTaxiMarketType;
	public int marketTariffId;
	/**
	 * Null until assigned, unlike the string and most array fields.
	 */
	public City marketCity;
	public float marketDiscountSum;
	public float marketDiscountPercent;
	public float marketBonusSum;
	public int marketChannel;

	public String orderParamName = "";
	public float orderParamSum;
	public float orderParamPercent;
	public int[] orderParams = new int[0];
	/**
	 * Has no initializer, so it is null until assigned, while orderParams starts as an empty
	 * array.
	 */
	public int[] attributes;

	public float sourceDistCountry;
	public float taxmZonesSum;
	public float taxmTotalDiscSum;
	public float taxmTotalDiscPercent;

	public boolean backFree;
	public boolean isHourly;
	public boolean isCountry;
	public boolean isPrizeOrder;
	public boolean isBorderOrder;
	public boolean isPrior;
	public boolean isPersonalOrder;

	public String phone = "";
	public String clientEmail = "";
	public int clientId;
	public String clientName = "";
	public String clientNumber = "";
	public byte clientType;
	public int clientGroupId;
	public String clientGroupName = "";
	public String customer = "";
	public String passenger = "";
	public int udsId;
	public String udsName = "";
	public String discountCardName = "";
	public int discountId;
	public String discountName = "";
	/**
	 * Starts at Dispatcher, the same value OrderCreationWayEnum.parseOf gives for an unknown
	 * number.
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
	public boolean tpOrderAndUseBonusOrBankCard;

	public boolean useFiscalization;
	/**
	 * Starts at None until a status is assigned.
	 */
	public Enums.FiscalOperationStatusEnum fiscalStatus = Enums.FiscalOperationStatusEnum.None;

	public String sourceAddress = "";
	public String destAddress = "";
	public String[] stops = new String[0];
	public int sourceZoneId;
	public int destZoneId;
	public int[] stopZones = new int[0];
	public int sourceTime;
	// server ms when the taximeter took the order
	public long startTime;

	// where the trip really began, stopped and ended
	public RoutePoint factSourceAddress;
	public RoutePoints factStops;
	public RoutePoint factDestAddress;
	public String borderGUID = "";

	public boolean isCombinedOrders;
	/**
	 * Starts non-null. isCombinedOrders is a separate flag and is not derived from this list.
	 */
	public OrderList combinedOrders = new OrderList(0);

	public int getId() {
		return id;
	}

	public int getTariffId() {
		return tariffID;
	}

	public void setTariffId(int tariffId) {
		tariffID = tariffId;
	}

	public float getOperSum() {
		return operSum;
	}

	public int getCreatorTaxiMarketId() {
		return creatorTaxiMarketId;
	}

	public int getMarketTariffId() {
		return marketTariffId;
	}

	public float getMarketDiscountSum() {
		return marketDiscountSum;
	}

	public float getMarketDiscountPercent() {
		return marketDiscountPercent;
	}

	public String getOrderParamName() {
		return orderParamName;
	}

	public float getOrderParamSum() {
		return orderParamSum;
	}

	public float getOrderParamPercent() {
		return orderParamPercent;
	}

	public int[] getOrderParams() {
		return orderParams;
	}

	public float getSourceDistCountry() {
		return sourceDistCountry;
	}

	public float getTaxmZonesSum() {
		return taxmZonesSum;
	}

	public float getTaxmTotalDiscSum() {
		return taxmTotalDiscSum;
	}

	public float getTaxmTotalDiscPercent() {
		return taxmTotalDiscPercent;
	}

	public boolean isBackFree() {
		return backFree;
	}

	public boolean isHourly() {
		return isHourly;
	}

	public boolean isCountry() {
		return isCountry;
	}

	/**
	 * isPrize, isBorder and isPersonal read isPrizeOrder, isBorderOrder and isPersonalOrder; the
	 * getter names drop the "Order" suffix.
	 */
	public boolean isPrize() {
		return isPrizeOrder;
	}

	public boolean isBorder() {
		return isBorderOrder;
	}

	public boolean isPrior() {
		return isPrior;
	}

	public boolean isPersonal() {
		return isPersonalOrder;
	}

	public String getPhone() {
		return phone;
	}

	public int getClientId() {
		return clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public String getClientNumber() {
		return clientNumber;
	}

	public int getClientGroupId() {
		return clientGroupId;
	}

	public String getClientGroupName() {
		return clientGroupName;
	}

	public String getCustomer() {
		return customer;
	}

	public String getPassenger() {
		return passenger;
	}

	public int getUdsId() {
		return udsId;
	}

	public String getUdsName() {
		return udsName;
	}

	public String getDiscountCardName() {
		return discountCardName;
	}

	public int getDiscountId() {
		return discountId;
	}

	public String getDiscountName() {
		return discountName;
	}

	public Enums.OrderCreationWayEnum getCreationWay() {
		return creationWay;
	}

	public boolean isCashless() {
		return cashless;
	}

	public float getCashSum() {
		return cashSum;
	}

	public float getCashlessSum() {
		return cashlessSum;
	}

	public float getBonusSum() {
		return bonusSum;
	}

	public float getClientBonusBalance() {
		return clientBonusBalance;
	}

	public float getClientBalance() {
		return clientBalance;
	}

	public float getClientMinBalance() {
		return clientMinBalance;
	}

	public boolean isClientUseBonus() {
		return clientUseBonus;
	}

	public boolean isClientUseMinBalance() {
		return clientUseMinBalance;
	}

	public boolean isCanUseBonus() {
		return canUseBonus;
	}

	/**
	 * An exact float comparison. 0.0f and -0.0f both count as zero and give false, while any other
	 * value gives true, including negatives and tiny amounts such as 0.01f.
	 */
	public boolean isCashSumNotNull() {
		return cashSum != 0;
	}

	/**
	 * Only a strictly positive cost counts. Both 0 and negative values mean the driver's cost is
	 * not used.
	 */
	public boolean isUseCostForDriver() {
		return costForDriver > 0;
	}

	/**
	 * Only an id above zero marks a market order, so 0 and negative ids do not.
	 */
	public boolean isMarketOrder() {
		return creatorTaxiMarketId > 0;
	}

	/**
	 * Needs both a market order and a creatorTaxiMarketType other than 2. For example, id 5 with
	 * type 0 gives true, id 5 with type 2 gives false, and id 0 gives false whatever the type.
	 */
	public boolean isOECOrder() {
		return isMarketOrder() && creatorTaxiMarketType != 2;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getDestAddress() {
		return destAddress;
	}

	/**
	 * Returns the array itself, so writing into it changes this order's stops.
	 */
	public String[] getStops() {
		return stops;
	}

	public int getSourceZoneId() {
		return sourceZoneId;
	}

	public int getDestZoneId() {
		return destZoneId;
	}

	public int[] getStopZones() {
		return stopZones;
	}
}
