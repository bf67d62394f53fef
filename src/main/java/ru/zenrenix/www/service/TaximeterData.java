package ru.zenrenix.www.service;

import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DistDetermination;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.obdii.OBDManager;
import ru.zenrenix.www.printer.Check;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.Logger;

public class TaximeterData {
    private final static double MAX_SPEED = 250;        // скорость макс. (больше игнорируется), км/ч
    private final static int PAY_TYPE_DEFINED = 3;

    private static String FILE_NAME_TARIFF_SCRIPT = "CurrentTariff.script";
    private final static String FILE_NAME_TAXIM_LOG = "taximeter.log";
    private static final String FILE_NAME_FISCAL_OPER = "fiscal_oper.dat";
    public boolean taximeterLogIsUsed = false;
    public boolean orderTerminateByDriver = false;

    private Context context;
    private ScriptManager scriptManager;
    private ZonesStorage zonesStorage;
    private CityRanges cityRanges;


    private Handler updateTaximeterHandler;
    private Handler updateTarriffButton;
    private static UpdateListener updateBillActTaximeterHandler;

    private Check check;
    private FiscalOperation fiscalOperationInfo;
    private int isPrintFiscalCheckId;           // ID заказа, по которому успешно напечатан фискальный чек
    private VMListRepository listRep;

    private EverySecTimer timer = new EverySecTimer() {
        @Override
        public void onTick() {
            // Runs once per second. Only Started, Moving and Waiting accumulate; any other state
            // only refreshes the screens at the end.
            switch (state) {
                case Started:
                    // Distance gathered since the last tick is folded into the trip total before
                    // the script runs, so StepCalc sees the up-to-date distance.
                    tripDistance += accumIncDistance;
                    tripTimeSec++;
                    // A blocked amount or a hand-entered sum freezes the price: the tariff script
                    // is skipped, but distance and time keep counting.
                    if (!orderData.blockAmount && !orderData.handSum)
                        getScriptManager().runVM(!stoppingMode ? "StepCalc" : "StepCalcStop");
                    // Reset after use so the same increment is never added twice; it must stay
                    // after the script call if the script reads it through getDistDelta().
                    accumIncDistance = 0;
                    // The period check is skipped when it is zero, which also keeps the modulo
                    // from dividing by zero. For example, with a 60 s period the route is
                    // recalculated at 60, 120, 180 s of trip time.
                    if (useCalcTMRoute && calcTMRoutePeriodSec > 0 && tripTimeSec % calcTMRoutePeriodSec == 0) {
                        calcRouteInTM(false);
                    }
                    // Saving every 10 ticks limits how much trip data a crash can lose without
                    // writing to storage every second.
                    if (tripTimeSec % 10 == 0) // каждые 10 сек
                        save();

                    break;

                case Moving:
                    // Counting to the pickup point only starts once the order is accepted. Before
                    // that, accumIncDistance is not reset here and keeps growing.
                    if (getOrderState().isAccepted()) {
                        movingDistance += accumIncDistance;
                        movingTimeSec++;
                        if (!orderData.blockAmount && !orderData.handSum)
                            getScriptManager().runVM("MovingCalc");
                        accumIncDistance = 0;
                        if (movingTimeSec % 10 == 0) // каждые 10 сек
                            save();
                    }
                    break;
                case Waiting:
                    waitTimeSec++;
                    // Only the first waiting second enables the button; later seconds leave it as
                    // is, so code elsewhere can turn it off.
                    if (waitTimeSec > 1)
                        ;
                    else
                        buttonClientAbsentEnabled = true;       // через 1 сек. показываем кнопку "Клиент не вышел"
                    if (!orderData.blockAmount && !orderData.handSum)
                        getScriptManager().runVM("WaitCalc");   // +1 сек
                    if (waitTimeSec % 10 == 0) // каждые 10 сек
                        save();
                    // Waiting discards any movement picked up while standing, so GPS drift is
                    // never billed as distance.
                    accumIncDistance = 0;
            }

            // Runs every tick in every state, so the taximeter and tariff-button screens refresh
            // even when nothing is counted.
            updateTaximeterAct();
       }
    };

    private long lastCheckInCityTime = 0;                // время последней проверки города
    private boolean inCity = true;                        // в городе?
    private int cityId = 0;                             // ID города
    private String cityName = "";                        // название города
    private Zone currentZone = null;                    // текущая зона
    private double tripDistance;                                 // общее расстояние перевозки, м
    private int tripTimeSec;                                 // общее время перевозки, сек
    private double movingDistance;                              // расстояние в движении, м
    private int movingTimeSec;                              // время в движении, сек
    private long waitTimeSec;                                 // время в ожидании, сек
    private TaximeterState state = TaximeterState.None;    // состояние таксометра
    private boolean stoppingMode = false;               // находимся ли в режиме остановки ?
    private long lastDistTime;                           // время последнего расчета
    private double lon = 0;                             // текущая долгота (возможно с нач. точки)
    private double lat = 0;                             // текущая широта
    private long lastSpeedTime;                          // время расчета последнего расхода
    private double oldSpeed = 0;                        // предпоследняя скорость для вычисления растояния при скорости > 0
    private double speed = 0;                           // текущая скорость
    private long lastLocationTime;                       // время расчета последней даных с gps
    private double accumIncDistance;                           // приращение пройденного расстояния
    private boolean autoStartTaximeter = false;                 // автовключение таксометра
    private int autoStartTaximeterSpeed = 5;              // преддел скорости для автовключения (в км/ч.)
    private int autoStartTaximeterAfterInsideTimeMSec = 0;               // время превышение скорости для автовключения (в мс)
    private long overSpeedTimeAfterInside = 0;                       // время нач. превышения скорости после выезда за пределы центра разбора заказов
    private boolean autoStartTaximeterAfterAtPlace = false;             // автовключение таксометра после разбора заказа
    private int autoStartTaximeterAfterAtPlaceSpeed = 1;         // преддел скорости для автовключения после разбора заказа(в км/ч.)
    private int autoStartTaximeterAfterAtPlaceTimeMSec = 0;              // время превышение скорости для автовключения после разбора заказа (в мс)
    private long overSpeedTimeAfterAtPlace = 0;                      // время нач. превышения скорости после разбора заказов
    private boolean autoStartTaximeterOnStop = false;                   // автовключение таксометра при выходе из остановки
    private int autoStartTaximeterOnStopSpeed = 1;               // преддел скорости для автовключения при выходе из остановки (в км/ч.)
    private int autoStartTaximeterOnStopTimeMSec = 0;                    // время превышение скорости для автовключения после выезда из остановки (в мс)
    private long overSpeedTimeOnStop = 0;                            // время нач. превышения скорости после выезда из остановки
    private float sum = 0;                              // сумма к оплате
    private float totalSum = 0;                                 // общая сумма
    private boolean useTotalSum = false;                           // использовать общую сумму
    private String sumStr = "0";
    private float bankCardSum = 0;                              // сумма в безналичной форме
    private float fastAutoPaymentBankCardSum = 0;               // срочный автобезнал со своей картой
    private float orderBankCardSum = 0;                         // сумма заказа по тегу PaymentSumCard

    private float yandexBankCardSum = 0;                        // сумма заказа, оплаченная через Яндекс.Деньги.

    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();
    private String caption = "";
    private class TempString {      // возможно изменяемые, временные
        String name;
        String value;
    }
    private ArrayList<TempString> tempStrings = new ArrayList<TempString>();
    private class TempInteger {      // возможно изменяемый, временный
        String name;
        int value;
    }
    private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
    private class TempFloat {     // возможно изменяемые, временные
        String name;
        float value;
    }
    private ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();

    private class ExtConstString {      // другие нах. данные (чаще всего данные сессии), которые не изменяются по ходу расчёта
        String name;
        String value;
    }
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
    private class ExtConstInteger {
        String name;
        int value;
    }
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
    private class ExtConstFloat {
        String name;
        float value;
    }
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();

    private class MoreString {
        int index;
        String text;
    }

    private String taximeterExtraInfo = "";
    private Map<String, String> taximeterExtraStrings = new HashMap<String, String>();
    private Bill bill = new Bill();
    private OrderData orderData = new OrderData();
    public String lastBorderGUID  = "";
    private ArrayList<MoreString> moreStrings = new ArrayList<MoreString>();
    private float curHandSum = 0;
    private ArrayList<City> cities = null;
    private Zones zones = null;
    private boolean cityRangesExists = false;

    private boolean useTaximeter = true;
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;
    private Enums.OrderState orderState = Enums.OrderState.None;
    private Tariff tariff = null;
    private DriverInfo drvInfo = new DriverInfo();
    private int satellitesCount = 0;
    private int indexLastSelectButton = -1;
    private int indexLastClickButton = -1;
    private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();
    private boolean tariffButtonsChanged = false;
    private ArrayList<RoutePoint> coords = new ArrayList<RoutePoint>();
    private boolean handSumLessRestrict = false;
    private boolean showPausingBtn = false;
    private boolean showStopingBtn = false;

    private int startTaximeterSoundPlayRule = 0;
    private int finishTaximeterSoundPlayRule = 0;

    private boolean buttonClientAbsentEnabled;  // активна кнопка Клиент не вышел
    public final static int TIMER_BLOCK_TERM = 1;
    public final static int TIMER_AUTO_CLOSE = 2;
    public final static int TIMER_FISCAL_INFO = 3;
    private final static int TP_AUTO_CLOSE_TIME = 60; // через 60 сек завершаем заказ ТП
    private ResultListener updateTimerListener;
    private int zonesPathGroupId = 0;

    // ==== бесплатное ожидание ====
    private boolean useFreeWaitingTime = false; // использовать бесплатное время ожидания
    private long freeWaitingTimeSec = 0;    // бесплатное ожидание, сек
    // ================

    private String creatorTaxiPhone = "";   // номер телефона заказчика
    private boolean useAutoPayment = false; // использовать автобезнал
    private byte autoPaymentStatus = -1;    // статус автобезнала, при наличии карты

    private boolean fastAutoPaymentEnabled = false; // срочная оплата картой
    private boolean isPayTypeDefinedTPOrder = false; // определено ли, как будет оплачен заказ

    private boolean useCalcTMRoute = false; // нужно ли получать расчет маршрута от ТМ
    private int calcTMRoutePeriodSec = 0;   // через какое время обновлять маршрут по данным от ТМ, с
    private int calcTMRouteFinishTimeout = 15; // сколько ждать ответ с маршрутом от ТМ, сек.
    private long routeSendTime = 0;         // время последней отправки маршрута на сервер
    private long routeReceiveTime = 0;      // время последнего получения маршрута с сервера
    private RouteFromTM routeFromTM = new RouteFromTM();
    private static boolean isLastRouteCalculated;
    private boolean isLastRouteWaiting = false; // ждем маршрут от ТМ

    private int getFiscalInfoTimerCounter = 0;
    public boolean fiscalInfoReceived = false;

    private boolean termBlockTimerIsOver = false; // отсчет завершен

    public boolean waitingForFiscOperation = false; // ожидаем фискальной операции

    private boolean isShowingPrintAct = false; // показываем форму "Печатать чек?"

    public void setSuccessPrintFiscal() {
        isPrintFiscalCheckId = getOrderId();
    }

    private EverySecTimer timerGetFiscalInfo = new EverySecTimer() {
        @Override
        public void onTick() {
            if (!waitingFiscalDataIsOver()) {
                // Seconds left before the fiscal data wait ends; this counts ticks rather than
                // wall-clock time.
                int sec = ServerSettings.waitFiscalDataTimeout() - getFiscalInfoTimerCounter;
                if (updateTimerListener != null)
                    updateTimerListener.onResult(TIMER_FISCAL_INFO, sec);
            } else {
                stop();
            }

            // Incremented after the report, so the first tick shows the full timeout.
            getFiscalInfoTimerCounter++;
        }

        @Override
        public void onStop() {
            // -1 tells the listener that the countdown has ended and it should hide it.
            if (updateTimerListener != null && isLaunched()) {
                updateTimerListener.onResult(TIMER_FISCAL_INFO, -1);
            }
        }
    };

    private boolean needBlockTermOrder() {
        // Blocking applies only to an existing order with a positive block time whose pay type is
        // still undecided, and never when autopayment has already paid it.
        return isExistOrder()
                && ServerSettings.getTaxophoneOrderTimeBlock() > 0
                && isWaitingForPayTypeDefined()
                && !(useAutoPayment && orderWasPaidWithAutoPayment());
    }

    private EverySecTimer timerBlockTerm = new EverySecTimer(1000) {
        @Override
        public void onTick() {
            int sec = getSec();
            // Ends either when time runs out or when the block condition no longer holds, for
            // example once the pay type has been defined.
            boolean countOver = sec < 0 || !needBlockTermOrder();
            if (countOver) {
                // Sum parts are recalculated before the bill screen refreshes, so the bill shows
                // the final split.
                orderRecalcSumParts();
                stop();

                // Remembered so that setUpdateTimerListener does not restart the block countdown
                // for this order.
                termBlockTimerIsOver = true;
                updateBillAct();
            } else {
                if (updateTimerListener != null)
                    updateTimerListener.onResult(TIMER_BLOCK_TERM, sec);
            }
        }

        @Override
        public void onStop() {
            if (updateTimerListener != null && isLaunched()) {
                updateTimerListener.onResult(TIMER_BLOCK_TERM, -1);
            }
        }

        private int getSec() {
            // Remaining seconds come from the wall clock since start, not from tick counts, so
            // missed ticks do not stretch the block. For example, a 120 s block started 45 s ago
            // gives 75.
            long sec = ServerSettings.getTaxophoneOrderTimeBlock() - (System.currentTimeMillis() - startTime) / 1000;
            return (int) sec;
        }
    };

    private EverySecTimer timerAutoClose = new EverySecTimer(1000) {
        @Override
        public void onTick() {
            // Stops itself if the conditions lapse while it is running.
            if (!isNeedStartAutoCloseTimer()) {
                timerAutoClose.stop();
                return;
            }

            // Tariff-plan orders always close after a fixed 60 s; others use the server setting.
            long autoCloseBillTime = isUseAutoCloseForTPTime() ? TP_AUTO_CLOSE_TIME : ServerSettings.getAutoCloseBillTime();

            long sec = autoCloseBillTime - (System.currentTimeMillis() - startTime) / 1000;
            if (sec < 0) {
                stop();

                // With the "print check?" form open, the order is sent automatically. If the
                // fiscal data wait is still running, it is abandoned and the state is set to
                // Finish first.
                if (isShowingPrintAct) {
                    if (timerGetFiscalInfo.isLaunched()) {
                        setState(TaximeterState.Finish);
                        timerGetFiscalInfo.stop();
                    }
                    sendOrder(true, isBorder());
                }
                else {
                    // -2 tells the listener that the countdown expired with no print form shown,
                    // which is different from -1, a plain stop.
                    if (updateTimerListener != null)
                        updateTimerListener.onResult(TIMER_AUTO_CLOSE, -2);
                }

                updateBillAct();
            } else {
                if (updateTimerListener != null)
                    updateTimerListener.onResult(TIMER_AUTO_CLOSE, (int) sec);
            }
        }

        @Override
        public void onStop() {
            if (updateTimerListener != null && isLaunched()) {
                updateTimerListener.onResult(TIMER_AUTO_CLOSE, -1);
            }
        }
    };

    public TaximeterData(Context context, ScriptManager scriptManager, ZonesStorage zonesStorage, CityRanges cityRanges) {
        this.context = context;
        this.scriptManager = scriptManager;
        this.zonesStorage = zonesStorage;
        this.cityRanges = cityRanges;

        // All time stamps start from server time, so the first speed and distance deltas are not
        // measured from zero.
        lastDistTime = Core.getServerCurrentTimeMillis();
        lastSpeedTime = lastDistTime;
        lastLocationTime = lastDistTime;
        updateLocation(null, null);
        // The OBD speed callback passes an Integer; a data object of any other type would throw a
        // ClassCastException here.
        OBDManager.setSpeedListener(new ResultListener() {
            @Override
            public void onResult(int resultCode, Object data) {
                Integer speedData = (Integer)data;
                updateSpeedAndCalcDist(speedData);
            }
        });

    }

    public static void setUpdateBillActHandler(UpdateListener updateHandler) {
        updateBillActTaximeterHandler = updateHandler;
    }

    private void updateTaximeterAct() {
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(0);

        if (updateTarriffButton != null) {
            updateTarriffButton.sendEmptyMessage(0);
        }
    }

    private void execTimerAutoCloseIfNeed() {
        if (isNeedStartAutoCloseTimer())
        {
            // Does not restart if already running, so the countdown keeps its original start time.
            if (timerAutoClose.isLaunched())
                return;
            timerAutoClose.startNow();
        }
        else
        {
            // Without a listener the auto-close timer is left alone. While the print form is shown
            // it is also never stopped from here.
            if (updateTimerListener != null) {
                if (isShowingPrintAct)
                    return;
                timerAutoClose.stop();
            }
        }
    }

    private void execTimerBlockTermBtnIfNeed() {
        if (needBlockTermOrder() && !isShowingPrintAct) {
            if (timerBlockTerm.isLaunched())
                return;
            // Auto-close must not run while the order is blocked; the two countdowns are mutually
            // exclusive.
            timerAutoClose.stop();
            timerBlockTerm.startNow();
        }
        else {
            if (timerBlockTerm.isLaunched()) {
                timerBlockTerm.stop();
            }
        }
    }

    private boolean isNeedStartAutoCloseTimer() {
        // Tariff-plan orders auto-close regardless of the dialog setting. Other orders auto-close
        // only if the server enables it and either no close dialog is needed or the driver ended
        // the order.
        boolean autoCloseTimer = isUseAutoCloseForTPTime() || (ServerSettings.isAutoCloseBillTimerEnabled() && (!needShowCloseDialog() || orderTerminateByDriver));
        // Never auto-closes when the device has its own fiscal box.
        return  isExistOrder() && autoCloseTimer && isTerminated() && !ServerSettings.hasOwnFiscalBox();
    }

    public void setUpdateTimerListener(ResultListener listener) {
        updateTimerListener = listener;
        // A newly attached screen gets whichever countdown applies. If the block timer is already
        // running, one tick is forced right away so the new listener shows the current value
        // without waiting a second.
        if (!timerBlockTerm.isLaunched()) {
            if (!termBlockTimerIsOver)
                execTimerBlockTermBtnIfNeed();
            execTimerAutoCloseIfNeed();
        } else {
            if (listener != null && needBlockTermOrder() && !isShowingPrintAct)
                timerBlockTerm.onTick();
        }
    }

    private boolean useOnlyOperSum() {  // Если задолженность есть, учитываем только её, а не сумму тарифика клиента (+задолж)
        // Only the operator's sum is used when recalculation is forbidden, or when it is allowed
        // only on zero and the operator sum is non-zero, in both cases excluding exchange orders
        // of market type 3.
        return  ((getAmountModify() == Enums.AmountModify.IfZero && getOrderData().operSum != 0) // перетарификация при нулевой сумме + cумма>0
                || getAmountModify() == Enums.AmountModify.Never)                                 // или запрет перетарификации
                && getOrderData().creatorTaxiMarketType != 3;                               // и не биржевый заказ
    }

    private ScriptManager getScriptManager() {
        return scriptManager;
    }

    private ZonesStorage getZonesStorage() {
        return zonesStorage;
    }

    public AttributesStorage getAttributesStorage() {
        return AttributesStorage.getInstance();
    }

    public float getDistDelta() {
        return (float)accumIncDistance;
    }

    // ======= Методы изменения и возврата данных таксометра ========
    public void setUpdateTaximeterHandler(Handler updateHandler) {
        updateTaximeterHandler = updateHandler;
        if (updateTaximeterHandler != null) {
            // Attaching a screen starts the tick timer.
            timer.start();
        } else {
            // Detaching the screen stops the timer only in Stoped or Terminated states, so an
            // active trip keeps counting without a screen.
            if (state.isStoped() || state.isTerminated())
                timer.stop();
        }
    }

    public void setUpdateTarriffButton(Handler updateHandler) {
        updateTarriffButton = updateHandler;
    }

    public boolean getInCity() {
        return inCity;
    }

    public int getCityId() {        // определяем текущий город
        // -1 means the city is unknown and forces a lookup.
        if(cityId == -1)
            checkCity();
        return cityId;
    }

    public int getCityIdByCoords(double latitude, double longitude) {
        if (cities == null) {
            prepareCitiesAndZones();
        }

        // The argument order is swapped here: the lookup takes longitude first.
        City city = getCityByCoords(longitude, latitude);
        return city != null ? city.id : 0;
    }

    public int getZoneIdByCoords(double latitude, double longitude) {
        if (zones == null){
            prepareCitiesAndZones();
        }

        Zone zone = getZoneByCoords(longitude, latitude);
        return zone != null ? zone.id : 0;
    }

    public String getCityName() {        // возвращаем текст на кнопке города
        return cityName;
    }

    public int getZoneId() {        // определяем текущую зону
        return getCurrentZone() != null ? getCurrentZone().id : 0;
    }

    public String getZoneName() {        // название текущей зоны
        return getCurrentZone() != null ? getCurrentZone().name : "";
    }


    private int getBorderTariffType() {
        // Hourly takes priority over country when both flags are set.
        return orderData.isHourly ? 2 : (orderData.isCountry ? 1: 0);
    } // 0 =  городской тариф, 1 = загород, 2 = почасовая оплата

    public TaximeterState getState() {
        return state;
    }

    public boolean isTerminated() {
        return state.equals(TaximeterState.Terminated);
    }

    public boolean isFinish() {
        return state.equals(TaximeterState.Finish);
    }

    public void setState(TaximeterState newState) {
        Logger.info("setState " + state + ">>>" + newState);
        state = newState;
        if (state == TaximeterState.Started || state == TaximeterState.Stoped) {
            StandOutWrapper.showTaximeterAct();
        } else
            StandOutWrapper.closeTaximeterAct();

        if (state.isStartTaximeterTimer()) { // start timer
            // Stale distance is cleared only on a real start, so a second call while running does
            // not drop the pending increment.
            if (!timer.isLaunched()) {
                accumIncDistance = 0;
            }
            timer.start();
        }
    }

    public void setIsPayTypeDefinedTPOrder(int isDefined) {
        // Only the value 3 counts as defined; any other value clears the flag.
        isPayTypeDefinedTPOrder = isDefined == PAY_TYPE_DEFINED;
        if (isPayTypeDefinedTPOrder) {
            timerBlockTerm.stop();
            orderRecalcSumParts();
            // A positive cash part means the driver must take cash, so a different message is
            // shown.
            if (getOrderData().cashSum > 0) {
                Core.showToastLong(R.string.take_cash, 0);
            } else {
                Core.showToastLong(R.string.pay_type_defined, 0);
            }
            updateBillAct();
        }
    }

    public boolean getStoppingMode() {
        return stoppingMode;
    }
    
    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public double getSpeed() {
        return speed;
    }

    public int getSpeedDataSource() {
        DistDetermination distDetermination = ServerSettings.getDistDetermination();
        // Returns 2 for GPS, 3 for on-board speed, or 1 when the preferred source has no fresh
        // data. There is no fallback to the other source; it goes straight to 1.
        if (distDetermination.isFirstGPS() && !isNoFreshCoords())
            return 2;
        else if (distDetermination.isFirstOnBoard() && !isNoFreshOnBoardSpeed())
            return 3;

        return 1;
    }
}
