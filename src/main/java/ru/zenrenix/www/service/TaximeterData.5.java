package ru.zenrenix.www.service;

import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {

	private int                isPrintFiscalCheckId;
	private Handler            	updateTaximeterHandler;
	private VMListRepository 		listRep;
	private FiscalOperation 	fiscalOperationInfo;
	private double             movingDistance;
	private int                movingTimeSec;
	private double             tripDistance;
	private int                tripTimeSec;
	private long               waitTimeSec;
	
	/**
	* Включён занесение в Журнал. 
	*/
	public boolean taximeterLogIsUsed  = false;
	public boolean orderTerminateByDriver = false; //true - Завершение заказа водителем
	private long	lastCheckInCityTime = 0;
	private int     cityId              = 0;
	private Zone	currentZone			= null;
			
	private TaximeterState state = TaximeterState.None;         //Состояние таксометра
    
	private boolean stoppingMode = false;

    private float sum        = 0.0F;       // Сумма поездки
    private float totalSum   = 0.0F;  		// Сумма поездки с учётом скидки/надбавки
    private boolean useTotalSum = false;
    private String sumStr    = "0";         // строка для отображения суммы поездки
    private float  bankCardSum		      = 0.0F;                       //  сумма поездки при оплате по банковской карте
    private float  fastAutoPaymentBankCardSum = 0.0F; //  сумма поездки при оплате через интернет эквайринг
    private float  orderBankCardSum        	  = 0.0F;                       //  сумма поездки при оплате по банковской карте
    private float  yandexBankCardSum 		  = 0.0F;		
    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();

    private String caption = "";
    
    private ArrayList<TempString>  tempStrings  = new ArrayList<TempString>();    // Массив временных строк, используются в скриптах
    private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();   // Массив временных целых, используются в скриптах
    private ArrayList<TempFloat>   tempFloats   = new ArrayList<TempFloat>();     // Массив временных вещественных, используются в скриптах

    private String                    taximeterExtraInfo = "";
    private Map<String, String>  taximeterExtraStrings   = new HashMap<String, String>();   // Массив внешней информации интерфейса, используются в скриптах
    
    private Bill      bill      = new Bill();  // Счет
     
    private OrderData orderData = new OrderData();    //Информация об текущем заказе и фигурирующая в счёте

    private ArrayList<MoreString> moreStrings = new ArrayList<MoreString>();         // Дополнительные строки, используются в скриптах

    private float curHandSum = 0.0F;                                     // Текущая ручная сумма поездки
    private boolean useTaximeter = true;
    
    private Enums.OrderState orderState = Enums.OrderState.None;          // Состояние заказа  
	private Tariff           tariff     = null;

    private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();

    /**
     * ID группы зон.
     */
    private int zonesPathGroupId = 0;

    private boolean useFreeWaitingTime;

    /**
     * Идет ли используется механизм автовывода.  true - используется автовывод
     */
    private boolean useAutoPayment = false;
    
    /** 
     * Текущий статус автовывода
     */
    private byte autoPaymentStatus = -1;

    private boolean isPayTypeDefinedTPOrder = false;

    private boolean useCalcTMRoute = false;

    private int calcTMRoutePeriodSec = 0;

    public boolean fiscalInfoReceived = false;
    
    private boolean termBlockTimerIsOver = false;
    private boolean isShowingPrintAct = false;

    private Context context;

    /**
     * Resets the taximeter for a border order, one the driver starts without a dispatched order.
     * It stops all three timers, zeroes every sum, counter and script buffer, and builds a fresh
     * OrderData. The tariff is reloaded and the "ResetCalc" script is run after that, so scripts
     * see the cleared state.
     */
    private void resetAsBorder(boolean isHourly, boolean isCountry) {
        setState(TaximeterState.Reseted);
        timer.stop();
        timerAutoClose.stop();
        timerBlockTerm.stop();
        sum				 		= 0.0F;
        totalSum 		 		= 0.0F;
        useTotalSum 	 		= false;
        sumStr			 		= "0";
        bankCardSum				= 0.0F;
        orderBankCardSum		= 0.0F;
        fastAutoPaymentBankCardSum = 0.0F;
        yandexBankCardSum 		= 0.0F;
        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        moreStrings.clear();
        movingTimeSec   = 0;
        movingDistance  = 0.0D;
        waitTimeSec     = 0;
        tripDistance    = 0.0D;
        tripTimeSec     = 0;
        bill.clear();
        paymentCashless.clear();
        caption         = "";
        currentZone     = null;
        // cityId becomes -1 here but starts at 0 in the field. After a border reset the city
        // counts as undetermined until prepareCitiesAndZones sets it.
        cityId          = -1;
        lastCheckInCityTime = 0;
        isPayTypeDefinedTPOrder = false;
        taximeterLogIsUsed = false;
        fiscalInfoReceived = false;
        orderTerminateByDriver = false;
        termBlockTimerIsOver = false;
        // A new OrderData replaces the old object instead of clearing it, so any reference held
        // elsewhere keeps the previous order's values.
        orderData       = new OrderData();
        orderData.id = -1;
        orderData.blockAmount = false;
        orderData.creatorTaxiMarketId = -1; 
       	orderData.creatorTaxiMarketType = 0;
    	orderData.marketTariffId = -1; 
    	orderData.marketCity = null; 
    	orderData.marketDiscountSum = 0; 
    	orderData.marketDiscountPercent = 0; 
        // With the taximeter off, a border order is entered by hand sum from the start.
        orderData.handSum = !useTaximeter;
        orderData.minHandSum = 0.0F;
        orderData.operSum = 0.0F;
        curHandSum = 0.0F;
        orderData.isHourly = isHourly;
        orderData.isCountry = isCountry;
        orderData.isBorderOrder = true;
        orderData.borderGUID = "";
        // This value is overwritten with false further down, before anything in this method reads
        // it. The order of the two assignments decides the result.
        orderData.useFiscalization = ServerSettings.useFiscalization() || ServerSettings.hasOwnFiscalBox();
        orderData.phone = "";
        orderData.clientId = 0;
        orderData.clientGroupId = 0;
        orderData.clientGroupName = "";
        orderData.creationWay = Enums.OrderCreationWayEnum.Driver;
        orderData.customer = "";
        orderData.clientName = "";
        orderData.clientNumber = "";
        orderData.cashless = false;
        orderData.passenger = "";
        orderData.udsId = 0;
        orderData.udsName = "";
        orderData.discountCardName = "";
        orderData.clientType = 1;
        orderData.cashlessSum = 0.0F;
        orderData.bonusSum = 0.0F;
        orderData.clientUseBonus = false;
        orderData.clientBonusBalance = 0.0F;
        orderData.clientBalance = 0.0F;
        orderData.clientMinBalance = 0.0F;
        orderData.clientUseMinBalance = false;
        orderData.useMaxBonusSum = false;
        orderData.maxBonusSum = 0.0F;
        orderData.marketChannel = 0;
        orderData.marketBonusSum = 0.0F;
        orderData.costForDriver = 0.0F;
        orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.None;
        orderData.useFiscalization = false;
        isShowingPrintAct = false;
        useAutoPayment = false;
        autoPaymentStatus = -1;
        taximeterExtraInfo = "";
        taximeterExtraStrings.clear();
        orderData.yandexCreditCardPayment = false;
        orderData.sourceAddress = "";
        orderData.destAddress = "";
        orderData.startTime = Core.getServerCurrentTimeMillis();
        orderData.attributes = new int[0];
        orderData.stops = new String[0];
        orderData.sourceZoneId = -1;
        orderData.destZoneId = -1;
        orderData.discountId = -1;
        orderData.discountName = "";
        orderData.stopZones = new int[0];
        orderData.sourceTime = 0;
        clearCoords();
        tariffButtons.clear();
        zonesPathGroupId = 0;
        useFreeWaitingTime = false;
        isPrintFiscalCheckId = 0;

        listRep = new VMListRepository();
        fiscalOperationInfo = new FiscalOperation();

        
        // blockAmount was set to false above, so this branch always runs on a border reset.
        if (!orderData.blockAmount) {
            Tariff tariff =  TariffStorage.prepareTariff(orderData);
            // Script info is cleared before the tariff loads, so the new tariff's script starts
            // with no values left from the last order.
            getScriptManager().clearInfo(true);
            if (tariff != null) {
                loadTariff(tariff.id, tariff.name, tariff.exec);
            }
            prepareCitiesAndZones();
            getScriptManager().runVM("ResetCalc");
        }
    }

    /**
     * Builds the bill for a fixed market price. A positive discount is shown as a discount and a
     * negative one as a markup, both as absolute amounts. Example: sum 500 at 10% gives a row of
     * 50. The total row appears only when it differs from the sum.
     */
    private Bill configureFixedSumBill(final Context context) {
        Bill bill = new Bill();
        bill.addRow("FIXED_SUM", context.getString(R.string.order_str_fixed_sum), getSum());

        if (orderData.marketDiscountSum != 0) {
            bill.addRow("DISCOUNT_SUM", context.getString(orderData.marketDiscountSum > 0 ? R.string.order_str_discount : R.string.order_str_markup), Math.abs(orderData.marketDiscountSum));
        }

        if (orderData.marketDiscountPercent != 0) {
            bill.addRow(
                    "DISCOUNT_PERCENT",
                    context.getString(orderData.marketDiscountPercent > 0 ? R.string.order_str_discount : R.string.order_str_markup),
                    Math.abs(orderData.marketDiscountPercent) + "%",
                    Math.abs(getSum() * orderData.marketDiscountPercent / 100));
        }

        // This is an exact float comparison. Any rounding difference between the total and the sum
        // adds a TOTAL_SUM row.
        if (getTotalSum() != getSum()) {
            bill.addRow("TOTAL_SUM", context.getString(R.string.s_summ), getTotalSum());
        }

        return bill;
    }

    /**
     * Bill for a hand-entered sum. Time and distance are informational, and the amount is the
     * current hand sum.
     */
    private Bill configureHandSumBill(Context context) {
        Bill bill = new Bill();
        bill.addRow("TIME", context.getString(R.string.taximetr_way_time), Utils.sec2String(tripTimeSec));
        bill.addRow("DISTANCE", context.getString(R.string.taximetr_way), Core.getStringDist(tripDistance));
        bill.addRow("TOTAL_HAND_SUM", context.getString(R.string.s_summ), getCurHandSum());
        return bill;
    }

    /**
     * Bill where the driver's amount is costForDriver and not the taximeter sum.
     */
    private Bill configureCostForDriverBill(Context context) {
        Bill bill = new Bill();
        bill.addRow("TIME", context.getString(R.string.taximetr_way_time), Utils.sec2String(tripTimeSec));
        bill.addRow("DISTANCE", context.getString(R.string.taximetr_way), Core.getStringDist(tripDistance));
        bill.addRow("TOTAL_DRIVER_SUM", context.getString(R.string.s_summ), getOrderData().costForDriver);
        return bill;
    }    
    /**
     * Обновление свойств выбранного заказа
     * @param order элемент из списка заказов
     */
    public void updateOrderData(final OrderListItem order) {
        if (order != null) {
            orderData.operSum							= order.amount;
            // Order details are copied only while the driver is inside or at the place of the
            // order, or for the border order being driven. The plain operator sum above is updated
            // for any order.
            if (getOrderState().isInsideOrAtPlace() || (isBorder() && order.id == getOrderId())) {
                orderData.orderParamName = order.orderParamName;
                orderData.attributes = order.attributes;
                orderData.orderParamSum = order.orderParamSum;
                orderData.orderParamPercent = order.orderParamPercent;
                orderData.taxmTotalDiscSum = order.totalAbsDisc;
                orderData.taxmTotalDiscPercent = order.totalRelDisc;
                orderData.taxmZonesSum = order.taximeterZonesSum;
                orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;
                orderData.clientGroupId = order.clientGroupId;
                orderData.clientGroupName = order.clientGroupName;
                orderData.creationWay = order.creationWay;
                orderData.phone = order.clientPhone;
                orderData.sourceZoneId = order.sourceZoneId;
                orderData.destZoneId = order.destZoneId;
                orderData.stopZones = order.stopZones;

                orderData.discountId = order.discountId;
                orderData.discountName = order.discountName;

                setOrUpdateCombinedOrders(order.isCombinedOrders, order.combinedOrders);

                orderData.fiscalStatus = order.fiscalStatus;
                orderData.useFiscalization = order.useFiscalization;

                setCoords(order.route);
                
                // Sum parts are recalculated after coordinates and discounts are copied, so they
                // use the new values.
                orderRecalcSumParts();
                
                if (orderData.blockAmount) {
                	// A market order with a fixed price sets the taximeter sum directly.
                	// costForDriver is overwritten only by a positive value, so zero keeps the
                	// previous one.
                	if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                        if (order.costForDriver > 0) {
                            orderData.costForDriver = order.costForDriver;
                        }
                		setSum(order.marketFixedSum);	
						// Total = fixed sum minus absolute discount minus percent discount.
						// Example: 1000 - 50 - 1000*10/100 = 850. A negative discount raises the
						// total.
						setTotalSum(getSum() - order.marketDiscountSum - (getSum() * order.marketDiscountPercent / 100));
						setSumStr(Utils.convertFloatToString(getTotalSum()));
					} else {
						setSum(order.amount);
						setSumStr(Utils.convertFloatToString(order.amount));
					}
				} 
            }

            // State is saved only when an order was given. The bill act below is refreshed even
            // for null.
            save();
        }
        updateBillAct();
    }

    public void setOrderId(int orderId) {
        orderData.id = orderId;
    }

    /**
     * The list is cleared and then refilled, so the combined orders always match the latest order
     * item.
     */
    private void setOrUpdateCombinedOrders(boolean isCombinedOrders, final OrderList combinedOrders) {
        orderData.combinedOrders.clear();
        orderData.combinedOrders.addAll(combinedOrders);
        orderData.isCombinedOrders = isCombinedOrders;
    }

    /**
     * Пуск таксометра.
     */
    public void start() {
        // On the first start from None, all counters are reset before counting begins.
        if (state.isNone()) {
            reset();
        }

        setState(TaximeterState.Started);

        // A failure to notify the server is logged and does not stop the local start.
        try {
            if (Network.getInstance() != null) {
                Network.getInstance().sendTaximeterState(state); // отсылаем серверу статус таксометра
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        save();
    }

    /**
     * Ожидание в таксометре.
     */
    public void startWaiting() {
        // Waiting is refused in states that do not allow it, before any reset happens.
        if (state.isCanNotStartWaiting()) {
            return;
        }

        if (state.isNone()) {
            reset();
        }

        setState(TaximeterState.Waiting);
    }

    /**
     * Остановка ожидание в таксометре.
     */
    public void stopWaiting() {
        if (state.isNone()) {
            reset();
        }

        // The timer is stopped only when no update handler is attached. Otherwise the handler
        // keeps driving updates.
        if (updateTaximeterHandler == null) {
            timer.stop();
        }
    }

    public void stop() {
        if (state == TaximeterState.None) {
            reset();
        }

        setState(TaximeterState.Stoped);

        try {
            if (Network.getInstance() != null) {
                Network.getInstance().sendTaximeterState(state); // отсылаем серверу статус таксометра
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        if (updateTaximeterHandler == null) {
            timer.stop();
        }

        save();
    }

    public void startStoppingMode() {
        // A second call, a fixed amount or a hand sum does not run the "StartStop" script. The
        // stop point below is still recorded in every case.
        if ((stoppingMode) || (orderData.blockAmount) || (orderData.handSum)) {
            //
        } else {
            stoppingMode = true;
            getScriptManager().runVM("StartStop");
        }
        
        if (getOrderData().factStops == null)
        {
        	getOrderData().factStops = new RoutePoints();
        }
        RoutePoint currentPoint = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
        // A point at 0,0 counts as no position, so no address lookup is made. The point is still
        // added to factStops.
        if ((getLat() != 0.0 || getLon() != 0) && (defineFactAddresses() || defineFactAddressesForBorder()))
			findStopsAddressByGeoPoint(getOrderData().getId(), currentPoint);
        
    	getOrderData().factStops.add(currentPoint);
    	
    	// A period of 0 means the route is recalculated on every stop and not on a timer.
    	if (useCalcTMRoute && calcTMRoutePeriodSec == 0) {
			calcRouteInTM(true);
	    }
    }

    public void endStoppingMode() {
        // "EndStop" runs only if stopping mode was entered through the script path, so the start
        // and end calls stay paired.
        if ((stoppingMode) && (!orderData.blockAmount) && (!orderData.handSum)) {
            stoppingMode = false;
            getScriptManager().runVM("EndStop");
        }
    }

	public void terminate() {
		// A taximeter that never started is reset. A running one is stopped first so the server
		// receives the stopped state before termination.
		if (state == TaximeterState.None) {
			reset();
		} else if (state != TaximeterState.Stoped) {
			stop();
		}

        // Combined orders are completed together with the main order.
        if (!getOrderData().combinedOrders.isEmpty()) {
            Orders.successTermCombinedOrders(getOrderData().combinedOrders);
        }

		endStoppingMode();

		setState(TaximeterState.Terminated);

		timer.stop();
		timerAutoClose.stop();
		timerBlockTerm.stop();
	}

    /**
     * Final calculation. Without a fixed amount or hand sum, the "TermCalc" script computes the
     * sum. A hand sum builds its own bill. A fixed amount keeps its existing sum.
     */
    public void finishTaximeterWorking() {
        if (!orderData.blockAmount && !orderData.handSum) {
            getScriptManager().runVM("TermCalc");
        } else if (orderData.handSum) {
            bill = configureHandSumBill(context);
            this.setSumStr(Utils.amnt2Str(getCurHandSum()));
        }
        orderRecalcSumParts();

        save();

        // A positive play rule overrides the plain spoken price.
        if (getFinishTaximeterSoundPlayRule() > 0) {
            initSoundPlayRule(getFinishTaximeterSoundPlayRule());
        } else {
        	SoundWrapper.getInstance().playPrice(getTotalSum());
        }

        // Border orders have no server order to calculate, so nothing is sent for them.
        if (getOrderState() != Enums.OrderState.Border) {
            // Отсылаем заказ серверу для расчета
            Network.getInstance().sendCalcCompleted(getOrderBox(true));
        }
		if ((getLat() != 0.0) && (getLon() != 0))
		{
			getOrderData().factDestAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
			if (defineFactAddresses() || defineFactAddressesForBorder())
				findDestAddressByGeoPoint(getOrderData().getId(), getOrderData().factDestAddress);
		}
		execTimerBlockTermBtnIfNeed();
	}

	/**
	 * Full shutdown, unlike reset. Order and taximeter states return to None, files are deleted
	 * and the fiscal info timer also stops.
	 */
	public void off() {
		orderData = new OrderData();
		setState(TaximeterState.None);
		orderState = Enums.OrderState.None;
		deleteFiles(true);
		getScriptManager().clearInfo(false);
		timer.stop();
		timerAutoClose.stop();
		timerBlockTerm.stop();
        timerGetFiscalInfo.stop();
		clearCoords();
		clearInfo();
	}

	/**
	 * Without a context nothing is deleted. The log file is removed only when detNoFiles is true.
	 */
	private void deleteFiles(boolean detNoFiles) {
		if (context != null) {
			context.deleteFile("taximeter.dat");
			if (detNoFiles) {
				context.deleteFile("taximeter.log");
			}
		}
	}
}
