/*
 * Holds the state of one taxi trip and drives its fare calculation. A once-per-second timer moves
 * the distance gathered from GPS fixes or on-board speed readings into trip, moving or waiting
 * counters. It also runs named entry points (StepCalc, MovingCalc, WaitCalc and others) of a
 * loaded tariff script, which reads and writes this object's sums, temp variables, bill rows and
 * tariff buttons. Order data comes from Orders.getCurrentOrder on reset, orderRecalcSumParts
 * splits the total into card, bonus, cashless and cash parts, and an OrderBox goes to the server
 * when the trip ends. save writes the whole state as XML to taximeter.dat, and load reads it back
 * and then restores the tariff and the tick.
 */
package ru.zenrenix.www.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.CityRanges;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.MarketsStorage;
import ru.zenrenix.www.misc.TMDriverClasses.Tariff;
import ru.zenrenix.www.TariffStorage;
import ru.zenrenix.www.misc.TMDriverClasses.Zone;
import ru.zenrenix.www.misc.TMDriverClasses.ZonePath;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.TariffExtReadWriter;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DistDetermination;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.obdii.OBDManager;
import ru.zenrenix.www.printer.Check;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Class which contain taxometer data
 */
public class TaximeterData {
    /**
     * Upper bound, in km/h, on the speed implied by one GPS segment in calcDistanceByLocation. A
     * segment whose distance over elapsed time reaches this value adds no distance; for example
     * 100 m in 1 s implies 360 km/h and is dropped.
     */
    private final static double MAX_SPEED = 250;        // скорость макс. (больше игнорируется), км/ч
    /**
     * setIsPayTypeDefinedTPOrder compares the incoming value with this constant. Only an exact
     * match marks the pay type as defined; any other value clears the flag and does nothing else.
     */
    private final static int PAY_TYPE_DEFINED = 3;

    /**
     * File name passed to Utils.saveFileBySerializable by saveTariffFile and to
     * loadFileBySerializable by loadTariffFile. loadTariffFile drops the stored tariff when its id
     * differs from orderData.tariffID.
     */
    private static String FILE_NAME_TARIFF_SCRIPT = "CurrentTariff.script";
    /**
     * Trip log in the app files directory. addLog appends to it, loadLog reads it into the
     * OrderBox sent to the server, and deleteFiles removes it only when called with true, which
     * only off() does.
     */
    private final static String FILE_NAME_TAXIM_LOG = "taximeter.log";
    /**
     * Serialized FiscalOperation. setFiscalOperationInfo writes it after filling the fields, and
     * loadFiscalInfoFile reads it back, keeping the data only when its orderId matches the
     * restored order.
     */
    private static final String FILE_NAME_FISCAL_OPER = "fiscal_oper.dat";
    //использование лога таксометра
    /**
     * Включён занесение в Журнал. 
     */
    public boolean taximeterLogIsUsed = false;
    //признак ручного завершения заказа
    //true - Завершение заказа водителем
    public boolean orderTerminateByDriver = false;

    /**
     * Контекст для работы с файлами
     */
    private Context context;
    /**
     * Script VM of the active tariff. loadTariff loads bytecode into it, and runVM is called on it
     * with entry names from the tick, stop and wait modes, init, reset, termination, tariff button
     * clicks and check printing.
     */
    private ScriptManager scriptManager;
    /**
     * Zone source for orders without a market id; prepareCitiesAndZones takes zones from
     * MarketsStorage instead when creatorTaxiMarketId is positive.
     */
    private ZonesStorage zonesStorage;
    /**
     * City polygons for orders that lack a market id or a market tariff id; for the others cities
     * come from the market tariff or from orderData.marketCity.
     */
    private CityRanges cityRanges;


    /**
     * Handler of the taximeter screen. updateTaximeterAct sends it message 0 after every tick and
     * startTaximeterByAutoStart sends it message 1. Setting or clearing it through
     * setUpdateTaximeterHandler also starts or stops the tick timer.
     */
    private Handler updateTaximeterHandler;
    /**
     * Second UI handler. It gets message 0 together with the taximeter handler after every tick,
     * so tariff buttons can redraw each second.
     */
    private Handler updateTarriffButton;
    /**
     * Static, so one bill-screen listener serves every instance; updateBillAct calls its update
     * after payment, countdown and order changes.
     */
    private static UpdateListener updateBillActTaximeterHandler;

    /**
     * Last check built by createCheck, or created empty by getCheck; the PrintCheck script appends
     * lines to it through addPrintCheckData.
     */
    private Check check;
    /**
     * Fiscal receipt data for the current order. reset and resetAsBorder replace it with a new
     * object and loadFiscalInfoFile reloads it from disk. setFiscalOperationInfo copies fields
     * into the existing object, so one of those must have run before.
     */
    private FiscalOperation fiscalOperationInfo;
    /**
     * Есть ли повторная печать чека
     */
    private int isPrintFiscalCheckId;           // ID заказа, по которому успешно напечатан фискальный чек
    /**
     * Репозиторий списков сценария
     */
    private VMListRepository listRep;

    /**
     * Once-per-second trip clock. Each tick moves accumIncDistance into the counter of the current
     * state, adds a second, runs the matching script step and refreshes the UI. In states other
     * than the three handled here the distance step is neither counted nor cleared, so it keeps
     * growing until a counting state takes it.
     */
    private EverySecTimer timer = new EverySecTimer() {
        @Override
        public void onTick() {
            switch (state) {
                case Started:
                    // Started: the distance gathered since the last tick joins tripDistance. The
                    // step is cleared only after the script has run, so a script reading
                    // getDistDelta sees this second's increment.
                    tripDistance += accumIncDistance;
                    tripTimeSec++;
                    // StepCalc, or StepCalcStop while in stopping mode, runs only when the sum is
                    // neither fixed (blockAmount) nor entered by hand, so a fixed or hand sum is
                    // left as it is.
                    if (!orderData.blockAmount && !orderData.handSum)
                        getScriptManager().runVM(!stoppingMode ? "StepCalc" : "StepCalcStop");
                    accumIncDistance = 0;
                    // Server route recalculation on a period: with calcTMRoutePeriodSec 30 it
                    // fires at trip seconds 30, 60, 90 and so on. A period of 0 skips this path,
                    // and startStoppingMode requests a route at each stop instead.
                    if (useCalcTMRoute && calcTMRoutePeriodSec > 0 && tripTimeSec % calcTMRoutePeriodSec == 0) {
                        calcRouteInTM(false);
                    }
                    // Writes taximeter.dat on every 10th trip second; other saves happen on state,
                    // payment and order changes.
                    if (tripTimeSec % 10 == 0) // каждые 10 сек
                        save();

                    break;

                case Moving:
                    // Moving counts the drive to the client, and only after the order is accepted;
                    // before that the tick leaves accumIncDistance untouched. MovingCalc sees the
                    // step before it is cleared, as in the Started case.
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
                    // waitTimeSec grows on every tick. The client-absent button is switched on
                    // only on a tick that leaves the count at 1 or less, that is the first tick of
                    // a wait starting from 0; a wait restored with a larger count does not switch
                    // it on here.
                    waitTimeSec++;
                    if (waitTimeSec > 1)
                        ;
                    else
                        buttonClientAbsentEnabled = true;       // через 1 сек. показываем кнопку "Клиент не вышел"
                    if (!orderData.blockAmount && !orderData.handSum)
                        getScriptManager().runVM("WaitCalc");   // +1 сек
                    if (waitTimeSec % 10 == 0) // каждые 10 сек
                        save();
                    // Distance covered while waiting is discarded rather than counted; it is
                    // cleared after WaitCalc and the periodic save.
                    accumIncDistance = 0;
            }

            // Runs for every state, so the screen refreshes each second even when no counter
            // moved.
            updateTaximeterAct();
       }
    };

    /**
     * Uptime in ms of the last city and zone lookup. checkInCityAndZone repeats the lookup only
     * after 10 s; the value 0, set by reset, resetAsBorder and a null location, makes the next fix
     * check at once.
     */
    private long lastCheckInCityTime = 0;                // время последней проверки города
    private boolean inCity = true;                        // в городе?
    /**
     * -1 after reset or resetAsBorder means not yet determined, and getCityId then runs checkCity
     * before returning. 0 means outside every known city or no city ranges at all.
     */
    private int cityId = 0;                             // ID города
    private String cityName = "";                        // название города
    /**
     * Cached zone under the current position; cleared on reset, filled by checkZone at most every
     * 10 s or on demand by getCurrentZone.
     */
    private Zone currentZone = null;                    // текущая зона
    /**
     * Пройденная дистанция
     */
    private double tripDistance;                                 // общее расстояние перевозки, м
    /**
     * Время в пути в сек
     */
    private int tripTimeSec;                                 // общее время перевозки, сек
    /**
     * Дистанция в движении
     */
    private double movingDistance;                              // расстояние в движении, м
    /**
     * Время в движении в сек
     */
    private int movingTimeSec;                              // время в движении, сек
    /**
     * Время ожидания. Это время - то на которое таксометр был переведен в режим ожидания
     */
    private long waitTimeSec;                                 // время в ожидании, сек
    //Состояние таксометра
    /**
     * Состояние работы таксометра
     */
    private TaximeterState state = TaximeterState.None;    // состояние таксометра
    /**
     * Таксометер в режиме ожидания
     */
    private boolean stoppingMode = false;               // находимся ли в режиме остановки ?
    /**
     * Server time of the last distance step. calcDistanceByLocation (fast path) and
     * calcDistanceBySpeed both read and reset it, so GPS and on-board samples share one
     * elapsed-time baseline.
     */
    private long lastDistTime;                           // время последнего расчета
    /**
     * Zero latitude and longitude stand for no position: updateLocation(null, null) sets them, and
     * the fact-address code in init, startStoppingMode, finishTaximeterWorking and terminateOrder
     * runs only for a nonzero position.
     */
    private double lon = 0;                             // текущая долгота (возможно с нач. точки)
    private double lat = 0;                             // текущая широта
    /**
     * Server time of the last on-board speed sample; once it is more than 5 s old,
     * isNoFreshOnBoardSpeed lets GPS speed take over under the isFirstOnBoardLaterGPS rule.
     */
    private long lastSpeedTime;                          // время расчета последнего расхода
    /**
     * Previous speed in km/h, the first half of the average in calcDistanceBySpeed for on-board
     * samples. The GPS path sets it too, so the first on-board step after GPS averages against the
     * last GPS speed.
     */
    private double oldSpeed = 0;                        // предпоследняя скорость для вычисления растояния при скорости > 0
    private double speed = 0;                           // текущая скорость
    /**
     * Server time of the last GPS fix; once it is more than 5 s old, isNoFreshCoords lets on-board
     * speed take over under isFirstGPSLaterOnBoard, and getSpeedDataSource stops returning the GPS
     * value.
     */
    private long lastLocationTime;                       // время расчета последней даных с gps
    //В милях или км
    private double accumIncDistance;                           // приращение пройденного расстояния
    /**
     * Multiplies each GPS segment distance in updateLocation: 1 keeps it as measured, 1.05 turns
     * 200 m into 210 m. Distance from on-board speed is not scaled.
     */
    private float koefGPSWayCorrection = 1;                    // поправочный коэффициент пути по GPS
    /**
     * Auto-start rule after the order is inside or at the border: speed must stay above
     * autoStartTaximeterSpeed for longer than the set time while the taximeter is stopped or only
     * initialized.
     */
    private boolean autoStartTaximeter = false;                 // автовключение таксометра
    private int autoStartTaximeterSpeed = 5;              // преддел скорости для автовключения (в км/ч.)
    /**
     * Stored in ms; the setter multiplies its seconds by 1000. With 0 the taximeter starts on the
     * fix after the one that began timing, since elapsed time must exceed the limit.
     */
    private int autoStartTaximeterAfterInsideTimeMSec = 0;               // время превышение скорости для автовключения (в мс)
    /**
     * System time when speed first went over the limit for the inside rule; 0 means not timing.
     * The at-place and stop fields below work the same way for their rules.
     */
    private long overSpeedTimeAfterInside = 0;                       // время нач. превышения скорости после выезда за пределы центра разбора заказов
    /**
     * Auto-start once the order is at the place, with its own speed limit and time; when it fires
     * it also moves the order inside through Core.insideOrder.
     */
    private boolean autoStartTaximeterAfterAtPlace = false;             // автовключение таксометра после разбора заказа
    private int autoStartTaximeterAfterAtPlaceSpeed = 1;         // преддел скорости для автовключения после разбора заказа(в км/ч.)
    private int autoStartTaximeterAfterAtPlaceTimeMSec = 0;              // время превышение скорости для автовключения после разбора заказа (в мс)
    private long overSpeedTimeAfterAtPlace = 0;                      // время нач. превышения скорости после разбора заказов
    /**
     * Auto-start when leaving a stop: while in stopping mode, speed above this rule's limit for
     * its set time ends the stop and starts the taximeter.
     */
    private boolean autoStartTaximeterOnStop = false;                   // автовключение таксометра при выходе из остановки
    private int autoStartTaximeterOnStopSpeed = 1;               // преддел скорости для автовключения при выходе из остановки (в км/ч.)
    private int autoStartTaximeterOnStopTimeMSec = 0;                    // время превышение скорости для автовключения после выезда из остановки (в мс)
    private long overSpeedTimeOnStop = 0;                            // время нач. превышения скорости после выезда из остановки
    // Сумма поездки
    /**
     * Промежуточная сумма
     */
    private float sum = 0;                              // сумма к оплате
    // Сумма поездки с учётом скидки/надбавки
    /**
     * Итоговая сумма
     */
    private float totalSum = 0;                                 // общая сумма
    /**
     * Set by setTotalSum; from then getTotalSum returns totalSum instead of sum until reset,
     * resetAsBorder or clearInfo clears it.
     */
    private boolean useTotalSum = false;                           // использовать общую сумму
    // строка для отображения суммы поездки
    /**
     * Строковое представление текущей суммы
     */
    /**
     * Cумма в виде строки
     */
    private String sumStr = "0";
    //  сумма поездки при оплате по банковской карте
    /**
     * Сумма, которая  уже была взята с банковской карты
     */
    // Сумма оплаты банковской картой
    private float bankCardSum = 0;                              // сумма в безналичной форме
    //  сумма поездки при оплате через интернет эквайринг
    /**
     *  Сумма на которую была совершена оплата банковской картой
     *  с помощью автоматической предавторизации
     */
    // Сумма оплаты в приложении
    private float fastAutoPaymentBankCardSum = 0;               // срочный автобезнал со своей картой
    //  сумма поездки при оплате по банковской карте
    /**
     * Сумма на которую была совершена оплата банковской картой
     */
    // Сумма оплаты банковской картой для заказа
    private float orderBankCardSum = 0;                         // сумма заказа по тегу PaymentSumCard

    /**
     * Used only when orderData.yandexCreditCardPayment is set: orderRecalcSumParts then puts the
     * whole order sum here and getBankCardSum returns this value alone.
     */
    private float yandexBankCardSum = 0;                        // сумма заказа, оплаченная через Яндекс.Деньги.

    //данные по безналичной оплате
    /**
     * Данные о безналичной оплате картами по заказу
     */
    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();
    /**
     * Надпись в диалоге таксометра
     */
    // Заголовок таксометра
    private String caption = "";
    /**
     * Script temp string, a name/value pair kept in a list that is searched linearly and
     * case-insensitively; setting a known name overwrites it, an unknown one appends a pair.
     */
    private class TempString {      // возможно изменяемые, временные
        String name;
        String value;
    }
    // Массив временных строк, используются в скриптах
    /**
     * Временные строковые переменные из сценария
     */
    // Списки строк и чисел для скрипта
    private ArrayList<TempString> tempStrings = new ArrayList<TempString>();
    /**
     * Script temp integer, kept and looked up the same way as TempString.
     */
    private class TempInteger {      // возможно изменяемый, временный
        String name;
        int value;
    }
    // Массив временных целых, используются в скриптах
    /**
     * Временные целочисленные переменные из сценария
     */
    private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
    /**
     * Script temp float, kept and looked up the same way as TempString.
     */
    private class TempFloat {     // возможно изменяемые, временные
        String name;
        float value;
    }
    // Массив временных вещественных, используются в скриптах
    /**
     * Временные вещественные переменные из сценария
     */
    private ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();

    /**
     * Market tariff parameter visible to the script as a constant; filled by initExtConsts,
     * restored by load, and with no setter in this class.
     */
    private class ExtConstString {      // другие нах. данные (чаще всего данные сессии), которые не изменяются по ходу расчёта
        String name;
        String value;
    }
    /**
     * Внешние постоянные строковые переменные из сценария
     */
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
    /**
     * Integer market parameter; Boolean parameters are stored here as well, as 1 or 0.
     */
    private class ExtConstInteger {
        String name;
        int value;
    }
    /**
     * Внешние  постоянные целочисленные переменные из сценария
     */
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
    /**
     * Float market parameter, also used for Currency values.
     */
    private class ExtConstFloat {
        String name;
        float value;
    }
    /**
     * Внешние  постоянные вещественные переменные из сценария
     */
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();

    /**
     * Detail line addressed by the script's own index rather than by list position, so indexes may
     * have gaps.
     */
    private class MoreString {
        int index;
        String text;
    }

    /**
     * Latest route distances from the server. calcRouteInTM raises reqId for each request it
     * sends, while updateRouteFromTM fills the other fields without looking at reqId.
     */
    private static class RouteFromTM {     // маршрут, рассчитанный ТМ (ответ на sendCalcRoute)
        int reqId;
        boolean success;
        float totalDist;
        float cityDist;
        float countryDist;
    }

    /**
     * Дополнительные сведения, которые заносятся в переменную taximeterExtraInfo в сценарии
     */
    // дополнительные значения таксометра
    private String taximeterExtraInfo = "";
    // Массив внешней информации интерфейса, используются в скриптах
    private Map<String, String> taximeterExtraStrings = new HashMap<String, String>();
    // Счет
    // Список строк счета
    private Bill bill = new Bill();
    //Информация об текущем заказе и фигурирующая в счёте
    /**
     * Данные заказа
     */
    private OrderData orderData = new OrderData();
    public String lastBorderGUID  = "";
    // Дополнительные строки, используются в скриптах
    /**
     * Переменные more0, more1, ...
     */
    // Список строк детализации
    private ArrayList<MoreString> moreStrings = new ArrayList<MoreString>();
    // Текущая ручная сумма поездки
    /**
     * Сумма введенная вручную
     */
    // Текущая (последняя) введенная пользователем в окне таксометра сумма
    private float curHandSum = 0;
    /**
     * City polygons for getCityByCoords; null until prepareCitiesAndZones, which the coordinate
     * getters and checkCity call on first use.
     */
    private ArrayList<City> cities = null;
    /**
     * Zones for getZoneByCoords; null until prepareCitiesAndZones. getZoneById does not prepare
     * it, so an earlier lookup or reset must have run.
     */
    private Zones zones = null;
    /**
     * False when no polygons apply; checkCity then takes inCity from orderData.isCountry alone and
     * leaves cityId at 0.
     */
    private boolean cityRangesExists = false;

    /**
     * Используется ли таксометр
     */
    // Использовать таксометр
    private boolean useTaximeter = true;
    /**
     * Может ли таксометр изменить сумму и статус
     */
    // Разрешение на изменение значения пользователем
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;
    // Состояние заказа  
    /**
     * Текущий статус заказа в таксометре
     */
    private Enums.OrderState orderState = Enums.OrderState.None;
    /**
     * Last tariff loaded into the script; a non-null value also turns on system log lines through
     * isUseSystemLog.
     */
    private Tariff tariff = null;
    /**
     * Данные водителя 
     */
    private DriverInfo drvInfo = new DriverInfo();
    private int satellitesCount = 0;
    // Настройки для TM-таксометра
    //индекс нажатой кнопки
    private int indexLastSelectButton = -1;
    /**
     * Index of the last clicked tariff button, -1 until onClickTariffButton sets it just before
     * running ButtonClick, so the script can read the code through getCodeLastClickButton.
     */
    private int indexLastClickButton = -1;
    /**
     * Кнопки секции "Тариф"
     */
    //Список кнопок
    private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();
    /**
     * Raised by every edit of the selected button and by newButton; only setTariffButtonsChanged
     * lowers it.
     */
    private boolean tariffButtonsChanged = false;
    /**
     * Planned route points from the order. setCoords replaces them only with a non-empty list, so
     * an order without a route keeps the previous points until clearCoords runs in off or
     * resetAsBorder.
     */
    private ArrayList<RoutePoint> coords = new ArrayList<RoutePoint>();
    /**
     * Можно ли ввести сумму, измерть которой будет ниже минимальной, заранее установленной в диалоге
     */
    //управление ограничением значения введеной руками суммы
    private boolean handSumLessRestrict = false;
    /**
     * Отображать кнопку "пауза" в текущем диалоге таксометра 
     */
    //показывать(активировать) кнопку перерыва
    private boolean showPausingBtn = false;
    /**
     * Отображать кнопку "Остановить" в текущем диалоге таксометра 
     */
    //показывать(активировать) кнопку остановки-работы
    private boolean showStopingBtn = false;

    /**
     * Правило проигрывания звука при старте таксометра
     */
    // звуки
    private int startTaximeterSoundPlayRule = 0;
    /**
     * Правило проигрывания звука при завершении таксометра
     */
    private int finishTaximeterSoundPlayRule = 0;

    /**
     * Client-absent button flag; the Waiting tick switches it on, while reset, clearInfo and the
     * setter can switch it off.
     */
    private boolean buttonClientAbsentEnabled;  // активна кнопка Клиент не вышел
    /**
     * Result codes passed to updateTimerListener.onResult. The data is the seconds left, -1 when a
     * running countdown stops, or -2 when auto-close expires without the print prompt.
     */
    public final static int TIMER_BLOCK_TERM = 1;
    public final static int TIMER_AUTO_CLOSE = 2;
    public final static int TIMER_FISCAL_INFO = 3;
    /**
     * Auto-close delay in seconds used instead of the server setting when a
     * tpOrderAndUseBonusOrBankCard order has its total exactly equal to the card sum.
     */
    private final static int TP_AUTO_CLOSE_TIME = 60; // через 60 сек завершаем заказ ТП
    /**
     * Receives countdown values from all three countdown timers; attaching it through
     * setUpdateTimerListener also decides which countdown runs.
     */
    private ResultListener updateTimerListener;
    /**
     * ID группы зон.
     */
    /**
     * ID пути между зонами
     */
    //Путь зон/стоянок
    private int zonesPathGroupId = 0;

    // ==== бесплатное ожидание ====
    private boolean useFreeWaitingTime = false; // использовать бесплатное время ожидания
    /**
     * Absolute System.currentTimeMillis at which free waiting ends, set by setFreeWaingTime; 120 s
     * set at time T gives T + 120000.
     */
    private long freeWaitingEndMillis = 0;    // конец бесплатного ожидания, мс
    // ================

    /**
     * Телефон такси, создавшего заказ
     */
    //телефон создателя такси
    private String creatorTaxiPhone = "";   // номер телефона заказчика
    /**
     * Идет ли используется механизм автовывода.  true - используется автовывод
     */
    /**
     * Можно ли использовать автоплатеж по заказу
     */
    //автоматическое списание(налит. по безналу)
    private boolean useAutoPayment = false; // использовать автобезнал
    /** 
     * Текущий статус автовывода
     */
    /**
     * Текущий статус автоплатежа
     */
    //признак успешности списаниея (налит. по безналу)
    private byte autoPaymentStatus = -1;    // статус автобезнала, при наличии карты

    /**
     * Fast card payment: orderRecalcSumParts then moves the remaining cash part into
     * fastAutoPaymentBankCardSum and leaves cashSum at 0, and orderWasPaidWithAutoPayment treats
     * the order as paid.
     */
    private boolean fastAutoPaymentEnabled = false; // срочная оплата картой
    //Оплата успешно совершена по заказу маркета "Тариф + бонусы или безналичные"
    private boolean isPayTypeDefinedTPOrder = false; // определено ли, как будет оплачен заказ

    /**
     * Использовать ли функцию пересчетах ссумы по точкам (с tracker-а)
     */
    //признак использования расчета ТМ
    private boolean useCalcTMRoute = false; // нужно ли получать расчет маршрута от ТМ
    /**
     * Частота запросов данных, если функция пересчета по точкам используется
     */
    //период расчета ТМ
    private int calcTMRoutePeriodSec = 0;   // через какое время обновлять маршрут по данным от ТМ, с
    /**
     * Время ожидания в секундах перед остановом работы функции calcTMRoute, если ничего не произошло
     */
    //время(сек) таймаута ожидания окончания маршрута
    private int calcTMRouteFinishTimeout = 15; // сколько ждать ответ с маршрутом от ТМ, сек.
    private long routeSendTime = 0;         // время последней отправки маршрута на сервер
    private long routeReceiveTime = 0;      // время последнего получения маршрута с сервера
    private RouteFromTM routeFromTM = new RouteFromTM();
    /**
     * Static, so the flag is shared across instances; reset clears it, resetAsBorder does not.
     */
    private static boolean isLastRouteCalculated;
    private boolean isLastRouteWaiting = false; // ждем маршрут от ТМ

    /**
     * Ticks of timerGetFiscalInfo since terminateOrder set it to 0; waitingFiscalDataIsOver ends
     * the wait once it reaches ServerSettings.waitFiscalDataTimeout.
     */
    private int getFiscalInfoTimerCounter = 0;
    /**
     * True once fiscal data for this order arrived or was reloaded from disk;
     * needWaitingForFiscalInfo and terminateOrder check it before asking the server again.
     */
    public boolean fiscalInfoReceived = false;

    /**
     * Set when the block countdown ends; setUpdateTimerListener then does not restart it. reset
     * and resetAsBorder clear it for the next order.
     */
    private boolean termBlockTimerIsOver = false; // отсчет завершен

    /**
     * Set by terminateOrder when it asks the server to create a fiscal operation; only the setter
     * clears it.
     */
    public boolean waitingForFiscOperation = false; // ожидаем фискальной операции

    /**
     * True while the print prompt is shown after a successful finish. It decides what auto-close
     * expiry does, keeps the block countdown from starting in finishTaximeterWorking, and stops
     * execTimerAutoCloseIfNeed from cancelling auto-close.
     */
    private boolean isShowingPrintAct = false; // показываем форму "Печатать чек?"

    /**
     * Records the current order id; isFiscal then returns false for this order, so a later check
     * for the same order is not marked fiscal. reset, clearInfo and resetAsBorder set it back to 0
     * and load restores it.
     */
    public void setSuccessPrintFiscal() {
        isPrintFiscalCheckId = getOrderId();
    }

    /**
     * Fiscal wait countdown, started by terminateOrder with the counter at 0. Each tick reports
     * the seconds left as TIMER_FISCAL_INFO until waitingFiscalDataIsOver holds, and then the
     * timer stops itself.
     */
    private EverySecTimer timerGetFiscalInfo = new EverySecTimer() {
        @Override
        public void onTick() {
            if (!waitingFiscalDataIsOver()) {
                // Example: timeout 30 and counter 5 reports 25. The counter rises after every
                // tick, including the one that stops the timer.
                int sec = ServerSettings.waitFiscalDataTimeout() - getFiscalInfoTimerCounter;
                if (updateTimerListener != null)
                    updateTimerListener.onResult(TIMER_FISCAL_INFO, sec);
            } else {
                stop();
            }

            getFiscalInfoTimerCounter++;
        }

        @Override
        public void onStop() {
            // Reports -1 only with a listener attached and only when isLaunched still holds at
            // stop time.
            if (updateTimerListener != null && isLaunched()) {
                updateTimerListener.onResult(TIMER_FISCAL_INFO, -1);
            }
        }
    };

    /**
     * True while an order exists, the server sets a block time, a tpOrderAndUseBonusOrBankCard
     * order is still unpaid by the client, and auto payment has not already settled it.
     */
    private boolean needBlockTermOrder() {
        return isExistOrder()
                && ServerSettings.getTaxophoneOrderTimeBlock() > 0
                && isWaitingForPayTypeDefined()
                && !(useAutoPayment && orderWasPaidWithAutoPayment());
    }

    /**
     * Countdown that holds the finish of such an order for
     * ServerSettings.getTaxophoneOrderTimeBlock seconds while the pay type is not defined; it ends
     * early once needBlockTermOrder stops holding.
     */
    private EverySecTimer timerBlockTerm = new EverySecTimer(1000) {
        @Override
        public void onTick() {
            int sec = getSec();
            // Ends when time is up (sec below 0) or the condition lapsed, for example once the pay
            // type arrived.
            boolean countOver = sec < 0 || !needBlockTermOrder();
            if (countOver) {
                // Recalculates the sum parts, stops, marks the countdown done so it is not
                // restarted, and refreshes the bill; updateBillAct may then start auto-close.
                orderRecalcSumParts();
                stop();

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
            // Seconds left of the block, measured from the timer's startTime: a 60 s block after
            // 15 s gives 45, after 61 s it gives -1.
            long sec = ServerSettings.getTaxophoneOrderTimeBlock() - (System.currentTimeMillis() - startTime) / 1000;
            return (int) sec;
        }
    };

    /**
     * Auto-close countdown for the bill screen; execTimerAutoCloseIfNeed starts it, the block
     * countdown and terminal state changes stop it.
     */
    private EverySecTimer timerAutoClose = new EverySecTimer(1000) {
        @Override
        public void onTick() {
            // Stops itself as soon as the auto-close conditions no longer hold, for example once
            // the order is gone.
            if (!isNeedStartAutoCloseTimer()) {
                timerAutoClose.stop();
                return;
            }

            // 60 s when the card covers the full total of a tpOrderAndUseBonusOrBankCard order,
            // else the server's auto-close time.
            long autoCloseBillTime = isUseAutoCloseForTPTime() ? TP_AUTO_CLOSE_TIME : ServerSettings.getAutoCloseBillTime();

            // Example: a 60 s limit with 45 s elapsed reports 15. Expiry needs sec below 0, so it
            // comes on the first tick after 60 s have passed.
            long sec = autoCloseBillTime - (System.currentTimeMillis() - startTime) / 1000;
            if (sec < 0) {
                stop();

                // With the print prompt open, expiry finishes the order itself through sendOrder;
                // without the prompt the listener only receives -2.
                if (isShowingPrintAct) {
                    // A fiscal wait still running is cut short: state goes to Finish and the
                    // fiscal timer stops before the order is sent.
                    if (timerGetFiscalInfo.isLaunched()) {
                        setState(TaximeterState.Finish);
                        timerGetFiscalInfo.stop();
                    }
                    sendOrder(true, isBorder());
                }
                else {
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

    /**
     * All three timestamps start at server time, so the first distance step and the freshness
     * checks measure from construction. updateLocation(null, null) zeroes position and speed and
     * runs the auto-start check once. The OBD listener feeds on-board speed into the distance
     * path.
     */
    public TaximeterData(Context context, ScriptManager scriptManager, ZonesStorage zonesStorage, CityRanges cityRanges) {
        this.context = context;
        this.scriptManager = scriptManager;
        this.zonesStorage = zonesStorage;
        this.cityRanges = cityRanges;

        lastDistTime = Core.getServerCurrentTimeMillis();
        lastSpeedTime = lastDistTime;
        lastLocationTime = lastDistTime;
        updateLocation(null, null);
        OBDManager.setSpeedListener(new ResultListener() {
            @Override
            public void onResult(int resultCode, Object data) {
                // data must be a non-null Integer; it is passed on as the speed reading.
                Integer speedData = (Integer)data;
                updateSpeedAndCalcDist(speedData);
            }
        });

    }

    public static void setUpdateBillActHandler(UpdateListener updateHandler) {
        updateBillActTaximeterHandler = updateHandler;
    }

    /**
     * Sends message 0 to each attached UI handler and skips missing ones.
     */
    private void updateTaximeterAct() {
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(0);

        if (updateTarriffButton != null) {
            updateTarriffButton.sendEmptyMessage(0);
        }
    }

    /**
     * Starts auto-close when needed and not already running. When it is not needed the countdown
     * is stopped only if a listener is attached and the print prompt is closed, so with the prompt
     * open the countdown goes on to its expiry.
     */
    private void execTimerAutoCloseIfNeed() {
        if (isNeedStartAutoCloseTimer())
        {
            if (timerAutoClose.isLaunched())
                return;
            timerAutoClose.startNow();
        }
        else
        {
            if (updateTimerListener != null) {
                if (isShowingPrintAct)
                    return;
                timerAutoClose.stop();
            }
        }
    }

    /**
     * Runs the block countdown while needBlockTermOrder holds and no print prompt is shown;
     * starting it first stops auto-close so only one countdown reports. Otherwise a running block
     * countdown is stopped.
     */
    private void execTimerBlockTermBtnIfNeed() {
        if (needBlockTermOrder() && !isShowingPrintAct) {
            if (timerBlockTerm.isLaunched())
                return;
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
        // Auto-close applies to a card-covered caller order, or when the server enables it and
        // either no close dialog is needed or the driver ended the order.
        boolean autoCloseTimer = isUseAutoCloseForTPTime() || (ServerSettings.isAutoCloseBillTimerEnabled() && (!needShowCloseDialog() || orderTerminateByDriver));
        // It also needs a live order, the Terminated state and no own fiscal box.
        return  isExistOrder() && autoCloseTimer && isTerminated() && !ServerSettings.hasOwnFiscalBox();
    }

    /**
     * Attaching a listener re-evaluates the countdowns: with no block countdown running, it starts
     * the block countdown unless that already finished, and then checks auto-close.
     */
    public void setUpdateTimerListener(ResultListener listener) {
        updateTimerListener = listener;
        if (!timerBlockTerm.isLaunched()) {
            if (!termBlockTimerIsOver)
                execTimerBlockTermBtnIfNeed();
            execTimerAutoCloseIfNeed();
        } else {
            // A running block countdown pushes its current value to the new listener at once
            // instead of waiting for its next tick.
            if (listener != null && needBlockTermOrder() && !isShowingPrintAct)
                timerBlockTerm.onTick();
        }
    }

    /**
     * When this holds, getOrderBox replaces the order sum with -1 for non-border orders and passes
     * the flag along in the OrderBox.
     */
    private boolean useOnlyOperSum() {  // Если задолженность есть, учитываем только её, а не сумму тарифика клиента (+задолж)
        return  ((getAmountModify() == Enums.AmountModify.IfZero && getOrderData().operSum != 0) // перетарификация при нулевой сумме + cумма>0
                || getAmountModify() == Enums.AmountModify.Never)                                 // или запрет перетарификации
                && getOrderData().creatorTaxiMarketType != 3;                               // и не биржевый заказ
    }

    private ScriptManager getScriptManager() {
        return scriptManager;
    }

    public ZonesStorage getZonesStorage() {
        return zonesStorage;
    }

    public ServicesStorage getAttributesStorage() {
        return ServicesStorage.getInstance();
    }

    /**
     * Distance gathered since the last tick; the tariff script reads it before the tick clears it.
     */
    public float getDistDelta() {
        return (float)accumIncDistance;
    }

    // ======= Методы изменения и возврата данных таксометра ========
    public void setUpdateTaximeterHandler(Handler updateHandler) {
        // Attaching a handler starts the tick timer. Detaching stops it only when the taximeter is
        // stopped or terminated, so a running trip keeps counting with no screen attached.
        updateTaximeterHandler = updateHandler;
        if (updateTaximeterHandler != null) {
            timer.start();
        } else {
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
        // -1 marks an unknown city after reset; checkCity runs here once and leaves 0 or a real
        // id, which later calls return until the next 10 s check.
        if(cityId == -1)
            checkCity();
        return cityId;
    }

    public int getCityIdByCoords(double latitude, double longitude) {
        // Works for any point, not only the current position, and prepares city data on first use;
        // no containing city gives 0.
        if (cities == null) {
            prepareCitiesAndZones();
        }

        // The lookup is given latitude first, as checkCity does on the trip path.
        City city = getCityByCoords(latitude, longitude);
        return city != null ? city.id : 0;
    }

    public int getZoneIdByCoords(double latitude, double longitude) {
        // Prepares zone data on first use; a point outside all zones gives 0.
        if (zones == null){
            prepareCitiesAndZones();
        }

        Zone zone = getZoneByCoords(latitude, longitude);
        return zone != null ? zone.id : 0;
    }

    public String getCityName() {        // возвращаем текст на кнопке города
        return cityName;
    }

    public int getZoneId() {        // определяем текущую зону
        // Falls back to a fresh lookup when no zone is cached.
        return getCurrentZone() != null ? getCurrentZone().id : 0;
    }

    public String getZoneName() {        // название текущей зоны
        return getCurrentZone() != null ? getCurrentZone().name : "";
    }


    private int getBorderTariffType() {
        // Hourly takes priority over country: isHourly true gives 2 even when isCountry is also
        // set.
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
        // Logs the change. The floating taximeter window is shown only in Started and Stoped and
        // closed for every other state.
        Logger.info("setState " + state + ">>>" + newState);
        state = newState;
        if (state == TaximeterState.Started || state == TaximeterState.Stoped) {
            StandOutWrapper.showTaximeterAct();
        } else
            StandOutWrapper.closeTaximeterAct();

        // For states that need the tick the timer is started. accumIncDistance is zeroed only when
        // the timer was idle, so distance gathered during a running trip survives a state change.
        if (state.isStartTaximeterTimer()) { // start timer
            if (!timer.isLaunched()) {
                accumIncDistance = 0;
            }
            timer.start();
        }
    }

    public void setIsPayTypeDefinedTPOrder(int isDefined) {
        // Only the value PAY_TYPE_DEFINED sets the flag; anything else clears it and returns.
        isPayTypeDefinedTPOrder = isDefined == PAY_TYPE_DEFINED;
        if (isPayTypeDefinedTPOrder) {
            // A defined pay type ends the block countdown at once, and the sum parts are
            // recalculated so the toast can tell whether cash is still due.
            timerBlockTerm.stop();
            orderRecalcSumParts();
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

    public double getSpeedKmH() {
        return speed;
    }

    /**
     * Returns 2 when GPS is preferred and a fix arrived within 5 s, 3 when on-board speed is
     * preferred and a reading arrived within 5 s, and 1 in every other case.
     */
    public int getSpeedDataSource() {
        DistDetermination distDetermination = ServerSettings.getDistDetermination();
        if (distDetermination.isFirstGPS() && !isNoFreshCoords())
            return 2;
        else if (distDetermination.isFirstOnBoard() && !isNoFreshOnBoardSpeed())
            return 3;

        return 1;
    }

    public void setAutoStartTaximeter(boolean value) {
        this.autoStartTaximeter = value;
    }

    public void setAutoStartTaximeterSpeed(int value) {
        this.autoStartTaximeterSpeed = value;
    }

    public void setAutoStartTaximeterTime(int value) {
        // Seconds to ms, for example 3 becomes 3000; the two setters below for the other rules
        // convert the same way.
        this.autoStartTaximeterAfterInsideTimeMSec = value * 1000;
    }

    public void setAutoStartTaximeterAfterAtPlace(boolean value) {
        this.autoStartTaximeterAfterAtPlace = value;
    }

    public void setAutoStartTaximeterAfterAtPlaceSpeed(int value) {
        this.autoStartTaximeterAfterAtPlaceSpeed = value;
    }

    public void setAutoStartTaximeterAfterAtPlaceTime(int value) {
        this.autoStartTaximeterAfterAtPlaceTimeMSec = value * 1000;
    }

    public void setAutoStartTaximeterOnStop(boolean value) {
        this.autoStartTaximeterOnStop = value;
    }

    public void setAutoStartTaximeterOnStopSpeed(int value) {
        this.autoStartTaximeterOnStopSpeed = value;
    }

    public void setAutoStartTaximeterOnStopTime(int value) {
        this.autoStartTaximeterOnStopTimeMSec = value * 1000;
    }

    public void setKoefGPSWayCorrection(float corr) {
        koefGPSWayCorrection = corr;
    }

    public float getSum() {
        return this.sum;
    }

    public void setSum(float value) {
        this.sum = value;
    }

    /**
     * Priority: hand sum first, then totalSum once setTotalSum ran, else sum. With a hand sum and
     * nothing typed, getCurHandSum falls back to minHandSum.
     */
    public float getTotalSum() {
        if (getOrderData().handSum) {
            return getCurHandSum();
        }

        return this.useTotalSum ? this.totalSum : this.sum;
    }

    public void setTotalSum(float value) {
        // Also switches getTotalSum over to totalSum and spreads the new total over the card,
        // bonus, cashless and cash parts.
        this.totalSum = value;
        this.useTotalSum = true;
        orderRecalcSumParts(this.totalSum);
    }

    public String getSumStr() {
        return this.sumStr;
    }

    public void setSumStr(String value) {
        this.sumStr = value;
    }

    /**
     * Card total: the yandexCreditCardPayment amount alone, else terminal payments plus the
     * order's card sum plus fast auto-payment; 100 + 50 + 0 gives 150.
     */
    public float getBankCardSum() {
        if (getOrderData().yandexCreditCardPayment) {
            return this.yandexBankCardSum;
        }
        return this.bankCardSum + this.orderBankCardSum + this.fastAutoPaymentBankCardSum;
    }

    public boolean isVisibleCashRow() {
        // The cash row, like the card and bonus rows below, is hidden for cost-for-driver and
        // combined orders.
        return !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isVisibleBankCardRow() {
        // The card row shows when a card reader is in use, the order is paid through the
        // yandexCreditCardPayment path, or some card sum already exists.
        return (Preferences.useMPosReader() || getOrderData().yandexCreditCardPayment || getBankCardSum() > 0.0F) && !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isVisibleBonusRow() {
        return (getOrderData().clientUseBonus || getOrderData().bonusSum > 0.0F) && !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isVisibleCashlessButton() {
        return Preferences.useMPosReader() && !this.orderData.isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isEnableCashlessButton() {
        // Reader payment is offered only while a cash part remains and the order is not paid
        // through the yandexCreditCardPayment path.
        return !getOrderData().yandexCreditCardPayment && getOrderData().isCashSumNotNull();
    }

    private void addBankCardSum(float value) {
        // Adds the amount to the terminal card total, appends a CASH_LESS bill row and saves at
        // once, before the caller recalculates the parts.
        this.bankCardSum += value;
        this.bill.addRow("CASH_LESS", this.context.getString(R.string.bill_info_card_payment), value);
        save();
    }

    public void addPaymentInfo(PaymentInfo paymentInfo) {
        try {
            // A payment equal (by equals) to one already stored is ignored, so a repeated callback
            // is not counted twice. After adding, the parts are recalculated and saved again; any
            // exception is logged and swallowed.
            if ((paymentInfo != null) && (!this.paymentCashless.contains(paymentInfo))) {
                addBankCardSum(paymentInfo.amount);
                this.paymentCashless.add(paymentInfo);
                orderRecalcSumParts();
                save();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private ArrayList<PaymentInfo> getPaymentInfo() {
        return this.paymentCashless;
    }

    public String getCaption() {
        return "".equals(caption) ? " " : this.caption;
    }

    public void setCaption(String value) {
        this.caption = value;
    }

    public String getTempString(String name) {
        // Linear, case-insensitive lookup; an unknown name reads as an empty string.
        for (int i = 0; i < this.tempStrings.size(); i++) {
            if (this.tempStrings.get(i).name.equalsIgnoreCase(name)) return this.tempStrings.get(i).value;
        }
        return "";
    }

    public void setTempString(String name, String value) {
        // An existing name, matched ignoring case, is overwritten in place; otherwise a new entry
        // is appended, so the spelling first used is kept.
        for (int i = 0; i < this.tempStrings.size(); i++) {
            if (this.tempStrings.get(i).name.equalsIgnoreCase(name)) {
                this.tempStrings.get(i).value = value;
                return;
            }
        }
        TempString tmpStr = new TempString();
        tmpStr.name = name;
        tmpStr.value = value;
        this.tempStrings.add(tmpStr);
    }

    public int getTempInteger(String name) {
        // Same lookup as getTempString; unknown names read as 0.
        for (int i = 0; i < this.tempIntegers.size(); i++) {
            if (this.tempIntegers.get(i).name.equalsIgnoreCase(name)) return this.tempIntegers.get(i).value;
        }
        return 0;
    }

    public void setTempInteger(String name, int value) {
        // Overwrites an existing name or appends a new entry, as setTempString does.
        for (int i = 0; i < this.tempIntegers.size(); i++) {
            if (this.tempIntegers.get(i).name.equalsIgnoreCase(name)) {
                this.tempIntegers.get(i).value = value;
                return;
            }
        }
        TempInteger tmpInt = new TempInteger();
        tmpInt.name = name;
        tmpInt.value = value;
        this.tempIntegers.add(tmpInt);
    }

    public float getTempFloat(String name) {
        // Unknown names read as 0.0.
        for (int i = 0; i < this.tempFloats.size(); i++) {
            if (this.tempFloats.get(i).name.equalsIgnoreCase(name)) return this.tempFloats.get(i).value;
        }
        return 0.0F;
    }

    public void setTempFloat(String name, float value) {
        // Overwrites or appends, as setTempString does.
        for (int i = 0; i < this.tempFloats.size(); i++) {
            if (this.tempFloats.get(i).name.equalsIgnoreCase(name)) {
                this.tempFloats.get(i).value = value;
                return;
            }
        }
        TempFloat tmpFlt = new TempFloat();
        tmpFlt.name = name;
        tmpFlt.value = value;
        this.tempFloats.add(tmpFlt);
    }

    public String getExtConstString(String name) {
        // Reads a market tariff constant set by initExtConsts; unknown names give an empty string.
        for (int i = 0; i < this.extConstStrings.size(); i++) {
            if (this.extConstStrings.get(i).name.equalsIgnoreCase(name)) return this.extConstStrings.get(i).value;
        }
        return "";
    }

    public int getExtConstInteger(String name) {
        // Unknown names give 0, the same value a Boolean parameter stored as false has.
        for (int i = 0; i < this.extConstIntegers.size(); i++) {
            if (this.extConstIntegers.get(i).name.equalsIgnoreCase(name)) return this.extConstIntegers.get(i).value;
        }
        return 0;
    }

    public float getExtConstFloat(String name) {
        // Unknown names give 0.0.
        for (int i = 0; i < this.extConstFloats.size(); i++) {
            if (this.extConstFloats.get(i).name.equalsIgnoreCase(name)) return this.extConstFloats.get(i).value;
        }
        return 0.0F;
    }

    public String getTaxmExtraString(String key) {
        // Reads one entry of the map parsed from taximeterExtraInfo; a missing or empty value
        // returns an empty string.
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return this.taximeterExtraStrings.get(key);
        }
        return "";
    }

    public float getTaxmExtraFloat(String key) {
        // Parses the same entry as a float, with 0 for missing or unparsable text.
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return Utils.str2Float(this.taximeterExtraStrings.get(key), 0.0f);
        }
        return 0.0f;
    }

    public Integer getTaxmExtraInt(String key) {
        // Integer variant with the same fallback of 0.
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return Utils.str2Int(this.taximeterExtraStrings.get(key), 0);
        }
        return 0;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public long getWaitTimeSec() {
        return waitTimeSec;
    }

    public double getMovingDistance() {
        return movingDistance;
    }

    public int getMovingTimeSec() {
        return movingTimeSec;
    }

    public int getTripTimeSec() {
        return tripTimeSec;
    }

    public String getTripTimeSecInStr() {
        return Utils.sec2String(getTripTimeSec());
    }

    public Bill getBill() {

        // Cost-for-driver orders get a fresh three-row bill (time, distance, driver sum) on each
        // call; the script's bill is kept aside unchanged.
        if (getOrderData().isUseCostForDriver()) {
            return configureCostForDriverBill(context);
        }

        return bill;
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public int getTariffId() {
        return orderData.tariffID;
    }

    public String getMoreString(int index) {
        // Unknown indexes return a single space rather than an empty string.
        for (int i = 0; i < this.moreStrings.size(); i++) {
            if (this.moreStrings.get(i).index == index) return this.moreStrings.get(i).text;
        }
        return " ";
    }

    public void setMoreString(int index, String value) {
        for (int i = 0; i < this.moreStrings.size(); i++) {
            if (this.moreStrings.get(i).index == index) {
                this.moreStrings.get(i).text = value;
                return;
            }
        }
        MoreString mStr = new MoreString();
        mStr.index = index;
        mStr.text = value;
        this.moreStrings.add(mStr);
    }

    public float getCurHandSum() {
        // Zero means nothing was typed, and then the operator minimum is used: minHandSum 300 with
        // curHandSum 0 gives 300.
        return this.curHandSum == 0 ? orderData.minHandSum : this.curHandSum;
    }

    public void setCurHandSum(float value) {
        this.curHandSum = value;
    }

    public boolean getCityRangesExists() {
        return this.cityRangesExists;
    }

    public Check createCheck() {
        // Builds a new check from the current sums, then runs PrintCheck. The script appends lines
        // through addPrintCheckData, which goes through getCheck to the check just created, so it
        // must be assigned before the script runs.
        this.check = new Check(this.drvInfo);
        this.check.setPhone(this.orderData.phone);
        this.check.setEmail(this.orderData.clientEmail);
        this.check.setCashSum(this.orderData.cashSum);
        this.check.setBankCardSum(getBankCardSum());
        this.check.setTotalSum(getTotalSum());
        this.check.setFiscal(isFiscal());
        getScriptManager().runVM("PrintCheck");

        return this.check;
    }

    public Check getCheck() {
        // Creates an empty check on first use so script lines have a target even before
        // createCheck runs.
        if (this.check == null) {
            this.check = new Check(this.drvInfo);
        }

        return this.check;
    }

    public void addPrintCheckData(String data) {
        getCheck().addData(data);
    }

    public boolean isNotUseTaximeter() {
        return !this.useTaximeter;
    }

    public void setUseTaximeter(boolean value) {
        this.useTaximeter = value;
    }

    public Enums.AmountModify getAmountModify() {
        return this.amountModify;
    }

    public boolean canNotAmountModifyOrUseTaximeter(float orderSum) {
        // Reads as (IfZero and a nonzero sum) or Never or taximeter off; IfZero with a sum of 0
        // returns false while the taximeter is on.
        return getAmountModify().isIfZero() && orderSum != 0.0F || getAmountModify().isNever() || isNotUseTaximeter();
    }

    public void setAmountModify(Enums.AmountModify value) {
        this.amountModify = value;
    }

    public Enums.OrderState getOrderState() {
        // A null state is replaced by None, so callers never get null from here.
        if (this.orderState == null) {
            this.orderState = Enums.OrderState.None;
        }

        return this.orderState;
    }

    public boolean isExistOrder() {
        // An order exists only while its state is not None and the taximeter has not reached
        // Finish.
        return getOrderState() != Enums.OrderState.None && getState() != TaximeterState.Finish;
    }

    private boolean isExistOrder(int orderId) {
        // Same as isExistOrder, but also requires the given id to be the current one, so late
        // geocoder answers for an older order are ignored.
        return getOrderState() != Enums.OrderState.None && getState() != TaximeterState.Finish && getOrderData() != null && orderId == getOrderData().id;
    }

    public int getOrderId() {
        return getOrderData().id;
    }

    public boolean isNeedShowStandOutTaximeter() {
        // The floating window applies to inside, at-place and border orders while the taximeter is
        // started or stopped.
        return (getOrderState().isInside() || getOrderState().isAtPlace() || getOrderState().isBorder()) && (getState().isStarted() || getState().isStoped());
    }

    public void setOrderState(Enums.OrderState value) {
        Logger.info("setOrderState " + this.orderState + ">>>" + value);
        // The order-state timers in Orders are restarted only on a real change.
        if (this.orderState != value) {
            Orders.startTimerByOrderState(value);
        }

        // The incoming-order sound plays when leaving None for any state other than Border.
        if (this.orderState.isNone() && !value.isNone() && !value.isBorder() && this.orderState != value) {
            SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
        }

        if (isUseSystemLog()) {
            addLog("TaximeterData.setOrderState(): new " + value + ", old " + this.orderState, false);
        }

        this.orderState = value;
        // The new-order popup shows only while the app is in the background; any other case closes
        // it.
        if (this.orderState.isNewOrder() && Core.isApplicationBroughtToBackground()) {
            StandOutWrapper.showNewOrder(false);
        } else {
            StandOutWrapper.closeNewOrder();
        }

        if (!this.orderState.isInsideOrBorder()) {
            // Leaving inside and border states deletes taximeter.dat but keeps the trip log.
            deleteFiles(false);
        }

        if (this.orderState == Enums.OrderState.Accepted) {
            // Acceptance starts a fresh trip: reset acts only from state None, and Moving then
            // starts the tick so the drive to the client is counted.
            reset();
            setState(TaximeterState.Moving);
        }

        if (this.orderState == Enums.OrderState.Border || this.orderState == Enums.OrderState.Inside || this.orderState == Enums.OrderState.AtPlace || this.orderState == Enums.OrderState.Accepted || this.orderState == Enums.OrderState.Confirmed) {
            // States that carry a live order are written to disk at once.
            save();
        }
    }

    public Enums.OrderState getCurrentOrderState() {
        return getOrderState();
    }

    public void setCurrentOrderState(Enums.OrderState value) {
        setOrderState(value);
    }

    public Tariff getTariff() {
        return tariff;
    }

    public DriverInfo getDrvInfo() {
        if (this.drvInfo == null) this.drvInfo = new DriverInfo();
        return this.drvInfo;
    }

    public void setDrvInfo(DriverInfo drvInfo) {
        // Copies only car and group fields; name and crew code keep their earlier values.
        this.drvInfo.drvCarMark = drvInfo.drvCarMark;
        this.drvInfo.drvCarModel = drvInfo.drvCarModel;
        this.drvInfo.drvCarColor = drvInfo.drvCarColor;
        this.drvInfo.drvCarGosnumber = drvInfo.drvCarGosnumber;
        this.drvInfo.drvGroupId = drvInfo.drvGroupId;
        this.drvInfo.drvGroupName = drvInfo.drvGroupName;
    }

    public void setClientEmail(String value) {
        if (this.orderData != null) this.orderData.clientEmail = value;
    }

    public int getSatellitesCount() {
        return this.satellitesCount;
    }

    public void setSatellitesCount(int value) {
        this.satellitesCount = value;
    }

    public void setLastSelectButton(String btn) {
        // An unknown code selects index 0, not -1, so following setText and similar calls act on
        // the first button when any exists.
        this.indexLastSelectButton = 0;
        for (int i = 0; i < this.tariffButtons.size(); i++) {
            if (this.tariffButtons.get(i).getCode().equalsIgnoreCase(btn)) {
                this.indexLastSelectButton = i;
                return;
            }
        }
    }

    public String getCodeLastClickButton() {
        // Returns an empty string before any click or when the stored index no longer fits the
        // list.
        if (this.indexLastClickButton >= 0 && this.indexLastClickButton < this.tariffButtons.size()) {
            return this.tariffButtons.get(this.indexLastClickButton).getCode();
        }
        return "";
    }

    public ArrayList<TMDriverClasses.ListItem> getScriptBtnsList() {
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();

        for (int i = 0; i < this.tariffButtons.size(); i++) {
            if (this.tariffButtons.get(i).isVisible()) {
                TMDriverClasses.ListItem item = this.tariffButtons.get(i).configureListItem();
                // codeReturn holds the index in the full list, not in the visible subset: with A
                // hidden and B visible, B gets "1", matching the index onClickTariffButton takes.
                item.codeReturn = i + "";
                items.add(item);
            }
        }

        return items;
    }

    public TariffButton getLastSelectButton() {
        // Returns null before any selection or when the stored index no longer fits the list.
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            return this.tariffButtons.get(this.indexLastSelectButton);
        }

        return null;
    }

    public void setTextLastSelectButton(String text) {
        // Each edit of the selected button raises tariffButtonsChanged; an out-of-range selection
        // makes the call do nothing. The enable, visible and long-click setters below work the
        // same way.
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setText(text);
            setTariffButtonsChanged(true);
        }
    }

    public void setEnableLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setEnabled(value);
            setTariffButtonsChanged(true);
        }
    }

    public void setVisibleLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setVisible(value);
            setTariffButtonsChanged(true);
        }
    }

    public void setLongClickLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setLongClick(value);
            setTariffButtonsChanged(true);
        }
    }

    public boolean getTariffButtonsChanged() {
        return this.tariffButtonsChanged;
    }

    public void setTariffButtonsChanged(boolean value) {
        this.tariffButtonsChanged = value;
    }

    public ArrayList<RoutePoint> getCoords() {
        return this.coords;
    }

    private void setCoords(ArrayList<RoutePoint> coords) {
        // A null or empty list keeps the current points, so an update without a route does not
        // erase them.
        if (coords != null && coords.size() > 0) {
            this.clearCoords();

            this.coords.addAll(coords);
        }
    }

    private void clearCoords() {
        // Recreates the list if null, else empties it in place so holders of the getCoords list
        // see the change.
        if (this.coords == null) {
            this.coords = new ArrayList<>();
        } else {
            this.coords.clear();
        }
    }

    public void setHandSumLessRestrict(boolean value) {
        this.handSumLessRestrict = value;
    }

    public boolean getHandSumLessRestrict() {
        return this.handSumLessRestrict;
    }

    public boolean getVisibilityStopingBtn() {
        return showStopingBtn;
    }

    public void setVisibilityStopingBtn(boolean visibilityStopingBtn) {
        showStopingBtn = visibilityStopingBtn;
    }

    public boolean getVisibilityPausingBtn() {
        return showPausingBtn;
    }

    public void setVisibilityPausingBtn(boolean visibilityPausingBtn) {
        showPausingBtn = visibilityPausingBtn;
    }

    private int getStartTaximeterSoundPlayRule() {
        return startTaximeterSoundPlayRule;
    }

    public void setStartTaximeterSoundPlayRule(int startTaximeterSoundPlayRule) {
        this.startTaximeterSoundPlayRule = startTaximeterSoundPlayRule;
    }

    private int getFinishTaximeterSoundPlayRule() {
        return finishTaximeterSoundPlayRule;
    }

    public void setFinishTaximeterSoundPlayRule(int finishTaximeterSoundPlayRule) {
        this.finishTaximeterSoundPlayRule = finishTaximeterSoundPlayRule;
    }

    public boolean isButtonClientAbsentEnabled() {
        return buttonClientAbsentEnabled;
    }

    public void setButtonClientAbsentEnabled(boolean buttonClientAbsentEnabled) {
        this.buttonClientAbsentEnabled = buttonClientAbsentEnabled;
    }

    public boolean isUseSystemLog() {
        // System log lines are written only once a tariff is loaded.
        return tariff != null;
    }

    public int getZonesPathGroupId() {
        return zonesPathGroupId;
    }

    public void setZonesPathGroupId(int zonesPathGroupId) {
        this.zonesPathGroupId = zonesPathGroupId;
    }

    public void setFreeWaingTime(int waitingTimeSec) {
        // Stores the end time, not the duration: 120 s gives now + 120000 ms.
        freeWaitingEndMillis = waitingTimeSec * 1000 + System.currentTimeMillis();
        useFreeWaitingTime = true;
    }

    public boolean isUseFreeWaitingTime() {
        return useFreeWaitingTime;
    }

    public long getFreeWaitingTime() {
        return freeWaitingEndMillis;
    }

    public Zone getZoneById(int id) {
        // zones must already be prepared; unlike getZoneIdByCoords this does not prepare it.
        return zones.getById(id);
    }

    public String getCityNameById(int id) {
        // cities must already be prepared; an unknown id gives an empty string.
        for (City city : cities) {
            if (city.id == id) return city.name;
        }

        return "";
    }

    public float getZonePathCost(int fromZoneGlobalId, int toZoneGlobalId) {
        // Market orders with a market tariff look up the price in that market's paths for the
        // current group and get 0 when no path matches; other orders ask ZonesStorage.
        if (getOrderData().creatorTaxiMarketId > 0 && getOrderData().marketTariffId > 0) {
            ArrayList<ZonePath> zonePaths = MarketsStorage.getZonesPathsById(getOrderData().creatorTaxiMarketId, getZonesPathGroupId());
            if (zonePaths != null)
                for (ZonePath zonePath : zonePaths)
                    if (zonePath.fromZone == fromZoneGlobalId && zonePath.toZone == toZoneGlobalId)
                        return zonePath.cost;
            return 0;
        } else {
            return getZonesStorage().getZonePathCost(fromZoneGlobalId, toZoneGlobalId, getZonesPathGroupId());
        }
    }

    public void setCreatorTaxiPhone(String creatorTaxiPhone) {
        this.creatorTaxiPhone = creatorTaxiPhone;
    }

    public void setTaximeterExtraInfo(String taximeterExtraInfo) {
        this.taximeterExtraInfo = taximeterExtraInfo;
        // Parsing happens only while the taximeter is started; otherwise reset or load parse the
        // stored text later.
        if (state.isTaximeterStarted())
            fillTaximeterExtraInfoMap();
    }

    private void fillTaximeterExtraInfoMap() {
        // Expects a root element whose item children each hold name and value elements; every item
        // becomes one map entry, and a later item overwrites an earlier one with the same name.
        taximeterExtraStrings.clear();
        String info = taximeterExtraInfo;
        if (Utils.isEmpty(info)) return;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Asks the parser to reject DOCTYPE declarations. A parser without this feature
                // throws, which is ignored, and parsing goes on with entity expansion turned off.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the platform parser may not support this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            // The bytes use the platform default charset.
            InputStream inStream = new ByteArrayInputStream(info.getBytes());
            Document doc = null;
            try {
                // A parse failure is logged and leaves the map empty.
                doc = db.parse(inStream);
            } catch (Exception e) {
                Logger.error(e);
            }
            inStream.close();
            if (doc == null) return;

            Element element = doc.getDocumentElement();
            NodeList items = element.getElementsByTagName("item");
            if (items.getLength() > 0) {
                for (int a = 0; a < items.getLength(); a++) {
                    Element e = (Element) items.item(a);
                    try {
                        if (e.getNodeType() == Node.ELEMENT_NODE) {
                            // An item lacking name or value text throws here and is skipped; the
                            // other items still load.
                            String name = e.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue();
                            String value = e.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue();
                            taximeterExtraStrings.put(name, value);
                        }

                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public String getCreatorTaxiPhone() {
        return creatorTaxiPhone;
    }

    public boolean isCanCallCreatorTaxiPhone() {
        // Calling the creator needs a phone, plus either an Accepted state with a current OEC
        // order or order data marked as OEC.
        return !Utils.isEmpty(creatorTaxiPhone) && (orderState == Enums.OrderState.Accepted && Orders.getCurrentOrder() != null && Orders.getCurrentOrder().isOECOrder() ||
                !Utils.isEmpty(creatorTaxiPhone) && getOrderData().isOECOrder());
    }

    private boolean orderWasPaidByClient() {
        // Paid when the pay type was defined, or when card payments exactly equal the total,
        // compared as floats (450.0 against 450.0).
        return isPayTypeDefinedTPOrder || getTotalSum() == getBankCardSum();
    }

    private boolean orderWasPaidWithAutoPayment() {
        // Auto payment counts as done once a payment result came back, when there is no status and
        // bonuses cover the total exactly, or whenever fast payment is on.
        Enums.AutoPayStatusEnum startAutoPayStatus = getAutoPaymentStatus();
        return startAutoPayStatus.isReceivedPaymentResult() ||
                (startAutoPayStatus.isNone() && getOrderData().bonusSum == getTotalSum()) ||
                fastAutoPaymentEnabled;
    }

    public boolean tpOrderWasPaid() {
        return getOrderData().tpOrderAndUseBonusOrBankCard && orderWasPaidByClient();
    }

    private boolean isWaitingForPayTypeDefined() {
        // Waiting means a tpOrderAndUseBonusOrBankCard order that the client has not paid yet.
        return getOrderData().tpOrderAndUseBonusOrBankCard && !orderWasPaidByClient();
    }

    public boolean needShowCloseDialog() {
        // The close dialog is needed while waiting for payment, unless auto payment already
        // settled the order.
        return isWaitingForPayTypeDefined() && !orderWasPaidWithAutoPayment();
    }

    public void setAutoPaymentStatus(boolean useAutoPayment, byte autoPaymentStatus, boolean fastAutoPaymentEnabled) {
        // Stores the three flags, then redistributes the sum and refreshes the bill, which may
        // start or stop auto-close.
        this.useAutoPayment = useAutoPayment;
        this.autoPaymentStatus = autoPaymentStatus;
        this.fastAutoPaymentEnabled = fastAutoPaymentEnabled;
        orderRecalcSumParts();
        updateBillAct();
    }

    public void setUseCalcTMRoute(boolean useCalcTMRoute) {
        this.useCalcTMRoute = useCalcTMRoute;
    }

    public boolean getUseCalcTMRoute() {
        return useCalcTMRoute;
    }

    public void setCalcTMRouteFinishTimeout(int calcTMRouteFinishTimeout) {
        this.calcTMRouteFinishTimeout = calcTMRouteFinishTimeout;
    }

    public int getCalcTMRouteFinishTimeout() {
        return calcTMRouteFinishTimeout;
    }

    public void setCalcTMRoutePeriodSec(int calcTMRoutePeriodSec) {
        this.calcTMRoutePeriodSec = calcTMRoutePeriodSec;
    }

    public boolean getIsLastRouteCalculated() {
        return isLastRouteCalculated;
    }

    public void setIsLastRouteCalculated(boolean isLastRouteCalculated) {
        TaximeterData.isLastRouteCalculated = isLastRouteCalculated;
    }

    public void setIsLastRouteWaiting(boolean isLastRouteWaiting) {
        this.isLastRouteWaiting = isLastRouteWaiting;
    }

    public boolean getIsLastRouteWaiting() {
        return this.isLastRouteWaiting;
    }

    public void setRouteReceiveTime(long routeReceiveTime) {
        this.routeReceiveTime = routeReceiveTime;
    }

    public long getRouteReceiveTime() {
        return routeReceiveTime;
    }

    public void setRouteSendTime(long routeSendTime) {
        this.routeSendTime = routeSendTime;
    }

    public long getRouteSendTime() {
        return routeSendTime;
    }

    public int getLastTMRouteReqId() {
        return routeFromTM.reqId;
    }

    public float getTMRouteDistance() {
        return routeFromTM.totalDist;
    }

    public float getTMRouteCityDistance() {
        return routeFromTM.cityDist;
    }

    public float getTMRouteCountryDistance() {
        return routeFromTM.countryDist;
    }

    public boolean isUseAutoPayment() {
        return useAutoPayment;
    }

    public Enums.AutoPayStatusEnum getAutoPaymentStatus() {
        // Stored as a byte, -1 after reset, and mapped through AutoPayStatusEnum.value.
        return Enums.AutoPayStatusEnum.value(autoPaymentStatus);
    }

    private boolean isUseAutoCloseForTPTime() {
        // True when card payments exactly match the total of a tpOrderAndUseBonusOrBankCard order;
        // that picks the 60 s auto-close and enables auto-close on its own.
        return getOrderData().tpOrderAndUseBonusOrBankCard && getTotalSum() == getBankCardSum();
    }

    private boolean isNoFreshCoords() {
        // Fresh means a fix within 5000 ms of server time.
        return Core.getServerCurrentTimeMillis() - lastLocationTime > 1000 * 5;
    }

    private boolean isNoFreshOnBoardSpeed() {
        return Core.getServerCurrentTimeMillis() - lastSpeedTime > 1000 * 5;
    }

    public Enums.FiscalOperationStatusEnum getFiscalStatus() {
        return this.orderData.fiscalStatus;
    }

    public void updateLocation(Location prevLocation, Location currentLocation) {
        // With a fix: stores the position, takes speed and distance from GPS when GPS is preferred
        // or on-board speed went stale, then checks city and zone. Without a fix: zeroes position
        // and speed and forces the next city check. The auto-start rules are checked in both
        // cases.
        if (currentLocation != null) {
            this.lon = currentLocation.getLongitude();
            this.lat = currentLocation.getLatitude();
            DistDetermination distDetermination = ServerSettings.getDistDetermination();
            if (distDetermination.isFirstGPS() ||
                (distDetermination.isFirstOnBoardLaterGPS() && isNoFreshOnBoardSpeed())) {
                // Location speed is in m/s; times 3.6 gives km/h (10 m/s is 36 km/h), which is
                // then passed through Core.getSpeedKmHOrMileH.
                this.speed = Core.getSpeedKmHOrMileH(currentLocation.getSpeed() * 3.6);
                // Distance needs a previous fix and a state that counts distance; it goes into
                // accumIncDistance for the next tick.
                if (prevLocation != null && state.isCalcDistance())
                    this.accumIncDistance += calcDistanceByLocation(prevLocation, currentLocation) * koefGPSWayCorrection; //получаем в милях или км
                this.oldSpeed = currentLocation.getSpeed() * 3.6;
            }
            // Throttled inside to one lookup per 10 s.
            checkInCityAndZone();
            this.lastLocationTime = Core.getServerCurrentTimeMillis();
        } else {
            // No fix: along with the zeroed position, lastCheckInCityTime 0 makes the next real
            // fix check city and zone at once.
            lon = 0;
            lat = 0;
            this.speed = 0;
            this.lastCheckInCityTime = 0;
        }
        checkAutoStartTaximeter();
    }

    private double calcDistanceByLocation(Location prevLocation, Location currentLocation) {
        // From 5 km/h up the straight segment between the fixes is used unless it implies
        // MAX_SPEED or more; below that the two speeds are averaged over the elapsed time. A
        // negative result gives 0.
        double dist = 0;
        if (currentLocation.getSpeed() * 3.6 >= 5) {//считаем, что двигаемся, если скорость >= 5 км/час
            long tm = Core.getServerCurrentTimeMillis() - this.lastDistTime;
            this.lastDistTime = Core.getServerCurrentTimeMillis();
            double distm = Utils.accurateCalcSegmentLength(currentLocation.getLongitude(), currentLocation.getLatitude(),
                    prevLocation.getLongitude(), prevLocation.getLatitude());
            double km = distm / 1000;
            // Implied speed in km/h is distm / tm * 3.6 * 1000: 20 m in 1000 ms gives 72 km/h and
            // 0.02 km is counted, while 100 m in 1000 ms gives 360 km/h and counts nothing. A zero
            // interval also counts nothing.
            dist = tm > 0 && ((distm / tm * 3.6) * 1000) < MAX_SPEED ? km : 0;
            dist = Core.getDistKmOrMile(dist);
        } else {
            // Slow movement: the previous and current speeds, both m/s, are averaged over the time
            // since the last step.
            dist = calcDistanceBySpeed(prevLocation.getSpeed(), currentLocation.getSpeed());
        }
        return dist > 0 ? dist : 0;
    }

    private void updateSpeedAndCalcDist(double speed) {
        // On-board speed drives distance when it is preferred, or as fallback while GPS is stale;
        // otherwise the reading is ignored entirely.
        DistDetermination distDetermination = ServerSettings.getDistDetermination();
        if (distDetermination.isFirstOnBoard() ||
            (distDetermination.isFirstGPSLaterOnBoard() && isNoFreshCoords())) {
            // Negative readings add no distance; the speeds are treated as km/h and divided by 3.6
            // for the m/s average.
            if (speed >= 0 && state.isCalcDistance()) {
                this.accumIncDistance += calcDistanceBySpeed(this.oldSpeed / 3.6, (speed) / 3.6);
            }
            this.oldSpeed = speed;
            this.speed = Core.getSpeedKmHOrMileH(speed);
            this.lastSpeedTime = Core.getServerCurrentTimeMillis();
        }
    }

    private double calcDistanceBySpeed(double prevSpeed, double speed) {
        // The average of the two speeds in m/s times elapsed ms, divided by 10^6, gives km: 8 and
        // 12 m/s over 1000 ms give 10 * 1000 / 1000000 = 0.01 km. The baseline is reset even when
        // nothing is counted.
        long tm = Core.getServerCurrentTimeMillis() - this.lastDistTime;
        this.lastDistTime = Core.getServerCurrentTimeMillis();
        double dist = 0;
        double smedSpeed = (prevSpeed + speed) / 2;
        if (smedSpeed > 0 && tm > 0) {
            dist = smedSpeed * tm / 1000000; //получаем в милях или км
        }
        // A step over a gap of more than 5 s between samples is discarded, which keeps a
        // long gap between samples from adding a burst of distance.
        if (tm > 1000 * 5) dist = 0;
        // Passed through Core.getDistKmOrMile; zero or less returns 0.
        dist = dist > 0 ? Core.getDistKmOrMile(dist) : 0;

        return dist;
    }

    private void checkAutoStartTaximeter() {
        // Only the first applicable rule is checked per fix. Each rule records when speed first
        // went over its limit and fires once that lasted longer than its time; when no rule
        // applies all three marks are cleared, so speed must stay over the limit without a gap.
        if (isNeedAutoStartAfterInside()) {
            if (overSpeedTimeAfterInside == 0)
                overSpeedTimeAfterInside = System.currentTimeMillis();
            // Example: limit 5 km/h and 3000 ms; a fix at 20 km/h starts timing at t, and the
            // first later fix after t + 3000 starts the taximeter.
            if (System.currentTimeMillis() - overSpeedTimeAfterInside > autoStartTaximeterAfterInsideTimeMSec) {
                startTaximeterByAutoStart();
            }
        } else if (isNeedAutoStartAfterAtPlace()) {
            if (overSpeedTimeAfterAtPlace == 0)
                overSpeedTimeAfterAtPlace = System.currentTimeMillis();
            if (System.currentTimeMillis() - overSpeedTimeAfterAtPlace > autoStartTaximeterAfterAtPlaceTimeMSec) {
                // The at-place rule first moves the order inside, then starts.
                Core.insideOrder(getOrderData().isCombinedOrders);
                startTaximeterByAutoStart();
            }
        } else if (isNeedAutoStartOnStop()) {
            if (overSpeedTimeOnStop == 0)
                overSpeedTimeOnStop = System.currentTimeMillis();
            if (System.currentTimeMillis() - overSpeedTimeOnStop > autoStartTaximeterOnStopTimeMSec) {
                // The stop rule ends stopping mode, which runs EndStop, and saves before starting.
                endStoppingMode();
                save();
                startTaximeterByAutoStart();
            }
        } else {
            clearOverSpeedTimers();
        }
    }

    /**
     * Проверка, если включение таксометра после подачи
     * @return false - если не надо
     */
    private boolean isNeedAutoStartAfterInside() {
        // Needs auto-start on, a border or inside order and the taximeter stopped or only
        // initialized, so a started taximeter never triggers it.
        return autoStartTaximeter &&
                (getOrderState().isBorder() || getOrderState().isInside()) &&
                (state.isStoped() || state.isInited()) &&
                speed > autoStartTaximeterSpeed;
    }

    /**
     * Проверка, если включение таксометра после смены состояния на на месте
     * @return false - если не надо
     */
    private boolean isNeedAutoStartAfterAtPlace() {
        // Needs the at-place state and speed over its own limit; the taximeter state is not
        // checked.
        return autoStartTaximeterAfterAtPlace && getOrderState().isAtPlace() &&
                speed > autoStartTaximeterAfterAtPlaceSpeed;
    }

    /**
     * Проверка, если включение таксометра после окончания стоянки
     * @return false - если не надо
     */
    private boolean isNeedAutoStartOnStop() {
        // Needs stopping mode and speed over the stop limit.
        return autoStartTaximeterOnStop && getStoppingMode() &&
                speed > autoStartTaximeterOnStopSpeed;
    }

    private void startTaximeterByAutoStart() {
        // Starts the taximeter, tells the screen with message 1, and clears all speed marks so no
        // rule fires again right away.
        start();
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(1);
        clearOverSpeedTimers();
    }

    private void clearOverSpeedTimers() {
        overSpeedTimeAfterInside = 0;
        overSpeedTimeAfterAtPlace = 0;
        overSpeedTimeOnStop = 0;
    }

    private void checkCity() {
        // Without city polygons inCity follows the order's country flag. With them the first
        // polygon containing the point wins, and no match means out of town with id 0.
        if (cities == null)
            prepareCitiesAndZones();

        if (!cityRangesExists) {
            inCity = !orderData.isCountry;
            cityId = 0;
            cityName = "";
        } else {
            City city = getCityByCoords(lat, lon);
            if (city != null) {
                inCity = true;
                cityId = city.id;
                cityName = city.name;
            } else {
                inCity = false;
                cityId = 0;
                cityName = "";
            }
        }
    }

    private void checkZone() {
        if (zones == null)
            prepareCitiesAndZones();
        // Looks the zone up latitude first, as checkCity does.
        this.currentZone = getZoneByCoords(lat, lon);
    }

    private void checkInCityAndZone() {
        // Uses uptime, which does not jump with wall-clock changes: after a check at 0 ms the next
        // one comes on the first fix past 10000 ms.
        long now = SystemClock.uptimeMillis();
        if ((now - lastCheckInCityTime) > 10 * 1000) {
            checkCity();
            checkZone();
            lastCheckInCityTime = now;
        }
    }

    private Zone getCurrentZone() {
        // With no zone cached the lookup runs on demand, so a point outside all zones is looked up
        // again on every call.
        if (currentZone == null)
            currentZone = getZoneByCoords(lat, lon);
        return currentZone;
    }

    private void updateBillAct() {
        // While the block countdown runs, auto-close is left alone; otherwise it is re-evaluated
        // before the bill screen updates.
        if (!timerBlockTerm.isLaunched())
            execTimerAutoCloseIfNeed();
        if (updateBillActTaximeterHandler != null)
            updateBillActTaximeterHandler.update();
    }

    /**
     * Определять адрес по координатам
     */
    private boolean defineFactAddresses() {
        // Addresses come from coordinates for non-border orders when the server enables it;
        // defineFactAddressesForBorder is the border counterpart.
        return !getOrderState().isBorder() && ServerSettings.isIdentifyAddressOnCoords();
    }

    /**
     * Определять адрес по координатам на подаче
     */
    private boolean defineFactAddressesForBorder() {
        return getOrderState().isBorder() && ServerSettings.isIdentifyAddressOnCoordsForBorder();
    }

    public void init() {
        // Runs once per trip: Inited, Started, Stoped and Terminated return at once, and None
        // triggers reset first.
        Logger.warning("init " + state);
        if ((state == TaximeterState.Inited) || (state == TaximeterState.Started)
                || (state == TaximeterState.Stoped) || (state == TaximeterState.Terminated))
            return;

        if (state == TaximeterState.None)
            reset();

        try {
            // InitCalc runs only for script-calculated sums; a script failure is logged and
            // initialization goes on.
            if (!orderData.blockAmount && !orderData.handSum)
                getScriptManager().runVM("InitCalc");
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Saving after the state change lets a restart restore Inited.
        setState(TaximeterState.Inited);

        save();

        // A configured start rule plays through its own script; otherwise a prize order plays the
        // prize sound when the server shows prizes.
        if (getStartTaximeterSoundPlayRule() > 0)
            initSoundPlayRule(getStartTaximeterSoundPlayRule());
        else if (orderData.isPrizeOrder && ServerSettings.isVisiblePrize(Enums.OrderState.Inside, false))
            SoundWrapper.getInstance().playEvent(SoundEvents.PrizeOrder);

        // The boarding point is the current position with server time; its address is looked up
        // only when the settings ask for it.
        if (getLat() != 0 || getLon() != 0) {
            getOrderData().factSourceAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
            if (defineFactAddresses() || defineFactAddressesForBorder())
                findSourceAddressByGeoPoint(getOrderData().factSourceAddress);
        }
    }

    private void initExtConsts(OrderListItem order) {
        // Rebuilds the market constants from the order's parameter string; orders without a market
        // id, a market tariff id or parameters end with all three lists empty.
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();

        if (order.creatorTaxiMarketId <= 0 || order.marketTariffId <= 0 || order.marketTariffParams.length() == 0)
            return;

        MarketTariff marketTariff = MarketsStorage.parseMarketTariffParamsValues(order.creatorTaxiMarketId, order.marketTariffId, order.marketTariffParams);
        if (marketTariff == null) {
            // A missing market tariff is logged and leaves the lists empty.
            Logger.error(new NullPointerException("Not found Tariff"));
            return;
        }

        for (int i = 0; i < marketTariff.tariffParams.size(); i++) {
            MarketTariffParam param = marketTariff.tariffParams.get(i);
            switch (param.type) {
                // ZonesPathsGroup and Integer become integers through str2Int with 0 as fallback;
                // Currency and Float become floats, 0 on bad text; Boolean becomes 1 only for
                // "true" in any case; every other type is kept as text.
                case ZonesPathsGroup:
                case Integer: {
                    ExtConstInteger constInteger = new ExtConstInteger();
                    constInteger.name = param.code;
                    constInteger.value = Utils.str2Int(param.value, 0);
                    extConstIntegers.add(constInteger);
                }
                break;
                case Currency:
                case Float: {
                    ExtConstFloat constFloat = new ExtConstFloat();
                    constFloat.name = param.code;
                    try {
                        constFloat.value = Float.parseFloat(param.value);
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                        constFloat.value = 0;
                    }
                    extConstFloats.add(constFloat);
                }
                break;

                case Boolean: {
                    ExtConstInteger constInteger = new ExtConstInteger();
                    constInteger.name = param.code;
                    constInteger.value = param.value.equalsIgnoreCase("true") ? 1 : 0;
                    extConstIntegers.add(constInteger);
                }
                break;
                default: {
                    ExtConstString constString = new ExtConstString();
                    constString.name = param.code;
                    constString.value = param.value;
                    extConstStrings.add(constString);
                }
            }
        }
    }

    private void loadTariff(int tariffID, String tariffName, byte[] exec) {
        // The tariff id is stored even when no bytecode comes, so a null exec keeps the previous
        // tariff and script loaded.
        getOrderData().tariffID = tariffID;

        if (exec == null)
            return;
        try {
            tariff = new Tariff();
            tariff.id = tariffID;
            tariff.name = tariffName;
            tariff.exec = exec;

            Logger.info("loadTariff " + exec.length);

            // The script is cleared and loaded, then given the list repository and a reader/writer
            // bound to this object; runVM calls after this run the new tariff.
            scriptManager.clearInfo(true);
            scriptManager.loadScript(exec, ServerSettings.getScriptCharsetName());
            scriptManager.setListRepository(listRep);

            TariffExtReadWriter extRW = new TariffExtReadWriter(this);
            scriptManager.setExtReadWriter(extRW);

            // The tariff goes to disk for load to restore.
            saveTariffFile();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void saveTariffFile() {
        // Tariffs with an empty name or empty bytecode are not written.
        if (tariff != null && !tariff.name.equals("") && tariff.exec.length > 0)
            Utils.saveFileBySerializable(FILE_NAME_TARIFF_SCRIPT, tariff);
    }

    private void prepareCitiesAndZones() {
        // Market orders with a market tariff take cities from that tariff, or the order's market
        // city when its id is positive; other orders use CityRanges. cityRangesExists tells
        // checkCity whether any polygons apply.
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
        // Zones follow the market id alone, so a market order uses the market's zones even without
        // a market tariff.
        if (getOrderData().creatorTaxiMarketId > 0)
            zones = MarketsStorage.getZonesByMarketId(getOrderData().creatorTaxiMarketId);
        else {
            // A null result from storage keeps the empty Zones created above.
            if (zonesStorage.getZones() != null)
                zones = zonesStorage.getZones();
        }
    }

    private void clearInfo() {
        // Called by off() to clear counters, sums, script data and per-order flags; unlike reset
        // it does not change state or load a tariff.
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
        // Acts only from state None; setting Reseted first also makes any nested reset call return
        // at once.
        Logger.info("reset " + state);
        if (!state.isNone())
            return;

        setState(TaximeterState.Reseted);

        // All three countdowns stop so nothing from the previous order fires.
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
        cityId = -1;
        lastCheckInCityTime = 0;

        isPayTypeDefinedTPOrder = false;
        isLastRouteCalculated = false;
        fiscalInfoReceived = false;
        orderTerminateByDriver = false;

        termBlockTimerIsOver = false;

        // A new OrderData with -1 ids replaces the old one, and handSum follows whether the
        // taximeter is in use.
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

        // Rebuilds the extra-string map from the current taximeterExtraInfo, which reset does not
        // clear.
        fillTaximeterExtraInfoMap();

        curHandSum = 0;
        tariffButtons.clear();
        buttonClientAbsentEnabled = false;
        zonesPathGroupId = 0;
        useFreeWaitingTime = false;

        useCalcTMRoute = false;
        calcTMRoutePeriodSec = 0;
        calcTMRouteFinishTimeout = 15;

        taximeterLogIsUsed = false;
        isPrintFiscalCheckId = 0;

        // A fresh script list store and fiscal record for the new order.
        listRep = new VMListRepository();

        fiscalOperationInfo = new FiscalOperation();

        // Only a current order from Orders fills the data; without one the trip runs on these
        // defaults.
        if (Orders.getCurrentOrder() != null) {
            OrderListItem order = Orders.getCurrentOrder();
            orderData.operSum = order.amount;

            // Market fixed sum: total = fixed - discount sum - fixed * percent / 100, so 1000 with
            // 50 and 10% gives 1000 - 50 - 100 = 850; negative discounts raise the total. The sum
            // is then blocked.
            if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                if (order.costForDriver > 0)
                    orderData.costForDriver = order.costForDriver;

                setSum(order.marketFixedSum);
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
                // Otherwise the operator amount becomes the floor for a hand-entered sum.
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
            // Taken from the order state at this moment, not from the order.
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

            // The array is cloned, so later edits of the order's array do not reach orderData.
            orderData.stopZones = order.stopZones.clone();

            orderData.sourceTime = order.sourceTime;

            // Combined orders and the route are copied before the market constants are parsed.
            setOrUpdateCombinedOrders(order.isCombinedOrders, order.combinedOrders);

            setCoords(order.route);

            initExtConsts(order);
        }
        // Script-calculated trips prepare a tariff, clear the script, load the tariff if found,
        // prepare cities and zones, and only then run ResetCalc, which needs all of these.
        if (!orderData.blockAmount) {
            Tariff activeTariff = TariffStorage.prepareTariff(orderData);

            getScriptManager().clearInfo(true);

            if (activeTariff != null)
                loadTariff(activeTariff.id, activeTariff.name, activeTariff.exec);

            prepareCitiesAndZones();

            getScriptManager().runVM("ResetCalc");
        } else //сумма заказа зафиксирована заранее
        if (orderData.creatorTaxiMarketId > 0) //формируем счет для заказа из маркета
        {
            // Fixed market sums get a ready-made bill instead of one built by the script.
            bill = configureFixedSumBill(context);
        }
    }

    private void resetAsBorder(boolean isHourly, boolean isCountry) {
        // Unlike reset this runs in any state and fills orderData with border defaults instead of
        // data from a current order.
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
        cityId          = -1;
        lastCheckInCityTime = 0;
        isPayTypeDefinedTPOrder = false;
        taximeterLogIsUsed = false;
        fiscalInfoReceived = false;
        orderTerminateByDriver = false;
        termBlockTimerIsOver = false;
        orderData       = new OrderData();
        orderData.id = -1;
        orderData.blockAmount = false;
        orderData.creatorTaxiMarketId = -1; 
       	orderData.creatorTaxiMarketType = 0;
    	orderData.marketTariffId = -1; 
    	orderData.marketCity = null; 
    	orderData.marketDiscountSum = 0; 
    	orderData.marketDiscountPercent = 0; 
        orderData.handSum = !useTaximeter;
        orderData.minHandSum = 0.0F;
        orderData.operSum = 0.0F;
        curHandSum = 0.0F;
        orderData.isHourly = isHourly;
        orderData.isCountry = isCountry;
        orderData.isBorderOrder = true;
        orderData.borderGUID = "";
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

        
        // blockAmount was set false above, so a tariff is always prepared here, in the same order
        // as in reset.
        if (!orderData.blockAmount) {
            Tariff tariff =  TariffStorage.prepareTariff(orderData);
            getScriptManager().clearInfo(true);
            if (tariff != null) {
                loadTariff(tariff.id, tariff.name, tariff.exec);
            }
            prepareCitiesAndZones();
            getScriptManager().runVM("ResetCalc");
        }
    }

    private Bill configureFixedSumBill(final Context context) {
        Bill bill = new Bill();
        // Rows: fixed sum, discount or markup by amount, discount or markup by percent, and the
        // total only when it differs; 1000 with 10% adds a row showing 10% and 100 and a total of
        // 900.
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

        if (getTotalSum() != getSum()) {
            bill.addRow("TOTAL_SUM", context.getString(R.string.s_summ), getTotalSum());
        }

        return bill;
    }

    private Bill configureHandSumBill(Context context) {
        Bill bill = new Bill();
        // Hand-sum bill: trip time, distance and the typed sum, or its minimum when nothing was
        // typed.
        bill.addRow("TIME", context.getString(R.string.taximetr_way_time), Utils.sec2String(tripTimeSec));
        bill.addRow("DISTANCE", context.getString(R.string.taximetr_way), Core.getStringDist(tripDistance));
        bill.addRow("TOTAL_HAND_SUM", context.getString(R.string.s_summ), getCurHandSum());
        return bill;
    }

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
        // Refreshes order fields from a server update. The operator amount is always taken; the
        // rest only while inside or at place, or for the border order with the same id. The bill
        // screen updates even for null.
        if (order != null) {
            orderData.operSum							= order.amount;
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
                
                // Sum parts are recalculated before the blocked-sum update below.
                orderRecalcSumParts();
                
                if (orderData.blockAmount) {
                	// Blocked sums follow the order: market fixed sums with their discount,
                	// otherwise the plain order amount.
                	if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                        if (order.costForDriver > 0) {
                            orderData.costForDriver = order.costForDriver;
                        }
                		setSum(order.marketFixedSum);	
						setTotalSum(getSum() - order.marketDiscountSum - (getSum() * order.marketDiscountPercent / 100));
						setSumStr(Utils.convertFloatToString(getTotalSum()));
					} else {
						setSum(order.amount);
						setSumStr(Utils.convertFloatToString(order.amount));
					}
				} 
            }

            // Saved only when an update arrived.
            save();
        }
        updateBillAct();
    }

    public void setOrderId(int orderId) {
        orderData.id = orderId;
    }

    private void setOrUpdateCombinedOrders(boolean isCombinedOrders, final OrderList combinedOrders) {
        // Replaces the list contents in place, keeping the same list object.
        orderData.combinedOrders.clear();
        orderData.combinedOrders.addAll(combinedOrders);
        orderData.isCombinedOrders = isCombinedOrders;
    }

    /**
     * Пуск таксометра.
     */
    public void start() {
        // None triggers reset first; the new state is sent to the server and saved.
        if (state.isNone()) {
            reset();
        }

        setState(TaximeterState.Started);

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
        // States that cannot start waiting return at once, before any reset.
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
        // Leaves the state as it is; without a screen handler it only stops the tick.
        if (state.isNone()) {
            reset();
        }

        if (updateTaximeterHandler == null) {
            timer.stop();
        }
    }

    public void stop() {
        // Sends Stoped to the server; the tick keeps running while a screen handler is attached.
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
        // The stop is entered once: repeated calls, fixed sums and hand sums skip StartStop, but a
        // fact stop point is still recorded on every call.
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
        // The address lookup runs only for a nonzero position and when settings allow; its
        // callback names the point later.
        if ((getLat() != 0.0 || getLon() != 0) && (defineFactAddresses() || defineFactAddressesForBorder()))
			findStopsAddressByGeoPoint(getOrderData().getId(), currentPoint);
        
    	getOrderData().factStops.add(currentPoint);
    	
    	// With route recalculation on and no period, each stop requests a route through the
    	// boarding point and the stops recorded so far, this one included.
    	if (useCalcTMRoute && calcTMRoutePeriodSec == 0) {
			calcRouteInTM(true);
	    }
    }

    public void endStoppingMode() {
        // EndStop runs only when a stop is active and the sum is script-calculated.
        if ((stoppingMode) && (!orderData.blockAmount) && (!orderData.handSum)) {
            stoppingMode = false;
            getScriptManager().runVM("EndStop");
        }
    }

	public void terminate() {
		// None resets; other states except Stoped are stopped first, which sends Stoped to the
		// server. Then combined orders are closed, stopping mode ends, the state becomes
		// Terminated and all countdowns stop.
		if (state == TaximeterState.None) {
			reset();
		} else if (state != TaximeterState.Stoped) {
			stop();
		}

        if (!getOrderData().combinedOrders.isEmpty()) {
            Orders.successTermCombinedOrders(getOrderData().combinedOrders);
        }

		endStoppingMode();

		setState(TaximeterState.Terminated);

		timer.stop();
		timerAutoClose.stop();
		timerBlockTerm.stop();
	}

    public void finishTaximeterWorking() {
        // Script trips run TermCalc; hand-sum trips get the hand bill and the typed sum string;
        // fixed sums keep their bill. Parts are recalculated and saved before the price is
        // announced.
        if (!orderData.blockAmount && !orderData.handSum) {
            getScriptManager().runVM("TermCalc");
        } else if (orderData.handSum) {
            bill = configureHandSumBill(context);
            this.setSumStr(Utils.amnt2Str(getCurHandSum()));
        }
        orderRecalcSumParts();

        save();

        if (getFinishTaximeterSoundPlayRule() > 0) {
            initSoundPlayRule(getFinishTaximeterSoundPlayRule());
        } else {
        	SoundWrapper.getInstance().playPrice(getTotalSum());
        }

        // Non-border orders are sent for calculation as an OrderBox; border trips skip this.
        if (getOrderState() != Enums.OrderState.Border) {
            // Отсылаем заказ серверу для расчета
            Network.getInstance().sendCalcCompleted(getOrderBox(true));
        }
		// The drop-off point is recorded only when both coordinates are nonzero.
		if ((getLat() != 0.0) && (getLon() != 0))
		{
			getOrderData().factDestAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
			if (defineFactAddresses() || defineFactAddressesForBorder())
				findDestAddressByGeoPoint(getOrderData().getId(), getOrderData().factDestAddress);
		}
		// May start the payment block countdown now that the sum is final.
		execTimerBlockTermBtnIfNeed();
	}

	public void off() {
		// Full shutdown: new order data, state None, data file and log removed, script cleared,
		// all timers stopped, route and per-order data cleared.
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
	 * Without a context nothing is deleted. The log file is removed only when deleteLog is true.
	 */
	private void deleteFiles(boolean deleteLog) {
		if (context != null) {
			context.deleteFile("taximeter.dat");
			if (deleteLog) {
				context.deleteFile(FILE_NAME_TAXIM_LOG);
			}
		}
	}

	/**
	 * Сохранить состояние таксометра в файл
	 */
	public void save() {
		// Builds the whole state as one XML text and writes it to taximeter.dat, then saves the
		// script lists; any exception is logged.
		try {
			
			StringBuilder sb = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").append("<taximeter>");	

			// Order fields are attributes of one order element; load reads them back under the
			// same names, and text goes through textToXml or xmlAttr.
			sb.append("<order ").append("id=\"").append(orderData.getId()).append("\" ").
			append("tariffId=\"").append(orderData.tariffID).append("\" ").
			append("creatorTaxiMarketId=\"").append(orderData.creatorTaxiMarketId).append("\" ").
			append("creatorTaxiMarketType=\"").append(orderData.creatorTaxiMarketType).append("\" ").
			append("marketTariffId=\"").append(orderData.marketTariffId).append("\" ").
			append("marketDiscountSum=\"").append(orderData.marketDiscountSum).append("\" ").
			append("marketDiscountPercent=\"").append(orderData.marketDiscountPercent).append("\" ").
			append("serviceName=\"").append(Utils.textToXml(orderData.orderParamName)).append("\" ").
			append("serviceSum=\"").append(orderData.orderParamSum).append("\" ").
			append("servicePercent=\"").append(orderData.orderParamPercent).append("\" ");
				sb.append("sourceDistCountry=\"").append(orderData.sourceDistCountry).append("\" ").
			append("taxmZonesSum=\"").append(orderData.taxmZonesSum).append("\" ").
			append("yandexCreditCardPayment=\"").append(orderData.yandexCreditCardPayment).append("\" ").
			append("taxmTotalDiscSum=\"").append(orderData.taxmTotalDiscSum).append("\" ").
			append("taxmTotalDiscPercent=\"").append(orderData.taxmTotalDiscPercent).append("\" ").
			append("backFree=\"").append(orderData.backFree).append("\" ").
			append("isHourly=\"").append(orderData.isHourly).append("\" ").
			append("isCountry=\"").append(orderData.isCountry).append("\" ").
			append("isPrize=\"").append(orderData.isPrizeOrder).append("\" ").
			append("isBorder=\"").append(orderData.isBorderOrder).append("\" ").
			append("isPrior=\"").append(orderData.isPrior).append("\" ").
			append("isPersonal=\"").append(orderData.isPersonalOrder).append("\" ").
			append("blockAmount=\"").append(orderData.blockAmount).append("\" ").
			append("handSum=\"").append(orderData.handSum).append("\" ").
			append("operSum=\"").append(orderData.operSum).append("\" ").
			append("minHandSum=\"").append(orderData.minHandSum).append("\" ").
			append("phone=\"").append(xmlAttr(orderData.phone)).append("\" ").
			append("clientId=\"").append(orderData.clientId).append("\" ").
			append("customer=\"").append(xmlAttr(orderData.customer)).append("\" ").
			append("clientName=\"").append(xmlAttr(orderData.clientName)).append("\" ").
			append("clientType=\"").append(orderData.clientType).append("\" ").
			append("clientGroupId=\"").append(orderData.clientGroupId).append("\" ").
			append("clientGroupName=\"").append(xmlAttr(orderData.clientGroupName)).append("\" ").
			append("creationWay=\"").append(orderData.creationWay).append("\" ").
			append("clientNumber=\"").append(xmlAttr(orderData.clientNumber)).append("\" ").
			append("cashless=\"").append(orderData.cashless).append("\" ").
			append("passenger=\"").append(xmlAttr(orderData.passenger)).append("\" ").
			append("udsId=\"").append(orderData.udsId).append("\" ").
			append("udsName=\"").append(xmlAttr(orderData.udsName)).append("\" ").
			append("discountCardName=\"").append(xmlAttr(orderData.discountCardName)).append("\" ").
			append("canUseBonus=\"").append(orderData.canUseBonus).append("\" ").
			append("cashSum=\"").append(orderData.cashSum).append("\" ").
			append("cashlessSum=\"").append(orderData.cashlessSum).append("\" ").
			append("bonusSum=\"").append(orderData.bonusSum).append("\" ").
			append("clientUseBonus=\"").append(orderData.clientUseBonus).append("\" ").
			append("clientBonusBalance=\"").append(orderData.clientBonusBalance).append("\" ").
			append("clientBalance=\"").append(orderData.clientBalance).append("\" ").
			append("clientMinBalance=\"").append(orderData.clientMinBalance).append("\" ").
			append("clientUseMinBalance=\"").append(orderData.clientUseMinBalance).append("\" ").
			append("useMaxBonusSum=\"").append(orderData.useMaxBonusSum).append("\" ").
			append("taxiCallerOrderAndUseBonus=\"").append(orderData.tpOrderAndUseBonusOrBankCard).append("\" ").
			append("maxBonusSum=\"").append(orderData.maxBonusSum).append("\" ").
			append("marketChannel=\"").append(orderData.marketChannel).append("\" ").
			append("marketBonusSum=\"").append(orderData.marketBonusSum).append("\" ").
			append("sourceAddress=\"").append(xmlAttr(orderData.sourceAddress)).append("\" ").
			append("destAddress=\"").append(xmlAttr(orderData.destAddress)).append("\" ").
			append("startTimeMinuteOfDay=\"").append(orderData.startTime).append("\" ").
			append("zonesPathGroupId=\"").append(zonesPathGroupId).append("\" ").
			append("sourceZoneId=\"").append(orderData.sourceZoneId).append("\" ").
			append("destZoneId=\"").append(orderData.destZoneId).append("\" ").
			append("discountId=\"").append(orderData.discountId).append("\" ").
			append("discountName=\"").append(xmlAttr(orderData.discountName)).append("\" ").
			append("creatorTaxiPhone=\"").append(xmlAttr(creatorTaxiPhone)).append("\" ").
			append("useAutoPayment=\"").append(useAutoPayment).append("\" ").
			append("autoPaymentStatus=\"").append(autoPaymentStatus).append("\" ").
			append("useCalcTMRoute=\"").append(useCalcTMRoute).append("\" ").
			append("calcTMRoutePeriodSec=\"").append(calcTMRoutePeriodSec).append("\" ").
			append("calcTMRouteFinishTimeout=\"").append(calcTMRouteFinishTimeout).append("\" ").
			append("costForDriver=\"").append(orderData.costForDriver).append("\" ").
			append("isPrintFiscalCheckId=\"").append(isPrintFiscalCheckId).append("\" ").
			append("fiscalStatus=\"").append(orderData.fiscalStatus).append("\" ").
			append("borderGuid=\"").append(xmlAttr(orderData.borderGUID)).append("\" ").
			append("useFiscalization=\"").append(orderData.useFiscalization).append("\" ").
			append("curHandSum=\"").append(curHandSum).append("\" />");

			// Extra info is element text, which load reads back and parses into the map again.
			sb.append("<taximeterExtraInfo>").append(Utils.textToXml(taximeterExtraInfo)).append("</taximeterExtraInfo>");
			
			// Arrays are written only when non-null; an empty array still writes its wrapper
			// element.
			if (orderData.stopZones != null) {
				sb.append("<zoneStops>");
				for (int zoneId: orderData.stopZones) {
					sb.append("<zoneStop ")
					.append(" id=\"").append(zoneId).append("\" />");
				}
				sb.append("</zoneStops>");
			}
			
			if (orderData.attributes != null) {
				sb.append("<services>");
				for (int attr: orderData.attributes) {
					sb.append("<service ")
					.append(" id=\"").append(attr).append("\" />");
				}
				sb.append("</services>");
			}
			
	        if (orderData.stops != null) {
	            sb.append("<stops>");
	            for (int i = 0; i < orderData.stops.length; i++) {
	                sb.append("<stop")
	                        .append(" addr=\"")
	                        .append(xmlAttr(orderData.stops[i]))
	                        .append("\" />");
	            }
	            sb.append("</stops>");
	        }
			
	        // точки собираются отдельно, чтобы при ошибке в файл не попал незакрытый блок
	        try {
	            // Planned route points with their names.
	            if (getCoords() != null) {
	                StringBuilder coordsSb = new StringBuilder();
	                coordsSb.append("<coords>");
	                for (RoutePoint p : getCoords()) {
	                	coordsSb.append("<p ")
	                	.append("name=\"")
	                	.append(xmlAttr(p.name))
	                	.append("\" ")
	                	.append(" lat=\"")
	                	.append(p.lat)
	                	.append("\" ")
	                	.append(" lon=\"")
	                	.append(p.lon)
	                	.append("\" />");
	                }
	                sb.append(coordsSb.toString());
	                sb.append("</coords>");
	            }     
	        } catch (NullPointerException ex) {
                Logger.error(ex);	
	        }	

	        // The fact route is written whenever getCoords is non-null: the boarding point, then
	        // each fact stop with its time.
	        try {
	        	if (getCoords() != null) {
	        		StringBuilder factSb = new StringBuilder();
	        		factSb.append("<fact_route>");

	        		// фактический адрес посадки
	        		if (orderData.factSourceAddress != null) {
	        			RoutePoint point = orderData.factSourceAddress;
	        			factSb.append("<source ")
	                    .append("name=\"")
	                    .append(xmlAttr(point.name))
	                    .append("\" ")
	                    .append(" lat=\"")
	                    .append(point.lat)
	                    .append("\" ")
	                    .append(" lon=\"")
	                    .append(point.lon)
	                    .append("\" />");
	        		}
	        		
	        		if (orderData.factStops != null) {
	        			for (int i = 0; i < getOrderData().factStops.size(); i++) {
	        				RoutePoint point = getOrderData().factStops.get(i);
	        				factSb.append("<p ")
	        				.append("name=\"")
	        				.append(xmlAttr(point.name))
	        				.append("\" ")
	        				.append(" time=\"")
	        				.append(point.time)
	        				.append("\" ")
	        				.append(" lat=\"")
	        				.append(point.lat)
	        				.append("\" ")
	        				.append(" lon=\"")
	        				.append(point.lon)
	        				.append("\" />");
	        			}
	        		}

	        		sb.append(factSb.toString());
	                sb.append("</fact_route>");
	            }     
	        } catch (NullPointerException ex) {
                Logger.error(ex);	
	        }	
			        
	        
			// The market city polygon is stored so load can rebuild orderData.marketCity.
			if (orderData.marketCity != null) {
				sb.append("<marketCity ").append("id=\"").
				   append(orderData.marketCity.id).append("\" ").
				   append("name=\"").
				   append(Utils.textToXml(orderData.marketCity.name)).append("\" />");

				sb.append("<Points>");

				ArrayList<TMDriverClasses.MapPoint> points = orderData.marketCity.points;

				for (TMDriverClasses.MapPoint point : points) {
					sb.append("<p ").append("lat=\"").
					append(String.valueOf(point.lat)).append("\" ").
					append(" lon=\"").append(String.valueOf(point.lon)).
					append("\" />");
				}

				sb.append("</Points>");
			}
			
			// Taximeter counters and sums; load passes this state to setState, which restarts the
			// tick when the state needs it.
			sb.append("<taxm ").
				append("state=\"").append(state).append("\" ").
				append("stoppingMode=\"").append(stoppingMode).append("\" ").
				append("tripDistance=\"").append(tripDistance).append("\" ").
				append("tripTimeSec=\"").append(tripTimeSec).append("\" ").
				append("movingDistance=\"").append(movingDistance).append("\" ").
				append("movingTimeSec=\"").append(movingTimeSec).append("\" ").
				append("waitTimeSec=\"").append(waitTimeSec).append("\" ").
				append("sumStr=\"").append(Utils.textToXml(sumStr)).append("\" ").
				append("bankCardSum=\"").append(bankCardSum).append("\" ").
				append("orderBankCardSum=\"").append(orderBankCardSum).append("\" ").
				append("fastAutoPaymentBankCardSum=\"").append(fastAutoPaymentBankCardSum).append("\" ").
				append("caption=\"").append(Utils.textToXml(caption)).append("\" ").
				append("totalSum=\"").append(totalSum).append("\" ").
				append("useTotalSum=\"").append(useTotalSum).append("\" ").
				append("sum=\"").append(sum).append("\" />");
			
			// Script variables are stored by name, with names and strings escaped.
			sb.append("<tempIntegers>");
			for (int i = 0; i < tempIntegers.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempIntegers.get(i).name)).append("\" ").
				append("v=\"").append(tempIntegers.get(i).value).append("\" />");
			}
			sb.append("</tempIntegers>");

			sb.append("<tempFloats>");
			for (int i = 0; i < tempFloats.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempFloats.get(i).name)).append("\" ").
				append("v=\"").append(tempFloats.get(i).value).append("\" />");
			}
			sb.append("</tempFloats>");

			sb.append("<tempStrings>");
			for (int i = 0; i < tempStrings.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempStrings.get(i).name)).append("\" ").
				append("v=\"").append(Utils.textToXml(tempStrings.get(i).value)).append("\" />");
			}
			sb.append("</tempStrings>");
			
			sb.append("<extConstIntegers>");
			for (int i = 0; i < extConstIntegers.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstIntegers.get(i).name)).append("\" ").
				append("v=\"").append(extConstIntegers.get(i).value).append("\" />");
			}
			sb.append("</extConstIntegers>");

			sb.append("<extConstFloats>");
			for (int i = 0; i < extConstFloats.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstFloats.get(i).name)).append("\" ").
				append("v=\"").append(extConstFloats.get(i).value).append("\" />");
			}
			sb.append("</extConstFloats>");

			sb.append("<extConstStrings>");
			for (int i = 0; i < extConstStrings.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstStrings.get(i).name)).append("\" ").
				append("v=\"").append(Utils.textToXml(extConstStrings.get(i).value)).append("\" />");
			}
			sb.append("</extConstStrings>");


			// Each bill row keeps code, text, value and sum as text.
			sb.append("<bill>");
			for (BillRow row: bill) {
				sb.append("<b ")
				.append("c=\"").append(Utils.textToXml(row.code)).append("\" ")
				.append("t=\"").append(Utils.textToXml(row.text)).append("\" ")
				.append("v=\"").append(Utils.textToXml(row.value)).append("\" ")
				.append("s=\"").append(Utils.textToXml(row.sum)).append("\" />");
			}
			sb.append("</bill>");

			sb.append("<moreStrings>");
			for (MoreString ms: moreStrings) {
				sb.append("<m ")
				.append("i=\"").append(ms.index).append("\" ")
				.append("t=\"").append(Utils.textToXml(ms.text)).append("\" />");
			}
			sb.append("</moreStrings>");
			
			// Card payments are written only when there are any.
			if (paymentCashless != null && paymentCashless.size() > 0) {
				sb.append("<cashLessPay>");
				for (PaymentInfo row: paymentCashless) {
					sb
					.append("<PaymentInfo ")
					.append("cashLessSum=\"").append(row.amount).append("\" ")
					.append("phoneClient=\"").append(xmlAttr(row.phone)).append("\" ")
					.append("approval=\"").append(xmlAttr(row.approval)).append("\" ")
					.append("payment=\"").append(xmlAttr(row.payment)).append("\" ")
					.append("cardInfo=\"").append(xmlAttr(row.pan)).append("\" ")
					.append("date=\"").append(xmlAttr(row.date)).append("\" ")
					.append("cardType=\"").append(xmlAttr(row.cardType)).append("\" />");
				}
				sb.append("</cashLessPay>");
			}

			// Settings and the current order state.
			sb.append("<properties ").
			append("useTaximeter=\"").append(useTaximeter).append("\" ").
			append("amountModify=\"").append(amountModify).append("\" ").
			append("currentOrderState=\"").append(orderState).append("\" ").
			append("handSumLessRestrict=\"").append(handSumLessRestrict).append("\" ").
			append("showPausingBtn=\"").append(showPausingBtn).append("\" ").
			append("startTaximeterSoundPlayRules=\"").append(startTaximeterSoundPlayRule).append("\" ").
			append("finishTaximeterSoundPlayRules=\"").append(finishTaximeterSoundPlayRule).append("\" ").
			append("showStopingBtn=\"").append(showStopingBtn).append("\" />");
			
			sb.append("<DriverInfo ").
				append("drvName=\"").append(Utils.textToXml(drvInfo.drvName)).append("\" ").
				append("drvCrewCode=\"").append(Utils.textToXml(drvInfo.drvCrewCode)).append("\" ").
				append("drvCarMark=\"").append(Utils.textToXml(drvInfo.drvCarMark)).append("\" ").
				append("drvCarModel=\"").append(Utils.textToXml(drvInfo.drvCarModel)).append("\" ").
				append("drvCarColor=\"").append(Utils.textToXml(drvInfo.drvCarColor)).append("\" ").
				append("drvCarGosnumber=\"").append(Utils.textToXml(drvInfo.drvCarGosnumber)).append("\" ").
				append("drvGroupId=\"").append(drvInfo.drvGroupId).append("\" ").
				append("drvGroupName=\"").append(Utils.textToXml(drvInfo.drvGroupName)).append("\" />");
			
			// Tariff buttons are written only when present; load selects the first one again.
			if (tariffButtons != null && tariffButtons.size() > 0) {
				sb.append("<tariffButtons>");
				for (TariffButton tb : tariffButtons) {
					sb.append("<tb ")
						.append("code=\"").append(xmlAttr(tb.getCode())).append("\" ")
						.append("text=\"").append(xmlAttr(tb.getText())).append("\" ")
						.append("visible=\"").append(tb.isVisible()).append("\" ")
						.append("enabled=\"").append(tb.isEnabled()).append("\" ")
						.append("longClick=\"").append(tb.isLongClick()).append("\" />");
				}
				sb.append("</tariffButtons>");
			}
			
			// Combined orders, with their stops and route points nested inside each order element.
			if (!orderData.combinedOrders.isEmpty()) {
				sb.append("<combinedOrders>");
				for (OrderListItem order : orderData.combinedOrders.getList()) {
					sb.append("<combinedOrder ")
					.append("id=\"").append(order.id).append("\" ")
					.append("clientGroupId=\"").append(order.clientGroupId).append("\" ")
					.append("callBackToClientState=\"").append(order.callBackToClientState).append("\" ")
					.append("clientSmsStatus=\"").append(order.clientSmsStatus).append("\" ")
					.append("sourceTime=\"").append(order.sourceTime).append("\" ")
					.append("gprsState=\"").append(order.gprsState.getNumber()).append("\" ")
					.append("clientNumber=\"").append(Utils.textToXml(order.clientNumber)).append("\" ")
					.append("clientPhone=\"").append(Utils.textToXml(order.clientPhone)).append("\" ")
					.append("clientName=\"").append(Utils.textToXml(order.clientName)).append("\" ")
					.append("customer=\"").append(Utils.textToXml(order.customer)).append("\" ")
					.append("passenger=\"").append(Utils.textToXml(order.passenger)).append("\" ")
					.append("clientGroupName=\"").append(Utils.textToXml(order.clientGroupName)).append("\" ")
					.append("comments=\"").append(Utils.textToXml(order.comments)).append("\" ")
					.append("sourceAddress=\"").append(Utils.textToXml(order.sourceAddress)).append("\" ")
					.append("destAddress=\"").append(Utils.textToXml(order.destAddress)).append("\">");
					
					if (order.stops != null) {
						for (int i = 0; i < order.stops.length; i++) {
							sb.append("<combinedStop ")
							.append("addr=\"").append(Utils.textToXml(order.stops[i])).append("\" />");
						}
					}
					
			        if (order.route != null) {
		                for (RoutePoint p : order.route) {
		                	sb.append("<combinedPoint ")
		                	.append("name=\"")
		                	.append(xmlAttr(p.name))
		                	.append("\" ")
		                	.append(" lat=\"")
		                	.append(p.lat)
		                	.append("\" ")
		                	.append(" lon=\"")
		                	.append(p.lon)
		                	.append("\" />");
		                }
			        }
			        
					sb.append("</combinedOrder>");
				}
				sb.append("</combinedOrders>");
			}

			sb.append("</taximeter>");
			
			
			// The file is written only after the whole text is built, so an exception earlier
			// leaves the previous file as it was.
			Utils.saveDatFile(context, "taximeter.dat", sb);
			
			// The script list store is created if missing and saved next to the data file.
			if (listRep == null) {
				listRep = new VMListRepository();
			}
			listRep.save();
		} catch (Exception ex) {
            Logger.error(ex);
		}
	}

	private static String xmlAttr(Object value) {
		// String.valueOf turns null into the text null, which is then escaped and stored as that
		// word.
		return Utils.textToXml(String.valueOf(value));
	}

    public void addLog(String message, boolean isSystemMessage) {
        // Appends one line; normal lines start with date and time, system lines are written bare
        // and mark the log as used.
        Logger.info("addLog " + message);
        try {
            if (isSystemMessage && !taximeterLogIsUsed) taximeterLogIsUsed = true;
            String path = context.getFilesDir().getPath();
            FileWriter fw = new FileWriter(path + "/" + FILE_NAME_TAXIM_LOG, true);
            if (!isSystemMessage) {
                fw.append(DateFormat.format("yyyy-MM-dd kk:mm:ss ", System.currentTimeMillis()));

            }
            fw.append(message).append("\r\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private String loadLog() {
        // Reads the whole log, each line ending in CRLF; a missing file gives an empty string. A
        // non-empty log also marks the log as used when the script uses it.
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        try {
            FileInputStream fIS = context.openFileInput(FILE_NAME_TAXIM_LOG);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            String str;
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\r\n");
                found = true;
            }
        } catch (FileNotFoundException fnf) {
        } catch (Exception e) {
            Logger.error(e);
        }
        if (found && !taximeterLogIsUsed && scriptManager.isUseTaximeterLog()) taximeterLogIsUsed = true;
        return found ? sb.toString() : "";
    }

    public void load() {
        // Restores state from taximeter.dat in a fixed order: order attributes, extra info, zone
        // stops, services, stops, routes, market city, counters, script data, bill, payments,
        // properties, driver, buttons and combined orders. Tariff, fiscal data, lists, cities and
        // zones and the tick are restored after that.
        if (orderData == null) {
            if (isUseSystemLog()) addLog("TaximeterData.load(): new OrderData()", false);
            orderData = new OrderData();
        }
        FileInputStream inputStream;
        try {
            try {
                inputStream = context.openFileInput("taximeter.dat");

            } catch (FileNotFoundException e) {
                // файл не найден
                inputStream = null;
            }

            // No file means nothing to restore and the current state stays.
            if (inputStream == null) return;

            // Изготовим построитель документов
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = null;
            try {
                String str = Utils.convertStreamToString(inputStream);
                String xmlData = Utils.XorString(str, "");
                InputStream isData = new ByteArrayInputStream(xmlData.getBytes());
                try {
                    // Построим по нему документ
                    doc = builder.parse(isData);
                } catch (Exception e) {
                    Logger.error(e);
                }
                isData.close();
            } catch (Exception e2) {
                Logger.error(e2);
            }
            inputStream.close();
            // An unreadable file is logged and skipped.
            if (doc == null) return;

            //Позаказные данные
            NodeList ndList = doc.getDocumentElement().getElementsByTagName("order");//Позаказные данные
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);

                //определение нового заказа
                orderData = new OrderData();
                orderData.marketCity = null;
                orderData.attributes = new int[0];
                orderData.stops = new String[0];
                orderData.stopZones = new int[0];

                // Missing or bad attributes fall back to defaults: ids -1, sums 0, flags false.
                orderData.id = Utils.str2Int(el.getAttribute("id"), -1);
                orderData.tariffID = Utils.str2Int(el.getAttribute("tariffId"), 0);
                orderData.blockAmount = Utils.str2Bool(el.getAttribute("blockAmount"), false);
                orderData.handSum = Utils.str2Bool(el.getAttribute("handSum"), false);
                orderData.minHandSum = Utils.str2Float(el.getAttribute("minHandSum"), 0);
                orderData.operSum = Utils.str2Float(el.getAttribute("operSum"), 0);
                orderData.orderParamName = el.getAttribute("serviceName");
                orderData.customer = el.getAttribute("customer");
                orderData.clientName = el.getAttribute("clientName");
                orderData.phone = el.getAttribute("phone");
                orderData.clientGroupName = el.getAttribute("clientGroupName");
                orderData.clientNumber = el.getAttribute("clientNumber");

                orderData.passenger = el.getAttribute("passenger");
                orderData.udsName = el.getAttribute("udsName");
                orderData.discountCardName = el.getAttribute("discountCardName");
                orderData.sourceAddress = el.getAttribute("sourceAddress");
                orderData.destAddress = el.getAttribute("destAddress");
                creatorTaxiPhone = el.getAttribute("creatorTaxiPhone");
                orderData.sourceZoneId = Utils.str2Int(el.getAttribute("sourceZoneId"), -1);
                orderData.destZoneId = Utils.str2Int(el.getAttribute("destZoneId"), -1);
                orderData.discountId = Utils.str2Int(el.getAttribute("discountId"), -1);
                orderData.discountName = el.getAttribute("discountName");
                orderData.borderGUID = el.getAttribute("borderGuid");
                orderData.useFiscalization = Utils.str2Bool(el.getAttribute("useFiscalization"), false);
                isPrintFiscalCheckId = Utils.str2Int(el.getAttribute("isPrintFiscalCheckId"), 0);

                // Each attribute parses in its own try, so one bad value leaves only that field at
                // its default.
                try {
                    orderData.clientType = Byte.valueOf(el.getAttribute("clientType"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creatorTaxiMarketId = Integer.parseInt(el.getAttribute("creatorTaxiMarketId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creatorTaxiMarketType = Integer.parseInt(el.getAttribute("creatorTaxiMarketType"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketTariffId = Integer.parseInt(el.getAttribute("marketTariffId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketDiscountSum = Float.parseFloat(el.getAttribute("marketDiscountSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketDiscountPercent = Float.parseFloat(el.getAttribute("marketDiscountPercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.orderParamSum = Float.parseFloat(el.getAttribute("serviceSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.orderParamPercent = Float.parseFloat(el.getAttribute("servicePercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.sourceDistCountry = Float.parseFloat(el.getAttribute("sourceDistCountry"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmZonesSum = Float.parseFloat(el.getAttribute("taxmZonesSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.yandexCreditCardPayment = Boolean.parseBoolean(el.getAttribute("yandexCreditCardPayment"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmTotalDiscSum = Float.parseFloat(el.getAttribute("taxmTotalDiscSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmTotalDiscPercent = Float.parseFloat(el.getAttribute("taxmTotalDiscPercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.backFree = Boolean.parseBoolean(el.getAttribute("backFree"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isHourly = Boolean.parseBoolean(el.getAttribute("isHourly"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isCountry = Boolean.parseBoolean(el.getAttribute("isCountry"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPrizeOrder = Boolean.parseBoolean(el.getAttribute("isPrize"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isBorderOrder = Boolean.parseBoolean(el.getAttribute("isBorder"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPrior = Boolean.parseBoolean(el.getAttribute("isPrior"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPersonalOrder = Boolean.parseBoolean(el.getAttribute("isPersonal"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientId = Integer.parseInt(el.getAttribute("clientId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientGroupId = Utils.str2Int(el.getAttribute("clientGroupId"), 0);
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creationWay = Enums.OrderCreationWayEnum.valueOf(el.getAttribute("creationWay"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    orderData.cashless = Boolean.parseBoolean(el.getAttribute("cashless"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.udsId = Integer.parseInt(el.getAttribute("udsId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.canUseBonus = Boolean.parseBoolean(el.getAttribute("canUseBonus"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.cashSum = Float.parseFloat(el.getAttribute("cashSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.cashlessSum = Float.parseFloat(el.getAttribute("cashlessSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.bonusSum = Float.parseFloat(el.getAttribute("bonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientUseBonus = Boolean.parseBoolean(el.getAttribute("clientUseBonus"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientBonusBalance = Float.parseFloat(el.getAttribute("clientBonusBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientBalance = Float.parseFloat(el.getAttribute("clientBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientMinBalance = Float.parseFloat(el.getAttribute("clientMinBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientUseMinBalance = Boolean.parseBoolean(el.getAttribute("clientUseMinBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.useMaxBonusSum = Boolean.parseBoolean(el.getAttribute("useMaxBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.tpOrderAndUseBonusOrBankCard = Boolean.parseBoolean(el.getAttribute("taxiCallerOrderAndUseBonus"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.maxBonusSum = Float.parseFloat(el.getAttribute("maxBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.marketChannel = Integer.parseInt(el.getAttribute("marketChannel"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketBonusSum = Float.parseFloat(el.getAttribute("marketBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.startTime = Long.parseLong(el.getAttribute("startTimeMinuteOfDay"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    curHandSum = Float.parseFloat(el.getAttribute("curHandSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.costForDriver = Float.parseFloat(el.getAttribute("costForDriver"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.valueOf(el.getAttribute("fiscalStatus"));
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    zonesPathGroupId = Integer.parseInt(el.getAttribute("zonesPathGroupId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    useAutoPayment = Boolean.parseBoolean(el.getAttribute("useAutoPayment"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    autoPaymentStatus = Byte.parseByte(el.getAttribute("autoPaymentStatus"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    useCalcTMRoute = Boolean.parseBoolean(el.getAttribute("useCalcTMRoute"));
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    calcTMRoutePeriodSec = Integer.parseInt(el.getAttribute("calcTMRoutePeriodSec"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    calcTMRouteFinishTimeout = Integer.parseInt(el.getAttribute("calcTMRouteFinishTimeout"));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            // save always writes this element; an empty one has no child node and leaves
            // taximeterExtraInfo unchanged.
            ndList = doc.getDocumentElement().getElementsByTagName("taximeterExtraInfo");
            ndList = ndList.item(0).getChildNodes();
            if (ndList.getLength() > 0) {
                taximeterExtraInfo = ndList.item(0).getNodeValue();
                fillTaximeterExtraInfoMap();
            }

            ndList = doc.getDocumentElement().getElementsByTagName("zoneStops");//Остановки по зонам
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("zoneStop");
                // Arrays are sized to the saved count; bad ids become -1.
                orderData.stopZones = new int[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    orderData.stopZones[i] = Utils.str2Int(el.getAttribute("id"), -1);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("services");//Services для order
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("service");
                orderData.attributes = new int[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    orderData.attributes[i] = Utils.str2Int(el.getAttribute("id"), -1);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("stops");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("stop");
                orderData.stops = new String[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    try {
                        orderData.stops[i] = el.getAttribute("addr");
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("coords");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("p");
                // Coordinates are read back as floats.
                ArrayList<RoutePoint> coordList = new ArrayList<RoutePoint>();
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    RoutePoint rp = new RoutePoint();
                    rp.name = el.getAttribute("name");
                    rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                    rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                    coordList.add(rp);
                }
                setCoords(coordList);
            }
            ndList = doc.getDocumentElement().getElementsByTagName("fact_route");
            if (ndList.getLength() > 0) {
                try {
                    Element elMain = (Element) ndList.item(0);
                    NodeList ndListSub = elMain.getElementsByTagName("source");
                    if (ndListSub.getLength() > 0) {
                        Element el = (Element) ndListSub.item(0);
                        RoutePoint rp = new RoutePoint();
                        rp.name = el.getAttribute("name");
                        rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        getOrderData().factSourceAddress = rp;
                    }
                    elMain = (Element) ndList.item(0);
                    ndListSub = elMain.getElementsByTagName("p");
                    RoutePoints stopsList = new RoutePoints();
                    for (int i = 0; i < ndListSub.getLength(); i++) {
                        Element el = (Element) ndListSub.item(i);
                        RoutePoint rp = new RoutePoint();
                        rp.name = el.getAttribute("name");
                        // Fact stops keep their recorded time; a NullPointerException in this
                        // section is logged and leaves the earlier fact data.
                        rp.time = Long.parseLong(el.getAttribute("time"));
                        rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        stopsList.add(rp);
                    }
                    getOrderData().factStops = stopsList;
                } catch (NullPointerException nue){
                    Logger.error(nue);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("marketCity");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                orderData.marketCity = new City();
                orderData.marketCity.id = Utils.str2Int(el.getAttribute("id"), -1);
                orderData.marketCity.name = el.getAttribute("name");
                orderData.marketCity.points.clear();
                // Points are searched from the document root.
                ndList = doc.getDocumentElement().getElementsByTagName("Points");
                if (ndList.getLength() > 0){
                    Element elm = (Element) ndList.item(0);
                    ndList = elm.getElementsByTagName("p");
                    for (int i = 0; i < ndList.getLength(); i++) {
                        el = (Element) ndList.item(i);
                        TMDriverClasses.MapPoint mapPoint = new TMDriverClasses.MapPoint();
                        mapPoint.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        mapPoint.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        orderData.marketCity.points.add(mapPoint);
                    }
                }

            }

            //General data

            //Данные для работы таксометра
            ndList = doc.getDocumentElement().getElementsByTagName("taxm");//Основные данные
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                // setState restores the state and, for states that need it, starts the tick at
                // once.
                setState(TaximeterState.parse(el.getAttribute("state")));
                stoppingMode = Utils.str2Bool(el.getAttribute("stoppingMode"), false);
                tripDistance = Utils.str2Double(el.getAttribute("tripDistance"), 0);
                tripTimeSec = Utils.str2Int(el.getAttribute("tripTimeSec"), 0);
                movingDistance = Utils.str2Double(el.getAttribute("movingDistance"), 0);
                movingTimeSec = Utils.str2Int(el.getAttribute("movingTimeSec"), 0);
                waitTimeSec = Utils.str2Int(el.getAttribute("waitTimeSec"), 0);

                sumStr = el.getAttribute("sumStr");
                bankCardSum = Utils.str2Float(el.getAttribute("bankCardSum"), 0);//заплатил картой
                orderBankCardSum = Utils.str2Float(el.getAttribute("orderBankCardSum"), 0);//заплатил картой (промежуточное значение)
                fastAutoPaymentBankCardSum = Utils.str2Float(el.getAttribute("fastAutoPaymentBankCardSum"), 0);//заплатил в приложении
                caption = el.getAttribute("caption");
                sum = Utils.str2Float(el.getAttribute("sum"), 0);
                totalSum = Utils.str2Float(el.getAttribute("totalSum"), 0);
                useTotalSum = Utils.str2Bool(el.getAttribute("useTotalSum"), false);
            }

            ndList = doc.getDocumentElement().getElementsByTagName("tempIntegers");//int-s Данные
            // Each script list is replaced only when its section exists in the file.
            if (ndList.getLength() > 0) {
                tempIntegers.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("t");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempInteger tempInt = new TempInteger();
                    tempInt.name = el.getAttribute("n");
                    tempInt.value = Utils.str2Int(el.getAttribute("v"), 0);
                    tempIntegers.add(tempInt);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("tempFloats");//float-s Данные
            if (ndList.getLength() > 0) {
                tempFloats.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("t");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempFloat tempFlt = new TempFloat();
                    tempFlt.name = el.getAttribute("n");
                    tempFlt.value = Utils.str2Float(el.getAttribute("v"), 0);
                    tempFloats.add(tempFlt);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("tempStrings");//String-s Данные
            if (ndList.getLength() > 0) {
                tempStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("t");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempString tempStr = new TempString();
                    tempStr.name = el.getAttribute("n");
                    tempStr.value = el.getAttribute("v");
                    tempStrings.add(tempStr);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("extConstIntegers");//ExtConstInt-s Данные
            if (ndList.getLength() > 0) {
                extConstIntegers.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("e");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstInteger extConstInt = new ExtConstInteger();
                    extConstInt.name = el.getAttribute("n");
                    extConstInt.value = Utils.str2Int(el.getAttribute("v"), 0);
                    extConstIntegers.add(extConstInt);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("extConstFloats");//ExtConstFlt-s Данные
            if (ndList.getLength() > 0) {
                extConstFloats.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("e");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstFloat extConstFlt = new ExtConstFloat();
                    extConstFlt.name = el.getAttribute("n");
                    extConstFlt.value = Utils.str2Float(el.getAttribute("v"), 0);
                    extConstFloats.add(extConstFlt);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("extConstStrings");//ExtConstStr-s Данные
            if (ndList.getLength() > 0) {
                extConstStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("e");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstString extConstStr = new ExtConstString();
                    extConstStr.name = el.getAttribute("n");
                    extConstStr.value = el.getAttribute("v");
                    extConstStrings.add(extConstStr);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("bill");//BillRow-s Данные. Позиции для выставления счета.
            if (ndList.getLength() > 0) {
                bill.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("b");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    BillRow billRow = new BillRow();
                    billRow.code = el.getAttribute("c");
                    billRow.text = el.getAttribute("t");
                    billRow.value = el.getAttribute("v");
                    billRow.sum = el.getAttribute("s");
                    bill.add(billRow);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("moreStrings");//строки детализации
            if (ndList.getLength() > 0) {
                moreStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("m");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    MoreString moreStr = new MoreString();
                    moreStr.index = Utils.str2Int(el.getAttribute("i"), 0);
                    moreStr.text = el.getAttribute("t");
                    moreStrings.add(moreStr);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("cashLessPay");//безналичная оплата таксометра
            if (ndList.getLength() > 0) {
                paymentCashless.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("PaymentInfo");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    PaymentInfo cashLessPay = new PaymentInfo();
                    try {
                        cashLessPay.amount = Float.parseFloat(el.getAttribute("cashLessSum"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    cashLessPay.phone = el.getAttribute("phoneClient");
                    cashLessPay.approval = el.getAttribute("approval");
                    try {
                        cashLessPay.payment = el.getAttribute("payment");
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    cashLessPay.pan = el.getAttribute("cardInfo");
                    try {
                        cashLessPay.cardType = Integer.parseInt(el.getAttribute("cardType"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    try {
                        cashLessPay.date = Integer.parseInt(el.getAttribute("date"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    paymentCashless.add(cashLessPay);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("properties");//Свойства: разрешение на изменение значения пользователем
            if (ndList.getLength() > 0) {
                // Defaults are set before parsing; an unknown enum name throws, and the outer
                // catch ends the load at this point.
                amountModify = Enums.AmountModify.Always;
                orderState = Enums.OrderState.None;
                Element el = (Element) ndList.item(0);
                useTaximeter = Utils.str2Bool(el.getAttribute("useTaximeter"), true);
                amountModify = Enums.AmountModify.valueOf(el.getAttribute("amountModify"));
                orderState = Enums.OrderState.valueOf(el.getAttribute("currentOrderState"));

                handSumLessRestrict = Utils.str2Bool(el.getAttribute("handSumLessRestrict"), false);
                showPausingBtn = Utils.str2Bool(el.getAttribute("showPausingBtn"), false);
                showStopingBtn = Utils.str2Bool(el.getAttribute("showStopingBtn"), false);

                // Sound rules default to -1; init and finishTaximeterWorking play a rule only for
                // values above 0.
                startTaximeterSoundPlayRule = Utils.str2Int(el.getAttribute("startTaximeterSoundPlayRules"), -1);
                finishTaximeterSoundPlayRule = Utils.str2Int(el.getAttribute("finishTaximeterSoundPlayRules"), -1);
            }
            ndList = doc.getDocumentElement().getElementsByTagName("DriverInfo");//Данные водителя
            if (ndList.getLength() > 0) {
                drvInfo = new DriverInfo();
                Element el = (Element) ndList.item(0);
                try {
                    drvInfo.drvName = el.getAttribute("drvName");
                    drvInfo.drvCrewCode = el.getAttribute("drvCrewCode");
                    drvInfo.drvCarMark = el.getAttribute("drvCarMark");
                    drvInfo.drvCarModel = el.getAttribute("drvCarModel");
                    drvInfo.drvCarColor = el.getAttribute("drvCarColor");
                    drvInfo.drvCarGosnumber = el.getAttribute("drvCarGosnumber");
                    drvInfo.drvGroupId = Integer.parseInt(el.getAttribute("drvGroupId"));
                    drvInfo.drvGroupName = el.getAttribute("drvGroupName");
                } catch (Exception e) {
                    Logger.error(e);
                }

            }
            ndList = doc.getDocumentElement().getElementsByTagName("tariffButtons");//Данные кнопок
            if (ndList.getLength() > 0) {
                tariffButtons.clear();

                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("tb");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TariffButton tb = new TariffButton(el.getAttribute("code"));
                    tb.setText(el.getAttribute("text"));
                    tb.setEnabled(Utils.str2Bool(el.getAttribute("enabled"), true));
                    tb.setVisible(Utils.str2Bool(el.getAttribute("visible"), true));
                    tb.setLongClick(Utils.str2Bool(el.getAttribute("longClick"), false));
                    tariffButtons.add(tb);
                }

                // Restored buttons select the first one.
                if (tariffButtons.size() > 0) indexLastSelectButton = 0;
            }

            ndList = doc.getDocumentElement().getElementsByTagName("combinedOrders");
            if (ndList.getLength() > 0) {
                orderData.combinedOrders.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("combinedOrder");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    OrderListItem combinedOrder = new OrderListItem();
                    combinedOrder.id = Utils.str2Int(el.getAttribute("id"), -1);
                    combinedOrder.clientGroupId = Utils.str2Int(el.getAttribute("clientGroupId"), 0);
                    combinedOrder.callBackToClientState = Utils.str2Int(el.getAttribute("callBackToClientState"), -1);
                    combinedOrder.clientSmsStatus = Utils.str2Int(el.getAttribute("clientSmsStatus"), -1);
                    combinedOrder.sourceTime = Utils.str2Int(el.getAttribute("sourceTime"), 0);
                    // A missing gprs state defaults to 1 before mapping through
                    // GPRSOrderStateEnum.value.
                    combinedOrder.gprsState = Enums.GPRSOrderStateEnum.value(Utils.str2Int(el.getAttribute("gprsState"), 1));
                    combinedOrder.clientNumber = el.getAttribute("clientNumber");
                    combinedOrder.clientPhone = el.getAttribute("clientPhone");
                    combinedOrder.clientName = el.getAttribute("clientName");
                    combinedOrder.customer = el.getAttribute("customer");
                    combinedOrder.passenger = el.getAttribute("passenger");
                    combinedOrder.clientGroupName = el.getAttribute("clientGroupName");
                    combinedOrder.comments = el.getAttribute("comments");
                    combinedOrder.sourceAddress = el.getAttribute("sourceAddress");
                    // source mirrors sourceAddress.
                    combinedOrder.source = combinedOrder.sourceAddress;
                    combinedOrder.destAddress = el.getAttribute("destAddress");
                    {
                        NodeList elList = el.getElementsByTagName("combinedStop");
                        combinedOrder.stops = new String[elList.getLength()];
                        for (int i2 = 0; i2 < elList.getLength(); i2++) {
                            combinedOrder.stops[i2] = ((Element) elList.item(i2)).getAttribute("addr");
                        }
                    }
                    {
                        NodeList elList = el.getElementsByTagName("combinedPoint");
                        combinedOrder.route = new RoutePoints(elList.getLength());
                        for (int i2 = 0; i2 < elList.getLength(); i2++) {
                            Element el2 = (Element) elList.item(i2);
                            RoutePoint rp = new RoutePoint();
                            rp.name = el2.getAttribute("name");
                            rp.lat = Utils.str2Float(el2.getAttribute("lat"), 0);
                            rp.lon = Utils.str2Float(el2.getAttribute("lon"), 0);
                            combinedOrder.route.add(rp);
                        }
                    }
                    orderData.combinedOrders.add(combinedOrder);
                }
            }

            // дополнительные таксометры
            loadTariffFile();
            // фискалы
            loadFiscalInfoFile();

            // инициализация репозитория
            if (listRep == null) listRep = new VMListRepository();
            // Lists load once their store exists.
            listRep.load();
            // Cities and zones follow the restored market ids.
            prepareCitiesAndZones();
            // Reloads the tariff script and restarts the tick for a live order.
            restoreTaximeter();

            // A restored border trip reopens the taximeter and announces the border order to the
            // server again.
            if (orderData.isBorderOrder && Core.getMainActivity() != null) {
                Core.showTaximeter();
                try {
                    Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffID, orderData.startTime);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

	private void loadTariffFile() {
		// A stored tariff for a different id is discarded.
		tariff = (Tariff) Utils.loadFileBySerializable(FILE_NAME_TARIFF_SCRIPT);
		if (tariff != null && tariff.id != orderData.tariffID) {
			tariff = null;
		}
	}

	private void loadFiscalInfoFile() {
		// No file gives an empty record; a record of another order is cleared; a matching one
		// counts as received.
		fiscalOperationInfo = (FiscalOperation) Utils.loadFileBySerializable(FILE_NAME_FISCAL_OPER);
		if (fiscalOperationInfo == null)
			fiscalOperationInfo = new FiscalOperation();
		else if (fiscalOperationInfo.orderId != orderData.getId())
			fiscalOperationInfo.clearFiscalInfo();
		else
			fiscalInfoReceived = true;
		
	}	

	public void restoreTaximeter() {
		
		try {
			
			// Border trips with an id but no GUID are shut down; the others go back to Border,
			// reload the tariff and restart the tick. Inside, at-place and accepted orders reload
			// and restart the same way.
			if (orderData.isBorderOrder) {
				if (orderData.getId() != -1 && orderData.borderGUID.length() <= 0) {
					off();
				} else {
					setOrderState(Enums.OrderState.Border);
					if (tariff != null) {
						loadTariff(orderData.tariffID, tariff.name, tariff.exec);
					}
					timer.start();
				}
			} else if (getOrderState().isInsideOrAtPlaceOrAccepted()) {
				if (tariff != null) {
					loadTariff(orderData.tariffID, tariff.name, tariff.exec);
				}
				timer.start();
			}
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param text
	 *            Код
	 */
	public void addBillCode(String text) {
		// Starts a new row with this code; addBillText, addBillValue and addBillSum call Bill
		// setters without a row index.
		bill.add(new BillRow(text));
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param text
	 *            Текст
	 */
	public void addBillText(String text) {
		bill.setText(text);
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param value
	 *            Значение
	 */
	public void addBillValue(String value) {
		bill.setValue(value);
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param sum
	 *            Сумма
	 */
	public void addBillSum(String sum) {
		bill.setSum(sum);
	}

	private Zone getZoneByCoords(Double lat, Double lon) {
		// Null when zones were not prepared.
		if (zones != null)
			return zones.getByCoords(lat, lon);
		return null;
	}

	private City getCityByCoords(double lat, double lon) {
		// The first city polygon containing the point wins, so overlapping cities resolve by list
		// order.
		if (cities == null)
			return null;
		for (City city : cities) {
			if (Utils.isPointInPolygon(city.points, lat, lon)) {
				return city;
			}
		}
		return null;
	}

	public void newButton(String text) {
		// The new button becomes the selected one, so following script calls edit it.
		TariffButton tariffButton = new TariffButton(text);
		tariffButtons.add(tariffButton);
		indexLastSelectButton = tariffButtons.size() - 1;
		setTariffButtonsChanged(true);
	}

	public void onClickTariffButton(int index) {
		// Clicks on missing, disabled or hidden buttons are ignored; otherwise the index is stored
		// before ButtonClick runs.
		if (tariffButtons == null || index < 0 || index >= tariffButtons.size() || !tariffButtons.get(index).isEnabled()|| !tariffButtons.get(index).isVisible())
			return;
		indexLastClickButton = index;
		getScriptManager().runVM("ButtonClick");
	}

	public void orderRecalcSumParts() {
		// Splits the current total.
		orderRecalcSumParts(getTotalSum());
	}

	public void orderRecalcSumParts(float newOrderSum) {
		// Splits newOrderSum over card, bonus, cashless and cash parts. While inside or at place
		// it first refreshes the payment data from the current order.
		OrderListItem order = Orders.getCurrentOrder();
		if (order != null && getOrderState().isInsideOrAtPlace()) {
			orderData.canUseBonus = order.canUseBonus;
			orderData.cashSum = order.cashSum;
			orderData.cashlessSum = order.cashlessSum;
			orderData.cashless = order.cashless;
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
			orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;
			orderBankCardSum = order.bankCardSum;
		}	
			
		// Orders paid through the yandexCreditCardPayment path put the whole sum into
		// yandexBankCardSum and set every other part to 0.
		if(orderData.yandexCreditCardPayment) {
			yandexBankCardSum = newOrderSum;
			orderData.cashlessSum = 0;
			orderData.bonusSum = 0;
			orderData.cashSum = 0;
			return;
		}		
		boolean useBonus = orderData.clientUseBonus;
		boolean canUseBonus = orderData.isCanUseBonus();

		// Market orders with market bonuses spend those and always use them; otherwise the client
		// balance is capped by maxBonusSum when that is set.
		float bonusSum = orderData.clientBonusBalance;
		// если заказ из маркета, то списывать бонусы маркета
		if (orderData.isMarketOrder() && orderData.marketBonusSum > 0) {
			bonusSum = orderData.marketBonusSum;
			useBonus = true;
		} else {
			if (orderData.useMaxBonusSum) {
				bonusSum = Math.min(bonusSum, orderData.maxBonusSum);
			}
		}

		// What remains after card payments: a total of 500 with 100 already on card leaves 400.
		float sum = newOrderSum - bankCardSum - orderBankCardSum;

		// Bonus with a fixed cashless part: bonus is capped by what the cashless part leaves, so
		// 400 left, cashless 50 and bonus 100 give cash 250. A cashless part larger than the rest
		// takes all of it and bonus drops to 0.
		if (useBonus && !orderData.cashless && canUseBonus) {		
			bonusSum = Math.min(bonusSum, sum - orderData.cashlessSum);
			orderData.bonusSum = bonusSum;

			if (orderData.bonusSum < 0)
				orderData.bonusSum = 0;

			if (orderData.cashlessSum > sum) {
				orderData.cashlessSum = sum;
				orderData.bonusSum = 0;
			}
			sum = sum - orderData.bonusSum - orderData.cashlessSum;
		} else {
			// Otherwise bonus comes first, capped at the remainder; a preset bonus larger than the
			// remainder is cut down to it.
			if (canUseBonus) {
				if (useBonus) {
					bonusSum = Math.min(bonusSum, sum);
					orderData.bonusSum = bonusSum;

					if (orderData.bonusSum < 0)
						orderData.bonusSum = 0;
				} else {
					if (orderData.bonusSum > sum) {
						orderData.bonusSum = Math.max(sum, 0);
					}
				}
				sum -= orderData.bonusSum;
			} else {
				orderData.bonusSum = 0;
			}

			// Wallet orders pay the rest from the balance, capped at balance minus minimum when a
			// minimum applies: balance 300, minimum 100 and a rest of 250 give cashless 200 and
			// cash 50.
			if (orderData.cashless) {
				if (orderData.clientUseMinBalance) {
					float canUseWallet = orderData.clientBalance - orderData.clientMinBalance;
					if (canUseWallet < 0)
						canUseWallet = 0;
					orderData.cashlessSum = Math.min(canUseWallet, sum);
				} else {
					orderData.cashlessSum = sum;
				}
				sum -= orderData.cashlessSum;
			} else {
				// Non-wallet cashless parts are only cut down to the remainder.
				if (orderData.cashlessSum > sum) {
					orderData.cashlessSum = Math.max(sum, 0);
				}
				sum -= orderData.cashlessSum;
			}
		}
		// Fast card payment takes whatever is left, so cash becomes 0.
		if (fastAutoPaymentEnabled) {
			fastAutoPaymentBankCardSum = sum;
			sum = 0;
		} else {
			fastAutoPaymentBankCardSum = 0;
		}
		orderData.cashSum = sum;
	}

	/**
	 * Формируем и получаем заказ для отправки на сервер Диспетчерской
	 */
	private OrderBox getOrderBox(boolean isOrderSuccess) {
		// Builds the server packet for the finished order. Border trips carry the tariff type;
		// other orders send -1 as the sum when the operator sum applies alone.
		OrderBox orderBox = new OrderBox();

		float orderSum = -1;
		float totalSum = 0;
		// Hand sums send the typed value or its minimum, others the calculated sum.
		if (getOrderData().handSum) {
			orderSum = getCurHandSum();
		} else {
			orderSum = getSum();
		}
		totalSum = getTotalSum();
		
		if (getOrderState() == Enums.OrderState.Border) {
			orderBox.setBorderTariffType(getBorderTariffType());
		} else {
			if (useOnlyOperSum())
				orderSum = -1;
		}	
		orderBox.setOrderId(getOrderData().getId());
		orderBox.setCashSum(getOrderData().cashSum);
		orderBox.setCashlessSum(getOrderData().cashlessSum);
		orderBox.setBonusSum(getOrderData().bonusSum);
		orderBox.setBankCardSum(getBankCardSum());
		orderBox.setBorderAspect(getOrderState() == Enums.OrderState.Border);
		orderBox.setSum(orderSum);
		orderBox.setTotalSum(totalSum);
		orderBox.setCostForDriver(getOrderData().costForDriver);
		orderBox.setOrderBillExtra(bill.getBillExtra());
		orderBox.setOrderTripDistance(getTripDistance());
		orderBox.setOrderTripTime(getTripTimeSec());
		orderBox.setStartTime(getOrderData().startTime);
		orderBox.setFinishTime(Core.getServerCurrentTimeMillis());
		orderBox.setTariffId(getOrderData().tariffID);
		orderBox.setCashlessPayment(getPaymentInfo());
		orderBox.setSource(getOrderData().factSourceAddress);
		orderBox.setStops(getOrderData().factStops);
		orderBox.setDestination(getOrderData().factDestAddress);
		orderBox.setOrderSuccess(isOrderSuccess);
		orderBox.setUseOnlyOperSum(useOnlyOperSum());
		// The whole log text travels with the order.
		orderBox.setTaximeterLog(loadLog());
		orderBox.setBorderGuid(getOrderData().borderGUID);

		return orderBox;
	};

	public void terminateOrder(boolean isOrderSuccess) {
		// No order means nothing to do; a hand-sum trip with a position records the drop-off point
		// and looks up its address.
		if (getOrderState().isNone())
			return;
		if (getOrderData().handSum && (getLat() != 0 || getLon() != 0)) {
			getOrderData().factDestAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
			findDestAddressByGeoPoint(getOrderData().getId(), getOrderData().factDestAddress);
		}
		if (isUseSystemLog())
			addLog("TaximeterData.terminateOrder(): Finish", false);
		if (isOrderSuccess) {
			// With the print prompt on, auto-close stops and the prompt flag is set before the
			// bill refreshes.
			if (ServerSettings.usePrintAct()) {
				if (timerAutoClose.isLaunched())
					timerAutoClose.stop();
				isShowingPrintAct = true;
				updateBillAct();
			}
			// A completed operation whose data is missing is queried; otherwise a new operation is
			// created. In both cases the fiscal wait restarts from 0.
			if (needWaitingForFiscalInfo()) {
				// операция уже завершена - запрашиваем данные по ней, иначе создаем новую
				if (getFiscalStatus().isCompleted() && !fiscalInfoReceived) {
					Network.getInstance().sendGetFiscalOperationInfo(getOrderId());
				} else {
					waitingForFiscOperation = true;
					Network.getInstance().sendCreateFiscalOperation(getOrderBox(true));
				}
				getFiscalInfoTimerCounter = 0;
				timerGetFiscalInfo.startNow();
			}
		}
	}

	/**
	 * Waits for the drop-off address when it is empty and lookups are enabled for this kind of
	 * trip, or for a non-border boarding address when that is empty.
	 */
	private boolean isNeedWaitForDest(boolean isBorder) {
		// Ждем адреса куда ехали, если:
		return ((!isBorder && ServerSettings.isIdentifyAddressOnCoords()) || (isBorder && ServerSettings.isIdentifyAddressOnCoordsForBorder())) && Utils.isEmpty(getOrderData().destAddress)
				|| (!isBorder && ServerSettings.isIdentifyAddressOnCoords()) && Utils.isEmpty(getOrderData().sourceAddress);
	}

	public void sendOrder(final boolean isOrderSuccess, final boolean isBorder) {
		// Finish is set at once; the packet is built after 3 s when an address may still be
		// missing, otherwise without delay.
		setState(TaximeterState.Finish);
		long timeWaitForSend = 0;
		if (isNeedWaitForDest(isBorder)) {
			timeWaitForSend = 3000; // 3sec.
		}

		// The handler posts on the calling thread's looper. The order is sent only with a positive
		// id, or for border trips with a GUID, and everything is then turned off.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OrderBox order = getOrderBox(isOrderSuccess);

				if (isBorder) {
					if (order.getOrderId() > 0 || (!order.getBorderGuid().isEmpty())) {
						Network.getInstance().sendTerminateBorder(order);
					}
				} else {
					if (order.getOrderId() > 0)
						Network.getInstance().sendTerminateOrder(order);
				}
				off();
				// Offline with an address still pending, the parkings screen is refreshed.
				if (isNeedWaitForDest(isBorder) && !Network.getInstance().isConnectionServer())
					Core.refreshParkingsAct();
			}
		}.sendEmptyMessageDelayed(0, timeWaitForSend);
	}

	/**
	 * Play sound resource file by index
	 * @param soundIndex
	 */
	public void playSoundById(int soundIndex)
	{		
		// Plays resource file index + ".s", so 7 gives 7.s.
		SoundWrapper.getInstance().playResFile(String.valueOf(soundIndex) + ".s");
	}

	private void initSoundPlayRule(int ruleId) {
		// Runs the rule's Execute entry in a separate script VM bound to this object, after
		// stopping the current sound; a missing rule or bytecode is logged.
		try {
			ru.zenrenix.www.SoundStorage.SoundPlayRule rul = SoundStorage.getSoundPlayRuleById(ruleId);
			if (rul == null || rul.exec == null || rul.exec.length <= 0) {
				throw new NullPointerException("not Sound Play Rule or exec");
			}

			ScriptManager scriptManager = new ScriptManager();
			scriptManager.loadScript(rul.exec, ServerSettings.getScriptCharsetName());
			scriptManager.setExtReadWriter(new TariffExtReadWriter(this));

			SoundWrapper.getInstance().stop();
			scriptManager.runVM("Execute");
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void findSourceAddressByGeoPoint(final RoutePoint routePoint) {
		// The callback updates only a live inside or border order; the address fills the order's
		// source only when it is empty, and names the point.
		ApiWrapper.reverseGeocode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				if (isExistOrder() && getOrderState().isInsideOrBorder()) {
					if (Utils.isEmpty(getOrderData().sourceAddress))
						getOrderData().sourceAddress = address;
					routePoint.name = address;
				}
			}
		});
	}

	private void findStopsAddressByGeoPoint(final int orderId, final RoutePoint routePoint) {	
		ApiWrapper.reverseGeocode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				// Stop names are set only while the same order id is still live.
				if (getOrderData().factStops != null && isExistOrder(orderId) && getOrderState().isInsideOrBorder()) {
					routePoint.name = address;
				}
			}
		});
	}	

	private void findDestAddressByGeoPoint(final int orderId, final RoutePoint routePoint) {
		ApiWrapper.reverseGeocode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				// Same order check; an empty destination takes the address.
				if (isExistOrder(orderId) && getOrderState().isInsideOrBorder()) {
					if (Utils.isEmpty(getOrderData().destAddress))
						getOrderData().destAddress = address;
					routePoint.name = address;
				}
			}
		});
	}	

	/**
	 * Старт заказа границы / зоны
	 * @param isHourlyBorder
	 * @param isCountryBorder
	 */
	public void startBorder(boolean isHourlyBorder, boolean isCountryBorder) { 	
		// Order: mark Border, reset with border defaults, initialize (InitCalc), then send a new
		// GUID and the start message.
		setOrderState(Enums.OrderState.Border);
		resetAsBorder(isHourlyBorder, isCountryBorder);
		init();
		Network.getInstance().sendBorderGuid(createBorderGuid());
		Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffID, orderData.startTime);;				
	}

	public boolean isBorder() {
		return getOrderState().isBorder();
	}

	private String createBorderGuid() {
		// A random UUID identifies the border trip; sendOrder needs it or a positive id to send
		// anything.
		orderData.borderGUID = UUID.randomUUID().toString();
		return orderData.borderGUID;
	}

	public boolean needWaitingForFiscalInfo() {
		// With card-only fiscalization and no card sum there is nothing to wait for; otherwise the
		// wait needs fiscalization or a border trip, the server setting, no data yet, and a
		// positive card plus cash sum.
		if (ServerSettings.useBankCardFiscal() && getBankCardSum() <= 0) {
			return false;
		} else {
			return (getOrderData().useFiscalization || isBorder()) && ServerSettings.needGetFiscalInfoFromTM() && !fiscalInfoReceived && getBankCardAndCashSum() > 0;
		}
	}

	public boolean isVisibleTariffButton() {
		if (tariffButtons != null) {
			for (TariffButton button: tariffButtons) {
				if (button.isVisible())
					return true;
			}			
		}
		return false;
	}

	/**
	 * Запрос расчета маршрута по фактическим точкам заказа (если у всех точек есть координаты - возвращаем true; иначе false)
	 */
	public boolean calcRouteInTM(boolean calcToCurrentAddress) {
		// Requests a server route through the boarding point, the recorded stops and, unless
		// calcToCurrentAddress, the current position. Any missing coordinate cancels the request,
		// and reqId rises only when one is sent.
		boolean needCalcRoute = true;
		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
		RoutePoint curPoint = new RoutePoint();		
		curPoint.lon = (float) getLon();
		curPoint.lat = (float) getLat();
		if (!calcToCurrentAddress) {
			if (curPoint.isEmptyCoords())	
				needCalcRoute = false;
		}
		if (getOrderData().factStops != null) {
			for (int i = 0; i < getOrderData().factStops.size(); i++) {
				if (getOrderData().factStops.get(i).isEmptyCoords()) {
					needCalcRoute = false;
					break;
				}
			}
		}
		if (getOrderData().factSourceAddress == null || getOrderData().factSourceAddress.isEmptyCoords())
			needCalcRoute = false;
		if (needCalcRoute) {
			routeFromTM.reqId++;
			routePoints.add(getOrderData().factSourceAddress);
			if (getOrderData().factStops != null)
				routePoints.addAll(getOrderData().factStops);
			if (!calcToCurrentAddress)
				routePoints.add(curPoint);
			Network.getInstance().sendCalcRoute(routeFromTM.reqId, routePoints);
			return true;
		}
		return false;
	}

	public void updateRouteFromTM(boolean success, float totalDist, float cityDist, float countryDist) {
		// Stores the answer; the request id is not checked.
		routeFromTM.success = success;
		routeFromTM.totalDist = totalDist;
		routeFromTM.cityDist = cityDist;
		routeFromTM.countryDist = countryDist;
	}

	public boolean isFiscal() {
		// Fiscal only with money to fiscalize, a fiscal printer, an own fiscal box, and no fiscal
		// check printed yet for this order.
		return (getBankCardAndCashSum() > 0 && PrinterManager.isFiscal() && isPrintFiscalCheckId != getOrderId() && ServerSettings.hasOwnFiscalBox());
	}

	public void setFiscalStatus(int value) {
		orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.value(value);
	}

	private float getBankCardAndCashSum() {		
		return (getBankCardSum() + orderData.cashSum);
	}

	public void setFiscalOperationInfo(FiscalOperation fiscalOperationInfo) {
		// Copies into the existing record, stamps the current order id, writes it to disk and
		// marks the data as received.
		this.fiscalOperationInfo.fiscSuccess = fiscalOperationInfo.fiscSuccess;
		this.fiscalOperationInfo.kind = fiscalOperationInfo.kind;
		this.fiscalOperationInfo.completeTime = fiscalOperationInfo.completeTime;
		this.fiscalOperationInfo.organizationVatin = fiscalOperationInfo.organizationVatin;
		this.fiscalOperationInfo.organizationName = fiscalOperationInfo.organizationName;
		this.fiscalOperationInfo.organizationAddress = fiscalOperationInfo.organizationAddress;
		this.fiscalOperationInfo.ofdVatin = fiscalOperationInfo.ofdVatin;
		this.fiscalOperationInfo.ofdName = fiscalOperationInfo.ofdName;
		this.fiscalOperationInfo.fnsUrl = fiscalOperationInfo.fnsUrl;
		this.fiscalOperationInfo.taxRate = fiscalOperationInfo.taxRate;
		this.fiscalOperationInfo.operatorName = fiscalOperationInfo.operatorName;
		this.fiscalOperationInfo.registrationNumber = fiscalOperationInfo.registrationNumber;
		this.fiscalOperationInfo.fiscalNumber = fiscalOperationInfo.fiscalNumber;
		this.fiscalOperationInfo.serialNumber = fiscalOperationInfo.serialNumber;
		this.fiscalOperationInfo.shiftNumber = fiscalOperationInfo.shiftNumber;
		this.fiscalOperationInfo.checkNumber = fiscalOperationInfo.checkNumber;
		this.fiscalOperationInfo.fiscalDocumentSign = fiscalOperationInfo.fiscalDocumentSign;
		this.fiscalOperationInfo.fiscalDocumentNumber = fiscalOperationInfo.fiscalDocumentNumber;
		this.fiscalOperationInfo.taxSum = fiscalOperationInfo.taxSum;
		this.fiscalOperationInfo.taxation = fiscalOperationInfo.taxation;
		this.fiscalOperationInfo.clientEmail = fiscalOperationInfo.clientEmail;
		this.fiscalOperationInfo.clientPhone = fiscalOperationInfo.clientPhone;
		this.fiscalOperationInfo.commodityName = fiscalOperationInfo.commodityName;
		this.fiscalOperationInfo.orderId = getOrderId();

		Utils.saveFileBySerializable(FILE_NAME_FISCAL_OPER, this.fiscalOperationInfo);
		fiscalInfoReceived = true;
	}

	public FiscalOperation getFiscalOperationInfo() {
		// When no record exists a cleared, unstored one is returned.
		if (fiscalOperationInfo == null) {
			FiscalOperation fiscalOperationInfo = new FiscalOperation();
			fiscalOperationInfo.clearFiscalInfo();
			return fiscalOperationInfo;
		} else
			return fiscalOperationInfo;
	}

	public boolean isFiscalOperationSuccessful() {
		return getFiscalOperationInfo().fiscSuccess;
	}

	public boolean waitingFiscalDataIsOver() {
		// Over when data arrived for a completed operation, on an error status, or once the
		// counter reaches the timeout.
		return fiscalInfoReceived && orderData.fiscalStatus.isCompleted()
				|| orderData.fiscalStatus.isError()
				|| getFiscalInfoTimerCounter >= ServerSettings.waitFiscalDataTimeout();
	}

	public String getQrCode() {
		String qrCode;
		// Receipt QR payload: t=<yyyyMMddTkkmm>&s=<sum>&fn=<fn>&i=<doc>&fp=<sign>&n=1

		CharSequence dateTime = DateFormat.format("yyyy-MM-dd kk:mm",
				ru.zenrenix.www.utils.Utils.unixTime2Date(fiscalOperationInfo.completeTime));

		// The completion time, formatted with kk (hours 1 to 24), becomes the t value: the space
		// turns into T, and dashes and colons are removed.
		qrCode = "t=" + ((String) dateTime).replace(" ", "T").replaceAll("-", "").replace(":", "");
		// The receipt sum is card plus cash.
		qrCode += "&s=" + Utils.convertFloatToString(getBankCardAndCashSum());
		qrCode += "&fn=" + fiscalOperationInfo.fiscalNumber;
		qrCode += "&i=" + fiscalOperationInfo.fiscalDocumentNumber;
		qrCode += "&fp=" + fiscalOperationInfo.fiscalDocumentSign;
		qrCode += "&n=1";

		return qrCode;
	}

	public void stopTimerGetFiscalInfo() {
		// Stops the fiscal wait; onStop reports -1 if it was running.
		if (timerGetFiscalInfo != null)
			timerGetFiscalInfo.stop();
	}

	public void setWaitingForFiscOperation(boolean isWaiting) {
		waitingForFiscOperation = isWaiting;
	}

	public boolean isWaitingForFiscOperation() {
		return waitingForFiscOperation;
	}

	public boolean getShowingPrintAct() {
		return isShowingPrintAct;
	}

	public void setOrderTerminateByDriver(boolean value) {
		orderTerminateByDriver = value;
	}

	public boolean getFastAutoPaymentEnabled() {
		return fastAutoPaymentEnabled;
	}
}
