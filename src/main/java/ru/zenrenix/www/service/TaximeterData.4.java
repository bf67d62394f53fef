package ru.zenrenix.www.service;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Market.MarketTariff;
import ru.zenrenix.www.Storage.Market.MarketTariffParam;
import ru.zenrenix.www.Storage.Market.MarketTariffParamType;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.TariffExtReadWriter;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {

    private static String FILE_NAME_TARIFF_SCRIPT = "CurrentTariff.script";

    public boolean taximeterLogIsUsed = false; //использование лога таксометра
    public boolean orderTerminateByDriver = false; //признак ручного завершения заказа

    private class ExtConstString {
        String name, value;
    }

    private class ExtConstInteger {
        String name;
        int value;
    }

    private class ExtConstFloat {
        String name;
        float value;
    }

    private Context context;
    private ScriptManager scriptManager;
    private ZonesStorage zonesStorage;

    private CityRanges cityRanges;
    private long lastCheckInCityTime = 0;
    private int cityId = 0;
    private Zone currentZone = null;
    private TaximeterState state = TaximeterState.None;
    private float sum = 0;
    private float totalSum = 0;
    private boolean useTotalSum = false;
    private String sumStr = "0";
    private float bankCardSum = 0;
    private float fastAutoPaymentBankCardSum = 0;
    private float orderBankCardSum = 0;
    private float yandexBankCardSum = 0;

    //данные по безналичной оплате
    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<>();

    private int movingTimeSec;
    private double tripDistance;
    private double movingDistance;
    private long waitTimeSec;
    private int tripTimeSec;
    private String caption = "";
    private ArrayList<TempString> tempStrings = new ArrayList<>();
    private ArrayList<TempInteger> tempIntegers = new ArrayList<>();
    private ArrayList<TempFloat> tempFloats = new ArrayList<>();
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<>();
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<>();
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<>();
    private Map<String, String> taximeterExtraStrings = new HashMap<>();
    private Bill bill = new Bill();
    private OrderData orderData = new OrderData();
    private ArrayList<MoreString> moreStrings = new ArrayList<>();
    private float curHandSum = 0;
    private ArrayList<City> cities = null;
    private Zones zones = null;
    private VMListRepository listRep;
    private boolean cityRangesExists = false;
    private boolean useTaximeter = true;
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;
    private Tariff tariff = null;
    private FiscalOperation fiscalOperationInfo;

    private ArrayList<TariffButton> tariffButtons = new ArrayList<>();
    private boolean buttonClientAbsentEnabled = false;

    private int zonesPathGroupId = 0;

    private boolean useFreeWaitingTime = false;
    private String creatorTaxiPhone = "";
    private boolean useAutoPayment = false;
    private byte autoPaymentStatus = -1;

    private boolean fastAutoPaymentEnabled = false;

    private boolean isPayTypeDefinedTPOrder = false;

    private boolean useCalcTMRoute = false;
    private int calcTMRoutePeriodSec = 0;
    private int calcTMRouteFinishTimeout = 15;
    private int isPrintFiscalCheckId = 0;
    public boolean fiscalInfoReceived = false;

    private static boolean isLastRouteCalculated = false;
    private boolean termBlockTimerIsOver = false;
    private boolean isShowingPrintAct = false;

    public void init() {
        Logger.warning("init " + state);
        // Once initialised, and in any later running or finished state, init does nothing. This
        // keeps a running calculation from being restarted.
        if ((state == TaximeterState.Inited) || (state == TaximeterState.Started)
                || (state == TaximeterState.Stoped) || (state == TaximeterState.Terminated))
            return;

        if (state == TaximeterState.None)
            reset();

        try {
            // InitCalc is skipped when the sum is fixed or entered by hand, since no script
            // calculation applies then.
            if (!orderData.blockAmount && !orderData.handSum)
                getScriptManager().runVM("InitCalc");
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // The state is set to Inited even if InitCalc threw, because the exception is only logged.
        setState(TaximeterState.Inited);

        save();

        if (getStartTaximeterSoundPlayRule() > 0)
            initSoundPlayRule(getStartTaximeterSoundPlayRule());
        else if (orderData.isPrizeOrder && ServerSettings.isVisiblePrize(Enums.OrderState.Inside, false))
            SoundWrapper.getInstance().playEvent(SoundEvents.PrizeOrder);

        // A position of 0,0 is treated as no position fix, and no actual source address is
        // recorded.
        if (getLat() != 0 || getLon() != 0) {
            getOrderData().factSourceAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
            if (defineFactAddresses() || defineFactAddressesForBorder())
                findSourceAddressByGeoPoint(getOrderData().factSourceAddress);
        }
    }

    /**
     * Rebuilds the external constants from the order's market tariff parameters. All three lists
     * are left empty when the order has no market, no market tariff or no parameters.
     */
    private void initExtConsts(OrderListItem order) {
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();

        if (order.creatorTaxiMarketId <= 0 || order.marketTariffId <= 0 || order.marketTariffParams.length() == 0)
            return;

        MarketTariff marketTariff = MarketsStorage.parseMarketTariffParamsValues(order.creatorTaxiMarketId, order.marketTariffId, order.marketTariffParams);
        if (marketTariff == null) {
            Logger.error(new NullPointerException("Not found Tariff"));
            return;
        }

        for (int i = 0; i < marketTariff.tariffParams.size(); i++) {
            MarketTariffParam param = marketTariff.tariffParams.get(i);
            switch (MarketTariffParamType.value(param.type)) {
                // Zone path group parameters are stored as integers, like Integer ones.
                case ZonesPathsGroup:
                case Integer: {
                    ExtConstInteger constInteger = new ExtConstInteger();
                    constInteger.name = param.code;
                    // A value that cannot be parsed becomes 0 and is still added.
                    constInteger.value = Utils.str2Int(param.value, 0);
                    extConstIntegers.add(constInteger);
                }
                break;
                case Currency:
                case Float: {
                    ExtConstFloat constFloat = new ExtConstFloat();
                    constFloat.name = param.code;
                    try {
                        constFloat.value = (float) Float.parseFloat(param.value);
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                        // A value that is not a valid number is logged and stored as 0, so the
                        // constant still exists for the script.
                        constFloat.value = 0;
                    }
                    extConstFloats.add(constFloat);
                }
                break;

                case Boolean: {
                    ExtConstInteger constInteger = new ExtConstInteger();
                    constInteger.name = param.code;
                    // Only the text "true", in any letter case, gives 1; every other value,
                    // including empty, gives 0.
                    constInteger.value = param.value.equalsIgnoreCase("true") ? 1 : 0;
                    extConstIntegers.add(constInteger);
                }
                break;
                // Any other parameter type is kept as its raw string.
                default: {
                    ExtConstString constString = new ExtConstString();
                    constString.name = param.code;
                    constString.value = param.value;
                    extConstStrings.add(constString);
                }
            }
        }
    }

    /**
     * The order's tariff id is recorded even when there is no script body. In that case the
     * previous tariff object and script stay in place.
     */
    private void loadTariff(int tariffID, String tariffName, byte[] exec) {
        getOrderData().tariffID = tariffID;

        if (exec == null)
            return;
        try {
            tariff = new Tariff();
            tariff.id = tariffID;
            tariff.name = tariffName;
            tariff.exec = exec;

            Logger.info("loadTariff " + exec.length);

            // The old script state is cleared before the new script is loaded.
            scriptManager.clearInfo(true);
            scriptManager.loadScript(exec, ServerSettings.getScriptCharsetName());
            scriptManager.setListRepository(listRep);

            TariffExtReadWriter extRW = new TariffExtReadWriter(this);
            scriptManager.setExtReadWriter(extRW);

            // The file is written only after the script loaded without an exception.
            saveTariffFile();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void saveTariffFile() {
        // Only a named tariff with a non-empty script is saved, so an incomplete tariff never
        // overwrites the file.
        if (tariff != null && !tariff.name.equals("") && tariff.exec.length > 0)
            Utils.saveFileBySerializable(FILE_NAME_TARIFF_SCRIPT, tariff);
    }

    /**
     * For a market order, the cities come from the market tariff, or else from the order's market
     * city. Otherwise they come from the local city ranges. Zones come from the market when there
     * is one; otherwise the local zones are used if present, and an empty set if not.
     */
    private void prepareCitiesAndZones() {
        cities = new ArrayList<>();
        zones = new Zones();

        cityRangesExists = false;

        if (getOrderData().creatorTaxiMarketId > 0 && getOrderData().marketTariffId > 0) {
            MarketTariff marketTariff = MarketsStorage.getMarketTariff(getOrderData().creatorTaxiMarketId, getOrderData().marketTariffId);

            if (marketTariff != null && marketTariff.cities != null && marketTariff.cities.size() > 0) {
                cities = new ArrayList<>(marketTariff.cities);
                cityRangesExists = true;
            } else if (orderData.marketCity != null && orderData.marketCity.id > 0) {
                cities.add(orderData.marketCity);
                cityRangesExists = true;
            }
        } else {
            cities = new ArrayList<>(cityRanges.getCityRanges());
            cityRangesExists = cityRanges.hasCities();
        }
        if (getOrderData().creatorTaxiMarketId > 0)
            zones = MarketsStorage.getZonesByMarketId(getOrderData().creatorTaxiMarketId);
        else {
            if (zonesStorage.getZones() != null)
                zones = zonesStorage.getZones();
        }
    }

    /**
     * Clears the per-calculation values. Unlike reset, it leaves the state, the order identity,
     * the city and the timers unchanged.
     */
    private void clearInfo() {
        sum = 0;
        totalSum = 0;
        useTotalSum = false;
        sumStr = "0";
        bankCardSum = 0;
        orderBankCardSum = 0;
        fastAutoPaymentBankCardSum = 0;
        yandexBankCardSum = 0;

        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();
        moreStrings.clear();
        taximeterExtraStrings.clear();
        movingTimeSec = 0;
        movingDistance = 0;
        waitTimeSec = 0;
        tripDistance = 0;
        tripTimeSec = 0;
        bill.clear();
        paymentCashless.clear();
        caption = "";
        currentZone = null;
        isShowingPrintAct = false;
        curHandSum = 0;
        tariffButtons.clear();
        buttonClientAbsentEnabled = false;
        zonesPathGroupId = 0;
        useFreeWaitingTime = false;
        creatorTaxiPhone = "";
        useAutoPayment = false;
        fastAutoPaymentEnabled = false;
        // -1 means the autopayment status is not yet known.
        autoPaymentStatus = -1; //статус автоплатежа не определен
        taximeterLogIsUsed = false;
        isPrintFiscalCheckId = 0;
        if (listRep != null)
            listRep.clearAllLists();
        orderData.isCombinedOrders = false;
        orderData.combinedOrders.clear();

        if (fiscalOperationInfo != null)
            fiscalOperationInfo.clearFiscalInfo();
    }

    public void reset() {
        Logger.info("reset " + state);
        // reset only proceeds from a state that reports isNone(). After that it moves to Reseted
        // before any other work, so a second call returns at once.
        if (!state.isNone())
            return;

        setState(TaximeterState.Reseted);

        // The timers are stopped before the counters are zeroed, so no tick can update values that
        // are being cleared.
        timer.stop();
        timerAutoClose.stop();
        timerBlockTerm.stop();

        sum = 0;
        totalSum = 0;
        useTotalSum = false;
        sumStr = "0";
        bankCardSum = 0;
        yandexBankCardSum = 0;

        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();
        moreStrings.clear();
        movingTimeSec = 0;
        movingDistance = 0;
        waitTimeSec = 0;
        tripDistance = 0;
        tripTimeSec = 0;
        bill.clear();
        paymentCashless.clear();
        caption = "";
        currentZone = null;
        // -1 here, unlike 0 in the field initializer, so the first city check afterwards sees a
        // change of city.
        cityId = -1;
        lastCheckInCityTime = 0;

        isPayTypeDefinedTPOrder = false;
        isLastRouteCalculated = false;
        fiscalInfoReceived = false;
        orderTerminateByDriver = false;

        termBlockTimerIsOver = false;

        // A fresh OrderData replaces the old one instead of being cleared. Any reference taken
        // earlier keeps pointing at the previous order's data.
        orderData = new OrderData();
        orderData.id = -1;
        orderData.tariffID = 0;
        orderData.blockAmount = false;
        orderData.creatorTaxiMarketId = -1;
        orderData.creatorTaxiMarketType = 0;
        orderData.marketTariffId = -1;
        orderData.marketCity = null;
        orderData.marketDiscountSum = 0;
        orderData.marketDiscountPercent = 0;
        // With the taximeter turned off, the sum is always entered by hand unless an order below
        // overrides it.
        orderData.handSum = !useTaximeter;
        orderData.minHandSum = 0;
        orderData.operSum = 0;
        curHandSum = 0;
        orderData.clientGroupId = 0;
        orderData.clientGroupName = "";
        orderData.costForDriver = 0;

        orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.None;
        orderData.useFiscalization = false;

        isShowingPrintAct = false;

        fillTaximeterExtraInfoMap();

        curHandSum = 0;
        tariffButtons.clear();
        buttonClientAbsentEnabled = false;
        zonesPathGroupId = 0;
        useFreeWaitingTime = false;

        useCalcTMRoute = false;
        calcTMRoutePeriodSec = 0;
        // Matches the field default of 15, so a reset restores the initial finish timeout.
        calcTMRouteFinishTimeout = 15;

        taximeterLogIsUsed = false;
        isPrintFiscalCheckId = 0;

        // A new list repository is made for each reset; loadTariff hands it to the script manager.
        // This must happen before loadTariff runs further below.
        listRep = new VMListRepository();

        fiscalOperationInfo = new FiscalOperation();

        if (Orders.getCurrentOrder() != null) {
            OrderListItem order = Orders.getCurrentOrder();
            orderData.operSum = order.amount;

            if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                if (order.costForDriver > 0)
                    orderData.costForDriver = order.costForDriver;

                setSum(order.marketFixedSum);
                // Market discounts are applied to the fixed sum: the absolute discount is
                // subtracted, then a percentage of the original sum. For example, a fixed sum of
                // 500 with a discount of 50 and 10% gives 500 - 50 - 50 = 400.
                setTotalSum(getSum() - order.marketDiscountSum - getSum() * order.marketDiscountPercent / 100f);
                setSumStr(Utils.convertFloatToString(getTotalSum()));
                orderData.blockAmount = true;
                orderData.handSum = false;
            } else if (order.creatorTaxiMarketId > 0 && order.marketTariffId > 0) {
                orderData.blockAmount = false;
                orderData.handSum = false;
            } else if (amountModify == Enums.AmountModify.IfZero && orderData.operSum != 0 || amountModify == Enums.AmountModify.Never) {
                sum = orderData.operSum;
                sumStr = Utils.convertFloatToString(sum);
                orderData.blockAmount = true;
                orderData.handSum = false;
            } else {
                // Manual entry is allowed here, and the order amount becomes the lowest sum the
                // driver may enter.
                orderData.minHandSum = orderData.operSum;
            }

            orderData.id = order.id;
            orderData.tariffID = order.tariffID;
            orderData.creatorTaxiMarketId = order.creatorTaxiMarketId;
            orderData.creatorTaxiMarketType = order.creatorTaxiMarketType;
            orderData.marketTariffId = order.marketTariffId;
            orderData.marketCity = order.marketCity;
            orderData.marketDiscountSum = order.marketDiscountSum;
            orderData.marketDiscountPercent = order.marketDiscountPercent;
            orderData.orderParamName = order.orderParamName;
            orderData.orderParamSum = order.orderParamSum;
            orderData.orderParamPercent = order.orderParamPercent;
            orderData.sourceDistCountry = order.sourceOutOfCity;
            orderData.taxmZonesSum = order.taximeterZonesSum;
            orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;
            orderData.taxmTotalDiscSum = order.totalAbsDisc;
            orderData.taxmTotalDiscPercent = order.totalRelDisc;
            orderData.backFree = order.backWay;
            orderData.isHourly = order.isHourly;
            orderData.isCountry = order.isCountry;
            orderData.isPrizeOrder = order.isPrizeOrder;
            // Taken from the current order state and not from the order item, so it reflects the
            // state at reset time.
            orderData.isBorderOrder = getOrderState() == Enums.OrderState.Border;
            orderData.isPrior = order.isPrior;
            orderData.isPersonalOrder = order.isPersonalOrder;
            orderData.phone = order.clientPhone;
            orderData.clientId = order.clientId;
            orderData.clientGroupId = order.clientGroupId;
            orderData.clientGroupName = order.clientGroupName;
            orderData.creationWay = order.creationWay;
            orderData.customer = order.customer;
            orderData.clientName = order.clientName;
            orderData.clientNumber = order.clientNumber;
            orderData.cashless = order.cashless;
            orderData.passenger = order.passenger;

            orderData.udsId = order.udsId;
            orderData.udsName = order.udsName;
            orderData.discountCardName = order.discountCardName;

            orderData.clientType = order.clientType;
            orderData.cashlessSum = order.cashlessSum;
            orderData.bonusSum = order.bonusSum;
            orderData.clientUseBonus = order.clientUseBonus;
            orderData.clientBonusBalance = order.clientBonusBalance;
            orderData.clientBalance = order.clientBalance;
            orderData.clientMinBalance = order.clientMinBalance;
            orderData.clientUseMinBalance = order.clientUseMinBalance;
            orderData.useMaxBonusSum = order.useMaxBonusSum;
            orderData.maxBonusSum = order.maxBonusSum;
            orderData.marketChannel = order.marketChannel;
            orderData.marketBonusSum = order.marketBonusSum;

            orderData.tpOrderAndUseBonusOrBankCard = order.isTPOrderAndUseBonusOrBankCard();

            orderData.useFiscalization = order.useFiscalization;
            orderData.fiscalStatus = order.fiscalStatus;
            orderData.sourceAddress = order.sourceAddress;
            orderData.destAddress = order.destAddress;
            orderData.startTime = Core.getServerCurrentTimeMillis();

            orderData.attributes = order.attributes;
            orderData.stops = order.stops;

            orderData.sourceZoneId = order.sourceZoneId;
            orderData.destZoneId = order.destZoneId;

            orderData.discountId = order.discountId;
            orderData.discountName = order.discountName;

            // Cloned so that later changes to the order item's stop zones do not reach the
            // taximeter data.
            orderData.stopZones = order.stopZones.clone();

            orderData.sourceTime = order.sourceTime;

            setOrUpdateCombinedOrders(order.isCombinedOrders, order.combinedOrders);

            setCoords(order.route);

            // Runs last, after the market ids are copied, because it reads the market tariff
            // parameters of the same order.
            initExtConsts(order);
        }
        // The tariff script is only loaded and run when the sum is not fixed. A blocked amount
        // skips ResetCalc entirely, so no tariff, city or zone data is prepared for it.
        if (!orderData.blockAmount) {
            Tariff activeTariff = TariffStorage.prepareTariff(orderData);

            getScriptManager().clearInfo(true);

            if (activeTariff != null)
                loadTariff(activeTariff.id, activeTariff.name, activeTariff.exec);

            // Cities and zones depend on the market ids copied above, so this must follow the
            // order copy.
            prepareCitiesAndZones();

            getScriptManager().runVM("ResetCalc");
        } else //сумма заказа зафиксирована заранее
        if (orderData.creatorTaxiMarketId > 0) //формируем счет для заказа из маркета
        {
            // For a fixed market sum the bill is built directly instead of by the tariff script.
            bill = configureFixedSumBill(context);
        }
    }

}
