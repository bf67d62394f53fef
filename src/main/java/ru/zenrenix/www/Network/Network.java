/*
 * Keeps one TCP session with the dispatch server and turns its byte protocol into app state.
 * ReadThread connects, sends the version, protocol and auth headers and runs readThreadProc, which
 * reads one command byte at a time. Plain commands are parsed straight from the stream, while
 * unified messages are read whole into inBuffer by recvUniMessage and dispatched by their 2-byte
 * id. Parsers run on the read thread, fill this object's lists and fields, and post HANDLER_* ids
 * to recvDataHandler, whose switch passes the data to Core, Orders and the storage classes on that
 * Handler's looper. Senders build bytes in the shared outBuffer through synchronized writers;
 * cached writes stay in mMessageBox under a message id until a uni-59 reply names that id, and
 * they are replayed when properties arrive after login.
 */
package ru.zenrenix.www.Network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.zenrenix.www.Consts;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.MarketsStorage;
import ru.zenrenix.www.News;
import ru.zenrenix.www.NotifyFreeOrdersOptions;
import ru.zenrenix.www.OrderFilterStorage;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.Shifts;
import ru.zenrenix.www.SoundManager;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.TariffShifts;
import ru.zenrenix.www.TariffStorage;
import ru.zenrenix.www.TermAccount;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.SaveFileParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.Base64;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.SaveFileAT;
import ru.zenrenix.www.utils.Utils;

/**
 * Receives server events through one Handler and routes each message id to Core, Orders and the
 * storage classes; it also keeps per-request callback handlers and the lists that incoming data is
 * collected into before a handler publishes them.
 * <p>
 * Connection to the server: connection state handling, socket reads and writes,
 * message caching, and the read loop that dispatches incoming messages.
 * <p>
 * Класс работы с сервером. Включает в себя следующие функции:
 * - Считывание данных с сервера
 * - Отправка данных на сервер
 */
public class Network {
  /**
   * Values stored in networkState.
   */
  public static final int SERVER_CONNECTED = 0;
  /**
   * setConnectionServerState tests the literal value 1 when it decides whether to schedule the
   * disconnect sound, so this constant has to stay 1 for that check to keep matching it.
   */
  public static final int SERVER_DISCONNECTED = 1;

  /**
   * Attributes
   */
  private Socket tcp;
  /**
   * Set by ReadThread after each successful connect and set to null after the socket closes. While
   * it is null, readOneByte and readBuffer throw IOException, which ends readThreadProc.
   */
  private InputStream inputStream;
  /**
   * Null between connections. The write helpers test it for null, but sendReqSounds,
   * sendPaymentInfo, sendConnectClientAndDriver and sendDriverReleaseParkAndTime write to it
   * directly inside try blocks, so for them a null stream ends in the catch.
   */
  private OutputStream outputStream;
  // Буфер для работы с сокетом
  //-----------------------------------------------------------------------
  /**
   * Outgoing data is staged here, at most 1024 bytes at a time.
   */
  private byte[] outBuffer = new byte[1024];
  /**
   * The receive buffer is eight times the send buffer; a single read takes at most 8192 bytes.
   */
  private byte[] inBuffer = new byte[8192];
  /**
   * Holds every message sent through writeOneByteCache or writeBufferCache under its countMsgId.
   * removeCacheMessages drops an entry when a uni-59 reply carries its id, and sendCacheMessages
   * replays everything still held after each properties reply.
   */
  private MessageBox mMessageBox = new MessageBox();
  /**
   * Created and started by start() only when Core reports a second start; finish() interrupts it.
   */
  private Thread readThread;

  /**
   * The login, passHash and carId fields are stored by setConnectParams and read by sendAuth on
   * every connect. Login and passHash go out as two 4-byte ints; carId is sent first, in uni
   * message 72, only when it is nonzero.
   */
  private int login;
  private int passHash;
  private int carId;
  /**
   * Combined with address into a new socket address on every pass of ReadThread, so a later
   * setConnectParams call takes effect at the next connect attempt.
   */
  private int port;
  /**
   * Counter for outgoing message ids; starts at zero for each new object.
   */
  private int countMsgId = 0;

  /**
   * Time of the last received data, compared against the disconnect timeout; zero until anything
   * arrives.
   */
  private long lastIncomingDataTime = 0;
  /**
   * State byte from the 10-byte incoming-order header. recvOrderExtraInfoList4 forwards it as the
   * "state" of HANDLER_ORDER_INCOMING, unless the order is already being handled, in which case
   * 0xFF is sent in its place.
   */
  private byte curOrderState;
  /**
   * The order being received or changed on the read thread. recvIncomingOrder,
   * recvResendChangedOrder, sendGetOrder and sendConfirmIncomingOrder replace it; the extra-info
   * parsers fill it when not in PARKING_ORDERS mode; recvDataHandler hands it to
   * Orders.setCurrentOrder.
   */
  private OrderListItem currentOrder;
  /**
   * Read as an unsigned byte, so it ranges from 0 to 255. It travels as the "timeout" of the
   * incoming-order message and reaches Orders.setTimeoutNewOrder only for state 0.
   */
  private int curOrderShowDelay;

  // 0 - соединение установлено, 1 - нет связи
  /**
   * Starts as disconnected; only SERVER_CONNECTED and SERVER_DISCONNECTED are defined for this
   * field.
   */
  private int networkState = SERVER_DISCONNECTED;
  /**
   * Both templates start empty rather than null, so string operations on them work before any
   * template arrives.
   */
  private String templateNormalOrder = "";
  /**
   * Replaced together with templateNormalOrder by recvTemplateForFreeOrder (uni 112) and passed to
   * Core by handler case 79.
   */
  private String templatePriorOrder = "";

  // Настройки доступа
  private ArrayList<ClientGroupsAccess> clientNameAccess = new ArrayList<ClientGroupsAccess>();

  /**
   * Replaced wholesale by recvParksList with a new list that keeps car counts and orders of parks
   * whose id is unchanged; recvParksStates updates entries in place. Handler cases 5 and 65 pass
   * the current reference to Core.
   */
  private List<ParkingItem> parkingList;
  /**
   * Set by recvParkingOrders, recvIncomingOrder and recvResendChangedOrder. The
   * recvOrderExtraInfoList parsers and recvCombinedOrders read it to decide whether each record
   * goes to parkingOrders or to currentOrder, and recvOrderExtraInfoList4 uses it to choose which
   * handler message ends the batch.
   */
  private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
  /**
   * Cleared and refilled by recvParkingOrders with ids and parsed order text. The extra-info
   * parsers then add fields by order id, and handler case 8 publishes the list.
   */
  private ArrayList<OrderListItem> parkingOrders;
  /**
   * Cleared and filled by recvExtraNewsList on the read thread; handler case 29 locks it while
   * passing it to News with the version.
   */
  private ArrayList<News.NewsItem> newsList;
  /**
   * Planned shifts from uni 13. They are completed by uni 27, which also posts them; their state
   * starts at -1.
   */
  private ArrayList<Shifts.Shift> shiftsPlanList;
  /**
   * History shifts gathered page by page from uni 15. Page 0 clears the list, and later pages
   * replace shifts with the same id or add new ones.
   */
  private ArrayList<Shifts.Shift> shiftsHistList;
  /**
   * Built by recvOrdersHistory (uni 41), which clears it first. recvOrdersHistory2 (uni 70) then
   * adds client type and payment form by id and posts the list.
   */
  private ArrayList<OrderListItem> ordersHistoryList;
  /**
   * Sum of the amounts of history orders whose systemState is 2; reset to zero at the start of
   * every uni-41 parse.
   */
  private float totalOrderHistorySum;
  private int ordersHistoryTime;
  /**
   * Filled by recvAllCitiesInfo only with cities that have more than two points; handler case 39
   * clears it afterwards.
   */
  private ArrayList<City> citiesList;

  /**
   * Filled only by a version-only uni-119 reply with the id and hash of each sound; handler case
   * 83 hands it to SoundStorage.checkSoundsList.
   */
  private ArrayList<SoundStorage.Sound> soundList = new ArrayList<SoundStorage.Sound>();
  /**
   * Filled by recvSoundPlayRules when the full rule list arrives, then handed to SoundStorage with
   * its version under a lock.
   */
  private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();

  /**
   * Created lazily with the main context wherever it is first needed. writeBufferCache records
   * here which message ids carry saved finished orders, and removeCacheMessages uses those ids to
   * delete the orders once their id comes back in uni 59.
   */
  private OrderStorage mOrderStorage;

  /**
   * Times ping round trips while statistics are on. sendPing adds a message, a MSGID_PING reply
   * confirms one, and DelayTimerHandler sends the average and count as statistic type 1 every
   * minute.
   */
  private DelayCounter delayCounterPing = new DelayCounter();
  /**
   * Switched by recvStatisticsOptions (uni 123, type 1). Both sendPing and the MSGID_PING case
   * check it before touching delayCounterPing.
   */
  private boolean useDelayPingStatistics = false;

  /**
   * Null until filters are received.
   */
  private TMDriverClasses.OrderFilter[] orderFilters = null;
  /**
   * Holds types and use flags from uni 147; handler message 92 passes the array to
   * DistribOrdersParamsStorage.setAllowedArray.
   */
  private DistribOrdersParamsMisc.DistribOrdersParam[] distribOrdersParams = null;

  /**
   * False until extra server time has been received.
   */
  private boolean extraServerTimeReceived = false;

  /**
   * Shared by two parsers of different shape. recvParkCars updates or adds items with id, name and
   * online flag, while recvParkCarsExtraInfo clears the list and adds priority/state items.
   * Handler case 45 clears the list after publishing it.
   */
  private ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
  /**
   * Cleared and filled by recvOrderParams on full data. Handler case 74 clears it again only after
   * the service storage accepted it.
   */
  private ArrayList<TMDriverClasses.OrderParam> orderParamList = new ArrayList<TMDriverClasses.OrderParam>();

  // фоновая задача, которая будет просто проигрывать звук о том, что
  // телефон долго не подключается к серверу
  // plays the disconnect sound if the connection is still down when the message arrives
  private Handler handlerDisconnectSound = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // The state is read again when the message is handled, not when it was posted, so a
      // reconnect made in the meantime keeps the sound from playing.
      if (Network.this.networkState == SERVER_DISCONNECTED) {
        // One sound per posted message. setConnectionServerState posts a message only when the
        // state changes to disconnected and the delay setting is not negative.
        SoundManager.playEvent(SoundEvents.Disconnect);
      }
    }
  };

  /**
   * Time without incoming data, in milliseconds, after which the socket counts as lost: 15000 ms
   * is 15 seconds.
   */
  private int socketDisconnectTimeout = 15000;
  /**
   * Tick counter for resetTimer. SendPingHandler calls resetTimer every 3 s, and any tick that
   * does not meet all the reset conditions sets the count back to zero.
   */
  private int disconectIncomingDataTime = 0;
  /**
   * Set through setLongReconnectPause. ReadThread reads it before each connect attempt and again
   * between its 500 ms waits, so clearing it shortens a pause that has already begun.
   */
  private boolean longReconnectPause = false;
  /**
   * True until the first automatic shift start has been made.
   */
  private boolean firstAutoStartShift = true;

  /**
   * Names the list that arriving extra order info is meant for: parking orders, an incoming order
   * or a changed order.
   */
  private enum MeetOrderExtraInfoFor {
    PARKING_ORDERS,
    INCOMING_ORDER,
    CHANGED_ORDER
  }

  /**
   * Volatile so that a reference to the single instance written by one thread is seen by other
   * threads.
   */
  private static volatile Network instance;

  /**
   * Static fields are shared by every Network object, so data stored here outlives a single
   * connection.
   */
  private static ArrayList<TMDriverClasses.ZonePath> zonePaths = new ArrayList<TMDriverClasses.ZonePath>();
  /** Хранить здесь и отдавать в любой момент. Если null - ещё нет данных с сервера */
  private static int[] zonePathsGroupsId = null;
  /**
   * Static, so it is shared by every Network object. stop() sets it and start() clears it. While
   * it is set, ReadThread idles without connecting and resetTimer never counts toward a device
   * reset.
   */
  private static boolean isStopConnected = false;
  /**
   * Static list shared between recvZones, which fills it on the read thread, and handler case 69,
   * which stores and clears it under the same lock.
   */
  private static ArrayList<TMDriverClasses.Zone> zones = new ArrayList<TMDriverClasses.Zone>();
  /**
   * Static list filled by recvMarkets; recvMarketsExtraInfo later changes a flag on its entries,
   * and both parsers post HANDLER_MARKETS.
   */
  private static ArrayList<MarketsStorage.Market> marketsList = new ArrayList<MarketsStorage.Market>();
  /**
   * Created once with the class and shared across connections.
   */
  private static DriverInfo drvInfo = new DriverInfo();

  /**
   * Callback handlers set by screens through the matching setters. The alarm, client-absent,
   * crew-state, order-got, refuse, history, parking-crews, parking-orders, registration and both
   * shift handlers are set to null after their first wake-up, so one setter call covers one reply.
   * The balance, queue, market, prior-cancel and terminate handlers stay set.
   */
  private Handler alarmDelivHandler;
  // получатель ответа на запрос баланса
  private Handler balanceReqHandler;
  private Handler clientAbsentHandler;
  private Handler crewStateHandler;
  private Handler mMarketOrderHandler;
  private Handler mQueueOrdersHandler;
  /**
   * Gets what 0 from recvGetOrder when a MSGID_GET_ORDER command arrives. It gets what 1 when the
   * order went to another driver or the crew is on a break. In every case the field is cleared
   * afterwards.
   */
  private Handler orderGetedHandler;
  private Handler orderRefuseHandler;
  private Handler ordersHistoryHandler;
  private Handler parkingCrewsHandler;
  private Handler parkingOrdersHandler;
  private Handler priorOrderCancelDrvHandler;
  private Handler regParkingHandler;
  private Handler shiftsHistHandler;
  private Handler shiftsPlanHandler;
  private Handler terminateOrderHandler;
  //-----------------------------------------------------------------------
  /**
   * обработчик сетевой связи
   * обрабатывает все сетевые сообщения и передает для дальнейшей обработки UI потоку
   */
  Handler recvDataHandler;

  /**
   * Last minutes-template text seen. recvMinutesTemplates posts new minutes only when the incoming
   * text differs; because the field starts as null, the first text always counts as different.
   */
  private String lastMinutesTemplatesStr;
  /**
   * Page index and page count from the latest uni-15 reply. recvExtraShiftHistory requests the
   * next page while page < count - 1, and handler case 32 publishes only at the last page.
   */
  int shiftsHistPage;
  int shiftsHistPageCount;
  /**
   * Time value from the head of uni 13, passed with the plan list to Shifts.setPlanList by handler
   * case 31.
   */
  private int shiftsPlanTime;
  /**
   * Replaced by a new list on every uni 36 and passed to Core by handler case 59.
   */
  private ArrayList<TermAccount> termAccounts;

  /**
   * Null until recvOrderRoute builds it for the current order. Handler case 60 hands the array to
   * Orders and sets the field back to null.
   */
  private TMDriverClasses.MapPoint[] route;
  /**
   * Replaced by a new list on every uni 81; handler case 62 locks it while passing it to
   * TariffShifts.
   */
  private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
  /**
   * Replaced by a new list on every uni 68; handler case 40 locks it, hands it to TariffStorage
   * and clears it.
   */
  private ArrayList<TMDriverClasses.Tariff> tariffsList;

  /**
   * Stored with the last parking request and crews-parking id so later replies can be matched to
   * them.
   */
  // --------------------------------------
  // Обработчики параковок
  // --------------------------------------
  private int lastParkingReq;
  private int lastCrewsParkId;

  /**
   * Ids of the messages posted to recvDataHandler; static final constants, so the Handler's switch
   * can use them as case labels.
   */
  private static final int HANDLER_AUTH_ERROR = 1;
  private static final int HANDLER_EXTRA_DRIVER_INFO = 3;
  private static final int HANDLER_PROPERTIES = 4;
  private static final int HANDLER_PARKING_LIST = 5;
  private static final int HANDLER_PARKING_REGISTER = 6;
  private static final int HANDLER_PARK_POSITION = 7;
  private static final int HANDLER_PARKING_ORDERS = 8;
  private static final int HANDLER_CUR_CREW_STATE = 9;
  private static final int HANDLER_CREW_STATES = 10;
  private static final int HANDLER_CHECK_CREW_STATES = 11;
  private static final int HANDLER_BORDER_CREW_STATE = 12;
  private static final int HANDLER_ORDER_ANOTHER_DRIVER = 13;
  private static final int HANDLER_ORDER_INCOMING = 14;
  private static final int HANDLER_CANCEL_ORDER_DISP = 15;
  private static final int HANDLER_ONLINE = 16;
  private static final int HANDLER_OFFLINE = 17;
  private static final int HANDLER_ORDER_DRIVER_CONFIRMED = 18;
  private static final int HANDLER_NO_ORDER_AFTER_AUTH = 19;
  private static final int HANDLER_ORDER_CANCEL_DRV = 20;
  private static final int HANDLER_ORDER_TERMINATE = 21;
  private static final int HANDLER_ATPLACE = 22;
  private static final int HANDLER_INSIDE = 23;
  private static final int HANDLER_CLIENT_ABSENT = 24;
  private static final int HANDLER_ORDER_ACCEPTED = 25;
  private static final int HANDLER_MESSAGE = 27;
  private static final int HANDLER_MESSAGE_DELIV = 28;
  private static final int HANDLER_NEWS_LIST = 29;
  private static final int HANDLER_NEWS_ITEM = 30;
  private static final int HANDLER_SHIFTS_PLAN_EXTRA_INFO = 31;
  private static final int HANDLER_SHIFTS_HIST_EXTRA_INFO = 32;
  private static final int HANDLER_BUY_SHIFT = 33;
  private static final int HANDLER_SELL_SHIFT = 34;
  private static final int HANDLER_USE_SHIFTS = 35;
  private static final int HANDLER_ALLOW_CANCEL_PRIOR_ORDER = 36;
  private static final int HANDLER_ALLOW_ORDERS_HISTORY = 37;
  private static final int HANDLER_ORDERS_HISTORY = 38;
  private static final int HANDLER_CITY_RANGES = 39;
  private static final int HANDLER_TARIFFS = 40;
  private static final int HANDLER_AUTH_COLLISION = 43;
  private static final int HANDLER_BAD_VERSION = 44;
  private static final int HANDLER_PARKING_CREWS = 45;
  private static final int HANDLER_MINUTES_TEMPLATES = 46;
  private static final int HANDLER_MSG_TEMPLATES = 47;
  private static final int HANDLER_ALARM = 48;
  private static final int HANDLER_RUSH_HOUR = 49;
  private static final int HANDLER_CONNECTIONS_OVERFLOW = 50;
  private static final int HANDLER_CUR_ORDER_WAS_CHANGED = 51;
  private static final int HANDLER_ORDER_FINISHED_BY_DISP = 52;
  private static final int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK = 55;
  private static final int HANDLER_BLOCK_TIME = 56;
  private static final int HANDLER_MY_PRIOR_ORDERS_UPDATED = 57;

  /**
   * Posted from uni 1 with the server's extra protocol version taken from the first two body
   * bytes.
   */
  private static final int HANDLER_PROTO_VERSION = 58;

  private static final int HANDLER_TERM_ACCOUNTS = 59;

  private static final int HANDLER_ROUTE = 60;

  private static final int HANDLER_MY_TARIFF_SHIFT = 61;
  private static final int HANDLER_TARIFF_SHIFTS = 62;
  private static final int HANDLER_MARKET_TARIFFS_EXTRA_INFO = 63;
  private static final int HANDLER_MARKET_CITY = 64;

  private static final int HANDLER_PARK_STATES = 65;
  private static final int HANDLER_SHOW_NEW_ORDER = 66;
  private static final int HANDLER_FREE_ORDERS_NOTIFY = 67;
  private static final int HANDLER_MSG_PRE_GET = 68;
  private static final int HANDLER_NEW_ZONES = 69;
  private static final int HANDLER_NEW_ZONE_PATHS = 70;
  private static final int HANDLER_RELEASE_PARK_ID_AND_TIME = 71;
  private static final int HANDLER_EXRTA_SERVER_TIME = 72;
  private static final int HANDLER_DRIVER_INFO = 73;
  private static final int HANDLER_ORDER_PARAMS = 74;
  private static final int HANDLER_MARKETS = 75;
  private static final int HANDLER_DRIVER_ALARM = 76;
  private static final int HANDLER_DONT_SHOW_PARKS = 77;
  private static final int HANDLER_FAST_GET_ORDER_BUTTON = 78;
  private static final int HANDLER_TEMPLATE_FOR_FREE_ORDER = 79;
  private static final int HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS = 80;
  private static final int HANDLER_AT_PLACE_BUTTON_SETTINGS = 81;
  private static final int HANDLER_TAXIMETER_SOUND_PLAY_RULES = 82;
  private static final int HANDLER_SOUNDS_ONLY_VERSION = 83;
  private static final int HANDLER_SOUNDS_SAVE_VERSION = 84;
  private static final int HANDLER_SOUND_PLAY_RULES = 85;
  private static final int HANDLER_USE_START_WAITING_ORDER_STATE = 86;
  private static final int HANDLER_START_WAITING = 87;
  private static final int HANDLER_ORDER_FILTERS = 88;
  private static final int HANDLER_PRIORITY = 89;
  private static final int HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE = 90;
  private static final int HANDLER_CONFIRM_PAYMENT = 91;

  /**
   * Cleared and filled by recvCrewStates only when the server sends a nonzero count; a zero count
   * posts a version check instead.
   */
  private ArrayList<CrewState> crewStates;
  /**
   * One City object reused for every uni 97. recvOrderMarketCity overwrites its fields, and
   * handler case 64 stores a clone of it in the current order.
   */
  City marketCity;

  /**
   * Changed in place by recvFreeOrdersNotifyOptions, which posts only when a field differs.
   * recvParksStates writes its newOrdersNotification text before posting the new-order notice.
   */
  NotifyFreeOrdersOptions notifyFreeOrdersOptions;

  /**
   * Synthetic parking entry that start() gives the id -1. recvParksStates puts the state records
   * of park id -1 here rather than into parkingList.
   */
  public ParkingItem ordersWOParkParking;
  /**
   * Synthetic parking entry that start() gives the id -2; recvParksStates puts the prior-order
   * records of park id -2 here.
   */
  public ParkingItem freePriorOrdersParking;

  /**
   * Rebuilt by recvMarketTariffs (uni 89). recvMarketTariffsExtraInfo (uni 96) then adds cities to
   * its tariffs, and handler case 63 passes it to TariffStorage.
   */
  ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
  /**
   * Empty until setConnectParams stores a host. ReadThread does not try to connect while it is
   * empty.
   */
  private String address;
  /**
   * Filled by recvMessageTemplates without empty names; handler case 47 hands it to DrvMessages
   * and clears it.
   */
  private ArrayList<String> msgTemplatesList;
  /**
   * When true, the next cancel-by-dispatcher message is to be skipped rather than handled.
   */
  boolean ignoreNextOrderCancelDispMsg;
  /**
   * When true, the next message about an order going to another driver is to be skipped.
   */
  private boolean ignoreNextOrderAnotherDriverMsg;


	/**
	 * Builds the receive Handler and the working lists. A Handler made with no arguments binds to
	 * the looper of the thread running this constructor, which is the first thread to call
	 * getInstance.
	 */
	public Network() {
		// Id 92 has no HANDLER_* name; a new case must match the number sent to this Handler.
		recvDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each case takes data left by a read-thread parser, either values in the message
				// Bundle or lists and fields of this object that the parser filled before posting.
				switch (msg.what) {
				// The code is the first body byte of uni 26; a message without data reports code
				// 0.
				case HANDLER_AUTH_ERROR:
					int code = 0;
					if (msg.getData() != null)
						code = msg.getData().getInt("code");
					Core.sayAuthError(code);
					// Every code other than 3 lifts the driver block with a zero period; code 3
					// leaves the block as it is.
					if (code != 3)
						Core.setDriverBlock(false, 0);
					break;

				// Name and call id come from uni 5, as parsed by recvExtraDriverInfo.
				case HANDLER_EXTRA_DRIVER_INFO:
					if (msg.getData() != null) {
						Core.getTaximeterData().getDrvInfo().drvName = msg.getData().getString("name");
						Core.getTaximeterData().getDrvInfo().drvCrewCode = msg.getData().getString("code");
					}
					break;

				case HANDLER_PROPERTIES:
					if (msg.getData() != null)
						TariffStorage.setMyTariffId(msg.getData().getInt("tariffId"));
					break;

				// Reads whatever list recvParksList last stored in parkingList, so a newer list
				// posted later replaces this one on the next message.
				case HANDLER_PARKING_LIST:
					synchronized (parkingList) {
						Core.setParkingList(parkingList);
					}
					break;

				// The value is the int read by recvParkingRegister right after its command byte.
				case HANDLER_PARKING_REGISTER:
					if (msg.getData() != null)
						Core.getInstance().setMyParking(msg.getData().getInt("parking"));
					break;

				// The position is the short read by recvParkPosition.
				case HANDLER_PARK_POSITION:
					if (msg.getData() != null)
						Core.getInstance().setMyParkingPosition(msg.getData().getInt("position"));


					// The registration callback fires once and is then dropped, so a later
					// position update does not notify a screen that has stopped waiting.
					if(regParkingHandler!=null)
					{
						regParkingHandler.sendEmptyMessage(0);
						regParkingHandler = null;
					}
					break;

				case HANDLER_PARKING_ORDERS:
					// lastParkingReq of -3 marks a request for the driver's own prior orders;
					// those results go to a separate store and do not wake the parking-orders
					// callback.
					if (lastParkingReq != -3) {
						Core.setParkingOrders(parkingOrders, lastParkingReq);
						if (parkingOrdersHandler != null) {
							parkingOrdersHandler.sendEmptyMessage(0);
							parkingOrdersHandler = null;
						}
					} else {
						Core.setPriorParkingOrders(parkingOrders);
					}
					break;

				// lastCrewsParkId is the park id given in the most recent sendParkInfoReq.
				case HANDLER_PARKING_CREWS:
					// parkingCrews is cleared after it is passed on, so Core must keep its own
					// data rather than hold on to this list, or it will see it empty.
					Core.setParkingCrews(parkingCrews, lastCrewsParkId);
					if (parkingCrewsHandler != null) {
						parkingCrewsHandler.sendEmptyMessage(0);
						parkingCrewsHandler = null;
					}
					parkingCrews.clear();
					break;

				// The crew-state callback wakes only when data is present, and it is cleared once
				// it has fired.
				case HANDLER_CUR_CREW_STATE:
					if (msg.getData() != null) {
						CrewStates.setCurCrewState(msg.getData().getInt("stateid"));
						if (crewStateHandler != null) {
							crewStateHandler.sendEmptyMessage(0);
							crewStateHandler = null;
						}
					}
					break;

				// The list stored here is the one recvCrewStates filled; the parkings screen is
				// refreshed only while on shift.
				case HANDLER_CREW_STATES:
					if (msg.getData() != null) {
						CrewStates.setCrewStates(crewStates, msg.getData().getInt("version"));
						if (Core.getOnShift())
							Core.refreshParkingsAct();
					}
					break;

				// Posted by recvCrewStates when the server sent a zero count, which carries only a
				// version.
				case HANDLER_CHECK_CREW_STATES:
					if (msg.getData() != null) {
						int version = msg.getData().getInt("version");
						// The crew states list is requested again only when the server's version
						// differs from the stored one; equal versions cost no traffic.
						if (CrewStates.getVersion() != version) {
							getInstance().sendCrewStatesReq();
						}
					}
					break;

				// The state id is the int at the start of uni 33.
				case HANDLER_BORDER_CREW_STATE:
					if (msg.getData() != null)
						CrewStates.setBorderCrewState(msg.getData().getInt("stateid"));
					break;

				// Sends what 1 to the waiting screen, unlike the what 0 that recvGetOrder sends,
				// and clears the callback before Core announces the other driver.
				case HANDLER_ORDER_ANOTHER_DRIVER:
					if (orderGetedHandler != null) {
						orderGetedHandler.sendEmptyMessage(1);
						orderGetedHandler = null;
					}
					Core.sayAnotherDriver();
					break;

				// The order is cleared before the callback runs, so the refusing screen sees no
				// current order; without a callback Core closes the order view directly.
				case HANDLER_ORDER_CANCEL_DRV:
					Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
					Orders.setCurrentOrder(null);
					if (orderRefuseHandler != null) {
						orderRefuseHandler.sendEmptyMessage(0);
						orderRefuseHandler = null;
					} else {
						Core.closeOrderViewActivity();
					}
					break;

				case HANDLER_ORDER_TERMINATE:
					// A Border order state survives a terminate so the current order is not
					// dropped while in that state; in every other state the order is cleared.
					if (Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border) {
						Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
						Orders.setCurrentOrder(null);
					}
					// Unlike the other one-shot callbacks, terminateOrderHandler is not set to
					// null here, so every later terminate message goes to it again and the screens
					// are not closed.
					if (terminateOrderHandler != null) {
						terminateOrderHandler.sendEmptyMessage(0);
					} else {
						Core.closeOrderViewActivity();
						Core.closeTaximeterActivity();
					}
					break;

				case HANDLER_ORDER_INCOMING:
					if (msg.getData() != null) {
						// The current order is replaced before the state byte is read, so even an
						// unknown state value still shows the new order and restores the
						// taximeter.
						Orders.setCurrentOrder(currentOrder);

						byte state = msg.getData().getByte("state");

						// A state of 0xFF, set by recvOrderExtraInfoList4 for an order already in
						// progress, matches none of these cases, so only the show and restore
						// steps below run.
						switch (state) {
						case 0:
							// new order
							if (Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border) {
								Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.NewOrder);
								Orders.instance.setTimeoutNewOrder(msg.getData().getInt("timeout"));
								SoundManager.playEvent(SoundEvents.IncomingOrder);

								// This cast assumes the main context is always a MainAct; any
								// other context type would throw ClassCastException.
								if (((MainAct) Core.getMainContext()).isApplicationBroughtToBackground()) {
									Core.createInfoNotification(R.drawable.border_men, Core.getString(R.string.new_your_order),Orders.getOrderInfoText(currentOrder));
									// The background notification is removed after 30000 ms, that
									// is 30 seconds.
									Core.deleteInfoNotification(30000L);
								}
							}
							break;
						// State 1 sets Confirmed with no further checks, even in Border state.
						case 1:
							Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Confirmed);
							break;
						case 2:
							// State 2 moves the order to Accepted only from earlier states, so a
							// repeated message cannot move an order that is already at place or
							// inside back to Accepted.
							if (Orders.getCurrentOrder() != null
									&& Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Accepted
									&& Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.AtPlace
									&& Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Inside) {
								Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Accepted);
								Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
							}
							break;
						// State 3 sets AtPlace and resets an idle taximeter without starting it; a
						// running taximeter is left alone.
						case 3:
							Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.AtPlace);
							if (Core.getTaximeterData().getState() == TaximeterState.None)
								Core.getTaximeterData().reset();
							break;
						case 4:
						    // OrderStorage is created lazily on first use and then reused for
						    // later messages.
						    if (mOrderStorage == null) {
						        mOrderStorage = new OrderStorage(Core.getMainContext());
	                        }

	                        // The move to Inside happens only when the storage holds no simple
	                        // orders and the state is not Border; otherwise state 4 changes
	                        // nothing.
	                        if (mOrderStorage.getCountSimples() == 0
									&& Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border) {
								Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Inside);
								// The taximeter is reset and started only when it is idle, so a
								// trip that is already running keeps its values.
								if (Core.getTaximeterData().getState() == TaximeterState.None) {
									Core.getTaximeterData().reset();
									Core.getTaximeterData().init();
								}
							}
							break;
						}

						Core.showCurrentOrder();
						Core.getTaximeterData().restoreTaximeter();
					}
					break;

				// Posted by recvOrderCancelDisp unless the ignore flag swallowed it; the current
				// order and its state are cleared before Core reports the cancel.
				case HANDLER_CANCEL_ORDER_DISP:
					Orders.setCurrentOrder(null);
					Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
					Core.sayCancelOrderDisp();
					break;
				// Posted by recvOrderFinishedByDisp, which also sets the flag that swallows the
				// next dispatcher-cancel command.
				case HANDLER_ORDER_FINISHED_BY_DISP:
					Core.closeOrderViewActivity();
					Orders.setCurrentOrder(null);
					Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
					// This reads getData() with no null check, unlike most other cases.
					Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
					break;

				// Posted for MSGID_ONLINE, which carries no body.
				case HANDLER_ONLINE:
					Core.setOnShift(true);
					break;

				// Posted for MSGID_OFFLINE. With automatic shift handling on, the first such
				// message in this object's life asks the server to start a shift.
				case HANDLER_OFFLINE:
					Core.setOnShift(false);
					if (Preferences.getAutoBeginEndShift()) {
						// Automatic shift start is tried only once for the life of this object;
						// later offline messages do not send another on-shift request.
						if (firstAutoStartShift) {
							firstAutoStartShift = false;
							getInstance().sendOnShift(true);
						}
					}
					break;

				case HANDLER_NO_ORDER_AFTER_AUTH:
					// After authorization the server reports no order; a local order that is
					// neither None nor Border is stale, so it is dropped and the taximeter is
					// stopped.
					if (Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.None
							&& Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border) {
						Orders.setCurrentOrder(null);
						Core.getTaximeterData().off();
						Core.sendHandlerForCancelOrderDisp();
					}
					break;

				case HANDLER_ATPLACE:
					// AtPlace is accepted only from Accepted and only with a current order, so
					// late or repeated at-place commands change nothing.
					if (Orders.getCurrentOrder() != null && Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Accepted) {
						Enums.OrderState prevState = Core.getTaximeterData().getCurrentOrderState();
						Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.AtPlace);
						Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
						// prevState was just checked to be Accepted, so this test always passes
						// and the order is shown every time.
						if(prevState != Enums.OrderState.AtPlace) Core.showCurrentOrder();
					}
					break;

				case HANDLER_INSIDE:
					if (Orders.getCurrentOrder() != null
							&& (Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Accepted || Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.AtPlace)) {
						// Inside is confirmed to the server before the local state changes, and
						// only from Accepted or AtPlace.
						getInstance().sendInside();
						Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Inside);
						// Uses Core.getTMService().getTaximeterData() rather than
						// Core.getTaximeterData(). An idle taximeter is reset and started; a
						// running one has its waiting stopped and is started again.
						if (Core.getTMService().getTaximeterData().getState() == TaximeterState.None) {
							Core.getTMService().getTaximeterData().reset();
							Core.getTMService().getTaximeterData().init();
						}
						else {
							Core.getTMService().getTaximeterData().stopWaiting();
							Core.getTMService().getTaximeterData().init();
						}
						Core.showTaximeter();
						Core.closeOrderViewActivity();
					}
					break;

				// Wakes the callback stored by sendClientAbsent once and then drops it.
				case HANDLER_CLIENT_ABSENT:
					if (clientAbsentHandler != null) {
						clientAbsentHandler.sendEmptyMessage(0);
						clientAbsentHandler = null;
					}
					break;

				// Accepting needs a current order; the accept time is recorded under that order's
				// id before the view opens.
				case HANDLER_ORDER_ACCEPTED:
					if (Orders.getCurrentOrder() != null) {
						Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Accepted);
						Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);

						// Opens OrderViewAct with "view" 2. FLAG_ACTIVITY_REORDER_TO_FRONT brings
						// an existing instance forward instead of stacking a second one.
						Intent intent = new Intent(Core.getMainContext(), OrderViewAct.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("view", 2);
						Core.getMainContext().startActivity(intent);
					}
					break;

				case HANDLER_MESSAGE:
					if (msg.getData() != null) {
						String message = msg.getData().getString("message");

						// Messages come as sender:text; text without a colon is dropped. The text
						// keeps everything after the first colon, so more colons stay in it.
						int ind = message.indexOf(":");

						if (ind != -1) {
							String sender = message.substring(0, ind);
							String text = message.substring(ind + 1, message.length());
							long time = System.currentTimeMillis();
							// The message is stamped with the device's own clock at the moment it
							// is handled, not with any time sent by the server.
							DrvMessages.addIncomingMessage(sender, text, time);

							// обновляем раздел заявок если пришел ответ на запрос записи//
							if (sender.equals("@") && (text.length() == 17) && text.substring(0, 17).equals(
									Core.getString(R.string.s_sign_up))) {
								// Only a reply from sender "@" whose text is exactly the 17
								// characters of the s_sign_up string wakes the parking-orders
								// callback, with what 1 rather than the usual 0.
								if (parkingOrdersHandler != null) {
									parkingOrdersHandler.sendEmptyMessage(1);
									parkingOrdersHandler = null;
								}
							}
						}
					}
					break;

				// Posted for MSGID_MESSAGE_DELIV, which has no body.
				case HANDLER_MESSAGE_DELIV:
					DrvMessages.messageDelivered();
					break;

				// The version comes from the head of uni 52; the list is locked while News takes
				// it.
				case HANDLER_NEWS_LIST:
					if (msg.getData() != null) {
						synchronized (newsList) {
							News.setNewsList(newsList, msg.getData().getInt("version"));
						}
					}
					break;

				// Every field comes from recvExtraNewsItem's Bundle, with head and body already
				// decoded.
				case HANDLER_NEWS_ITEM:
					if (msg.getData() != null) {
						News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"), msg.getData().getInt("createDate"), msg.getData().getInt("changeDate"), msg.getData().getString("head"), msg.getData().getString("body"));
					}
					break;

				// The plan list is published when the extra info (uni 27) arrives, not with the
				// plan itself (uni 13). Without a waiting callback, Core is asked to show the
				// plan.
				case HANDLER_SHIFTS_PLAN_EXTRA_INFO:
					Shifts.setPlanList(shiftsPlanTime, shiftsPlanList);
					if (shiftsPlanHandler != null) {
						shiftsPlanHandler.sendEmptyMessage(0);
						shiftsPlanHandler = null;
					} else
						Core.sendHandlerForShowPlan();
					break;

				case HANDLER_SHIFTS_HIST_EXTRA_INFO:
					// History arrives in pages; the list is published only with the last page
					// (page = count - 1) or when there are no pages at all, so the screen never
					// sees a part of it.
					if (shiftsHistPage == shiftsHistPageCount - 1 || shiftsHistPageCount == 0) {
						Shifts.setHistList(shiftsHistList);
						if (shiftsHistHandler != null) {
							shiftsHistHandler.sendEmptyMessage(0);
							shiftsHistHandler = null;
						}
					}
					break;

				// The result is the first body byte of uni 14 as a signed value.
				case HANDLER_BUY_SHIFT:
					Shifts.showBuyResult(msg.getData().getInt("result"));
					break;

				// The result is the first body byte of uni 16.
				case HANDLER_SELL_SHIFT:
					Shifts.showSellResult(msg.getData().getInt("result"));
					break;

				// True only when the first byte of uni 23 is exactly 1.
				case HANDLER_USE_SHIFTS:
					Core.getInstance().setUseShifts(msg.getData().getBoolean("use"));
					break;

				// Stored on the Orders instance from the first byte of uni 42.
				case HANDLER_ALLOW_CANCEL_PRIOR_ORDER:
					Orders.instance.setCanRefusePreOrder(msg.getData().getBoolean("allow"));
					break;

				// True only when the first byte of uni 48 is exactly 1.
				case HANDLER_ALLOW_ORDERS_HISTORY:
					Core.setUseOrdersHistory(msg.getData().getBoolean("allow"));
					break;

				// Time and sum are those kept by recvOrdersHistory; the sum covers only orders
				// with systemState 2.
				case HANDLER_ORDERS_HISTORY:
					Orders.setOrdersHistory(ordersHistoryList, msg.getData().getInt("time"), msg.getData().getFloat("sum"));
					if (ordersHistoryHandler != null) {
						ordersHistoryHandler.sendEmptyMessage(0);
						ordersHistoryHandler = null;
					}
					break;

				// Stores the cities only when both the service and its CityRanges object exist.
				case HANDLER_CITY_RANGES:
					if (Core.getTMService() != null && Core.getTMService().getCityRanges() != null) {
						Core.getTMService().getCityRanges().setCityRanges(citiesList, msg.getData().getInt("version"));
					}
					// citiesList is cleared even when the service is missing, so that batch is
					// lost and not merged into the next one.
					citiesList.clear();
					break;

				case HANDLER_TARIFFS:
					if (msg.getData() != null) {
						// tariffsList is used here as a lock without a null check; it is never set
						// in this constructor.
						synchronized (tariffsList) {
							TariffStorage.setTariffs(tariffsList, msg.getData().getInt("version"));
							tariffsList.clear();
						}
					}
					break;

				// A missing key yields -1 for either rule.
				case HANDLER_TAXIMETER_SOUND_PLAY_RULES:
					if (msg.getData() != null) {
						Core.getTaximeterData().setStartTaximeterSoundPlayRule(msg.getData().getInt("startSoundPlayRules", -1));
						Core.getTaximeterData().setFinishTaximeterSoundPlayRule(msg.getData().getInt("finishSoundPlayRules", -1));
					}
					break;

				// Posted for MSGID_AUTH_COLLISION, which has no body.
				case HANDLER_AUTH_COLLISION:
					Core.sayAuthCollision();
					break;

				case HANDLER_BAD_VERSION:
					// 255 is the auth error code used to report a bad client version.
					Core.sayAuthError(255); // 255 - bad version
					break;

				// The array holds at most 8 positive minutes, parsed by recvMinutesTemplates.
				case HANDLER_MINUTES_TEMPLATES:
					if (msg.getData() != null)
						Orders.setMinutesTemplates(msg.getData().getIntArray("minutes"));
					break;

				case HANDLER_MSG_TEMPLATES:
					if (msg.getData() != null) {
						DrvMessages.setTemplates(msgTemplatesList, msg.getData().getInt("version"));

						// Cleared right after DrvMessages.setTemplates, so any later read of this
						// same list object sees it empty.
						msgTemplatesList.clear();
					}
					break;

				// Posted for MSGID_ALARM; wakes the alarm-delivery callback set by a screen once
				// and drops it.
				case HANDLER_ALARM:
					if (alarmDelivHandler != null) {
						alarmDelivHandler.sendEmptyMessage(0);
						alarmDelivHandler = null;
					}
					break;

				// True only when the single byte after the rush-hour command is 1.
				case HANDLER_RUSH_HOUR:
					Core.sayRushHour(msg.getData().getBoolean("on"));
					break;

				case HANDLER_CONNECTIONS_OVERFLOW:
					Core.sayAuthError(10); // на сервере переполнено количество
											// подключений
					break;

				// The read thread has already updated currentOrder; here it becomes Orders'
				// current order and is shown again.
				case HANDLER_CUR_ORDER_WAS_CHANGED:
					Orders.setCurrentOrder(currentOrder);
					Core.showCurrentOrder();
					break;

				// Like HANDLER_ORDER_ANOTHER_DRIVER, the waiting callback gets what 1 and is
				// cleared, and then Core reports the break.
				case HANDLER_CANT_GET_ORDER_CREW_ON_BREAK:
					if (orderGetedHandler != null) {
						orderGetedHandler.sendEmptyMessage(1);
						orderGetedHandler = null;
					}
					Core.sayCantGetOrderOnBreak();
					break;

				// The period in seconds is the first int of uni 56.
				case HANDLER_BLOCK_TIME:
					Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
					break;

				case HANDLER_MY_PRIOR_ORDERS_UPDATED:
					sendParkingOrdersReq(-3); // receive data about priority orders
					break;

				// Core stores the version first, so it is kept even when the version is too low
				// and the connection is closed.
				case HANDLER_PROTO_VERSION:
					if (msg.getData() != null)
						Core.setExtraProtoVersion(msg.getData().getInt("version"));
					if (msg.getData() != null) {
						// Protocol versions below 68 are not supported: the user is told and the
						// connection is closed.
						if (msg.getData().getInt("version") < 68) {
							Core.showToast(Core.getMainContext().getString(R.string.netw_alert_proto_msg));
							disconnect();
						}
					}
					break;
				// Hands over the list reference recvTermAccounts built for this message.
				case HANDLER_TERM_ACCOUNTS:
					Core.setTermAccounts(termAccounts);
					break;

				case HANDLER_ROUTE:
					// The route is handed over once and set to null; a second route message before
					// new data arrives would lock on null and throw.
					synchronized (route) {
						Orders.setRoute(route);
						route = null;
					}
					break;
				// The id is the int that follows the tariff shifts version in uni 2.
				case HANDLER_MY_TARIFF_SHIFT:
					TariffStorage.setMyTariffShiftId(msg.getData().getInt("id"));
					break;
				// The version is taken from the message; the list is locked while TariffShifts
				// takes it.
				case HANDLER_TARIFF_SHIFTS:
					if (msg.getData() != null) {
						synchronized (tariffShiftsList) {
							TariffShifts.setShifts(tariffShiftsList, msg.getData().getInt("version"));
						}
					}
					break;
				// Sent after recvMarketTariffsExtraInfo has added cities to the market tariffs.
				case HANDLER_MARKET_TARIFFS_EXTRA_INFO:
					synchronized (newFullMarketTariffsList) {
						TariffStorage.setFullMarketTariffsList(newFullMarketTariffsList);
					}
					break;
				case HANDLER_MARKET_CITY:
					// This needs currentOrder to be set already; the city is cloned so later
					// changes to marketCity do not affect the order.
					currentOrder.marketCity = marketCity.clone();
					break;
				// Core receives the notify options and both synthetic parkings before the park
				// list, inside the parkingList lock.
				case HANDLER_PARK_STATES:
					synchronized (parkingList) {
						Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
						Core.setParkingList(parkingList);
					}
					break;
				// The notification text in notifyFreeOrdersOptions was built by recvParksStates
				// before this message was posted.
				case HANDLER_SHOW_NEW_ORDER:
					Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
					Core.showNewOrdersNotification();
					break;
				// Posted only when recvFreeOrdersNotifyOptions saw at least one field change.
				case HANDLER_FREE_ORDERS_NOTIFY:
					Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
					Core.updateFreeOrdersNotifyOptionsChanged();
					break;
				// Posted for MSGID_GET_PREORDER, which carries no body.
				case HANDLER_MSG_PRE_GET:
					Core.showMessageOrderPreGet();
					break;
				case HANDLER_NEW_ZONES:
					synchronized (zones) {
						// Zones and zone paths are cleared inside the same lock after they are
						// stored, so a batch that arrives later starts from an empty list.
						if(msg.getData() != null && zones != null && Core.getTMService() != null && Core.getTMService().getZonesStorage() != null) Core.getTMService().getZonesStorage().setZones(msg.getData().getInt("version"), zones);
						zones.clear();
					}
					break;
				// The version comes from uni 92 and the paths may carry group ids from uni 126.
				case HANDLER_NEW_ZONE_PATHS:
					synchronized (zonePaths) {
						if (msg.getData() != null && zonePaths != null && Core.getTMService() != null && Core.getTMService().getZonesStorage() != null)
							Core.getTMService().getZonesStorage().setZonePaths(msg.getData().getInt("version"), zonePaths);
						zonePaths.clear();
					}
					break;
				// The time arrives as milliseconds, already converted from Unix seconds by
				// recvDriverReleaseParkAndTime.
				case HANDLER_RELEASE_PARK_ID_AND_TIME:
					if (msg.getData() != null) {
						Core.setReleaseParkIdAndTime(msg.getData().getInt("parkId"), msg.getData().getLong("time"));
					}
					break;
				// The delta in milliseconds is server time minus device time, as computed by
				// recvExtraServerTime.
				case HANDLER_EXRTA_SERVER_TIME:
					if (msg.getData() != null)
						Core.setServerTimeDelta(msg.getData().getLong("serverTimeDelta"));
					break;
				case HANDLER_DRIVER_INFO:
					if (drvInfo != null && Core.getTaximeterData() != null) {
						Core.getTaximeterData().setDrvInfo(drvInfo);
						// drvInfo is static and set to null once handed over, so later messages
						// with this id do nothing unless something sets it again.
						drvInfo = null;
					}
					break;
				// Cleared only when the service storage accepted it; otherwise the list stays
				// until the next message.
				case HANDLER_ORDER_PARAMS:
					if (msg.getData() != null && orderParamList != null && Core.getTMService() != null && Core.getTMService().getServicesStorage() != null) {
						Core.getTMService().getServicesStorage().setOrderParam(msg.getData().getInt("version"), orderParamList);
						orderParamList.clear();
					}
					break;
				// A version of -1 comes from recvMarketsExtraInfo, which changes only flags on the
				// existing list.
				case HANDLER_MARKETS:
					if (msg.getData() != null) {
						synchronized (marketsList) {
							MarketsStorage.setMarkets(marketsList, msg.getData().getInt("version"));
						}
					}
					break;
				// The Bundle from recvDriverAlarm is passed on as extras with the keys driverName,
				// driverPhone, crewCode, lat and lon.
				case HANDLER_DRIVER_ALARM:
					if (msg.getData() != null && Core.getMainContext() != null) {
						Core.getMainContext().startActivity(new Intent(Core.getMainContext(), DriverAlarmAct.class).putExtras(msg.getData()));
					}
					break;
				// False when the key is missing.
				case HANDLER_DONT_SHOW_PARKS:
					if(msg.getData() != null){
						Core.setDontShowParks(msg.getData().getBoolean("dontShowParks", false));
					}
					break;
				// The minute defaults to -1 and the flag to false when the keys are missing.
				case HANDLER_FAST_GET_ORDER_BUTTON:
					if(msg.getData() != null){
						Core.setUseFastGetOrderButton(msg.getData().getBoolean("useFastGetOrderButton", false));
						Core.setFastGetOrderButtonMinute(msg.getData().getByte("fastGetOrderButtonMinute", (byte)-1));
					}
					break;
				// Both templates were stored by recvTemplateForFreeOrder; the message itself
				// carries no data.
				case HANDLER_TEMPLATE_FOR_FREE_ORDER:
					Core.setTemplateNormalOrder(templateNormalOrder);
					Core.setTemplatePriorOrder(templatePriorOrder);
					break;
				// Core gets the list recvClientGroupsAccessSettings filled, under that list's
				// lock.
				case HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS:
					synchronized (clientNameAccess) {
						Core.setClientNameAccess(clientNameAccess);
					}
					break;
				// Defaults of false and 0 apply to any key that is missing.
				case HANDLER_AT_PLACE_BUTTON_SETTINGS:
					if(msg.getData() != null) {
						Core.setUseEnableButtonAtPlaceInTime(msg.getData().getBoolean("useEnableButtonAtPlaceInTime", false));
						Core.setEnableButtonAtPlaceInTime(msg.getData().getInt("enableButtonAtPlaceInTime", 0));
						Core.setUseEnableButtonAtPlaceInRadius(msg.getData().getBoolean("useEnableButtonAtPlaceInRadius", false));
						Core.setEnableButtonAtPlaceInRadius(msg.getData().getInt("enableButtonAtPlaceInRadius", 0));
					}
					break;
				case HANDLER_SOUNDS_ONLY_VERSION:
					// The sound list is checked only when the server's sound version differs from
					// the stored one; the new version is saved by message 84.
					if(msg.getData() != null && msg.getData().getInt("version", 0) != SoundStorage.getVersionSound()) {
						synchronized (soundList) {
							SoundStorage.checkSoundsList(soundList);
						}
					}
					break;
				// Posted after a full sound download, so the new version is saved only once the
				// bodies have been handed to the save task.
				case HANDLER_SOUNDS_SAVE_VERSION:
					if(msg.getData() != null) SoundStorage.setVersionSound(msg.getData().getInt("version", 0));
					break;
				// The version defaults to 0 when the key is missing.
				case HANDLER_SOUND_PLAY_RULES:
					if(msg.getData() != null) {
						synchronized (soundPlayRuleList) {
							SoundStorage.setSoundPlayRuleList(msg.getData().getInt("version", 0), soundPlayRuleList);
						}
					}
					break;
				// Posted for uni 121, which has no body; this path can only turn the option on.
				case HANDLER_USE_START_WAITING_ORDER_STATE:
					Core.setUseStartWaitingOrderState(true);
					break;
				case HANDLER_START_WAITING:
					// Nothing is done without a current order; the order id is
					// compared with both the current order and the taximeter's order.
					if(msg.getData() != null && Orders.getCurrentOrder() != null && (msg.getData().getInt("orderId", 0) == Orders.getCurrentOrder().id || msg.getData().getInt("orderId", 0) == Core.getTaximeterData().getOrderData().getId())) {
						Orders.getCurrentOrder().needStartWaiting = Core.isUseStartWaitingOrderState();
					}
					break;
				// Passes the array recvOrderFilters built; it is null if no filters have been
				// parsed yet.
				case HANDLER_ORDER_FILTERS:
					OrderFilterStorage.setAllowedOrderFilters(orderFilters);
					break;
				// Priority use is turned on here and turned off again by every properties reply in
				// recvProperties.
				case HANDLER_PRIORITY:
					if(msg.getData() != null) {
						Core.setUsePriority(true);
						Core.setStaticPriority(msg.getData().getInt("staticPriority", 0));
						Core.setDynPriority(msg.getData().getInt("dynPriority", 0));
						Core.setCommonPriority(msg.getData().getInt("commonPriority", 0));
					}
					break;
				// Both flags default to false when missing.
				case HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE:
					if(msg.getData() != null) {
						Core.setShowOtherCrewsPriority(msg.getData().getBoolean("showOtherCrewsPriority", false));
						Core.setShowOtherCrewsState(msg.getData().getBoolean("showOtherCrewsState", false));
					}
					break;
				// The payment text from uni 133 is handed to PaymentInfoStorage.removePaymentInfo.
				case HANDLER_CONFIRM_PAYMENT:
					if(msg.getData() != null) PaymentInfoStorage.removePaymentInfo(msg.getData().getString("payment"));
					break;
				case 92: // the distribution parameters the driver may set
					DistribOrdersParamsStorage.setAllowedArray(distribOrdersParams);
					break;
				default:
					break;
				}

			}

		};
		// These fields are set after the Handler is created; a message is handled on the Handler's
		// looper thread, and the handler code expects these lists to exist.
		crewStates = new ArrayList<>();
		marketCity = new City();
		notifyFreeOrdersOptions = new NotifyFreeOrdersOptions();
		ordersWOParkParking = new ParkingItem();
		freePriorOrdersParking = new ParkingItem();
		parkingList = new ArrayList<>();
		// Starts in PARKING_ORDERS mode, so extra info that arrives before any order command is
		// matched against parkingOrders.
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;
		parkingOrders = new ArrayList<>();
		route = null;
		newsList = new ArrayList<>();
		shiftsPlanList = new ArrayList<>();
		shiftsHistList = new ArrayList<>();
		ordersHistoryList = new ArrayList<>();
		totalOrderHistorySum = 0.0F;
		ordersHistoryTime = 0;
		citiesList = new ArrayList<>();
		newFullMarketTariffsList = new ArrayList<>();
		address = "";
		msgTemplatesList = new ArrayList<>();
		ignoreNextOrderCancelDispMsg = false;
		ignoreNextOrderAnotherDriverMsg = false;
	}


	/**
	 * Double-checked locking: the first read of the volatile field skips the lock once the
	 * instance exists, and the second read inside the lock keeps two threads from both
	 * constructing one.
	 */
	public static Network getInstance()
	{
		// The local copy means the common path reads the volatile field only once.
		Network localInstance = instance;
		if(localInstance == null)
		{
			synchronized (Network.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new Network();
				}
			}
		}

		return localInstance;
	}

	/**
	 * return the network connectivity state
	 */
	public int getConnectionServerState()
	{
		return networkState;
	}

	/**
	 * true while the connection to the server is established
	 */
	public boolean isConnectionServer()
	{
		return networkState == SERVER_CONNECTED;
	}

	/**
	 * set the network connectivity state
	 */
	public void setConnectionServerState(int value)
	{
		// Calls with the current value do nothing, so repeated reports of the same state notify
		// Core and schedule the sound only once per change.
		if(networkState != value)
		{
			// Clearing the timestamp on every state change keeps the ping timeout from firing on
			// data that predates the new state.
			lastIncomingDataTime = 0;
			networkState = value;
			// Core receives the new state as the message what, 0 for connected or 1 for
			// disconnected.
			Core.networkStateUpdateHandler.sendEmptyMessage(value);
			// A negative delay setting turns the disconnect sound off; zero plays it at once. The
			// handler checks the state again when the message fires, so a reconnect within the
			// delay silences it.
			if (Preferences.getDisconnectSoundDelay() >= 0
				&& value == 1)
			{
				// The setting is in seconds; for example, a setting of 5 posts the check 5000 ms
				// later.
				int delay = Preferences.getDisconnectSoundDelay() * 1000;
				this.handlerDisconnectSound.sendEmptyMessageDelayed(0, delay);
			}
		}
	}

	private void resetTimer()
	{
		if (
			this.getConnectionServerState() == SERVER_DISCONNECTED
				&& Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.None
				&& Preferences.getIsResetDevice() && !isStopConnected)
		{
			// Counts consecutive ticks with no connection, no active order, reset enabled and no
			// stop requested; any tick that breaks these conditions starts the count over.
			disconectIncomingDataTime++;
			// The test is > 10, so Core.resetDevice first runs on the 11th qualifying tick, about
			// 33 s at the 3 s ping period, and again on every later qualifying tick because the
			// count is not cleared after it.
			if (disconectIncomingDataTime > 10)
			{
				Core.resetDevice();
			}
		}
		else
		{
			disconectIncomingDataTime = 0;
		}
	}

	/**
	 * Writes the single byte 1 whatever the connection state. When statistics are on, it registers
	 * the send with delayCounterPing so that the MSGID_PING reply can be timed.
	 */
	private synchronized boolean sendPing()
	{
		boolean retval = true;
		// A missing stream reports failure; a write error is ignored and still reports success.
		if (this.outputStream == null)
		{
			retval = false;
		}
		else
		{
			try
			{
				if (this.useDelayPingStatistics)
					this.delayCounterPing.addMsg(1);
				this.outputStream.write(1);
				this.incOutTraffic(1);
			}
			catch (IOException e)
			{
			}						
		}		
		return retval;
	}

	/**
	 * Clears the stop flag on every call, so a stopped ReadThread resumes connecting even when the
	 * thread and timers are not created again.
	 */
	public void start()
	{
		isStopConnected = false;
		// Threads and timers are started only when the second-start flag is set, and the flag is
		// cleared, so repeated calls do not start a second read thread or duplicate timers.
		if (Core.getSecondStart())
		{
			Core.setSecondStart(false);
			readThread = new ReadThread();
			readThread.start();

			// Both Handlers bind to the looper of the thread calling start(). The ping handler
			// first fires after 5 s and then every 3 s; the statistics timer first fires after 60
			// s.
			new SendPingHandler().sendEmptyMessageDelayed(0, 5000); // 5 секунд
			new DelayTimerHandler().sendEmptyMessageDelayed(0, 60000); // 60 секунд

			// проверяем, создан ли элемент, который хранит заказы, вышедшие из парка
			if (this.ordersWOParkParking != null)
			{
				// Fixed negative ids keep these synthetic parking entries apart from server
				// parking ids.
				this.ordersWOParkParking.id = -1;
				this.ordersWOParkParking.name = Core.getString(R.string.s_no_parks);
				// создаём пустой список заказов, если вышли из парка
				this.ordersWOParkParking.orders = new ParkingOrder[0];
			}
			// проверяем, создан ли элемент, который хранит предварительные заказы, свободные от парков
			if (this.freePriorOrdersParking != null)
			{
				this.freePriorOrdersParking.id = -2;
				this.freePriorOrdersParking.name = Core.getString(R.string.s_free_prior);
				// создаём пустой список предварительных, если вышли из парка
				this.freePriorOrdersParking.orders = new ParkingOrder[0];
			}
		}
	}

	public void finish()
	{
		// Interrupting does not unblock a socket read; disconnect is what makes a blocked read
		// fail.
		readThread.interrupt();
	}

	/**
	 * Shutting the input makes the read thread's blocking read return end of stream, so
	 * readOneByte throws and ReadThread closes the socket and reconnects. With no socket, the
	 * exception is ignored.
	 */
	public void disconnect()
	{
		try
		{
			tcp.shutdownInput();
		}
		catch (Exception e)
		{
		}
	}

	// send one byte
	private synchronized boolean writeOneByte(int bt)
	{
		boolean retval = true;
		// Returns false only when there is no stream; when the stream exists but the state is not
		// connected, the byte is silently dropped and true is returned.
		if (this.outputStream == null)
			retval = false;
		else if (this.getConnectionServerState() == SERVER_CONNECTED)
		{
			try
			{
				// The write runs only while connected; an IOException is swallowed and the method
				// still returns true.
				this.outputStream.write(bt);
				this.incOutTraffic(1);
			}
			catch (IOException e)
			{
			}
		}
		return retval;
	}

	// send one byte with cache
	private synchronized void writeOneByteCache(int bt)
	{
		if (mMessageBox == null)
			mMessageBox = new MessageBox();

		// Each cached message gets the next id; the same id is later sent in a type-59 header so
		// the server can acknowledge it and removeCacheMessages can drop it.
		this.countMsgId++;
		byte[] oneByte = new byte[] { (byte) bt };
		// The message is cached before any send attempt, so it is kept and resent by
		// sendCacheMessages even if the write below fails or the connection is down.
		mMessageBox.push(oneByte, this.countMsgId, 1);

		if (this.getConnectionServerState() == SERVER_CONNECTED)
		{
			try
			{
				if (this.outputStream != null)
				{
					this.outputStream.write(oneByte, 0, 1);
					// sendMsgId sends the current countMsgId, so it must follow the increment
					// above with no other cached write in between.
					this.sendMsgId();
				}
			}
			catch (IOException e)
			{
			}
			// incOutTraffic is reached even when the write threw; its body is empty.
			this.incOutTraffic(1);
		}

	}

	private synchronized boolean writeBuffer(byte buffer[], int len)
	{
		boolean retval = false;
		// Like writeOneByte, true means a stream exists, not that the bytes were written.
		if (this.outputStream != null)
		{
			if (this.getConnectionServerState() == SERVER_CONNECTED)
			{
				try
				{
					this.outputStream.write(buffer, 0, len);
					this.incOutTraffic(len);
				}
				catch (IOException e)
				{
				}
			}
			retval = true;
		}
		return retval;
	}

	/**
	 * Like writeOneByteCache but for len bytes of a buffer. The bytes are pushed into the
	 * MessageBox under a new id for replay, and with storeOrder the finished order is saved to
	 * OrderStorage under the same id.
	 */
	private synchronized void writeBufferCache(byte bufer[], int len, boolean storeOrder,
		OrderBox ob)
	{
		if (mMessageBox == null)
			mMessageBox = new MessageBox();

		this.countMsgId++;
		mMessageBox.push(bufer, this.countMsgId, len);

		// Saving an order also sets MainAct.firstConnected, which makes the next recvProperties
		// while connected call sendSavedOrders.
		if (storeOrder && ob != null)
		{
			if(this.mOrderStorage == null)
				this.mOrderStorage = new OrderStorage(Core.getMainContext());
			
			// The message id is linked to the stored order so that an acknowledgement of this id
			// also removes the saved order.
			this.mOrderStorage.addNewMsgId(this.countMsgId);
			ob.setOrderMsgId(this.countMsgId);
			// если border, то хотя бы генерим для неё orderId
			if(ob.isBorder() && ob.getOrderId() == -1)
				ob.setOrderId(this.mOrderStorage.genBorderId());
			// сохраняем заказ
			mOrderStorage.saveOrder(ob);			
			// устанавливаем первый коннект в MainAct
			MainAct.firstConnected = true;
		}

		// The message is cached and any order saved first; it is sent only while connected, so
		// offline it waits in the cache until sendCacheMessages.
		if (this.getConnectionServerState() == SERVER_CONNECTED)
		{
			try
			{
				if (this.outputStream != null)
				{
					this.outputStream.write(bufer, 0, len);
					// The id header follows the body at once, carrying countMsgId, which is the id
					// just assigned as long as no other cached write ran in between.
					Network.getInstance().sendMsgId();
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
			}
			this.incOutTraffic(len);
		}
	}

	/**
	 * Reports only that an active network exists, not that the server can be reached. It reads the
	 * ConnectivityManager from Core's main context.
	 */
	public static boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) Core.getMainContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null);
	}

	// посылаем кеш сообщений на сервер
	private synchronized void sendCacheMessages()
	{
		if (!this.mMessageBox.isEmpty())
		{
			// Messages are resent in cache order, each followed by a type-59 header carrying its
			// original id rather than a new one.
			for (int i = 0; i < mMessageBox.getSize(); i++)
			{
				MessageBox.CacheMessage cmsg = mMessageBox.get(i);
				
				byte[] msgBuf = cmsg.body;

				// то, что собственно отсылается из кеша
				try
				{
					this.outputStream.write(msgBuf, 0, msgBuf.length);

					
					// Eleven bytes hold the 7-byte unified header returned by prepareUniMsgHead
					// plus the 4-byte message id.
					byte[] idBuffer = new byte[11];
					int offset = 0;

					// id отправленного сообщения
					offset = prepareUniMsgHead(idBuffer, offset,
						(short) 59, 4);
					Utils.IntToBytea(idBuffer, offset, cmsg.id);
					offset += 4;

					this.outputStream.write(idBuffer, 0, offset);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Only the body length is counted, not the 11 id bytes.
				this.incOutTraffic(msgBuf.length);
			}
		}
	}

	/**
	 * Called with the id from a uni-59 reply. It deletes the saved orders bound to that id, then
	 * the cached message itself; with an empty cache nothing happens.
	 */
	private void removeCacheMessages(int pMsgId)
	{
		if (mMessageBox != null && !mMessageBox.isEmpty())
		{
			// прежде всего удаляем все поля order-а
			if(this.mOrderStorage != null &&
				this.mOrderStorage.msgIdExists(pMsgId))
			{
				ArrayList<OrderBox> obArray = 
					this.mOrderStorage.loadOrders();
				if(obArray != null)
				{
					// Every stored order with this message id is removed, not just the first
					// match.
					for(int i = 0; i < obArray.size(); i++)
					{
						OrderBox ob = obArray.get(i);
						if(ob.getOrderMsgId() == pMsgId)
						{
							this.mOrderStorage.removeOrder(ob.getOrderId(), ob.isBorder());
							this.mOrderStorage.removeMsgId(pMsgId);
						}
					}
				}
			}			
			// далее удаляем само сообщение
			mMessageBox.removeMsg(pMsgId);
		}
	}
	
	// посылка сохраненных заказов на сервер
	private void sendSavedOrders()
	{
		// Uses a separate OrderStorage over the main context to load the orders; mOrderStorage is
		// consulted only for message ids still live in the cache.
		OrderStorage orderStorage = new OrderStorage(Core.getMainContext());
		ArrayList<OrderBox> orders = orderStorage.loadOrders();
		
		if (orders != null &&
			orders.size() > 0)
		{
			// Orders are sorted by their natural ordering before resending.
			Collections.sort(orders);
			for (int i = 0; i < orders.size(); i++)
			{
				// Orders whose message id is still in the live cache are skipped, since
				// sendCacheMessages already resends them.
				if(mOrderStorage == null ||
					!mOrderStorage.msgIdExists(orders.get(i).getOrderMsgId()))
				{
					if(orders.get(i).isBorder())
					{
						// A border order is sent as a start message followed by its terminate
						// message.
						Network.getInstance().sendStartBorderOrder(orders.get(i).getBorderTariff());
						Network.getInstance().sendTerminateBorder(orders.get(i));
					}
					else
						Network.getInstance().sendTerminateOrder(orders.get(i));
				}
			}
		}
	}

	/**
	 * Sends uni 59 carrying the current countMsgId. It does nothing without a stream or while
	 * disconnected, and a write error is logged here.
	 */
	private synchronized void sendMsgId() throws IOException
	{
		if (this.outputStream != null)
		{
			if (this.getConnectionServerState() == SERVER_CONNECTED)
			{
				byte[] idBuffer = new byte[11];
				int offset = 0;

				offset = prepareUniMsgHead(idBuffer, offset,
					(short) 59, 4);
				Utils.IntToBytea(idBuffer, offset, countMsgId);
				offset += 4;

				try
				{
					this.outputStream.write(idBuffer, 0, offset);
				}
				catch (IOException e)
				{
					Logger.error(e);
				}
			}
		}
	}

	/**
	 * Send the hello byte.
	 */
	public void sendHello()
	{
		// Goes through writeOneByte, so the byte 120 is dropped unless the state is connected.
		writeOneByte(120);
	}

	public void setLongReconnectPause(boolean value)
	{
		this.longReconnectPause = value;
	}

	/**
	 * Only sets the flag. An open connection stays up until it drops, and then ReadThread idles
	 * instead of reconnecting.
	 */
	public void stop()
	{
		isStopConnected = true;
	}

	/**
	 * @return byte
	 * @throws IOException
	 */
	private int readOneByte() throws IOException
	{
		// Every byte read refreshes lastIncomingDataTime, which SendPingHandler compares with
		// socketDisconnectTimeout. End of stream (-1), as after disconnect, becomes an IOException
		// that ends readThreadProc.
		int r;
		if (inputStream == null)
			throw new IOException("readOneByte " + 
					Core.getMainContext().getString(R.string.log_io_n));
		else
		{
			r = inputStream.read();
			if (r == -1)
				throw new IOException("readOneByte " + 
						Core.getMainContext().getString(R.string.log_io_r1));
			else
			{
				this.lastIncomingDataTime = SystemClock.uptimeMillis();
				this.incInTraffic(1);
			}
		}		
		return r;
	}

	/**
	 * Reads exactly count bytes into buffer.
	 * 
	 * @throws IOException
	 */
	private void readBuffer(byte[] buffer, int count) throws IOException
	{
		if (inputStream == null)
			throw new IOException("readBuffer " + 
					Core.getMainContext().getString(R.string.log_io_n));

		// A single read may return fewer than count bytes; the loop below keeps reading until
		// exactly count bytes are in buffer, so callers can parse fixed-size fields without
		// checking lengths.
		int got = inputStream.read(buffer, 0, count);
		// A count of 0 returns at once: read returns 0, left is 0 and the loop is skipped.
		if (got == -1)
			throw new IOException("readBuffer " + 
					Core.getMainContext().getString(R.string.log_io_r1));
		else
		{
			this.lastIncomingDataTime = SystemClock.uptimeMillis();
		}


		// Example: count 10, first read returns 4, so left is 6 and the loop asks for 6 more bytes
		// at offset 4.
		int left = count - got;

		while (left > 0)
		{
			int r = inputStream.read(buffer, got, left);
			if (r == -1)
				throw new IOException(
						Core.getMainContext().getString(R.string.log_io_r1));

			// Every partial read refreshes the last-data timestamp, so a slow but live transfer
			// does not trip the ping timeout.
			this.lastIncomingDataTime = SystemClock.uptimeMillis();

			got += r;
			left = count - got;
		}
		// Traffic is counted once for the whole block, only after all count bytes have arrived.
		this.incInTraffic(count);
	}

	/**
	 * Each case must consume exactly the bytes of its message, because the next byte read is taken
	 * as the next command. The loop runs until an IOException, which is logged, and then
	 * ReadThread closes the socket.
	 */
	void readThreadProc()
	{
		try
		{
			while (true)
			{
				int cmd = readOneByte();
				switch (cmd)
				{
					case Consts.MSGID_NO_ORDER_AFTER_AUTH:
						this.recvNoOrderAfterAuth();
						break;
					case Consts.MSGID_ORDER_CITYRANGE_REQ:
						this.recvOldCityRanges();
						break;
					case Consts.MSGID_ORDER_ACCEPTED:
						this.recvOrderAccepted();
						break;
					// The ping reply has no body, so only the statistics counter is touched.
					case Consts.MSGID_PING:
						// ping
						if (this.useDelayPingStatistics)
							this.delayCounterPing.confirmMsg(1);
						break;
					case Consts.MSGID_ATPLACE:
						Logger.debug(cmd + " MSGID_ATPLACE");
						this.sendDataHandler(HANDLER_ATPLACE, null);
						break;
					case Consts.MSGID_CLIENT_ABSENT:
						Logger.debug(cmd + " MSGID_CLIENT_ABSENT");						
						this.sendDataHandler(HANDLER_CLIENT_ABSENT, null);
						break;
					case Consts.MSGID_INSIDE:
						Logger.debug(cmd + " MSGID_INSIDE");
						this.sendDataHandler(HANDLER_INSIDE, null);
						break;
					case Consts.MSGID_ORDER_CANCEL_DIS:
						this.recvOrderCancelDisp();
						break;
					case Consts.MSGID_ORDER_DRIVER_CONFIRMED:
						this.recvOrderConfirmed();
						break;
					case Consts.MSGID_CONNECTIONS_OVERFLOW:
						this.sendDataHandler(HANDLER_CONNECTIONS_OVERFLOW, null);
						break;
					case Consts.MSGID_GET_ORDER:
						this.recvGetOrder();
						break;
					case Consts.MSGID_ORDER_CANCEL_DRV:
						this.recvOrderCancelDriver();
						break;
					case Consts.MSGID_ORDER_TERMINATE:
						Logger.debug(cmd + " MSGID_ORDER_TERMINATE");
						this.sendDataHandler(HANDLER_ORDER_TERMINATE, null);
						break;
					case Consts.MSGID_MESSAGE:
						this.recvMessage();
						break;
					case Consts.MSGID_ONLINE:
						this.sendDataHandler(HANDLER_ONLINE, null);
						break;
					case Consts.MSGID_MESSAGE_DELIV:
						this.sendDataHandler(HANDLER_MESSAGE_DELIV, null);
						break;
					case Consts.MSGID_GET_PREORDER:
						this.sendDataHandler(HANDLER_MSG_PRE_GET, null);
						break;
					case Consts.MSGID_ALARM:
						this.sendDataHandler(HANDLER_ALARM, null);
						break;
					case Consts.MSGID_AUTH_COLLISION:
						this.sendDataHandler(HANDLER_AUTH_COLLISION, null);
						break;
					case Consts.MSGID_ORDER_TARIFF_REQ:
						this.recvOrderTariffs();
						break;
					case Consts.MSGID_ORDER_ANOTHER_DRIVER:
						Logger.debug(cmd + " MSGID_ORDER_ANOTHER_DRIVER");
						this.recvOrderAnotherDriver();
						break;
					case Consts.MSGID_ORDER_ROUTE:
						this.recvOrderRoute();
						break;
					case Consts.MSGID_UNI_MESSAGE:
						this.recvUniMessage();
						break;
					case Consts.MSGID_PROPERTIES:
						this.recvProperties();						
						break;
					case Consts.MSGID_OFFLINE:
						this.sendDataHandler(HANDLER_OFFLINE, null);
						break;
					// эти сообщения игнорируются
					case Consts.MSGID_AUTH:
					case Consts.MSGID_BORDER_ORDER:
						break;
					case Consts.MSGID_GET_BALANCE:
						this.recvBalance();
						break;
					case Consts.MSGID_RUSH_HOUR:
						this.recvRushHour();
						break;	
					case Consts.MSGID_PARK_REG:
						this.recvParkingRegister();
						break;
					case Consts.MSGID_PARK_POSITION:
						this.recvParkPosition();
						break;
					case Consts.MSGID_PARK_INFO:
						this.recvParkCars();
						break;
					case Consts.MSGID_PARKLIST:
						this.recvParksList();
						break;
					case Consts.MSGID_PARK_ORDERS:
						this.recvParkingOrders();
						break;
					case Consts.MSGID_ORDER_INCOMING:
						this.recvIncomingOrder();
						break;					
					// Both version commands report a bad version and read no body.
					case Consts.MSGID_SOFTWARE_VERSION:
					case Consts.MSGID_PROTO_VERSION:						
						this.sendDataHandler(HANDLER_BAD_VERSION, null);
						break;

					// An unknown command byte means the stream position can no longer be trusted,
					// so the connection is dropped rather than guessing the message length.
					default:
						// The loop goes on after disconnect; the next read meets end of stream and
						// throws, which ends it.
						Logger.error("readThreadProc unknown message: " + cmd);						
						// force disconnect
						disconnect();
				}
			}
		}
		catch (IOException e)
		{
			Logger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bytes 0, 3 and 0, then the app version converted by Utils.stringVersionToHex as a
	 * 4-byte int: 7 bytes in all, sent only while connected.
	 */
	private void sendVersion()
	{
		int offset = 0;
		this.outBuffer[offset++] = 0x00; 
		this.outBuffer[offset++] = 3;
		this.outBuffer[offset++] = 0x00;
		
		Utils.IntToBytea(this.outBuffer, offset, 
				Utils.stringVersionToHex(
						Core.getMainContext().getString(R.string.app_version)));
		offset += 4;
		
		this.writeBuffer(this.outBuffer, offset);
	}

	/**
	 * Byte 5 followed by the short 0x0300, 3 bytes.
	 */
	private void sendProtoVersion()
	{
		int offset = 0;
		this.outBuffer[offset++] = 5;
		
		Utils.ShortToBytea(this.outBuffer, offset,
				0x0300);
		offset += 2;
		this.writeBuffer(this.outBuffer, offset);
	}

	/**
	 * Unified message 1 carrying the int 95. The server's own extra version arrives in uni 1 and
	 * is checked against 68 in handler case 58.
	 */
	private void sendExtraProtoVersion()
	{
		int offset = 0;

		offset = prepareUniMsgHead(outBuffer, offset, (short) 1,
			4);
		Utils.IntToBytea(outBuffer, offset, 95);
		offset += 4;

		this.writeBuffer(this.outBuffer, offset);
	}

	private void sendAuth()
	{
		int offset = 0;

		// The car id message is sent only when a car id is set, and always ahead of the login
		// message.
		if (carId != 0)
		{
			// offset starts at 0 and prepareUniMsgHead returns 7, so the car id lands at bytes 7
			// to 10 and 11 bytes go out.
			offset += prepareUniMsgHead(outBuffer, offset, (short) 72,
					4);
			
			Utils.IntToBytea(outBuffer, offset, carId);
			offset += 4;
			this.writeBuffer(this.outBuffer, offset);
		}

		
		
		// The offset is reset because the login message reuses outBuffer from the start.
		offset = 0;
		// The login message is byte 4, login and passHash: 9 bytes.
		outBuffer[offset++] = 4;
		Utils.IntToBytea(this.outBuffer, offset, login);
		offset += 4;
		Utils.IntToBytea(this.outBuffer, offset, passHash);
		offset += 4;
		this.writeBuffer(this.outBuffer, offset);
	}

	private void adjustInBuffer(int newsize)
	{
		// The buffer only grows; existing contents are copied so partially parsed data survives
		// the resize.
		if (inBuffer.length < newsize)
		{
			byte [] newBuf = new byte[newsize];
			//copy old buffer contents
			System.arraycopy(inBuffer, 0, newBuf, 0, inBuffer.length);
			inBuffer = newBuf;
		}
	}

    /**
     * Reads the 6-byte header, grows inBuffer to the body size and reads the whole body. Every uni
     * parser therefore works on a complete body at offset 0 and reads nothing more from the
     * stream.
     */
    private void recvUniMessage() throws IOException {
        // Читаем заголовок: код сообщения (2b) и размер (4b)
        readBuffer(inBuffer, 6);

        int buffIndx = 0;
        int headID = Utils.ByteaToShort(inBuffer, buffIndx);
        buffIndx += 2;
        int packetsize = Utils.ByteaToInt(inBuffer, buffIndx);
        adjustInBuffer(packetsize);
        readBuffer(inBuffer, packetsize);
        // Определяем, что пришло
        int i = 0;

        switch (headID) {
            // Only the first two body bytes are used, as the server's extra protocol version.
            case 1: {
                Bundle b = new Bundle();
                b.putInt("version", Utils.ByteaToShort(inBuffer, 0));
                sendDataHandler(HANDLER_PROTO_VERSION, b);
                break;
            }
            case 2:
                recvTariffShiftsVersion();
                break;
            case 4:
                recvOrderExtraInfoList1();
                break;
            case 5:
                recvExtraDriverInfo();
                break;
            case 11:
                recvExtraPhoneAccess();
                break;
            case 12:
                recvResendChangedOrder();
                break;
            case 13:
                recvExtraShiftsPlan();
                break;
            case 14:
                recvExtraBuyShift();
                break;
            case 15:
                recvExtraShiftHistory();
                break;
            case 16:
                recvExtraSellShift();
                break;
            // A nonzero first byte turns automatic taximeter start on.
            case 19:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setAutoStartTaximeter(inBuffer[0] != 0);
                break;
            case 20:
                recvOrderExtraInfoList2();
                break;
            case 22:
                recvTaximeterOptions();
                break;
            case 23:
                recvExtraUseShifts();
                break;
            case 24:
                recvOrderExtraInfoList3();
                break;
            case 26: {
                Bundle b = new Bundle();
                b.putInt("code", inBuffer[0]);
                sendDataHandler(HANDLER_AUTH_ERROR, b);
                break;
            }
            case 27:
                recvExtraShiftsPlanExtraInfo();
                break;
            case 28:
                recvExtraShiftsHistoryExtraInfo();
                break;
            case 29:
                Core.clientNameAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 30:
                recvCrewStates();
                break;
            case 31:
                recvCurCrewState();
                break;
            case 32:
                recvOrderExtraInfoList4();
                break;
            case 33:
                recvExtraBorderCrewState();
                break;
            case 36:
                recvTermAccounts();
                break;
            case 37:
                recvOrderExtraInfoList5();
                break;
            case 41:
                recvOrdersHistory();
                break;
            case 42:
                recvAllowCancelPriorOrder();
                break;
            case 43:
                recvPriorOrderCancelDrv();
                break;
            case 44:
                recvCantGetOrderCrewOnBreak();
                break;
            case 45:
                recvMessageTemplates();
                break;
            case 46:
                recvOrderExtraInfoList6();
                break;
            case 48:
                recvAllowOrdersHistory();
                break;
            case 49:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setKoefGPSWayCorrection(Utils.ByteaToFloat(inBuffer, 0));
                break;
            case 50:
                recvAllCitiesInfo();
                break;
            case 51:
                // The server gives seconds; for example, 20 becomes a 20000 ms silence limit for
                // SendPingHandler.
                socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, 0) * 1000;
                break;
            case 52:
                recvExtraNewsList();
                break;
            case 53:
                recvExtraNewsItem();
                break;
            case 56:
                recvBlockTime();
                break;
            case 57:
                recvOrderFinishedByDisp();
                break;
            case 58:
                recvMinutesTemplates();
                break;
            // An id of 0 is ignored; any other id is removed from the cache together with its
            // saved orders.
            case 59: {
                int messageID = Utils.ByteaToInt(inBuffer, i);
                if (messageID != 0)
                    removeCacheMessages(messageID);
                break;
            }
            case 60:
                // A zero byte allows refusal after confirmation; any other value forbids it.
                Orders.setEnableRefuseAfterConfirm(inBuffer[0] == 0);
                break;
            case 61:
                recvOrderExtraInfoList7();
                break;
            case 62:
                sendDataHandler(HANDLER_MY_PRIOR_ORDERS_UPDATED, null);
                break;
            case 63:
                recvOrderExtraInfoList8();
                break;
            case 66:
                recvExtraServerTime();
                break;
            case 68:
                recvTariffs();
                break;
            case 69:
                recvOrderExtraInfoList9();
                break;
            case 70:
                recvOrdersHistory2();
                break;
            case 71:
                Core.tariffAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 73:
                Core.paymentTypeAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            // The first byte sets taximeter use and the second the hand-sum restriction; a value
            // of exactly 1 means true.
            case 80:
                if (Core.getTaximeterData() != null) {
                    TaximeterData taximeterData = Core.getTMService().getTaximeterData();
                    taximeterData.setUseTaximeter(inBuffer[i++] == 1);
                }
                Core.getTaximeterData().setHandSumLessRestrict(inBuffer[i++] == 1);
                break;
            case 81:
                recvTariffShifts();
                break;
            case 82:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setVisibilityStopingBtn(inBuffer[i++] == 1);
                break;
            case 83:
                recvOrderExtraInfoList10();
                break;
            // Byte 0 sorts by source time, 1 by distance; other values keep the current sort.
            // return here acts like break because nothing follows the switch.
            case 84:
                switch (inBuffer[i]) {
                    case 0:
                        Orders.setOrdersSortType(Orders.OrdersSortType.BySourceTime);
                        return;
                    case 1:
                        Orders.setOrdersSortType(Orders.OrdersSortType.ByDistance);
                        return;
                    default:
                        return;
                }
            case 85:
                Orders.instance.queueOrdersCount = Utils.ByteaToInt(inBuffer, i);
                break;

            // The result is stored on Orders before the queue callback wakes, so the callback can
            // read it. The callback stays set.
            case 86:
                Orders.instance.setOrderInQueueResult = Utils.ByteaToInt(inBuffer, i);

                if (mQueueOrdersHandler != null)
                    mQueueOrdersHandler.sendEmptyMessage(0);
                break;

            case 87:
                recvGetMarketOrderReqSent();
                break;
            case 88:
                recvOrderExtraInfoList11();
                break;
            case 89:
                recvMarketTariffs();
                break;
            case 90:
                recvOrderExtraInfoList12();
                break;
            case 91:
                recvZones();
                break;
            case 92:
                recvZonePaths();
                break;
            case 93:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setVisibilityPausingBtn(inBuffer[i++] == 1);
                break;
            case 94:
                Core.setUseDriverRelease(inBuffer[i] == 1);
                break;
            case 95:
                recvDriverReleaseParkAndTime();
                break;
            case 96:
                recvMarketTariffsExtraInfo();
                break;
            case 97:
                recvOrderMarketCity();
                break;
            case 98:
                recvParksStates();
                break;
            case 99:
                recvFreeOrdersNotifyOptions();
                break;
            case 100:
                recvCrewInfo();
                break;
            case 101:
                recvOrderParams();
                break;
            case 102:
                recvOrderExtraInfoList13();
                break;
            case 104:
                recvOrderExtraInfoList14();
                break;
            case 106:
                recvMarkets();
                break;
            case 107:
                recvDriverAlarm();
                break;
            case 108:
                recvOrderExtraInfoList15();
                break;
            case 110:
                recvDontShowParks();
                break;
            case 111:
                recvFastGetOrderButton();
                break;
            case 112:
                recvTemplateForFreeOrder();
                break;
            case 113:
                recvClientGroupsAccessSettings();
                break;
            case 114:
                recvOrderExtraInfoList16();
                break;
            case 115:
                recvMarketsExtraInfo();
                break;
            case 117:
                recvAtPlaceButtonSetting();
                break;
            case 118:
                recvTaximetrSoundPlayRules();
                break;
            case 119:
                recvSounds();
                break;
            case 120:
                recvSoundPlayRules();
                break;
            case 121: {
                sendDataHandler(HANDLER_USE_START_WAITING_ORDER_STATE, null);
                break;
            }

            // The order id is handed on; handler case 87 compares it with both the current order
            // and the taximeter's order.
            case 122: {
                int orderId = Utils.ByteaToInt(inBuffer, i);
                Bundle b = new Bundle();
                b.putInt("orderId", orderId);
                sendDataHandler(HANDLER_START_WAITING, b);
            }
            break;

            case 123:
                recvStatisticsOptions();
                break;
            case 125:
                recvOrderFilters();
                break;
            case 147:
                recvDistribOrdersParams();
                break;
            case 150:
                recvCombinedOrders();
                break;
            case 126:
                recvZonePathsGroups();
                break;
            // Three ints at offsets 0, 4 and 8 are the static, dynamic and common priority.
            case 128: {
                int staticPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                int dynPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                int commonPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                Bundle b = new Bundle();
                b.putInt("staticPriority", staticPriority);
                b.putInt("dynPriority", dynPriority);
                b.putInt("commonPriority", commonPriority);
                sendDataHandler(HANDLER_PRIORITY, b);
                break;
            }
            case 129:
                recvParkCarsExtraInfo();
                break;
            case 130:
                recvShowOtherCrewsPriorityAndState();
                break;
            case 131:
                Core.commentAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 132:
                Core.canConnectClientAndDriver = inBuffer[i] == 1;
                break;
            case 133:
                recvConfirmPayment();
                break;
            case 134:
                Core.canReplenishBalanceBankCard = inBuffer[i] == 1;
                break;
            case 135:
                recvOrderExtraInfoList17();
                break;
            // Two access bytes in order: the UDS name access, then the prize access.
            case 137:
                Core.udsNameAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                Core.prizeAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                break;
            case 138:
                Core.customerAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                break;
            default:
                break;
        }
    }

    /**
     * Uni 87: clears the taximeter's order state and currentOrder on the read thread, then wakes
     * the market-order callback if one is set; the callback stays for later replies.
     */
    private void recvGetMarketOrderReqSent() {
        // Очищаем состояние заказа
        Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
        currentOrder = null;

        if (mMarketOrderHandler != null)
            mMarketOrderHandler.sendEmptyMessage(0);
    }

    public void setMarketOrderHandler(Handler h) {
        mMarketOrderHandler = h;
    }

    // Запрос списка бирж
    public void sendMarketsReq() {
        // Body-less uni 106 through the cache. Any exception is logged and drops the connection.
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 106, 0);
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            Logger.error(E);
            disconnect();
        }
    }

    /**
     * Body-less uni 89 through the cache; the reply is parsed by recvMarketTariffs.
     */
    public void sendMarketTariffsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 89, 0);
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            Logger.error(E);
            disconnect();
        }
    }

    // Запрос зон
    public void sendZonesReq() {
        // Body-less uni 91 through the cache; recvZones handles the reply.
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 91, 0);

            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            disconnect();
            Logger.error(E);
        }
    }

    // Запрос путей между зонами
    public void sendZonePathsReq() {
        // Body-less uni 92 through the cache; recvZonePaths handles the reply.
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 92, 0);

            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            disconnect();
            Logger.error(E);
        }
    }

    /**
     * Sent without caching, so a request made while offline is lost.
     */
    public void sendOrderParamsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 101, 0);

            writeBuffer(outBuffer, i);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    /**
     * Layout: short name length, short call id length, then the two strings in that order.
     */
    private void recvExtraDriverInfo() {
        int i = 0;
        short namesize = Utils.ByteaToShort(inBuffer, i);
        i += 2;
        short callidsize = Utils.ByteaToShort(inBuffer, i);
        i += 2;
        String drvname = Utils.Bytea1251ToString(inBuffer, i, namesize);
        i += namesize;
        String callid = Utils.Bytea1251ToString(inBuffer, i, callidsize);

        Message m = Message.obtain(recvDataHandler);
        m.what = HANDLER_EXTRA_DRIVER_INFO;
        Bundle b = new Bundle();
        b.putString("name", drvname);
        b.putString("code", callid);
        m.setData(b);
        recvDataHandler.sendMessage(m);
    }

    /**
     * Uni 86 carrying the order id, cached. The result comes back as uni 86 and is stored on
     * Orders.
     */
    public void sendSetOrderInQueue(OrderListItem oi) {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 86, 4);
            Utils.IntToBytea(outBuffer, i, oi.id);
            i += 4;
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Запрос на получение заказа из очереди
    public void sendGetOrderInQueue(int orderId) {
        // Uni 151 with the order id, cached.
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 151, 4);
            Utils.IntToBytea(outBuffer, i, orderId);
            i += 4;
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Подтверждение получения заказа из очереди
    public void sendConfirmOrderInQueue(int orderId) {
        // Uni 152 with the order id, cached.
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 152, 4);
            Utils.IntToBytea(outBuffer, i, orderId);
            i += 4;
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the unified header by hand: byte 43, short 30, int body size 0. That is the same 7
     * bytes prepareUniMsgHead would write. Not cached.
     */
    private void sendCrewStatesReq() {
        int i = 0;
        // Посылаем запрос на список доступных статусов через унифицированное сообщение
        outBuffer[i] = 43;
        i++;

        Utils.ShortToBytea(outBuffer, i, (short) 30);
        i += 2;
        Utils.IntToBytea(outBuffer, i, 0);
        i += 4;

        writeBuffer(outBuffer, i);
    }

    /**
     * Layout: int version, int count, then for each state an int id, a system-state byte, an int
     * name length, the name and a canSet byte.
     */
    private void recvCrewStates() {
        int i = 0;
        // Принимаем список доступных статусов
        int version = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        int count = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        if (count == 0) {
            // Если ничего не приходит, значит, статусы только для чтения
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_CHECK_CREW_STATES;

            Bundle b = new Bundle();
            b.putInt("version", version);
            m.setData(b);

            recvDataHandler.sendMessage(m);
        } else {
            // Filled in place, and the same list object is passed on by handler case 10.
            crewStates.clear();

            for (int j = 0; j < count; j++) {
                CrewState cs = new CrewState();

                cs.id = Utils.ByteaToInt(inBuffer, i);
                i += 4;

                cs.systemState = inBuffer[i];
                i++;

                int sz = Utils.ByteaToInt(inBuffer, i);
                i += 4;

                cs.name = Utils.Bytea1251ToString(inBuffer, i, sz);
                i += sz;

                cs.canSet = inBuffer[i] == 0 ? false : true;
                i++;

                crewStates.add(cs);
            }

            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(HANDLER_CREW_STATES, b);
        }
    }

    // Принимаем текущий статус
    private void recvCurCrewState() {
        // The state id is the first int of uni 31.
        int i = 0;
        int stateid = Utils.ByteaToInt(inBuffer, i);

        Message m = Message.obtain(recvDataHandler);
        m.what = HANDLER_CUR_CREW_STATE;

        Bundle b = new Bundle();
        b.putInt("stateid", stateid);
        m.setData(b);

        recvDataHandler.sendMessage(m);
    }

    // Принимаем особый статус
    private void recvExtraBorderCrewState() {
        int i = 0;
        int stateid = Utils.ByteaToInt(inBuffer, i);

        Message m = Message.obtain(recvDataHandler);
        m.what = HANDLER_BORDER_CREW_STATE;

        Bundle b = new Bundle();
        b.putInt("stateid", stateid);
        m.setData(b);

        recvDataHandler.sendMessage(m);
    }

    /**
     * Layout: order id, city id, name length, name, point count, then a lat/lon float pair per
     * point. The values go into the shared marketCity, which handler case 64 clones into
     * currentOrder.
     */
    private void recvOrderMarketCity() {
        int i = 0;
        int orderId = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        if (currentOrder != null && (currentOrder == null || orderId == currentOrder.id)) {
            marketCity.id = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            int propsize = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            marketCity.name = Utils.Bytea1251ToString(inBuffer, i, propsize);
            i += propsize;

            int count = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            marketCity.points.clear();

            for (int j = 0; j < count; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, i);
                i += 4;

                mp.lon = Utils.ByteaToFloat(inBuffer, i);
                i += 4;

                marketCity.points.add(mp);
            }

            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_MARKET_CITY;
            recvDataHandler.sendMessage(m);
        } else {
            Logger.error("ERROR: wrong order (orderId = " + orderId + ")");
        }
    }

    /**
     * Layout: three flag bytes, two int periods and two more flag bytes, 15 bytes in all; a byte
     * counts as true only when it is exactly 1.
     */
    private void recvFreeOrdersNotifyOptions() {
        int i = 0;

        boolean newUseFreeOrdersNotification = (inBuffer[i] == 0x01);
        i++;
        boolean newFreeCurOrdersNotify = (inBuffer[i] == 0x01);
        i++;
        boolean newFreePriorOrdersNotify = (inBuffer[i] == 0x01);
        i++;
        int newFreeCurOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, i);
        i += 4;
        int newFreePriorOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, i);
        i += 4;
        boolean newNotifyFreeCurOrdersIfOnOrder = (inBuffer[i] == 0x01);
        i++;
        boolean newNotifyFreePriorOrdersIfOnOrder = (inBuffer[i] == 0x01);
        i++;

        // Posting only on a change keeps Core from being notified again by an identical options
        // message.
        if ((notifyFreeOrdersOptions.useFreeOrdersNotification != newUseFreeOrdersNotification)
                || (notifyFreeOrdersOptions.freeCurOrdersNotify != newFreeCurOrdersNotify)
                || (notifyFreeOrdersOptions.freePriorOrdersNotify != newFreePriorOrdersNotify)
                || (notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod != newFreeCurOrdersNotifyPeriod)
                || (notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod != newFreePriorOrdersNotifyPeriod)
                || (notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder != newNotifyFreeCurOrdersIfOnOrder)
                || (notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder != newNotifyFreePriorOrdersIfOnOrder)) {
            notifyFreeOrdersOptions.useFreeOrdersNotification = newUseFreeOrdersNotification;
            notifyFreeOrdersOptions.freeCurOrdersNotify = newFreeCurOrdersNotify;
            notifyFreeOrdersOptions.freePriorOrdersNotify = newFreePriorOrdersNotify;
            notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod = newFreeCurOrdersNotifyPeriod;
            notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod = newFreePriorOrdersNotifyPeriod;
            notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder = newNotifyFreeCurOrdersIfOnOrder;
            notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder = newNotifyFreePriorOrdersIfOnOrder;

            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_FREE_ORDERS_NOTIFY;
            recvDataHandler.sendMessage(m);
        }
    }

	/* Properties */
	private void recvProperties() throws IOException
	{
		// The properties are read field by field straight from the stream: driver states, GPS
		// period, tariff version, city range version, amount rule, two access bytes, tariff id and
		// the dispatch phone. A missing service throws, which ends the read loop so the connection
		// starts over.
		if (Core.getTMService() == null)
		{
			throw new IOException("not TMServices, need reload");
		}
		
		// состояния водителя
		readBuffer(inBuffer, 4);
		int drvStates = Utils.ByteaToInt(inBuffer, 0);
		// Values 0 to 3 map to None, AtPlace, InCar and All; any other value leaves
		// Core.driverStates unchanged.
		switch (drvStates)
		{
		case 0:
			Core.driverStates = Enums.DriverStates.None;
			break;
		case 1:
			Core.driverStates = Enums.DriverStates.AtPlace;
			break;
		case 2:
			Core.driverStates = Enums.DriverStates.InCar;
			break;
		case 3:
			Core.driverStates = Enums.DriverStates.All;
			break;
		default:
			break;
		}
		
		if (Core.getTMService() != null)
		{
			Core.getTMService().getGPSLocationManager().setUpdateGPSTimeSec((byte) readOneByte());
		}
		
		// при расхождении версии тарифов запрашиваем их заново
		readBuffer(inBuffer, 4);
		int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
		// Tariffs are requested with body-less uni 68 when the versions differ; recvTariffs parses
		// the reply.
		if (tariffVersion != TariffStorage.getVersion())
		{
			int c = prepareUniMsgHead(outBuffer, 0, (short) 68, 0);
			writeBuffer(outBuffer, c);
		}
		
		// то же для городских диапазонов
		readBuffer(inBuffer, 4);
		int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);
		// City ranges are requested with the plain command byte 36 when the versions differ.
		if (cityRangeVersion != Core.getTMService().getCityRanges().getVersion())
		{
			writeOneByte(36);
		}
		
		// Amount rule byte: 0 Always, 1 IfZero, 2 Never; other values leave the setting unchanged.
		switch (readOneByte())
		{
		case 0:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.Always);
			}
			break;
		case 1:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.IfZero);
			}
			break;
		case 2:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.Never);
			}
			break;
		default:
			break;
		}
		
		// Each access byte is mapped through CommonAccessEnum.parseOf.
		Core.destAddrAccess = Enums.CommonAccessEnum.parseOf(readOneByte());
		Core.amountAccess = Enums.CommonAccessEnum.parseOf(readOneByte());
		
		readBuffer(inBuffer, 4);
		int tariffId = Utils.ByteaToInt(inBuffer, 0);
		
		// телефон диспетчерской
		int phonesize = readOneByte();
		readBuffer(inBuffer, phonesize);
		Core.setDispPhone(Utils.Bytea1251ToString(inBuffer, 0, phonesize));
		
		// Byte 27 is written before the cache is replayed.
		writeOneByte(27);
		
		// The cache is replayed here, after the properties reply, rather than at socket connect;
		// each cached message goes out again with its own id header.
		if (mMessageBox != null)
		{
			getInstance().sendCacheMessages();
		}
		Core.resetLastAuthErrorCode();
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PROPERTIES;
		Bundle b = new Bundle();
		b.putInt("tariffId", tariffId);
		m.setData(b);
		recvDataHandler.sendMessage(m);
		
		if (!Core.getInstance().connectionConfirmed)
		{
			Core.getInstance().connectionConfirmed = true;
		}
		
		// Saved orders are resent once per firstConnected set, and only while connected; the flag
		// is then cleared.
		if (MainAct.firstConnected && getConnectionServerState() == SERVER_CONNECTED)
		{
			getInstance().sendSavedOrders();
			MainAct.firstConnected = false;
		}
		
		// Each properties reply also resends stored payment info, asks for the driver's own prior
		// orders with park id -3, and turns priority use off until uni 128 turns it on again.
		PaymentInfoStorage.sendAllPaymentInfo();
		getInstance().sendParkingOrdersReq(-3);
		Core.setUsePriority(false);
	}
	
	/**
	 * The balance float goes only to balanceReqHandler; without one it is read and dropped. The
	 * handler is kept, so later balance replies reach it too.
	 */
	private void recvBalance() throws IOException
	{
		readBuffer(inBuffer, 4);
		float balance = Utils.ByteaToFloat(inBuffer, 0);
		
		if (balanceReqHandler != null)
		{
                Message m = Message.obtain(balanceReqHandler);
                Bundle b = new Bundle();
                b.putFloat("balance", balance);
                m.setData(b);
                balanceReqHandler.sendMessage(m);
		}
	}
	
	/**
	 * One byte follows the command; a value of exactly 1 means rush hour is on.
	 */
	private void recvRushHour() throws IOException
	{
		readBuffer(inBuffer, 1);
		Bundle b = new Bundle();
		b.putBoolean("on", inBuffer[0] == 1);
		sendDataHandler(HANDLER_RUSH_HOUR, b);
	}
	
	public void sendBalanceReq()
	{
		// A single cached byte 25, so a request made offline goes out after the next login.
		writeOneByteCache(25);
	}
	
	
	/**
	 * Empty body; the counts passed in are not kept.
	 */
	private void incInTraffic(int val)
	{
	}
	
	private void incOutTraffic(int val)
	{
	}
	
	
	/**
	 * Reads the 4-byte parking value and posts it as "parking" for handler case 6.
	 */
	private void recvParkingRegister() throws IOException
	{
		readBuffer(inBuffer, 4);
		int result = Utils.ByteaToInt(inBuffer, 0);
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARKING_REGISTER;
		Bundle b = new Bundle();
		b.putInt("parking", result);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	private void recvParkPosition() throws IOException
	{
		// позиция водителя на парковке; получение подтверждается серверу
		readBuffer(inBuffer, 2);
		// The position is a 2-byte short; byte 22 is written before the position is posted.
		int result = Utils.ByteaToShort(inBuffer, 0);
		
		writeOneByte(22);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARK_POSITION;
		Bundle b = new Bundle();
		b.putInt("position", result);
		m.setData(b);
		recvDataHandler.sendMessage(m);		
	}
	
	private void recvParksList() throws IOException
	{
		// Пришел список парковок: количество, длина наименований, затем идентификаторы
		readBuffer(inBuffer, 2);
		int countparks = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		int parksnamebufsize = Utils.ByteaToShort(inBuffer, 0);
		// Example: 30 parks need 120 bytes of ids, and the buffer grows only when that exceeds its
		// current size.
		adjustInBuffer(countparks * 4);
		readBuffer(inBuffer, countparks * 4);
		
		List<ParkingItem> newParkingList = new ArrayList<>();
		for (int i = 0; i < countparks; i++)
		{
			ParkingItem item = new ParkingItem();
			item.id = Utils.ByteaToInt(inBuffer, i*4);
			item.carsCount = 0;
			item.orders = new ParkingOrder[0];
			// Car counts and orders carry over from the park with the same id in the previous
			// list, so a refreshed list keeps live state.
			for (int j = 0; j < parkingList.size(); j++)
			{
				if (parkingList.get(j).id == item.id)
				{
					item.carsCount = parkingList.get(j).carsCount;
					item.orders = parkingList.get(j).orders;
				}
			}
			newParkingList.add(item);
		}

		// наименования
		adjustInBuffer(parksnamebufsize);
		readBuffer(inBuffer, parksnamebufsize);
		String parkingNames = Utils.Bytea1251ToString(inBuffer, 0, parksnamebufsize);

		// распределяем имена по их номерам
		int l = 0;
		for (int i = 0; i < newParkingList.size(); i++)
		{
			int prevl = l;
			String str;
			while (l < parkingNames.length() && parkingNames.charAt(l) != '\4')
			{
				l++;
			}

			str = parkingNames.substring(prevl, l);
			ParkingItem item = newParkingList.get(i);
			item.name = str;
			newParkingList.set(i, item);
			l++;
		}

		// The field is replaced rather than refilled, so a list reference the handler already
		// passed on stays unchanged.
		parkingList = newParkingList;

		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_PARKING_LIST;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Counts the ids in newOrders that are absent from oldOrders. For an order present in both and
	 * gettable in both, the earlier receiveTime is copied into the new entry. Example: old {1,2}
	 * and new {2,3} give 1.
	 */
	private int findNewOrdersCount(ParkingOrder[] oldOrders, ParkingOrder[] newOrders)
	{
		int newOrdersCount = 0;
		for (int i = 0; i < newOrders.length; i++)
		{
			boolean newOrder = true;
			for (int j = 0; j < oldOrders.length; j++)
			{
				if (newOrders[i].id == oldOrders[j].id)
				{
					if (oldOrders[j].canGet && newOrders[i].canGet)
					{
						newOrders[i].receiveTime = oldOrders[j].receiveTime;
					}
					newOrder = false;
					break;
				}
			}
			if (newOrder)
			{
				++newOrdersCount;
			}
		}

		return newOrdersCount;
	}
	
	/**
	 * Body of uni 98: int count, then for each park an int id, int car count and int order count,
	 * followed by 5 bytes per order (int id, byte canGet).
	 */
	private void recvParksStates() throws IOException
	{
		int count, parkId, carsCount, ordersCount;
		String priorOrdersNotification = "";
		String ordersWOParkNotification = "";
		String parkOrdersNotification = "";
		boolean needNotify;
		int newOrdersCount;
		
		int offset = 0;
		notifyFreeOrdersOptions.newOrdersNotification = "";
		needNotify = false;
		
		count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; ++i)
		{
			// Each park header takes 12 bytes; a count that would run past the buffer throws.
			if (offset + 12 > inBuffer.length)
			{
				throw new IOException("invalid parks states data");
			}
			parkId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			carsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ordersCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// The long cast keeps ordersCount * 5 from overflowing; for example, 100 orders need
			// 500 bytes after the header.
			if (ordersCount < 0 || (long) ordersCount * 5 > inBuffer.length - offset)
			{
				throw new IOException("invalid parks states data");
			}

			ParkingOrder[] orders = new ParkingOrder[ordersCount];
			for (int j = 0; j < ordersCount; ++j)
			{
				ParkingOrder newOrders = new ParkingOrder();
				newOrders.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				newOrders.canGet = inBuffer[offset] == 1;
				offset++;
				// Gettable orders take the current time; findNewOrdersCount then restores the
				// earlier time for orders already seen.
				if (newOrders.canGet)
					newOrders.receiveTime = System.currentTimeMillis();
				else
					newOrders.receiveTime = 0;

				orders[j] = newOrders;
			}

			if (parkId == -2) // prior orders
			{
				newOrdersCount = findNewOrdersCount(freePriorOrdersParking.orders, orders);
				// A notice is raised only when notifications and the prior kind are on, and either
				// the on-order option is set or the crew has no current order and is not in Border
				// state.
				if (newOrdersCount > 0 &&
					notifyFreeOrdersOptions.useFreeOrdersNotification &&
					notifyFreeOrdersOptions.freePriorOrdersNotify &&
					(notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder ||
						(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
							Orders.getCurrentOrder() == null)))
				{
					needNotify = true;
					priorOrdersNotification = Core.getString(R.string.s_free_prior) + ": " + newOrdersCount + "\r\n";
				}
				freePriorOrdersParking.orders = orders;
			}
			else if (parkId != -1)
			{
				// Park ids not present in parkingList are skipped, so their states are dropped.
				for (int j = 0; j < parkingList.size(); ++j)
				{
					if (parkingList.get(j).id == parkId)
					{
						newOrdersCount = findNewOrdersCount(parkingList.get(j).orders, orders);
						if (newOrdersCount > 0 &&
							notifyFreeOrdersOptions.useFreeOrdersNotification &&
							notifyFreeOrdersOptions.freeCurOrdersNotify &&
							(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
								(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
									Orders.getCurrentOrder() == null)))
						{
							needNotify = true;
							// Park lines accumulate across records, while the -1 and -2 lines are
							// assigned whole.
							parkOrdersNotification += parkingList.get(j).name + ": " + newOrdersCount + "\r\n";
						}

						ParkingItem p = parkingList.get(j);
						p.carsCount = carsCount;
						p.orders = orders;
						parkingList.set(j, p);
						break;
					}
				}
			}
			else // orders without parks
			{
				newOrdersCount = findNewOrdersCount(ordersWOParkParking.orders, orders);
				if (newOrdersCount > 0 &&
					notifyFreeOrdersOptions.useFreeOrdersNotification &&
					notifyFreeOrdersOptions.freeCurOrdersNotify &&
					(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
						(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
							Orders.getCurrentOrder() == null)))
				{
					needNotify = true;
					ordersWOParkNotification = Core.getString(R.string.s_no_parks) + ": " + newOrdersCount + "\r\n";
				}
				ordersWOParkParking.orders = orders;
			}
		}

		// Notice text: the new_order string, then the prior line, the no-park line and the park
		// lines, each ending in CR LF.
		if (needNotify)
		{
			notifyFreeOrdersOptions.newOrdersNotification = Core.getString(R.string.new_order) +
				priorOrdersNotification + ordersWOParkNotification + parkOrdersNotification;	
			sendDataHandler(HANDLER_SHOW_NEW_ORDER, null);
		}
		
		// Park states are posted every time, after any new-order notice.
		sendDataHandler(HANDLER_PARK_STATES, null);
	}
	
	public void sendParkingRegister(int parkingID)
	{
		int index = 0;
		// Byte 9 plus the park id, cached. The own position is set to -1 until a park-position
		// reply arrives.
		outBuffer[index++] = 9;
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		Core.getInstance().myParkingPosition = -1;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	public void sendParkInfoReq(int parkingID)
	{
		int index = 0;
		// Byte 8 plus the park id, cached; lastCrewsParkId lets the crews reply be filed under
		// this park.
		outBuffer[index++] = 8;
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		lastCrewsParkId = parkingID;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	public boolean sendParkingOrdersReq(int parkingID)
	{
		// Uses its own 5-byte buffer instead of outBuffer and is not cached. It returns
		// writeBuffer's result, which is true whenever a stream exists.
		byte[] reqBuffer = new byte[5];
		int index = 0;
		reqBuffer[index++] = 10;
		Utils.IntToBytea(reqBuffer, index, parkingID);
		index += 4;
		lastParkingReq = parkingID;
		return writeBuffer(reqBuffer, index);
	}
	
	// The server pushes the orders of the subscribed park as parking-orders replies, so they are
	// matched to it through lastParkingReq like the answer to sendParkingOrdersReq.
	public void sendSubscribeOrdersReq(int parkingID)
	{
		int index = prepareUniMsgHead(outBuffer, 0, (short) 148, 4);
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		lastParkingReq = parkingID;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	public void sendUnSubscribeOrdersReq(int parkingID)
	{
		// Uni 149 with the park id, cached; lastParkingReq is left unchanged.
		int index = prepareUniMsgHead(outBuffer, 0, (short) 149, 4);
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	/**
	 * Layout: short count, int text size, then count ints of ids and the text, with orders
	 * separated by '\4'.
	 */
	private void recvParkingOrders() throws IOException
	{
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;

		parkingOrders.clear();
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		adjustInBuffer(count * 4 + strsize); // ids and orders itself
		readBuffer(inBuffer, count * 4 + strsize);
		
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			OrderListItem oi = new OrderListItem();
			oi.id = Utils.ByteaToInt(inBuffer, i * 4);
			parkingOrders.add(oi);
			offset += 4;
		}
		
		String parkOrders = Utils.Bytea1251ToString(inBuffer, offset, strsize);
		int l = 0;
		for (int i = 0; i < count; i++)
		{
			String oneOrder="";
			
			while (l < parkOrders.length() && parkOrders.charAt(l) != '\4')
			{
				oneOrder += parkOrders.charAt(l);
				l++;
			}
			l++;
			
			OrderListItem oi = parkingOrders.get(i);
			parseOrder(oneOrder, oi);
			parkingOrders.set(i, oi);
		}
		
		// A non-empty list is posted by recvOrderExtraInfoList4 (uni 32) in PARKING_ORDERS mode;
		// an empty list is posted here at once.
		if (count == 0)
		{
			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_PARKING_ORDERS;
			recvDataHandler.sendMessage(m);
		}
	}

	/**
	 * State machine over the text. Control characters below 32 choose the field that later
	 * characters go into, 13 is written as '\n', other control characters are skipped, and
	 * ordinary characters join the current field. Text before the first delimiter is dropped.
	 */
	private void parseOrder(String orderString, OrderListItem oi)
	{		
		int state = 0;
		int l = 0;						
		String source = "";
		String customer = "";
		String dest = "";
		String pretime = "";
		String chqName = "";
		String tariff = "";
		String comment = "";
		String amount = "";
		char type = 'O';
		String clientPhone = "";
		
		// управляющие символы переключают поле, в которое пишутся следующие символы
		while (l < orderString.length())
		{
			char ch = orderString.charAt(l);			
			if (ch < 32)
			{
				switch (ch)
				{
				case Consts.ORDER_DELIM_SOURCE:
					state = 1;
					l++;
					continue;
				case Consts.ORDER_DELIM_NAME:
					state = 2;
					l++;
					continue;
				case Consts.ORDER_DELIM_DEST:
					state = 3;
					l++;
					continue;
				case Consts.ORDER_DELIM_PRETIME:
					state = 4;
					l++;
					continue;
				case Consts.ORDER_DELIM_COUNAME:
					state = 5;
					l++;
					continue;
				case Consts.ORDER_DELIM_COUTARIFF:
					state = 6;
					l++;
					continue;
				case Consts.ORDER_DELIM_COMMENT:
					state = 7;
					l++;
					continue;
				case Consts.ORDER_DELIM_AMOUNT:
					state = 8;
					l++;
					continue;
				case Consts.ORDER_DELIM_TYPE:
					state = 9;
					l++;
					continue;
				case Consts.ORDER_DELIM_CLIENT_PHONE:
					state = 10;
					l++;
					continue;
				case 13:
					ch = '\n';
					l++;
					break;
				default:
					l++;
					continue;
				}
			}
						
			switch (state)
			{
			case 1:
				source += ch;
				break;
			case 2:
				customer += ch;
				break;
			case 3:
				dest += ch;
				break;
			case 4:
				pretime += ch;
				break;
			case 5:
				chqName += ch;
				break;
			case 6:
				tariff += ch;
				break;
			case 7:
				comment += ch;
				break;
			case 8:
				amount += ch;
				break;
			// Only the last character written in the type field is kept.
			case 9:
				type = ch;
				break;
			case 10:
				clientPhone += ch;
				break;
			}
			l++;
		}
		
		oi.sourceAddress = source;
		// The order name repeats the source address.
		oi.name = source;
		oi.destAddress = dest;
		oi.preTime = pretime;
		oi.preTimeMsec = 0;
		// Pre-time format is day.month.two-digit-year hours:minutes; empty or unparsable text
		// leaves preTimeMsec at 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
		try 
		{
			Date date = dateFormat.parse(pretime);
			oi.preTimeMsec = date.getTime();
		} 
		catch (Exception e) {}
		oi.counterName = chqName;
		oi.counterTariff = tariff;
		oi.comments = comment;
		oi.customer = customer;
		oi.clientPhone = clientPhone;
		// A comma decimal separator becomes a dot, so "150,5" parses as 150.5; empty or unparsable
		// text gives 0.
		amount = amount.replace(",", ".");
		try
		{
			if (!amount.equals(""))
				oi.amount = Float.parseFloat(amount);
			else
				oi.amount = 0f;
		}
		catch (Exception e)
		{
			oi.amount = 0f;
		}
		oi.isCountry = false;
		oi.isHourly = false;
		// The type character selects out-of-country or hourly; any other character clears both
		// flags.
		if (type == Consts.ORDER_TYPE_OUTCOUNTRY)
		{
			oi.isCountry = true;
			oi.isHourly = false;
		}
		else if (type == Consts.ORDER_TYPE_HOURBY)
		{
			oi.isHourly = true;
			oi.isCountry = false;
		}
		else
		{
			oi.isCountry = false;
			oi.isHourly = false;
		}		
	}
		
	/**
	 * The text lists crews separated by '\4'. A trailing '\1' on a name marks the crew online and
	 * is removed; ids are list positions from 0.
	 */
	private void recvParkCars() throws IOException
	{		
		readBuffer(inBuffer, 2);
		int strsize = Utils.ByteaToShort(inBuffer, 0);
		if (strsize < 0)
		{
			throw new IOException("invalid park cars data");
		}
		adjustInBuffer(strsize);
		readBuffer(inBuffer, strsize);
		
		String parkCarsStr = Utils.Bytea1251ToString(inBuffer, 0, strsize);
		
		int index = 0;
		int id = 0;
		boolean needCreate = parkingCrews.isEmpty();
		int l = 0;
		while (l < parkCarsStr.length())
		{
			int prevl = l;
			while (l < parkCarsStr.length() && parkCarsStr.charAt(l) != '\4')
			{
				l++;
			}
			boolean online = false;
			
			// символ \1 в конце имени означает, что экипаж на связи
			if (l > prevl && parkCarsStr.charAt(l-1) == '\1')
				online = true;
			
			String name;
			if (online)
				name = parkCarsStr.substring(prevl, l-1);
			else
				name = parkCarsStr.substring(prevl, l);
			// Existing items are updated by position and new ones added when the list is shorter;
			// items beyond the new count stay in the list.
			if (needCreate || index >= parkingCrews.size()) {
				parkingCrews.add(new TMDriverClasses.CarListItem(id, name, online));
			}
			else {
				parkingCrews.get(index).id = id;
				parkingCrews.get(index).name = name;
				parkingCrews.get(index).online = online;
			}
			index++;
			id++;
			l++;
		}
				
		sendDataHandler(HANDLER_PARKING_CREWS, null);		
	}
	
	public void sendSetCrewState(int stateId)
	{
		// Hand-built uni 31: byte 43, short 31, int body size 4, then the state id, 11 bytes,
		// cached.
		int index = 0;
		
		outBuffer[index++] = 43;
		Utils.ShortToBytea(outBuffer, index, 31);
		index += 2;
		Utils.IntToBytea(outBuffer, index, 4);
		index += 4;
		Utils.IntToBytea(outBuffer, index, stateId);
		index += 4;		

		writeBufferCache(outBuffer, index, false, null);
	}
	
	/**
	 * Byte 11, order id and minutes, cached. The order becomes currentOrder at once, so later
	 * extra info and replies are matched to it, and Orders records the confirmation.
	 */
	public void sendGetOrder(OrderListItem orderListItem, byte minutes)
	{
		int index = 0;
		outBuffer[index++] = 11;
		Utils.IntToBytea(outBuffer, index, orderListItem.id);
		index += 4;
		outBuffer[index++] = minutes;
		
		writeBufferCache(outBuffer, index, false, null);
		currentOrder = orderListItem;
		Orders.setLastConfirmOrder(orderListItem.id, minutes);
	}


        /**
         * Byte 24 plus the id, cached; the next another-driver command will be ignored.
         */
        public void sendGetPreOrder(int orderId) {
            //запрос предварительного заказа с заданным ид.
            int ofs = 0;
            outBuffer[ofs] = 24; ofs++;
            Utils.IntToBytea(outBuffer, ofs, orderId);ofs+=4;
            ignoreNextOrderAnotherDriverMsg = true;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * Byte 21, minutes, then the id, the reverse of sendGetOrder's order. The item also
         * becomes currentOrder.
         */
        public void sendConfirmIncomingOrder(OrderListItem orderListItem, byte minutes) {
            int ofs = 0;
            outBuffer[ofs] = 21; ofs++;
            outBuffer[ofs] = minutes; ofs++;
            Utils.IntToBytea(outBuffer, ofs, orderListItem.id);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
            currentOrder = orderListItem;
            Orders.setLastConfirmOrder(orderListItem.id, minutes);
        }


        /**
         * Uni 150 with the client uid from recvCombinedOrders and the new state, cached.
         */
        public void sendSetStateForPartCombinedOrder(int clientUID, int state) {
            final int uni_id = 150;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 8);
            Utils.IntToBytea(outBuffer, ofs, clientUID);ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, state);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * 10-byte header: int id, int text size, state byte and delay byte; then the order text.
         */
        private void recvIncomingOrder() throws IOException {
            meetOrderExtraInfoFor = MeetOrderExtraInfoFor.INCOMING_ORDER;
            readBuffer(inBuffer,10);
            int ofs = 0;
            int orderID = Utils.ByteaToInt(inBuffer, ofs);ofs+=4;
            int strsize = Utils.ByteaToInt(inBuffer, ofs);ofs+=4;
            curOrderState = inBuffer[ofs]; ofs++;
            curOrderShowDelay = inBuffer[ofs] & 255; ofs++;
            checkedSize(strsize, 1);
            adjustInBuffer(strsize);
            readBuffer(inBuffer, strsize);
            String incomingOrder = Utils.Bytea1251ToString(inBuffer, 0, strsize);
            // In Border state the text is read and discarded, and uni 21 with body size 0 is sent
            // through the cache.
            if(Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Border) {
                ofs = 0;
                outBuffer[ofs] = 43; ofs++;
                Utils.ShortToBytea(outBuffer, ofs, (short)21); ofs+=2;
                Utils.IntToBytea(outBuffer, ofs, 0); ofs+=4;
                writeBufferCache(outBuffer, ofs, false, null);
            } else {
                if(mOrderStorage == null) {
                    mOrderStorage = new OrderStorage(Core.getMainContext());
                }
                // For the same id, or an id the storage holds, the text is parsed again into the
                // existing currentOrder, and a change is posted only when a shown field differs.
                if(currentOrder != null && (currentOrder.id == orderID || mOrderStorage.orderExists(orderID))) {
                    String source = currentOrder.sourceAddress;
                    String dest = currentOrder.destAddress;
                    String pretime = currentOrder.preTime;
                    String chqName = currentOrder.counterName;
                    String tariff = currentOrder.counterTariff;
                    String comment = currentOrder.comments;
                    String customer = currentOrder.customer;
                    String clientPhone = currentOrder.clientPhone;
                    parseOrder(incomingOrder, currentOrder);
                    if (!source.equals(currentOrder.sourceAddress) ||
                            !dest.equals(currentOrder.destAddress) ||
                            !pretime.equals(currentOrder.preTime) ||
                            !chqName.equals(currentOrder.counterName) ||
                            !tariff.equals(currentOrder.counterTariff) ||
                            !comment.equals(currentOrder.comments) ||
                            !customer.equals(currentOrder.customer) ||
                            !clientPhone.equals(currentOrder.clientPhone)) {
                        sendDataHandler(HANDLER_CUR_ORDER_WAS_CHANGED, null);
                    }
                } else {
                    // A new order gets a fresh item and the byte 20 reply; its display is posted
                    // later by recvOrderExtraInfoList4 in INCOMING_ORDER mode.
                    currentOrder = new OrderListItem();
                    currentOrder.id = orderID;
                    parseOrder(incomingOrder, currentOrder);
                    writeOneByte(20);
                }
            }

        }


        /**
         * 8-byte header (order id, point count), then 8 bytes per point. The points are always
         * read so the stream stays aligned, but they are kept only for the current order with at
         * least one point.
         */
        private void recvOrderRoute() throws IOException {
            readBuffer(inBuffer, 8);
            int ofs = 0;
            int orderID = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int pointCount = Utils.ByteaToInt(inBuffer, ofs);
            // checkedSize rejects counts whose byte size would overflow int; for example, 100
            // points make 800 bytes.
            int routeSize = checkedSize(pointCount, 4 * 2);
            adjustInBuffer(routeSize);
            readBuffer(inBuffer, routeSize);
            if( Orders.getCurrentOrder()!=null && Orders.getCurrentOrder().id == orderID && pointCount!=0 ) { //и заказ этот опознан
                route = new TMDriverClasses.MapPoint[pointCount];
                synchronized (route) {
                    ofs = 0;
                    for (int i = 0; i < pointCount; i++) {
                        final TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
                        p.lat = Utils.ByteaToFloat(inBuffer, ofs);
                        ofs += 4;
                        p.lon = Utils.ByteaToFloat(inBuffer, ofs);
                        ofs += 4;
                        route[i] = p;
                    }
                }
                sendDataHandler(HANDLER_ROUTE, null);
            }

        }


        public void sendAtPlace() {
            // The cached byte 28, so an at-place report made offline is replayed after login.
            writeOneByteCache(28);
        }


        /**
         * Reads 4 bytes and writes byte 19 before deciding. The flag set by
         * recvOrderFinishedByDisp swallows exactly one cancel and is then cleared.
         */
        private void recvOrderCancelDisp() throws IOException {
            readBuffer(inBuffer, 4);
            writeOneByte(19);
            if(!ignoreNextOrderCancelDispMsg) {
                Message m = Message.obtain(recvDataHandler);
                m.what = HANDLER_CANCEL_ORDER_DISP;
                recvDataHandler.sendMessage(m);
            } else {
                ignoreNextOrderCancelDispMsg = false;
            }
        }

        /**
         * Byte 12 plus the order id, cached.
         */
        public void sendCancelOrder(int id) {
            int ofs = 0;
            outBuffer[ofs] = 12;
            ofs++;
            Utils.IntToBytea(outBuffer, ofs, id);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }


        public void recvNoOrderAfterAuth() {
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_NO_ORDER_AFTER_AUTH;
            recvDataHandler.sendMessage(m);
        }



        private void recvOrderCancelDriver() {
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_ORDER_CANCEL_DRV;
            recvDataHandler.sendMessage(m);
        }

        /**
         * Runs on the read thread; the callback gets what 0 and is cleared.
         */
        private void recvGetOrder() {
            if(orderGetedHandler != null) {
                orderGetedHandler.sendEmptyMessage(0);
                orderGetedHandler = null;
            }
        }

        public void setOrderGetedHandler(Handler h) {
            orderGetedHandler = h;
        }

        private void recvOrderConfirmed() {
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_ORDER_DRIVER_CONFIRMED;
            recvDataHandler.sendMessage(m);
        }

        /**
         * Marks the current order before any reply arrives; the callback fires when a
         * client-absent command comes in.
         */
        public void sendClientAbsent(Handler respHandler) {
            writeOneByteCache(32);
            Orders.getCurrentOrder().clientAbsent = true;
            clientAbsentHandler = respHandler;
        }

        public void sendInside() {
            // The cached byte 29; handler case 23 sends it before moving the local state to
            // Inside.
            writeOneByteCache(29);
        }



        /**
         * The message is posted before byte 13 is written back.
         */
        private void recvOrderAccepted() throws IOException {
            readBuffer(inBuffer, 4);
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_ORDER_ACCEPTED;
            recvDataHandler.sendMessage(m);
            writeOneByte(13);
        }

        /**
         * Uni 9 with one byte, 1 only for Started and 0 for every other state, cached.
         */
        public void sendTaximeterState(TaximeterState ts) {
            final int uni_id = 9;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 1);
            if(ts == TaximeterState.Started) {
                outBuffer[ofs] = 1;
                ofs++;
            } else {
                outBuffer[ofs] = 0;
                ofs++;
            }
            writeBufferCache(outBuffer, ofs, false, null);
        }



        /**
         * Packs several messages into one outBuffer write and one cache entry: optional cashless
         * payments (uni 105), sums (uni 109), tariff (uni 136), plain command 14, bill extra text
         * (uni 65) and trip data (uni 6).
         */
        public void sendTerminateOrder(OrderBox ob) {
            int ofs = 0;
            // prologue
            ofs = sendCashlessPayment(ob.getOrderId(), ob.getCashlessPayment(), ofs);
            // 0th message body
            final int uni_id = 109;
            // Each prepareUniMsgHead call writes at ofs and returns 7, so adding it to ofs steps
            // past the header. The uni-109 body is id plus four sums, 20 bytes.
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 20);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getCashSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getCashlessSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getBonusSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getBankCardSum());ofs+=4;
            // 1st message body
            final int uni_id_1 = 136;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_1, 4);
            Utils.IntToBytea(outBuffer, ofs, ob.getTariffId());ofs+=4;
            // 2nd message body
            outBuffer[ofs] = 14; ofs++;
            Utils.FloatToBytea(outBuffer, ofs, ob.getOrderAmount());ofs+=4;
            outBuffer[ofs] = (byte) (ob.getOrderSuccess() ? 1 : 0); ofs++;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            // 3rd message body
            final int uni_id_3 = 65;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_3, ob.getOrderBillExtra().length() + 8);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderBillExtra().length());ofs+=4;
            // Makes room for the bill text plus 100 spare bytes before it is written.
            adjustOutBuffer(ofs+ob.getOrderBillExtra().length()+100);
            Utils.UTFToWin1251(outBuffer, ofs, ob.getOrderBillExtra());ofs+=ob.getOrderBillExtra().length();
            // 4th message body
            final int uni_id_4 = 6;
            // The trip body is 48 bytes: id 4, distance 4, 20 zero bytes, time 4 and 16 zero
            // bytes.
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_4, 48);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderTripDistance());ofs+=4;
            for(int i=0;i<20;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            Utils.IntToBytea(outBuffer, ofs, (int)ob.getOrderTripTime());ofs+=4;
            for(int i=0;i<16;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            // storeOrder true saves the OrderBox under this message's id until uni 59 removes it.
            writeBufferCache(outBuffer, ofs, true, ob);
        }

        public void sendStartBorderOrder(int pBorderTariffType) {
            int ofs = 0;
            // Byte 41, byte 0, tariff type int and float 0: 10 bytes, cached.
            outBuffer[ofs] = 41; ofs++;
            outBuffer[ofs] = 0; ofs++;
            Utils.IntToBytea(outBuffer, ofs, pBorderTariffType);ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, 0.0f);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        public void sendStartBorderOrder(int pBorderTariffType, int pTariffId, long pStartTime) {
            // tariff and start time of the border order, followed by the usual start message
            final int uni_id = 139;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 8);
            Utils.IntToBytea(outBuffer, ofs, pTariffId);ofs+=4;
            // The start time goes out as Unix seconds through Utils.date2UnixTime, and uni 139 is
            // sent before the start command.
            Utils.IntToBytea(outBuffer, ofs, Utils.date2UnixTime(new Date(pStartTime)));ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
            sendStartBorderOrder(pBorderTariffType);
        }

        /**
         * Uni 140 with an int length and the text, after making room for the text plus 100 bytes.
         */
        public void sendBorderGuid(String guid) {
            final int uni_id = 140;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, guid.length() + 4);
            Utils.IntToBytea(outBuffer, ofs, guid.length());ofs+=4;
            adjustOutBuffer(ofs+guid.length()+100);
            Utils.UTFToWin1251(outBuffer, ofs, guid);ofs+=guid.length();
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * Same packing as sendTerminateOrder with id -1. After the uni-103 times, the plain
         * command 41 follows with second byte 1 (the start form uses 0), the tariff and the
         * amount.
         */
        public void sendTerminateBorder(OrderBox ob) {
            int ofs = 0;
            // prologue
            ofs = sendCashlessPayment(-1, ob.getCashlessPayment(), ofs);
            // 1st message body
            final int uni_id_1 = 136;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_1, 4);
            Utils.IntToBytea(outBuffer, ofs, ob.getTariffId());ofs+=4;
            // 2nd message body
            final int uni_id_2 = 17;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_2, 1);
            outBuffer[ofs] = (byte) (ob.getOrderSuccess() ? 1 : 0); ofs++;
            // 3rd message body
            final int uni_id_3 = 103;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_3, 8);
            Date time = new Date(ob.getStartTime());
            Utils.IntToBytea(outBuffer, ofs, Utils.date2UnixTime(time));ofs+=4;
            time = new Date(ob.getFinishTime());
            Utils.IntToBytea(outBuffer, ofs, Utils.date2UnixTime(time));ofs+=4;
            outBuffer[ofs] = 41; ofs++;
            outBuffer[ofs] = 1; ofs++;
            Utils.IntToBytea(outBuffer, ofs, ob.getBorderTariff());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getOrderAmount());ofs+=4;
            // 4th message body
            final int uni_id_4 = 65;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_4, ob.getOrderBillExtra().length() + 8);
            Utils.IntToBytea(outBuffer, ofs, -1);ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderBillExtra().length());ofs+=4;
            adjustOutBuffer(ofs+ob.getOrderBillExtra().length()+100);
            Utils.UTFToWin1251(outBuffer, ofs, ob.getOrderBillExtra());ofs+=ob.getOrderBillExtra().length();
            // 5th message body
            final int uni_id_5 = 6;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_5, 48);
            Utils.IntToBytea(outBuffer, ofs, -1);ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderTripDistance());ofs+=4;
            for(int i=0;i<20;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            Utils.IntToBytea(outBuffer, ofs, (int)ob.getOrderTripTime());ofs+=4;
            for(int i=0;i<16;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            writeBufferCache(outBuffer, ofs, true, ob);
        }

        /**
         * Size is 7 header bytes plus 8 plus 8 per point; for example, 3 points need 7 + 8 + 24 =
         * 39 bytes. Not cached.
         */
        public void sendCalcRoute(int reqId, ArrayList<RoutePoint> routePoints) {
            // request id, point count, then latitude and longitude of every point
            final int uni_id = 141;
            int ofs = 0;
            adjustOutBuffer(7 + 8 + routePoints.size() * 8);
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 8 + routePoints.size() * 8);
            Utils.IntToBytea(outBuffer, ofs, reqId);ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, routePoints.size());ofs+=4;
            for (RoutePoint rp : routePoints) {
                Utils.FloatToBytea(outBuffer, ofs, rp.lat);ofs+=4;
                Utils.FloatToBytea(outBuffer, ofs, rp.lon);ofs+=4;
            }
            writeBuffer(outBuffer, ofs);
        }

        /**
         * Uni 142 with the order id, cached.
         */
        public void sendGetFiscalOperationInfo(int orderId) {
            final int uni_id = 142;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 4);
            Utils.IntToBytea(outBuffer, ofs, orderId);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * 17-byte body: id 4, border flag 1 and three floats 12.
         */
        public void sendCreateFiscalOperation(OrderBox ob) {
            final int uni_id = 143;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 17);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            outBuffer[ofs] = (byte) (ob.isBorder() ? 1 : 0); ofs++;
            Utils.FloatToBytea(outBuffer, ofs, ob.getOrderAmount());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getCashSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getBankCardSum());ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * 32-byte body: id, amount, distance, time and four payment sums, 4 bytes each.
         */
        public void sendCalcCompleted(OrderBox ob) {
            final int uni_id = 144;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 32);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getOrderAmount());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderTripDistance());ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, (int)ob.getOrderTripTime());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getCashSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getCashlessSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getBonusSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, ob.getBankCardSum());ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * Writes byte 43, the 2-byte id and the 4-byte body size at pos, and returns the header
         * length 7, not the new position; callers add it to their own offset.
         */
        private int prepareUniMsgHead(byte[] buffer, int pos, short uni_id, int body_size) {
            buffer[pos] = 43; pos++;
            Utils.ShortToBytea(buffer, pos, uni_id); pos+=2;
            Utils.IntToBytea(buffer, pos, body_size); pos+=4;
            return 7; //fixed header size
        }

        /**
         * The first body byte of uni 11 is mapped through CommonAccessEnum.parseOf.
         */
        private void recvExtraPhoneAccess() {
            Core.phoneAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
        }

        /**
         * A short size, then the text; the text is posted to the handler and answered with byte
         * 18. checkedSize rejects a negative size.
         */
        private void recvMessage() throws IOException {
            readBuffer(inBuffer, 2);
            int messageSize = Utils.ByteaToShort(inBuffer,0);
            checkedSize(messageSize, 1);
            adjustInBuffer(messageSize);
            readBuffer(inBuffer, messageSize);
            final String message = Utils.Bytea1251ToString(inBuffer, 0, messageSize);
            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_MESSAGE;
            Bundle b = new Bundle();
            b.putString("message", message);
            m.setData(b);
            recvDataHandler.sendMessage(m);
            writeOneByte(18);
        }

        /**
         * The text is "recipient:text", the same sender:text form parsed on receive. Byte 15,
         * short length and text take length + 3 bytes, cached.
         */
        public void sendMessage(String recepient, String messageText) {
            final String message = recepient + ":" + messageText;
            int needSize = message.length() + 3;
            adjustOutBuffer(needSize);
            int ofs = 0;
            outBuffer[ofs] = 15;
            ofs++;
            Utils.ShortToBytea(outBuffer, ofs, (short)message.length());
            ofs+=2;
            Utils.UTFToWin1251(outBuffer, ofs, message);
            ofs+=message.length();

            writeBufferCache(outBuffer, ofs, false, null);

        }

        /**
         * Returns count * unit after checking that the product cannot overflow; for example, count
         * 10 with unit 8 gives 80.
         */
        private static int checkedSize(int count, int unit) throws IOException {
            if (count < 0 || count > Integer.MAX_VALUE / unit) {
                throw new IOException("Invalid data size: " + count);
            }
            return count * unit;
        }

        /**
         * Grows outBuffer only; bytes already written at lower offsets are copied, so a message
         * being built survives the resize.
         */
        private void adjustOutBuffer(int newsize) {
            if (outBuffer.length < newsize) {
                byte[] newBuf = new byte[newsize];
                System.arraycopy(outBuffer, 0, newBuf, 0, outBuffer.length);
                outBuffer = newBuf;
            }
        }

        /**
         * Int version and flag byte; with the flag set, a count and per item id, version, header
         * length and header follow. With only the version, the list is requested again when it
         * differs from News'.
         */
        private void recvExtraNewsList() throws IOException {
            int ofs = 0;
            final int version = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            final boolean notOnlyVersion = inBuffer[ofs] == 1; ofs++;
            if(notOnlyVersion) {
                int count = Utils.ByteaToInt(inBuffer, ofs); ofs += 4;
                newsList.clear();
                for (int i = 0; i < count; i++) {
                    News.NewsItem nvi = new News.NewsItem();
                    nvi.id = Utils.ByteaToInt(inBuffer, ofs);
                    ofs+=4;
                    nvi.version = Utils.ByteaToInt(inBuffer, ofs);
                    ofs+=4;
                    int nameLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
                    if (nameLen < 0 || nameLen > inBuffer.length - ofs) {
                        throw new IOException("Invalid data size: " + nameLen);
                    }
                    nvi.header = Utils.Bytea1251ToString(inBuffer, ofs, nameLen);
                    ofs+=nameLen;
                    newsList.add(nvi);
                }
                Message m = Message.obtain(recvDataHandler);
                m.what = HANDLER_NEWS_LIST;
                Bundle b = new Bundle();
                b.putInt("version", version);
                m.setData(b);
                recvDataHandler.sendMessage(m);
            } else if(version!=News.getVersion()) {
                    Network.getInstance().sendNewsListReq();
            }
        }

        /**
         * Body-less uni 52, not cached.
         */
        private void sendNewsListReq() {
            int ofs = 0;
            final int uni_id = 52;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 0);
            writeBuffer(outBuffer, ofs);
        }


        /**
         * Uni 53 with the news id, cached; recvExtraNewsItem parses the reply.
         */
        public void sendNewsItemReq(int id) {
            int ofs = 0;
            final int uni_id = 53;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 4);
            Utils.IntToBytea(outBuffer,ofs,id);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * Layout: id, version, create date and change date as ints, then head and body, each with
         * an int length prefix.
         */
        public void recvExtraNewsItem() {
            int ofs = 0;
            int id = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int changeVersion = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int createDate = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int changeDate = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int headLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            String headStr = Utils.Bytea1251ToString(inBuffer, ofs, headLen); ofs+=headLen;
            int bodyLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            String bodyStr = Utils.Bytea1251ToString(inBuffer, ofs, bodyLen); ofs+=bodyLen;

            Message m = Message.obtain(recvDataHandler);
            m.what = HANDLER_NEWS_ITEM;
            Bundle b = new Bundle();
            b.putInt("id", id);
            b.putInt("version", changeVersion);
            b.putInt("createDate", createDate);
            b.putInt("changeDate", changeDate);
            b.putString("head", headStr);
            b.putString("body", bodyStr);
            m.setData(b);
            recvDataHandler.sendMessage(m);
        }

        /**
         * Uni 13 with the day value, cached; recvExtraShiftsPlan and recvExtraShiftsPlanExtraInfo
         * handle the replies.
         */
        public void sendShiftPlanReq(int onDay) {
            int ofs = prepareUniMsgHead(outBuffer, 0, (short)13, 4);
            Utils.IntToBytea(outBuffer,ofs,onDay);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        /**
         * Uni 14 with the shift id, cached; the result byte comes back in uni 14.
         */
        public void sendBuyShift(int shiftID) {
            int ofs = prepareUniMsgHead(outBuffer, 0, (short)14, 4);
            Utils.IntToBytea(outBuffer,ofs,shiftID);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }
	
	/////////////////////////////////////////////////////////
	private void recvExtraShiftsPlan() {
		
		// Uni 13: int time, unsigned byte count, then per shift an id, byte name length, name,
		// start, finish, cost and type. It is not posted here; uni 27 publishes it.
		int offset = 0;
		
		shiftsPlanTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int shiftsCnt = inBuffer[offset++] & 0xFF;
		
		shiftsPlanList.clear();
		for(int i=0; i<shiftsCnt; i++)
		{
			Shifts.Shift sh = new Shifts.Shift();
			
			sh.shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = inBuffer[offset++] & 0xFF;
			sh.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			sh.startTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.cost = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			sh.type = inBuffer[offset++];
			sh.state = -1;
			
			shiftsPlanList.add(sh);
		}
	}

	/**
	 * Adds type and length to planned shifts by id from uni 27, then posts the plan for handler
	 * case 31.
	 */
	private void recvExtraShiftsPlanExtraInfo() {
		
		int offset = 0;
		
		int shiftsCnt = inBuffer[offset++];
		
		for(int i=0; i<shiftsCnt; i++)
		{
			int shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			
			for(int j=0; j<shiftsPlanList.size(); j++)
			{
				if(shiftsPlanList.get(j).shiftID != shiftID)
					continue;
				
				Shifts.Shift sh = shiftsPlanList.get(j);
				sh.smenType = inBuffer[offset++];
				sh.smenLength = Utils.ByteaToInt(inBuffer, offset); offset += 4;
				shiftsPlanList.set(j, sh);
				break;
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_SHIFTS_PLAN_EXTRA_INFO;
		recvDataHandler.sendMessage(msg);
	}

	private void recvExtraBuyShift() {
		
		// The result is the first body byte of uni 14.
		int offset = 0;
		
		int success = inBuffer[offset];
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_BUY_SHIFT;
		Bundle b = new Bundle();
		b.putInt("result", success);
		msg.setData(b);		
		recvDataHandler.sendMessage(msg);
	}

	public void sendShiftHistReq(int page)
	{
		// Uni 15 carrying the page number as one byte, cached.
		int msgLen = 1;
		
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 15, msgLen);
		outBuffer[offset++] = (byte) page;
		
		writeBufferCache(outBuffer, offset, false, null);
	}

	public void sendSellShift(int shiftID)
	{
		// Uni 16 with the shift id, cached.
		int msgLen = 4;
		
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 16, msgLen);
		Utils.IntToBytea(outBuffer, offset, shiftID); offset += 4;
		
		writeBufferCache(outBuffer, offset, false, null);
	}
	////////////////////////////////////////////////////////////
		
	private void recvExtraShiftsHistoryExtraInfo() {
		
		// Adds type and length to history shifts by id from uni 28, then posts for handler case
		// 32.
		int offset = 0;
		
		int shiftsCnt = inBuffer[offset++];
		
		for(int i=0; i<shiftsCnt; i++)
		{
			int shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			
			for(int j=0; j<shiftsHistList.size(); j++)
			{
				if(shiftsHistList.get(j).shiftID != shiftID)
					continue;
				
				Shifts.Shift sh = shiftsHistList.get(j);
				sh.smenType = inBuffer[offset++];
				sh.smenLength = Utils.ByteaToInt(inBuffer, offset); offset += 4;
				shiftsHistList.set(j, sh);
				break;
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_SHIFTS_HIST_EXTRA_INFO;
		recvDataHandler.sendMessage(msg);
	}
	/////////////////////////////////////////////////////////
	
	private void recvExtraShiftHistory() {
		
		// Page 0 clears the list; later pages replace shifts with the same id or add new ones.
		// Example: with 3 pages, pages 0 and 1 each request the next, and page 2 is the last.
		int offset = 0;
		
		shiftsHistPage = inBuffer[offset++];
		shiftsHistPageCount = inBuffer[offset++];
		int shiftsCnt = inBuffer[offset++];
		
		if(shiftsHistPage == 0)
			shiftsHistList.clear();
		
		for(int i=0; i<shiftsCnt; i++)
		{
			Shifts.Shift sh = new Shifts.Shift();
			
			sh.shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = inBuffer[offset++] & 0xFF;
			sh.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			sh.startTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.cost = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			sh.state = inBuffer[offset++];
			
			boolean found = false;
			for(int j=0; j<shiftsHistList.size(); j++)
			{
				if(shiftsHistList.get(j).shiftID == sh.shiftID)
				{
					shiftsHistList.set(j, sh);
					found = true;
					break;
				}
			}
			if(!found)			
				shiftsHistList.add(sh);
		}
		
		// request the next page until all pages are received
		if(shiftsHistPage < shiftsHistPageCount-1)
			Network.getInstance().sendShiftHistReq(shiftsHistPage+1);
	}

	private void recvExtraSellShift() {
		
		// The result is the first body byte of uni 16.
		int offset = 0;
		
		int success = inBuffer[offset];
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_SELL_SHIFT;
		Bundle b = new Bundle();
		b.putInt("result", success);
		msg.setData(b);		
		recvDataHandler.sendMessage(msg);
	}

	private void recvExtraUseShifts() {
		
		// True only when the first byte of uni 23 is 1.
		boolean use = (inBuffer[0] == 1);
				
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_USE_SHIFTS;
		Bundle b = new Bundle();
		b.putBoolean("use", use);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	////////////////////////////////////////////////////////////

	private void recvAllowCancelPriorOrder()
	{
		// True only when the first byte of uni 42 is 1.
		boolean allow = (inBuffer[0] == 1);
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_ALLOW_CANCEL_PRIOR_ORDER;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	public void sendPriorOrderCancelDrv(int orederId)
	{
		// Uni 43 with the order id, cached; the answer wakes priorOrderCancelDrvHandler.
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 43, 4);
				
		Utils.IntToBytea(outBuffer, offset, orederId); offset += 4;
				
		writeBufferCache(outBuffer, offset, false, null);
	}
	
	private void recvPriorOrderCancelDrv()
	{
		// Runs on the read thread; the callback stays set for later replies.
		if(priorOrderCancelDrvHandler != null)
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
	}

	public void setPriorOrderCancelDrvHandler(Handler handler)
	{
		priorOrderCancelDrvHandler = handler;
	}

	public void setOrderRefuseHandler(Handler handler)
	{
		orderRefuseHandler = handler;
	}
	
	public void setTerminateOrderHandler(Handler handler)
	{
		// Unlike most callbacks here, handler case 21 never clears this one.
		terminateOrderHandler = handler;
	}

	
	/**
	 * parking stuff
	 */
	public void setRegParkingHandler(Handler handler)
	{
		regParkingHandler = handler;
	}
	////////////////////////////////////
	
	public void setBalanceReqHandler(Handler handler)
	{
		balanceReqHandler = handler;
	}

	public void setParkingOrdersHandler(Handler handler)
	{
		parkingOrdersHandler = handler;		
	}

	public void setParkingCrewsHandler(Handler handler)
	{
		parkingCrewsHandler = handler;		
	}
	
	public void setShiftsPlanHandler(Handler handler)
	{
		shiftsPlanHandler = handler;
	}
	public void setShiftsHistHandler(Handler handler)
	{
		shiftsHistHandler = handler;
	}
	public void setCrewStateHandler(Handler handler)
	{
		crewStateHandler = handler;
	}
	public void setAlarmDelivHandler(Handler handler)
	{
		alarmDelivHandler = handler;
	}
	public void setQueueOrdersHandler(Handler handler)
	{
		mQueueOrdersHandler = handler;
	}

	/**
	 * The 4-byte body is read first in every case; one message is dropped after sendGetPreOrder or
	 * a crew-on-break reply has set the ignore flag.
	 */
	private void recvOrderAnotherDriver() throws IOException {
		
		readBuffer(inBuffer, 4);
		
		if(!ignoreNextOrderAnotherDriverMsg)
		{
			Message msg = Message.obtain(recvDataHandler);;
			msg.what = HANDLER_ORDER_ANOTHER_DRIVER;
			recvDataHandler.sendMessage(msg);
		}
		else
			ignoreNextOrderAnotherDriverMsg = false;
	}
	
	public void setOrdersHistoryHandler(Handler handler)
	{
		ordersHistoryHandler = handler;
	}
	
	private void recvAllowOrdersHistory()
	{
		// True only when the first byte of uni 48 is 1.
		boolean allow = (inBuffer[0] == 1);
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_ALLOW_ORDERS_HISTORY;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	public void sendOrdersHistoryReq(int onDay)
	{
		// Uni 41 with the day value, cached; both uni 41 and uni 70 replies must arrive before the
		// history is posted.
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 41, 4);
		
		Utils.IntToBytea(outBuffer, offset, onDay); offset += 4;
		
		writeBufferCache(outBuffer, offset, false, null);
	}
	
	public void recvOrdersHistory()
	{
		// Layout per order: id, state byte, then length-byte strings for source and destination,
		// source and finish times, and more strings and flags, ending with the comment. Each
		// string length is one unsigned byte.
		ordersHistoryList.clear();
		
		int offset = 0;
		
		ordersHistoryTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int ordersCnt = inBuffer[offset++] & 0xFF;
		
		totalOrderHistorySum = 0;
		
		for(int i=0; i<ordersCnt; i++)
		{
			OrderListItem o = new OrderListItem();
			
			o.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.systemState = inBuffer[offset++];
			int len = inBuffer[offset++] & 0xFF;
			o.sourceAddress = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			len = inBuffer[offset++] & 0xFF;
			o.destAddress = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			o.sourceTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;

			len = inBuffer[offset++] & 0xFF;
			o.customer = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.counterName = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.clientPhone = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.counterTariff = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			o.tariffID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.clientTariff = (inBuffer[offset++] == 1);
			// skip unused byte
			offset += 1;
			
			len = inBuffer[offset++] & 0xFF;
			o.orderParamName = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;			
			
			o.amount = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			o.isBorderOrder = (inBuffer[offset++] == 1);
			o.isPrizeOrder = (inBuffer[offset++] == 1);
			o.isPrior = (inBuffer[offset++] == 1);
			o.isPersonalOrder = (inBuffer[offset++] == 1);
			
			len = inBuffer[offset++] & 0xFF;
			o.comments = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			o.preTime = "";
			
			ordersHistoryList.add(o);
			
			// Only orders with systemState 2 add to the total.
			if(o.systemState == 2)
				totalOrderHistorySum += o.amount;
		}		
	}
	
	public void recvOrdersHistory2()
	{
		// Per order: id, client type byte and payment byte, where 0 means cashless. Afterwards the
		// history is posted with time and sum.
		int offset = 0;
		
		int ordersCnt = inBuffer[offset++];
		for(int i=0; i<ordersCnt; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			byte clientType = inBuffer[offset++];
			boolean cashless = inBuffer[offset++] == 0;
			
			for(int j=0; j<ordersHistoryList.size(); j++)
			{
				if(ordersHistoryList.get(j).id == orderID)
				{
					ordersHistoryList.get(j).clientType = clientType;
					ordersHistoryList.get(j).cashless = cashless;
					break;
				}
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_ORDERS_HISTORY;
		Bundle b = new Bundle();
		b.putInt("time", ordersHistoryTime);
		b.putFloat("sum", totalOrderHistorySum);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);		
	}
	
	/**
	 * Reads and discards the old city range body (4 bytes, point count, 8 bytes per point),
	 * keeping the stream aligned.
	 */
	private void recvOldCityRanges() throws IOException
	{
		int pointsCnt, offset;
		
		readBuffer(inBuffer, 8);
		
		offset = 0;
		offset += 4;
		
		pointsCnt = Utils.ByteaToInt(inBuffer, offset);
		if(pointsCnt < 0 || pointsCnt > Integer.MAX_VALUE / (4*2))
			throw new IOException("Invalid points count: " + pointsCnt);
			
		// For example, 100 points make 800 bytes to skip.
		int leftToRead = pointsCnt*4*2;
		adjustInBuffer(leftToRead);
		readBuffer(inBuffer, leftToRead);			
	}
	
	private void recvAllCitiesInfo()
	{
		// Cities with fewer than 3 points are left out. A bad length ends parsing, but what was
		// read is still posted.
		citiesList.clear();
		
		int offset = 0;
		
		int ver = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int citiesCnt = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		
		for(int i=0; i<citiesCnt; i++)
		{
			City city = new City();
			
			city.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			if(len < 0 || len > inBuffer.length - offset)
				break;
			city.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			int pointsCnt = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			if(pointsCnt < 0 || pointsCnt > (inBuffer.length - offset) / 8)
				break;
			
			for(int j=0; j<pointsCnt; j++)
			{
				TMDriverClasses.MapPoint m = new TMDriverClasses.MapPoint();
				
				m.lat = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
				m.lon = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
				
				city.points.add(m);
			}
			
			if(pointsCnt > 2)
				citiesList.add(city);
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = HANDLER_CITY_RANGES;
		Bundle b = new Bundle();
		b.putInt("version", ver);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);				
	}
	
	private void recvOrderTariffs() throws IOException
	{
		// Reads and discards the tariff body to keep the stream aligned: 47 bytes per tariff (31 +
		// 16), then a length-prefixed string per tariff.
		int readLen, strCnt, len;
		
		readBuffer(inBuffer, 8);
		
		strCnt = Utils.ByteaToInt(inBuffer, 0);
		if(strCnt < 0 || strCnt > Integer.MAX_VALUE / (31 + 4*4))
			throw new IOException("Invalid tariffs count: " + strCnt);
		// For example, 2 tariffs read 94 bytes before the strings.
		readLen = strCnt*31 + strCnt*4*4;
			
		adjustInBuffer(readLen);
		readBuffer(inBuffer, readLen);
			
		for(int i=0; i<strCnt; i++)
		{
			readBuffer(inBuffer, 4);
			len = Utils.ByteaToInt(inBuffer, 0);
			if(len < 0)
				throw new IOException("Invalid string length: " + len);
			adjustInBuffer(len);
			readBuffer(inBuffer, len);
		}				
	}
	
	/**
	 * Every extra-info list has the same shape: a short count, then records keyed by order id,
	 * applied to parkingOrders or to currentOrder according to meetOrderExtraInfoFor. List 1
	 * records are 10 bytes: id, personal flag, tariff id and one skipped byte.
	 */
	private void recvOrderExtraInfoList1()
	{
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			boolean personalOrder = (inBuffer[offset++] == 1);
			int orderTariffID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			// skip unused byte
			offset++;
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.isPersonalOrder = personalOrder;
						oi.tariffID = orderTariffID;						
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)
				{
					currentOrder.isPersonalOrder = personalOrder;
					currentOrder.tariffID = orderTariffID;													
				}				
			}
		}		
	}
	
	private void recvOrderExtraInfoList2()
	{
		// List 2 records are 6 bytes: id, client-tariff flag and prize flag.
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			boolean clientTariff = (inBuffer[offset++] == 1);
			boolean isPrizeOrder = (inBuffer[offset++] == 1);
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.clientTariff = clientTariff;
						oi.isPrizeOrder = isPrizeOrder;
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)
				{
					currentOrder.clientTariff = clientTariff;
					currentOrder.isPrizeOrder = isPrizeOrder;									
				}				
			}
		}		
	}
	
	private void recvOrderExtraInfoList3()
	{
		// List 3 records are 8 bytes: id and the taximeter zones sum.
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.taximeterZonesSum = taximeterZonesSum;						
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)				
					currentOrder.taximeterZonesSum = taximeterZonesSum;													
			}
		}		
	}

    /**
     * The same test as checkInBufferRange, but it returns false instead of throwing, and callers
     * then stop parsing the rest of the message.
     */
    private boolean fitsInBuffer(int offset, int count, int itemSize) {
        return offset >= 0 && offset <= inBuffer.length && count >= 0
                && count <= (inBuffer.length - offset) / itemSize;
    }

    /**
     * List 4 records are 13 bytes: id, prior flag, absolute and relative discount. This list also
     * ends the batch by posting the message that fits the current mode.
     */
    private void recvOrderExtraInfoList4() {
        int recordId;
        boolean isPrior;
        float totalAbsDisc;
        float totalRelDisc;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            isPrior = false;
            if (inBuffer[skip] == 1) {
                isPrior = true;
            }
            skip += 1;
            totalAbsDisc = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            totalRelDisc = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.isPrior = isPrior;
                        oi.totalAbsDisc = totalAbsDisc;
                        oi.totalRelDisc = totalRelDisc;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.isPrior = isPrior;
                currentOrder.totalAbsDisc = totalAbsDisc;
                currentOrder.totalRelDisc = totalRelDisc;
            }
        }
        switch (meetOrderExtraInfoFor) {
            case PARKING_ORDERS:
                sendDataHandler(HANDLER_PARKING_ORDERS, null); // список заказов стоянки
                break;
            case INCOMING_ORDER:
                // Завершили запрос дополнительной информации по заказу.
                // Начинаем вывод заказа на экран
                Bundle b = new Bundle();
                if (mOrderStorage == null) mOrderStorage = new OrderStorage(Core.getMainContext());
                // 0xFF marks an order that is already current and active, any order while in
                // Border state, or an order held in OrderStorage; the handler's state switch has
                // no case for it.
                if (currentOrder != null && Orders.getCurrentOrder() != null && currentOrder.id == Orders.getCurrentOrder().id && Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.None
                        || Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Border
                        || Orders.getCurrentOrder() != null && mOrderStorage.orderExists(Orders.getCurrentOrder().id))
                    b.putByte("state", (byte) 0xFF);
                else b.putByte("state", curOrderState);
                b.putInt("timeout", curOrderShowDelay);
                sendDataHandler(HANDLER_ORDER_INCOMING, b); // входящий заказ
                break;
            case CHANGED_ORDER:
                sendDataHandler(HANDLER_CUR_ORDER_WAS_CHANGED, null); // изменение параметров заказа
                break;
            default:
                break;
        }
    }

    /**
     * List 5 records: id, length-prefixed parameter name, sum and percent; a bad length ends
     * parsing.
     */
    private void recvOrderExtraInfoList5() {
        int recordId;
        int len;
        String orderParamNameStr;
        float orderParamSum;
        float orderParamPercent;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            len = Utils.ByteaToInt(inBuffer, skip); // Длина имени
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            orderParamNameStr = Utils.Bytea1251ToString(inBuffer, skip, len); // Имя
            skip += len;
            orderParamSum = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            orderParamPercent = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.orderParamName = orderParamNameStr;
                        oi.orderParamSum = orderParamSum;
                        oi.orderParamPercent = orderParamPercent;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.orderParamName = orderParamNameStr;
                currentOrder.orderParamSum = orderParamSum;
                currentOrder.orderParamPercent = orderParamPercent;
            }
        }
    }

    /**
     * List 6 records are 5 bytes: id and back-way flag.
     */
    private void recvOrderExtraInfoList6() {
        int recordId;
        boolean backWay;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            backWay = false;
            if (inBuffer[skip] == 1) {
                backWay = true;
            }
            skip += 1;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.backWay = backWay;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.backWay = backWay;
            }
        }
    }

    /**
     * List 7 records: id, then source and destination descriptions, each length-prefixed.
     */
    private void recvOrderExtraInfoList7() {
        int recordId;
        int len;
        String sourcePointDescription;
        String destPointDescription;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            len = Utils.ByteaToInt(inBuffer, skip); // Длина описания адреса подачи
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            sourcePointDescription = Utils.Bytea1251ToString(inBuffer, skip, len); // Описание адреса подачи
            skip += len;
            len = Utils.ByteaToInt(inBuffer, skip); // Длина описания пункта назначения
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            destPointDescription = Utils.Bytea1251ToString(inBuffer, skip, len); // Описание пункта назначения
            skip += len;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.sourcePointDescription = sourcePointDescription;
                        oi.destPointDescription = destPointDescription;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.sourcePointDescription = sourcePointDescription;
                currentOrder.destPointDescription = destPointDescription;
            }
        }
    }

    /**
     * List 8 records are 8 bytes: id and the out-of-city value.
     */
    private void recvOrderExtraInfoList8() {
        int recordId;
        float sourceOutOfCity;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;

        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            sourceOutOfCity = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS){
                for(int j= 0; j < parkingOrders.size();j++){
                    OrderListItem oi = parkingOrders.get(j);
                    if(oi.id == recordId){
                        oi.sourceOutOfCity = sourceOutOfCity;
                        break;
                    }
                }
            }else if(currentOrder != null && currentOrder.id == recordId){
                currentOrder.sourceOutOfCity = sourceOutOfCity;
            }
        }
    }

    /**
     * List 9 records are 6 bytes: id, client type and payment byte.
     */
    private void recvOrderExtraInfoList9() {
        int recordId;
        byte clientType;
        boolean cashless;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            clientType = inBuffer[skip];
            skip += 1;
            cashless = false;
            if (inBuffer[skip] == 0) // 0 => безнал
            {
                cashless = true;
            }
            skip += 1;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.clientType = clientType;
                        oi.cashless = cashless;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.clientType = clientType;
                currentOrder.cashless = cashless;
            }
        }
    }

    /**
     * List 10 records are 10 bytes: id, two flags and the distance from the crew. They are applied
     * only in PARKING_ORDERS mode, where the current order with the same id is updated too.
     */
    private void recvOrderExtraInfoList10() {
        int recordId;
        boolean isCountry;
        boolean isHourly;
        float distFromCrew;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            isCountry = false;
            if (inBuffer[skip] == 1) {
                isCountry = true;
            }
            skip += 1;
            isHourly = false;
            if (inBuffer[skip] == 1) {
                isHourly = true;
            }
            skip += 1;
            distFromCrew = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == recordId) {
                    if (currentOrder.isCountry != isCountry || currentOrder.isHourly != isHourly) {
                        currentOrder.isCountry = isCountry;
                        currentOrder.isHourly = isHourly;
                    }
                }
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.isCountry = isCountry;
                        oi.isHourly = isHourly;
                        oi.setDistFromCrew(distFromCrew);
                        break;
                    }
                }
            }
        }

        if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS && Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance
                && Core.getOrdersListParkId() >= -1) {
            // сортируем только если хотя бы у одного заказа известно расстояние (dist>-1)
            for (OrderListItem orderListItem : parkingOrders) {
                if (orderListItem.distFromCrew > -1.0f) {
                    // Sorted with a new OrderListItem acting as the Comparator.
                    Collections.sort(parkingOrders, new OrderListItem());
                    break;
                }
            }
        }
    }

    /**
     * List 11 records: id, market-order flag, market id, market name, market type, taxi id and
     * taxi name; names are length-prefixed.
     */
    private void recvOrderExtraInfoList11() {

        int recordId = 0;
        boolean virtualMarketOrder = false;
        int creatorTaxiMarketId = 0;
        String creatorTaxiMarketName = "";
        int creatorTaxiMarketType = 0;
        int creatorTaxiId = 0;
        String creatorTaxiName = "";

        int len = 0;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Это заказ который продается на бирже.
            virtualMarketOrder = false;
            if (inBuffer[skip] == 1) {
                virtualMarketOrder = true;
            }
            skip += 1;
            // Идентификатор такси на бирже создавший заказ.
            creatorTaxiMarketId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Позывной создавшего заказ.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            creatorTaxiMarketName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Тип такси на бирже.
            creatorTaxiMarketType = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Идентификатор таксопарка создавшего заказ.
            creatorTaxiId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Позывной таксопарка создавшего заказ.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            creatorTaxiName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.virtualMarketOrder = virtualMarketOrder;
                        oi.creatorTaxiMarketId = creatorTaxiMarketId;
                        oi.creatorTaxiMarketName = creatorTaxiMarketName;
                        oi.creatorTaxiMarketType = creatorTaxiMarketType;
                        oi.creatorTaxiId = creatorTaxiId;
                        oi.creatorTaxiName = creatorTaxiName;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                if (currentOrder.virtualMarketOrder != virtualMarketOrder)
                    currentOrder.virtualMarketOrder = virtualMarketOrder;
                if (currentOrder.creatorTaxiMarketId != creatorTaxiMarketId)
                    currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                if (currentOrder.creatorTaxiMarketName != creatorTaxiMarketName)
                    currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                if (currentOrder.creatorTaxiMarketType != creatorTaxiMarketType)
                    currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                if (currentOrder.creatorTaxiId != creatorTaxiId)
                    currentOrder.creatorTaxiId = creatorTaxiId;
                if (currentOrder.creatorTaxiName != creatorTaxiName) currentOrder.creatorTaxiName = creatorTaxiName;
            }
        }
    }

    /**
     * List 12 records: id, market order id text, fixed sum, tariff id and tariff parameter text.
     */
    private void recvOrderExtraInfoList12() {
        int recordId = 0;
        String marketOrderId = "";
        float marketFixedSum = 0;
        int marketTariffId = 0;
        String marketTariffParams = "";
        int len = 0;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {

            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // идентификатор заказа на бирже.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            marketOrderId = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // фикс. стоимость.
            marketFixedSum = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            // тариф с биржи.
            marketTariffId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // параметры тарифа.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            marketTariffParams = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.marketOrderId = marketOrderId;
                        oi.marketFixedSum = marketFixedSum;
                        oi.marketTariffId = marketTariffId;
                        oi.marketTariffParams = marketTariffParams;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                if (currentOrder.marketOrderId != marketOrderId) currentOrder.marketOrderId = marketOrderId;
                if (currentOrder.marketFixedSum != marketFixedSum) currentOrder.marketFixedSum = marketFixedSum;
                if (currentOrder.marketTariffId != marketTariffId) currentOrder.marketTariffId = marketTariffId;
                if (currentOrder.marketTariffParams != marketTariffParams)
                    currentOrder.marketTariffParams = marketTariffParams;
            }
        }
    }

    /**
     * List 13 records are the longest: client strings, UDS data and card name, then three arrays,
     * parameter ids (4 bytes each), stops (length-prefixed strings) and coordinates (8 bytes
     * each).
     */
    private void recvOrderExtraInfoList13() {
        int recordId = 0;
        int clientId = 0;
        int len = 0;
        String clientName = "";
        String clientNumber = "";
        String passenger = "";
        int udsId = 0;
        String udsName = "";
        String discountCardName = "";
        int cnt = 0;
        int[] orderParams = new int[0];
        String[] stops = new String[0];
        TMDriverClasses.MapPoint[] coords = new TMDriverClasses.MapPoint[0];

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {

            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Идентификатор клиента.
            clientId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // ФИО клиента.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            clientName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Номер телефона клиента.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            clientNumber = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Данные пассажира.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            passenger = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Идентификатор УДС работающей с заказом.
            udsId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Название УДС.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            udsName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            // Номер дисконтной карты, если таковая привязана к данному заказу.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            discountCardName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            // список параметров заказа
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 4)) return;
            orderParams = new int[cnt];
            for (int j = 0; j < cnt; j++) {
                orderParams[j] = Utils.ByteaToInt(inBuffer, skip);
                skip += 4;
            }


            // список остановок
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 4)) return;
            stops = new String[cnt];
            for (int j = 0; j < cnt; j++) {
                len = Utils.ByteaToInt(inBuffer, skip);
                skip += 4;
                if (!fitsInBuffer(skip, len, 1)) return;
                stops[j] = Utils.Bytea1251ToString(inBuffer, skip, len);
                skip += len;
            }
            // список координат заказа
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 8)) return;
            coords = new TMDriverClasses.MapPoint[cnt];
            for (int j = 0; j < cnt; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, skip);
                skip += 4;
                mp.lon = Utils.ByteaToFloat(inBuffer, skip);
                skip += 4;
                coords[j] = mp;
            }

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.clientId = clientId;
                        oi.clientName = clientName;
                        oi.clientNumber = clientNumber;
                        oi.passenger = passenger;
                        oi.udsId = udsId;
                        oi.udsName = udsName;
                        oi.discountCardName = discountCardName;
                        oi.orderParams = orderParams;
                        oi.stops = stops;
                        oi.coords = coords;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                boolean orderParamsChanged = currentOrder.orderParams.length != orderParams.length;
                if (!orderParamsChanged) {
                    for (int j = 0; j < orderParams.length; j++) {
                        if (currentOrder.orderParams[j] != orderParams[j]) {
                            orderParamsChanged = true;
                            break;
                        }
                    }
                }
                boolean stopsChanged = currentOrder.stops.length != stops.length;
                if (!stopsChanged) {
                    for (int j = 0; j < stops.length; j++) {
                        if (currentOrder.stops[j] != stops[j]) {
                            stopsChanged = true;
                            break;
                        }
                    }
                }
                boolean coordsChanged = currentOrder.coords.length != coords.length;
                if (!coordsChanged) {
                    for (int j = 0; j < coords.length; j++) {
                        if (currentOrder.coords[j].lat != coords[j].lat || currentOrder.coords[j].lon != coords[j].lon) {
                            coordsChanged = true;
                            break;
                        }
                    }
                }
                if (currentOrder.clientId != clientId
                        || currentOrder.clientName != clientName
                        || currentOrder.clientNumber != clientNumber
                        || currentOrder.passenger != passenger
                        || currentOrder.udsId != udsId
                        || currentOrder.udsName != udsName
                        || currentOrder.discountCardName != discountCardName
                        || orderParamsChanged
                        || stopsChanged
                        || coordsChanged
                        ) {
                    currentOrder.clientId = clientId;
                    currentOrder.clientName = clientName;
                    currentOrder.clientNumber = clientNumber;
                    currentOrder.passenger = passenger;
                    currentOrder.udsId = udsId;
                    currentOrder.udsName = udsName;
                    currentOrder.discountCardName = discountCardName;
                    currentOrder.orderParams = orderParams;
                    currentOrder.stops = stops;
                    currentOrder.coords = coords;
                }
            }
        }
    }

	//прием списка заказов для более подробной инфы по ним (тип 14)
	private void recvOrderExtraInfoList14() {
		// List 14 records are 12 bytes: id, market discount sum and percent.
		int offset = 0;
		int ordersCount;
		int orderID;
		float marketDiscountSum;
		float marketDiscountPercent;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			marketDiscountSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			marketDiscountPercent = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.marketDiscountSum = marketDiscountSum;
						oi.marketDiscountPercent = marketDiscountPercent;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.marketDiscountSum != marketDiscountSum) || (currentOrder.marketDiscountPercent != marketDiscountPercent))) {
						currentOrder.marketDiscountSum = marketDiscountSum;
						currentOrder.marketDiscountPercent = marketDiscountPercent;
					}
				}
			}
		}
	}

	//прием списка заказов для более подробной инфы по ним (тип 15)
	private void recvOrderExtraInfoList15() {
		// List 15 records are 38 bytes: id, bonus flag, four payment floats of which the first is
		// skipped, bonus flag, three balances and a minimum-balance flag.
		int offset = 0;
		int ordersCount;
		int orderID;
		byte byte1; //вспомогательный байт для чтения логических полей
		boolean canUseBonus;
		float bankCardSum;
		float cashSum;
		float cashlessSum;
		float bonusSum;
		boolean clientUseBonus;
		float clientBonusBalance;
		float clientBalance;
		float clientMinBalance;
		boolean clientUseMinBalance;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			canUseBonus = byte1 == 1;
			offset += 1;
			bankCardSum = 0; // значение из буфера пропускается
			offset += 4;
			cashSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			cashlessSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			bonusSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			clientUseBonus = byte1 == 1;
			offset += 1;
			clientBonusBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			clientBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			clientMinBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			clientUseMinBalance = byte1 == 1;
			offset += 1;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.canUseBonus = canUseBonus;
						oi.cashSum = cashSum;
						oi.bankCardSum = bankCardSum;
						oi.cashlessSum = cashlessSum;
						oi.bonusSum = bonusSum;

						oi.clientUseBonus = clientUseBonus;
						oi.clientBonusBalance = clientBonusBalance;
						oi.clientBalance = clientBalance;
						oi.clientMinBalance = clientMinBalance;
						oi.clientUseMinBalance = clientUseMinBalance;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.canUseBonus != canUseBonus) || (currentOrder.bankCardSum != bankCardSum) || (currentOrder.cashSum != cashSum)
									|| (currentOrder.cashlessSum != cashlessSum) || (currentOrder.bonusSum != bonusSum)
									|| (currentOrder.clientUseBonus != clientUseBonus)
									|| (currentOrder.clientBonusBalance != clientBonusBalance) || (currentOrder.clientBalance != clientBalance)
									|| (currentOrder.clientMinBalance != clientMinBalance) || (currentOrder.clientUseMinBalance != clientUseMinBalance))) {
						currentOrder.canUseBonus = canUseBonus;
						currentOrder.cashSum = cashSum;
						currentOrder.bankCardSum = bankCardSum;
						currentOrder.cashlessSum = cashlessSum;
						currentOrder.bonusSum = bonusSum;
						currentOrder.clientUseBonus = clientUseBonus;
						currentOrder.clientBonusBalance = clientBonusBalance;
						currentOrder.clientBalance = clientBalance;
						currentOrder.clientMinBalance = clientMinBalance;
						currentOrder.clientUseMinBalance = clientUseMinBalance;
					}
				}
			}
		}
	}

	//прием списка заказов для более подробной инфы по ним (тип 16)
	private void recvOrderExtraInfoList16() {
		// List 16 records: id, group id, length-prefixed group name and creation way int mapped
		// through OrderCreationWayEnum.parseOf.
		int offset = 0;
		int strLen;
		int ordersCount;
		int orderID;
		int clientGroupId;
		String clientGroupName;
		Enums.OrderCreationWayEnum creationWay;
		int creationWayInt;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			clientGroupId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			strLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			clientGroupName = Utils.Bytea1251ToString(inBuffer, offset, strLen);
			offset += strLen;
			creationWayInt = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			creationWay = Enums.OrderCreationWayEnum.parseOf(creationWayInt);

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.clientGroupId = clientGroupId;
						oi.clientGroupName = clientGroupName;
						oi.creationWay = creationWay;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.clientGroupId != clientGroupId) || (currentOrder.clientGroupName != clientGroupName) || (currentOrder.creationWay != creationWay))) {
						currentOrder.clientGroupId = clientGroupId;
						currentOrder.clientGroupName = clientGroupName;
						currentOrder.creationWay = creationWay;
					}
				}
			}
		}
	}

	//сообщение 17: прием списка заказов для более подробной инфы по их зонам и скидкам
	private void recvOrderExtraInfoList17() {
		// List 17 records: id, source and destination zones, a counted array of stop zones,
		// discount id and length-prefixed discount name.
		int offset = 0;
		int strLen;
		int ordersCount;
		int orderID;
		int sourceZoneId;
		int destZoneId;
		int[] stopZones;
		int i, j;
		int discountId;
		String discountName;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			sourceZoneId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			destZoneId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int stopZonesCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			stopZones = new int[stopZonesCount];
			for (j = 0; j < stopZonesCount; j++) {
				stopZones[j] = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			}

			discountId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			strLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			discountName = Utils.Bytea1251ToString(inBuffer, offset, strLen);
			offset += strLen;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.sourceZoneId = sourceZoneId;
						oi.destZoneId = destZoneId;
						oi.stopZones = stopZones;
						oi.discountId = discountId;
						oi.discountName = discountName;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.sourceZoneId != sourceZoneId) || (currentOrder.destZoneId != destZoneId) || (currentOrder.discountId != discountId)
									|| (currentOrder.discountName != discountName) || (!currentOrder.stopZones.equals(stopZones)))) {
						currentOrder.sourceZoneId = sourceZoneId;
						currentOrder.destZoneId = destZoneId;
						currentOrder.stopZones = stopZones;
						currentOrder.discountId = discountId;
						currentOrder.discountName = discountName;
					}
				}
			}
		}
	}

	//принимает список версий тарифов рынков, при отличии от сохраненных - отсылка запроса с получением всех тарифов всех рынков
	private void recvMarketTariffs() {
		// Uni 89: a full-data flag and a market count; per market an id and tariff version, and
		// with full data the tariffs with name, base64 exec and parameters. With versions only,
		// all tariffs are requested when any market is new or its version differs.
		int offset = 0;
		int strLen, len;
		boolean notOnlyVersions; //не только версии
		int taxiMarketsCount; //кол-во рынков
		int marketTariffsCount; //кол-во тарифов для конкретного рынка
		TaxiMarketTariffs tmt; //версии и параметры тарифов для рынков
		MarketTariff mt; //вспомогательная для разбора всех тарифов
		MarketTariffParam mtp; //вспомогательная для разбора всех параметров тарифов

		notOnlyVersions = inBuffer[offset] == 1;
		offset += 1;
		taxiMarketsCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		newFullMarketTariffsList.clear();
		for (int i = 0; i < taxiMarketsCount; i++) {
			tmt = new TaxiMarketTariffs();
			tmt.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			tmt.marketTariffsVersion = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			if (notOnlyVersions) {
				marketTariffsCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				tmt.marketTariffs.clear();
				for (int j = 0; j < marketTariffsCount; j++) {
					mt = new MarketTariff();
					mt.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					mt.name = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;

					// _exec
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					String execBase64 = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;
					len = execBase64.length() / 2;
					mt.exec = new byte[len];

					try {
						// Exec arrives as base64 text; a decode failure leaves exec null.
						mt.exec = Base64.decode(execBase64);
					} catch (IOException e) {
						Logger.error(e);
						mt.exec = null;
					}

					int paramsCount = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					mt.tariffParams.clear();
					for (int k = 0; k < paramsCount; k++) {
						mtp = new MarketTariffParam();

						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.code = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;
						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.descr = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;
						// The parameter type indexes the enum's values directly by the raw byte.
						mtp.type = TariffStorage.MarketTariffParamType.values()[inBuffer[offset]];
						offset++;
						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.defaultValue = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;

						mt.tariffParams.add(mtp);
					}

					tmt.marketTariffs.add(mt);
				}
			}

			newFullMarketTariffsList.add(tmt);
		}

		if (!notOnlyVersions) {
			boolean needGetNewMarketTariffs = false; //признак необходимости получения нового списка тарифов рынков
			boolean found;

			for (int i = 0; i < newFullMarketTariffsList.size(); i++) {
				found = false;
				if (TariffStorage.getMarketTariffs() != null) {
					for (int j = 0; j < TariffStorage.getMarketTariffs().size(); j++) {
						if (newFullMarketTariffsList.get(i).taxiMarketId == TariffStorage.getMarketTariffs().get(j).taxiMarketId) {
							found = true;

							if (newFullMarketTariffsList.get(i).marketTariffsVersion != TariffStorage.getMarketTariffs().get(j).marketTariffsVersion) {
								needGetNewMarketTariffs = true;
							} else {
								needGetNewMarketTariffs = false;
							}
							break;
						}
					}
				}
				if (!found) //если по приходящему рынку не нашлась версия тарифов (рынок новый) - надо свернуть цикл поиска и отправить запрос на получение всех тарифов со всех рынков
				{
					needGetNewMarketTariffs = true;
				}

				if (needGetNewMarketTariffs) {
					break;
				}
			}

			if (needGetNewMarketTariffs) {
				getInstance().sendMarketTariffsReq();
				return;
			}
		}
	}

	/**
	 * With full data, fills the static zones list and posts the version. With only the version,
	 * zones are requested when there is no storage or the versions differ, and always when the
	 * service is missing.
	 */
	private void recvZones() {
		int offset = 0;
		int version;
		int nameLen, count, coordsCount;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			zones.clear();
			for (int i = 0; i < count; i++) {
				TMDriverClasses.Zone z = new TMDriverClasses.Zone();
				z.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				nameLen = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				z.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
				offset += nameLen;

				z.inCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				z.outCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				z.stopCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;

				coordsCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				z.coords.clear();
				for (int j = 0; j < coordsCount; j++) {
					TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
					mp.lat = Utils.ByteaToFloat(inBuffer, offset);
					offset += 4;
					mp.lon = Utils.ByteaToFloat(inBuffer, offset);
					offset += 4;

					z.coords.add(mp);
				}

				zones.add(z);
			}

			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_NEW_ZONES;
			Bundle b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else {
			if (Core.getTMService() != null) {
				if ((Core.getTMService().getZonesStorage() == null) || (version != Core.getTMService().getZonesStorage().getZonesVersion())) {
					getInstance().sendZonesReq();
				}
			} else {
				getInstance().sendZonesReq();
			}
		}
	}

	/**
	 * Same version-or-full scheme as recvZones. Group ids from uni 126 apply by position and only
	 * when there are exactly as many of them as paths.
	 */
	private void recvZonePaths() {
		int offset = 0;
		int version, count;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			zonePaths.clear();
			for (int i = 0; i < count; i++) {
				TMDriverClasses.ZonePath zp = new TMDriverClasses.ZonePath();
				zp.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.fromZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.toZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.cost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				if ((zonePathsGroupsId != null) && (zonePathsGroupsId.length == count)) {
					zp.groupId = zonePathsGroupsId[i];
				}

				zonePaths.add(zp);
			}

			Message m = Message.obtain(recvDataHandler);
			m.what = HANDLER_NEW_ZONE_PATHS;
			Bundle b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else {
			if (Core.getTMService() != null) {
				if ((Core.getTMService().getZonesStorage() == null) || (version != Core.getTMService().getZonesStorage().getZonePathsVersion())) {
					getInstance().sendZonePathsReq();
				}
			} else {
				getInstance().sendZonePathsReq();
			}
		}
	}

	// принимает список параметров тарифов рынков и помещает их в список тарифов рынков
	private void recvMarketTariffsExtraInfo() {
		// Per market and tariff: id, then cities with name and points. Cities are always parsed to
		// keep the offset right but stored only when a matching tariff exists in
		// newFullMarketTariffsList; then the whole list is posted.
		int offset = 0;
		int strLen;
		int taxiMarketsCount; //кол-во рынков
		int taxiMarketId; //Id таксопарка
		int marketTariffsCount; //кол-во тарифов на рынке
		int marketTariffid; //Id тарифа
		MarketTariff mt = null; //ищем тариф с заданным Id
		int citiesCount; //кол-во городов в зоне покрытия тарифа
		City city; //вспомогательный для разбора городов в зоне покрытия тарифа
		TMDriverClasses.MapPoint mp; //вспомогательный для разбора точек городов в зоне покрытия тарифа
		int rangesCount;

		taxiMarketsCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		for (int i = 0; i < taxiMarketsCount; i++) {
			taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			marketTariffsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			for (int j = 0; j < marketTariffsCount; j++) {
				marketTariffid = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				mt = null;

				for (int k = 0; k < newFullMarketTariffsList.size(); k++) {
					if (newFullMarketTariffsList.get(k).taxiMarketId == taxiMarketId) {
						mt = null;

						for (int m = 0; m < newFullMarketTariffsList.get(k).marketTariffs.size(); m++) {
							if (newFullMarketTariffsList.get(k).marketTariffs.get(m).id == marketTariffid) {
								mt = newFullMarketTariffsList.get(k).marketTariffs.get(m);
								break;
							}
						}
						break;
					}
				}

				citiesCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				if (mt != null) {
					mt.cities.clear();
				}

				for (int k = 0; k < citiesCount; k++) {
					city = new City();
					city.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					city.name = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;

					rangesCount = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					city.points.clear();
					for (int m = 0; m < rangesCount; m++) {
						mp = new TMDriverClasses.MapPoint();
						mp.lat = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;
						mp.lon = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;

						city.points.add(mp);
					}

					if (mt != null) {
						mt.cities.add(city);
					}
				}
			}
		}

		Message m = Message.obtain(recvDataHandler);
		m.what = HANDLER_MARKET_TARIFFS_EXTRA_INFO;
		recvDataHandler.sendMessage(m);
	}

	/**
	 * Version-or-full scheme. Full data replaces marketsList, while a differing version alone
	 * sends sendMarketsReq.
	 */
	private void recvMarkets() {
		int offset = 0;
		int version;
		int nameLen, count;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			marketsList.clear();
			for (int i = 0; i < count; i++) {
				MarketsStorage.Market m = new MarketsStorage.Market();
				m.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				nameLen = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				m.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
				offset += nameLen;

				m.type = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				m.showCreatorTaxiName = inBuffer[offset] == 1;
				offset += 1;
				m.canPutOrdersInQueue = inBuffer[offset] == 1;
				offset += 1;

				marketsList.add(m);
			}

			Bundle b = new Bundle();
			b.putInt("version", version);
			sendDataHandler(HANDLER_MARKETS, b);
		} else {
			if (version != MarketsStorage.getVersion()) {
				getInstance().sendMarketsReq();
			}
		}
	}

	
	private void recvMarketsExtraInfo()
	{
		// Needs markets already loaded; otherwise the body is ignored. Records are 5 bytes: id and
		// a flag.
		if (marketsList == null || marketsList.size() <= 0) {
			return;
		}
		int idx = 0;
		int cntRecords = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		for (int i = 0; i < cntRecords; i++)
		{
			int id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			boolean canConnectClientAndDriver = false;
			if (inBuffer[idx++]==1)
				canConnectClientAndDriver = true;
			
			for (int j=0; j<marketsList.size(); j++)
				if (id == marketsList.get(j).id)
				{
					marketsList.get(j).canConnectClientAndDriver = canConnectClientAndDriver;
					break;
				}
		}	
			
		Bundle b = new Bundle();
		b.putInt("version", -1);
		sendDataHandler(HANDLER_MARKETS, b);
	}

	private void recvDriverAlarm()
	{
		// Three length-prefixed strings (name, phone, crew code), then lat and lon floats, posted
		// to open DriverAlarmAct.
		int idx = 0;

		int len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String driverName = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String driverPhone = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String crewCode = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		float lat = Utils.ByteaToFloat(inBuffer, idx);
		idx += 4;
		float lon;
		lon = Utils.ByteaToFloat(inBuffer, idx);
		idx += 4;

		Bundle bndl = new Bundle();
		bndl.putString("driverName", driverName);
		bndl.putString("driverPhone", driverPhone);
		bndl.putString("crewCode", crewCode);
		bndl.putFloat("lat", lat);
		bndl.putFloat("lon", lon);

		sendDataHandler(HANDLER_DRIVER_ALARM, bndl);

	}
	
	private void recvTaximeterOptions() {
		int idx = 0;

		// первый байт пропускается, флаг показа чека во втором
		idx++;
		Core.setShowBill(inBuffer[idx] == 1);

	}
	
	private void recvOrderParams()
	{
		// Byte 1 means full data follows; any other value means the version only, which triggers a
		// request when it differs from the storage or there is none.
		int idx = 0;
		boolean onlyVersion;
		int orderParamsVersion = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		onlyVersion = (inBuffer[idx++] != 1);

		if (!onlyVersion) {
			int orderParamsCount = Utils.ByteaToInt(inBuffer, idx);
			idx +=4;
			
			if (orderParamList != null) {
				orderParamList.clear();
			} else
				orderParamList = new ArrayList<TMDriverClasses.OrderParam>();
				
			for (int i = 0; i < orderParamsCount; i++) {
				TMDriverClasses.OrderParam orderParam = new TMDriverClasses.OrderParam();
				orderParam.id = Utils.ByteaToInt(inBuffer, idx); idx += 4;
				
				int len = Utils.ByteaToInt(inBuffer, idx); idx += 4;
				orderParam.name = Utils.Bytea1251ToString(inBuffer, idx, len); idx += len;
				
				orderParam.sum = Utils.ByteaToFloat(inBuffer, idx); idx += 4;
				orderParam.percent = Utils.ByteaToFloat(inBuffer, idx); idx += 4;
				
				orderParamList.add(orderParam);
			}

			Bundle b = new Bundle();
			b.putInt("version", orderParamsVersion);
			sendDataHandler(HANDLER_ORDER_PARAMS, b);
		} else {
			if ((Core.getTMService() == null)
					|| (Core.getTMService().getServicesStorage() == null)
					|| (orderParamsVersion != Core.getTMService().getServicesStorage().getOrderParamVersion()))
				getInstance().sendOrderParamsReq();
		}

	}

	private void recvCrewInfo()
	{
		// Creates drvInfo again if the handler already handed it off, so each uni 100 fills a
		// fresh object instead of the one TaximeterData now holds.
		if (drvInfo == null)
		{
			drvInfo = new DriverInfo();
		}

		int idx = 0;

		int len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarMark = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarModel = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarColor = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarGosnumber = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		drvInfo.drvGroupId = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvGroupName = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		sendDataHandler(HANDLER_DRIVER_INFO, null);
	}

	/**
	 * Only stores the values; ReadThread uses them from its next connect attempt.
	 */
	public void setConnectParams(String address_, int port_, int login_, int passwordHash_, int carID_) {
		address = address_;
		port = port_;
		login = login_;
		passHash = passwordHash_;
		carId = carID_;
	}
	
	public void sendOnShift(boolean isOn)
	{
		// 0x10 for on and 0x11 for off, in its own one-byte buffer, not cached.
		byte[] shiftBuffer = new byte[1];
		int idx = 0;

		shiftBuffer[idx++] = (byte)((isOn)? 0x10 : 0x11);

		writeBuffer(shiftBuffer, idx);
	}
	
	private void recvMinutesTemplates()
	{
		// Parses the digits between commas. For example, "5,0,x,15" gives [5, 15]: zeros and empty
		// pieces are skipped, and at most 8 minutes are kept.
		int idx = 0;
		int len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		String minutesTemplatesStr = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		if (!minutesTemplatesStr.equals(lastMinutesTemplatesStr))
		{
			int[] minutesTemplates;
			if (len > 0)
			{
				int minutesArraySize = 8;
				int[] tempMinutes = new int[minutesArraySize];
				int curMinutesCount = 0;
				String minutesStr = "";
				for (int i=0; i<len; i++)			//проверка строки по символам
				{
					if ((minutesTemplatesStr.charAt(i) >=  '0') && (minutesTemplatesStr.charAt(i) <= '9'))
						minutesStr = minutesStr + minutesTemplatesStr.charAt(i);
					if (minutesTemplatesStr.charAt(i) == ',' || (i == len-1))	//по разделителю или в конце строки. Сохранение в временном массиве
					{
						if (minutesStr != "")
						{
							int minute = 0;
							try {
								minute = Integer.parseInt(minutesStr);
							} catch (NumberFormatException e) {

							}
							if (minute != 0 && curMinutesCount < tempMinutes.length)
							{
								tempMinutes[curMinutesCount++] = minute;
							}
						}
						minutesStr = "";
					}
				}				
				
				minutesTemplates = new int[curMinutesCount];
				for (int i=0; i<curMinutesCount; i++)		//сохранение минут в массиве
					minutesTemplates[i] = tempMinutes[i];
			}
			else
			{
				minutesTemplates = new int[0];	//пустая строка - пустой список минут
			}
			
			Message msg = Message.obtain(recvDataHandler);
			msg.what = HANDLER_MINUTES_TEMPLATES;
			Bundle b = new Bundle();
			b.putIntArray("minutes", minutesTemplates);
			msg.setData(b);
			recvDataHandler.sendMessage(msg);

			lastMinutesTemplatesStr = minutesTemplatesStr;
		}
	}
	
	private void recvMessageTemplates() {
		// Version-or-full scheme; empty template names are dropped, and a differing version alone
		// requests the list again.
		int idx = 0;
		boolean onlyVersion;
		int messageTemplatesVersion = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		onlyVersion = (inBuffer[idx++] != 1);

		if (!onlyVersion) {
			msgTemplatesList.clear();

			int messageTemplatesCount = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			for(int i=0; i<messageTemplatesCount; i++) {
				int len = Utils.ByteaToInt(inBuffer, idx);
				idx += 4;
				String tempName = Utils.Bytea1251ToString(inBuffer, idx, len);
				idx+=len;

				if (!tempName.equals(""))
					msgTemplatesList.add(tempName);
			}
			
			Message msg = Message.obtain(recvDataHandler);
			msg.what = HANDLER_MSG_TEMPLATES;
			Bundle b = new Bundle();
			b.putInt("version", messageTemplatesVersion);
			msg.setData(b);
			recvDataHandler.sendMessage(msg);
			
		} else {
			if (messageTemplatesVersion != DrvMessages.getVersionTemplates()) {
				getInstance().sendMsgTemplateReq();
			} 
		}

	}

	
	private void sendMsgTemplateReq()
	{
		// Body-less uni 45, not cached.
		int idx = 0;

		idx += prepareUniMsgHead(outBuffer, idx, (short) 45, 0);
        writeBuffer(outBuffer,idx);
	}

	/**
	 * The cached byte 0x1A; handler case 48 wakes the alarm-delivery callback when the alarm
	 * command comes back.
	 */
	public void sendAlarm() {
		writeOneByteCache(0x1A);
	}


	private void recvResendChangedOrder() {
		// Sets CHANGED_ORDER mode so the extra info that follows updates currentOrder. Only the
		// shown current order is replaced, and body-less uni 12 then goes out through the cache.
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.CHANGED_ORDER;
		int idx = 0;

		int orderID = Utils.ByteaToInt(inBuffer,idx); idx += 4;
		int strsize = Utils.ByteaToInt(inBuffer,idx); idx += 4;
		String str = Utils.Bytea1251ToString(inBuffer,idx,strsize); idx += strsize;

		if (Orders.getCurrentOrder() !=null){
			if (Orders.getCurrentOrder() .id == orderID){
				currentOrder = new OrderListItem();
				currentOrder.id = orderID;
				parseOrder(str, currentOrder);

				int msgSize = prepareUniMsgHead(outBuffer,0,(short) 12,0);

				writeBufferCache(outBuffer, msgSize, false, null);
			}
		}

	}
	
	private void recvOrderFinishedByDisp() {
		// Sets the flag that swallows the next dispatcher-cancel, posts the result and replies
		// with body-less uni 57 through the cache.
		ignoreNextOrderCancelDispMsg = true;
		boolean success = (inBuffer[0] != 0);
		Bundle b = new Bundle();
		b.putBoolean("success", success);
		sendDataHandler(HANDLER_ORDER_FINISHED_BY_DISP, b);
		int msgSize = prepareUniMsgHead(outBuffer,0,(short) 57,0);
		writeBufferCache(outBuffer, msgSize, false, null);
		
	}
	
	private void recvCantGetOrderCrewOnBreak() {
		// Sets the flag that drops the next another-driver command, posts the break notice and
		// replies with body-less uni 44.
		ignoreNextOrderAnotherDriverMsg = true;
		sendDataHandler(HANDLER_CANT_GET_ORDER_CREW_ON_BREAK, null); 
		
		int msgSize = prepareUniMsgHead(outBuffer,0,(short) 44,0); 
		writeBufferCache(outBuffer, msgSize, false, null);
	}

	private void sendDataHandler(int msgType, Bundle b)
	{
		// Queues msgType, with an optional Bundle, on recvDataHandler's looper, so read-thread
		// parsers can hand work to it.
		Message msg = Message.obtain(recvDataHandler);
		msg.what = msgType;
		if (b != null)
			msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	private void recvBlockTime() {
		// The period is the first int of uni 56, in seconds.
		int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, 0);
		Bundle b = new Bundle();
		b.putInt("blockPeriodSeconds", blockPeriodSeconds);
		sendDataHandler(HANDLER_BLOCK_TIME, b);
	}

	private void recvTariffs() {
		// Allocates a new list each time; handler case 40 then locks, stores and clears the list
		// of this message.
		tariffsList = new ArrayList<TMDriverClasses.Tariff>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TMDriverClasses.Tariff tariff = new TMDriverClasses.Tariff();
			tariff.id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariff.name = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;

			int execLen = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			tariff.exec = new byte[execLen];
			for (int j = 0; j < execLen; j++) {
				tariff.exec[j] = inBuffer[idx + j];
			}

			idx += execLen;

			tariffsList.add(tariff);
		}
		
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(HANDLER_TARIFFS, b);
	}
	
	private void recvTermAccounts() {
		// Per account: a length-prefixed pay system and a length-prefixed account.
		termAccounts = new ArrayList<TermAccount>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TermAccount termAccount = new TermAccount();
			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			termAccount.paySystem = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;
			
			len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			termAccount.account = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;

			termAccounts.add(termAccount);
		}
		
		sendDataHandler(HANDLER_TERM_ACCOUNTS, null); 
	}
	
	private void recvTariffShiftsVersion() {
		// Requests the full list with body-less uni 81 when the version differs, and always posts
		// the current tariff shift id that follows the version.
		int idx=0;
		
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		
		if (version != TariffShifts.getVersion()) {
			int len = prepareUniMsgHead(outBuffer, 0, (short) 81, 0);
			writeBufferCache(outBuffer, len, false, null);
		}
		
		Bundle b = new Bundle();
		b.putInt("id", Utils.ByteaToInt(inBuffer, idx));
		sendDataHandler(HANDLER_MY_TARIFF_SHIFT, b); 
	}
	
	private void recvTariffShifts() {
		// Per shift: id, length-prefixed name and length-prefixed exec bytes copied out of
		// inBuffer.
		tariffShiftsList = new ArrayList<TariffShifts.TariffShift>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TariffShifts.TariffShift tariffShift = new TariffShifts.TariffShift();
			tariffShift.id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariffShift.name = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;
			int execLen = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariffShift.exec = new byte[execLen];
			for (int j=0; j<execLen; j++) {
				tariffShift.exec[j] = inBuffer[idx + j];
			}
			idx += execLen;
			
			tariffShiftsList.add(tariffShift);
		}
		
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(HANDLER_TARIFF_SHIFTS, b); 
	}
	
	public void recvDriverReleaseParkAndTime() {
		// The release time arrives as Unix seconds and is posted as milliseconds.
		try {
			int idx =0;
			
			int driverReleaseParkId = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			int releaseTime = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			
			Bundle b = new Bundle();
			b.putInt("parkId", driverReleaseParkId);
			b.putLong("time", Utils.unixTime2Date(releaseTime).getTime());
			sendDataHandler(HANDLER_RELEASE_PARK_ID_AND_TIME, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	public void sendDriverReleaseParkAndTime() {
		// Utils.IntToBytea returns the new offset here, so idx is assigned rather than added to.
		// Written straight to the stream, not cached.
		try {
	    	int parkId = Core.getDriverReleaseParkId();
	    	Date releaseTime = new Date(Core.getDriverReleaseTime());

			int idx = prepareUniMsgHead(outBuffer, 0, (short) 95, 8); //8 - размер тела сообщения

			idx = Utils.IntToBytea(outBuffer, idx, parkId);
			idx = Utils.IntToBytea(outBuffer, idx, Utils.date2UnixTime(releaseTime));

			outputStream.write(outBuffer, 0, idx);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
	}
	
	public void sendConnectClientAndDriver(int orderId) {
		// Uni 116 with the order id, written straight to the stream; an error drops the
		// connection.
		try {
			int idx = prepareUniMsgHead(outBuffer, 0, (short) 116, 4); 
			idx = Utils.IntToBytea(outBuffer, idx, orderId);
			
			outputStream.write(outBuffer, 0, idx);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}		
	}

	/**
	 * Appends uni 105 and returns the new offset; with no payments it returns pOffset unchanged.
	 * Body size is 8 plus, per payment, 4 + 4 + pan + 4 + payment + 4; a 16-char pan and 10-char
	 * payment give 8 + 42 = 50.
	 */
	public int sendCashlessPayment(int orderId, ArrayList<PaymentInfo> paymentsInfo, int pOffset) {
		if (paymentsInfo == null || paymentsInfo.size()<=0)
			return pOffset;
		
		try {
			int offset = pOffset;
			int msgBodySize = 8; //orderId + cntPayments
			int cntPayments = paymentsInfo.size(); 
			for (int i=0; i<cntPayments; i++) {
				msgBodySize += 4 + 4 + paymentsInfo.get(i).pan.length() + 4 + paymentsInfo.get(i).payment.length() + 4;
			}
			
			offset += prepareUniMsgHead(outBuffer, 0, (short) 105, msgBodySize);
			
			// An order id of -1 is sent as 0.
			int orderServId = (orderId == -1)? 0 : orderId; 
			
			offset = Utils.IntToBytea(outBuffer, offset, orderServId);
			offset = Utils.IntToBytea(outBuffer, offset, cntPayments);

			for (int i=0; i<cntPayments; i++) {

				offset = Utils.FloatToBytea(outBuffer, offset, paymentsInfo.get(i).amount);

				adjustOutBuffer(offset + 4 + paymentsInfo.get(i).pan.length() + 100);
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).pan.length());
				offset = Utils.UTFToWin1251(outBuffer, offset, paymentsInfo.get(i).pan);
				
				adjustOutBuffer(offset + 4 + paymentsInfo.get(i).payment.length() + 100);
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).payment.length());
				offset = Utils.UTFToWin1251(outBuffer, offset, paymentsInfo.get(i).payment);

				Date now = new Date();
				// getTimezoneOffset gives minutes; for UTC+3 it is -180, so 10800 seconds are
				// added to the date.
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).date - now.getTimezoneOffset()*60);
			}

			return offset;
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
		
		return pOffset;
	}
	
	/**
	 * The 13 fixed body bytes are id, kind, amount and currency; the remaining size is the length
	 * prefixes and texts, the date and the final flag. Written straight to the stream.
	 */
	public void sendPaymentInfo(int orderId, PaymentInfo paymentInfo) {
		
		if (paymentInfo == null)
			return;
		try {
			int orderServId = (orderId == -1)? 0 : orderId;
			String descr = "";
			int offset = 0;
			
			int msgBodySize = 13;
			msgBodySize += 4 + paymentInfo.pan.length();
			msgBodySize += 4 + paymentInfo.payment.length();
			msgBodySize += 4 + 4 + paymentInfo.phone.length();
			msgBodySize += 4 + descr.length();
			msgBodySize	+= 4;
			
			offset += prepareUniMsgHead(outBuffer, 0, (short) 133, msgBodySize);
			
			offset = Utils.IntToBytea(outBuffer, offset, orderServId);
			outBuffer[offset++] = paymentInfo.kind;
			offset = Utils.FloatToBytea(outBuffer, offset, paymentInfo.amount);

			adjustOutBuffer(offset + 4 + paymentInfo.pan.length() + 100);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.pan.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.pan);

			adjustOutBuffer(offset + 4 + paymentInfo.payment.length() + 100);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.payment.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.payment);

			Date now = new Date();
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.date - now.getTimezoneOffset()*60);

			adjustOutBuffer(offset + 4 + paymentInfo.phone.length() + 100);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.phone.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.phone);

			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.currency);

			adjustOutBuffer(offset + 4 + descr.length() + 100);
			offset = Utils.IntToBytea(outBuffer, offset, descr.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, descr);
			
			offset = Utils.IntToBytea(outBuffer, offset, 1);

			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
	}	

	// ##################################################################
	/**
	 * Посылаем запрос списка звуков c сервера
	 */
	public void sendReqSounds(ArrayList<SoundStorage.Sound> clientSound) {
		try {
			final int baseSize = 4;
			int offset = 0;
			int len = clientSound.size();
			// A 4-byte count plus one 4-byte id per sound. With 3 sounds the payload is 4 + 3*4 =
			// 16 bytes.
			int size = baseSize+len*4;
			// prepareUniMsgHead returns the header length, which is added to offset, while
			// IntToBytea returns the new offset itself.
			offset += prepareUniMsgHead(outBuffer, offset, (short) 119, size );
			offset = Utils.IntToBytea(outBuffer, offset, len);
			for (int i = 0; i < len; i++) {
				offset = Utils.IntToBytea(outBuffer, offset, clientSound.get(i).id);
			}
			
			// Writes straight to the stream, not through writeBuffer; if the socket is down,
			// outputStream is null and the exception is only logged.
			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Посылаем запрос списка правил вопроизведения
	 */
	private void sendSoundPlayRuleListReq() {
		// Body-less uni 120, not cached.
		int offset = 0;
		offset += prepareUniMsgHead(outBuffer, offset, (short) 120, 0);
		writeBuffer(outBuffer, offset);
	}

	// ##################################################################
	/**
	 * Посылаем статистическую информацию серверу
	 */
	private void sendStatistic(int type) {
		// Type 1 is three ints, 12 bytes. Any other type leaves offset at 0, so nothing is
		// written.
		int size, offset = 0;
		switch(type) {
			case 1:
				// тип статистики, средняя задержка пинга, количество замеров
				size = 12;
				offset += prepareUniMsgHead(outBuffer, offset, (short) 124, size);
				offset = Utils.IntToBytea(outBuffer, offset, 1);
				offset = Utils.IntToBytea(outBuffer, offset, delayCounterPing.getTotalAVG());
				offset = Utils.IntToBytea(outBuffer, offset, delayCounterPing.getTotalCount());
			break;
		}
		writeBuffer(outBuffer, offset);
	}

	// ##################################################################
	/**
	 * Посылаем фильтры заказов
	 * @param orderFilters
	 */
	public void sendOrderFilters(ArrayList<TMDriverClasses.OrderFilter> orderFilters) {
		if (orderFilters == null)
			return;
		
		int offset = 0;
		int size = 4;
		int countFilters = 0;
		
		for (TMDriverClasses.OrderFilter of : orderFilters) {
			if (!of.use)
				continue;

			countFilters ++;
			// 5 bytes per filter: a 4-byte type and a 1-byte use flag.
			size += 5;
			
			// Узнаем длину значений фильтра
			int lenValues = 0;
			// Mirrors the join done in the second pass: each value after the first adds one
			// separator byte. For values "a","bc" this gives 1 + 1 + 2 = 4, matching "a,bc".
			for (String value : of.values)
				lenValues += (lenValues > 0?1:0) + value.length();
			
			// Увеличиваем размер на размер значения фильтра плюс 4 байта - int
			// обозначающий длину самой строки
			size += lenValues+4; 
		}
		
		// The header size counts only the filters with use set, matching the second pass.
		offset += prepareUniMsgHead(outBuffer, offset, (short) 125, size);
		
		offset = Utils.IntToBytea(outBuffer, offset, countFilters);
		
		// Второй проход для построения строк
		for (TMDriverClasses.OrderFilter of : orderFilters) {
			if (!of.use)
				continue;
			
			offset = Utils.IntToBytea(outBuffer, offset, of.type.getNumber());
			// Only filters with use set reach this line, so the byte written is always 1.
			outBuffer[offset++] = (byte) (of.use?1:0);
			
			
			//      Создаем строку значений
			StringBuilder valueString = new StringBuilder();
			for (String value : of.values)
				valueString.append((valueString.length() > 0?",":"") + value);
			
			// Подгоняем размер буфера под запись значения
			adjustOutBuffer(offset+5+valueString.toString().length()+100);
			
			// Записываем в буфер строку
			offset = Utils.IntToBytea(outBuffer, offset, valueString.toString().length());
			offset = Utils.UTFToWin1251(outBuffer, offset, valueString.toString());
		}
		writeBuffer(outBuffer, offset);
	}
	
	// ##################################################################
	/**
	 * Sends whether the dispatcher's and the driver's order distribution parameters are used
	 */
	public void sendUseDistribOrdersParams(boolean useDistribOrdersParams, boolean useDriverDistribOrdersParams) {
		// Uni 146 with two flag bytes, not cached.
		int offset = 0;
		offset += prepareUniMsgHead(outBuffer, offset, (short) 146, 2);
		outBuffer[offset++] = (byte) (useDistribOrdersParams?1:0);
		outBuffer[offset++] = (byte) (useDriverDistribOrdersParams?1:0);
		writeBuffer(outBuffer, offset);
	}

	// ##################################################################
	/**
	 * Sends the order distribution parameters in the layout of sendOrderFilters
	 */
	public void sendDistribOrdersParams(ArrayList<DistribOrdersParamsMisc.DistribOrdersParam> distribOrdersParams) {
		// Example: one used parameter with values "a" and "bc" gives 4 + 5 + 4 + 4 = 17 body
		// bytes.
		int offset = 0;
		int size = 4;
		int countParams = 0;

		for (DistribOrdersParamsMisc.DistribOrdersParam dop : distribOrdersParams) {
			if (!dop.use)
				continue;

			countParams ++;
			size += 5;
			int lenValues = 0;
			for (String value : dop.values)
				lenValues += (lenValues > 0?1:0) + value.length();
			size += lenValues+4;
		}

		offset += prepareUniMsgHead(outBuffer, offset, (short) 147, size);

		offset = Utils.IntToBytea(outBuffer, offset, countParams);

		for (DistribOrdersParamsMisc.DistribOrdersParam dop : distribOrdersParams) {
			if (!dop.use)
				continue;

			offset = Utils.IntToBytea(outBuffer, offset, dop.type);
			outBuffer[offset++] = (byte) (dop.use?1:0);

			StringBuilder valueString = new StringBuilder();
			for (String value : dop.values)
				valueString.append((valueString.length() > 0?",":"") + value);

			adjustOutBuffer(offset+5+valueString.toString().length()+100);

			offset = Utils.IntToBytea(outBuffer, offset, valueString.toString().length());
			offset = Utils.UTFToWin1251(outBuffer, offset, valueString.toString());
		}
		writeBuffer(outBuffer, offset);
	}
	
	/**
	 * Посылаем клиентскую информацию (GPS координаты) серверу
	 * @param lastLongitude
	 * @param lastLatitude
	 * @param speed
	 */
	public void sendGPS(float lastLongitude, float lastLatitude, float speed) {

		// GPS is sent only after the server time has been received, because the timestamp is
		// device time corrected by the server delta.
		if (extraServerTimeReceived) {

			//создаем дату на основании времени устройства и разницы со временем
			//полученным от сервера
			Date serverDate = new Date(System.currentTimeMillis()+Core.getServerTimeDelta());

			// The declared size of 8 does not include the direction float, the source byte and the
			// coordinates written below.
			final int baseSize = 8;
			int offset = 0;
			int size = baseSize;

			//записываем команду
			offset += prepareUniMsgHead(outBuffer, offset, (short) 127, size);

			offset = Utils.FloatToBytea(outBuffer, offset, speed);
			offset = Utils.IntToBytea(outBuffer, offset, Utils.date2UnixTime(serverDate));
			//записываем способ определения координат
			outBuffer[offset++] = 31;
			//записываем координаты
			offset = Utils.FloatToBytea(outBuffer, offset, lastLatitude);
			offset = Utils.FloatToBytea(outBuffer, offset, lastLongitude);

			// Goes through the cached writer, unlike the other messages here.
			writeBufferCache(outBuffer, offset,false,null);
		}
	}

	/**
	 * Sends the GPS coordinates with the direction of movement and the source of the position
	 * @param lastLongitude
	 * @param lastLatitude
	 * @param speed
	 * @param bearing direction of movement
	 * @param provider source of the coordinates
	 */
	public void sendGPS(float lastLongitude, float lastLatitude, float speed, float bearing, int provider) {
		// 21 bytes are speed 4, time 4, bearing 4, provider 1, latitude 4 and longitude 4.
		if (extraServerTimeReceived) {
			Date serverDate = new Date(System.currentTimeMillis()+Core.getServerTimeDelta());

			// speed, time, direction, source byte and the two coordinates
			final int size = 21;
			int offset = 0;

			offset += prepareUniMsgHead(outBuffer, offset, (short) 145, size);

			offset = Utils.FloatToBytea(outBuffer, offset, speed);
			offset = Utils.IntToBytea(outBuffer, offset, Utils.date2UnixTime(serverDate));
			offset = Utils.FloatToBytea(outBuffer, offset, bearing);
			outBuffer[offset++] = (byte) provider;
			offset = Utils.FloatToBytea(outBuffer, offset, lastLatitude);
			offset = Utils.FloatToBytea(outBuffer, offset, lastLongitude);

			writeBufferCache(outBuffer, offset,false,null);
		}
	}

	// ##################################################################
	/**
	 * Получаем информацию о серверном времени повторно
	 */
	public void recvExtraServerTime() {
		// The delta is server time minus device time in milliseconds; a server 2 s ahead gives
		// 2000, which sendGPS adds to the device time.
		int offset = 0;
		try {

			//получаем серверное время
			int unixTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			//высчитываем разницу с клиентом
			long timeDelta = Utils.unixTime2Date(unixTime).getTime()-System.currentTimeMillis();

			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putLong("serverTimeDelta", timeDelta);
			sendDataHandler(HANDLER_EXRTA_SERVER_TIME, b);
			
			// Set only after the delta has been handed off, so sendGPS never stamps a point with a
			// missing delta.
			extraServerTimeReceived = true;
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Прпинимает надо ли показывать паркинги
	 */
	public void recvDontShowParks() {
		// True only when the first byte of uni 110 is 1.
		try {
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putBoolean("dontShowParks", inBuffer[0] == 1);
			sendDataHandler(HANDLER_DONT_SHOW_PARKS, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает надо ли показывать кнопо быстрого получения заказа
	 */
	public void recvFastGetOrderButton() {
		// A flag byte and a signed minute byte, posted for handler case 78.
		try {
			int offset = 0;
			boolean useFastGetOrderButton = inBuffer[offset++] == 1;
			byte fastGetOrderButtonMinute = inBuffer[offset++];
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putBoolean("useFastGetOrderButton", useFastGetOrderButton);
			b.putByte("fastGetOrderButtonMinute", fastGetOrderButtonMinute);
			sendDataHandler(HANDLER_FAST_GET_ORDER_BUTTON, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает шаблоны для свободных заказов
	 */
	public void recvTemplateForFreeOrder() {
		int offset = 0;
		try {
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// Each string length is validated before decoding, so a bad length throws and is
			// logged instead of reading past inBuffer.
			checkInBufferRange(offset, len, 1);
			templateNormalOrder = Utils.Bytea1251ToString(inBuffer, offset, len);
			offset += len;
			
			len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			checkInBufferRange(offset, len, 1);
			templatePriorOrder = Utils.Bytea1251ToString(inBuffer, offset, len);
			// Templates are stored in fields and only signalled with message 79; the handler
			// carries no data.
			offset += len;
			
			sendDataHandler(HANDLER_TEMPLATE_FOR_FREE_ORDER, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает настройки доступа к клиентам
	 */
	public void recvClientGroupsAccessSettings() {
		try {
			int offset = 0;
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// The old list is cleared before parsing, so a failure part-way leaves only the
			// entries parsed so far.
			clientNameAccess.clear();
			// len is not range-checked, so a large value fails only when the reads run past
			// inBuffer.
			for (int i = 0; i < len; i++) {
				ClientGroupsAccess cga = new ClientGroupsAccess();
				cga.clientGroupId = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				int accessType = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				cga.clientNameAccess = Enums.CommonAccessEnum.parseOf(accessType);
				cga.access = cga.clientNameAccess;
				
				clientNameAccess.add(cga);
			}

			sendDataHandler(HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Получаем информацию о включении кнопки "На месте"
	 */
	private void recvAtPlaceButtonSetting() {
		try {
			// Layout: flag, int time, flag, int radius, 10 bytes.
			int offset = 0;
			boolean useEnableButtonAtPlaceInTime = inBuffer[offset++] == 1;
			int enableButtonAtPlaceInTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			boolean useEnableButtonAtPlaceInRadius = inBuffer[offset++] == 1;
			int enableButtonAtPlaceInRadius = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			Bundle b = new Bundle();
			b.putBoolean("useEnableButtonAtPlaceInTime", useEnableButtonAtPlaceInTime);
			b.putInt("enableButtonAtPlaceInTime", enableButtonAtPlaceInTime);
			b.putBoolean("useEnableButtonAtPlaceInRadius", useEnableButtonAtPlaceInRadius);
			b.putInt("enableButtonAtPlaceInRadius", enableButtonAtPlaceInRadius);
			
			sendDataHandler(HANDLER_AT_PLACE_BUTTON_SETTINGS, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Получаем информацию о правилах применения звуков на запуске и на остановке таксометра
	 */
	private void recvTaximetrSoundPlayRules() {
		// Two ints: the start rule and the finish rule.
		int offset = 0;
		try {
			int startSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int finishSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			Bundle b = new Bundle();
			b.putInt("startSoundPlayRules", startSoundPlayRules);
			b.putInt("finishSoundPlayRules", finishSoundPlayRules);
			
			sendDataHandler(HANDLER_TAXIMETER_SOUND_PLAY_RULES, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Запросили звуки, принимаем их список, а потом какие то из них и сами звуки
	 */
	private void recvSounds() {
		// Version-only replies list the id and hash of each sound for SoundStorage to check. Full
		// replies include each body, saved asynchronously as "<id>.s".
		try {
			int i, j;
			int id, execLen, len, count;

			if (soundList == null)
				soundList = new ArrayList<SoundStorage.Sound>();
			soundList.clear();

			String hash;

			int offset = 0;
			int version = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// only version?
			boolean notOnlyVersion = inBuffer[offset] == 1;
			offset++;

			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			for (i = 0; i < count; i++) {
				id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				len = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				checkInBufferRange(offset, len, 1);
				hash = Utils.Bytea1251ToString(inBuffer, offset, len);
				offset += len;

				if (notOnlyVersion) {
					execLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					// copy sound data
					checkInBufferRange(offset, execLen, 1);
					// The body is copied out of inBuffer because inBuffer is reused for the next
					// message while the file is saved asynchronously.
					byte[] body = new byte[execLen];
					for (j = 0; j < execLen; j++)
						body[j] = inBuffer[offset + j];
					offset += execLen;

					// save
					SaveFileAT saveTask;

					try {
						saveTask = new SaveFileAT();
						saveTask.execute(new SaveFileParam(id, "" + id + ".s", SoundStorage.getHandler(), body));
					} catch (ExceptionInInitializerError eie) {
						// If the saver cannot be initialised, version 0 is reported, so the stored
						// sound version does not move forward.
						version = 0;
					}

				} else {
					SoundStorage.Sound s = new SoundStorage.Sound();
					s.id = id;
					s.hash = hash;
          			soundList.add(s);
				}
			}

			// check next action
			if (!notOnlyVersion) {
				// отправляем настоящее принятие версии звуков
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(HANDLER_SOUNDS_ONLY_VERSION, b);
			} else {
				// обновили звуки а нужно передать системе инфу что можно играть новые звуки
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(HANDLER_SOUNDS_SAVE_VERSION, b);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Получение правил воспроизведения звуков
	 * В сообщении приходит массив правил, каждое правило состоит из идентификатора, имени и скрипта.
	 * Скрипт набор команд для воспроизведения звука.
	 * Если пришла только версия и она отличается от текущей, запрашиваем список правил.
	 */
	private void recvSoundPlayRules() {
		try {
			int i, j;
			int execLen, len, count;
			if (soundPlayRuleList == null)
				soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();
			soundPlayRuleList.clear();

			int offset = 0;
			int version = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// only version?
			boolean notOnlyVersion = inBuffer[offset] == 1;
			offset += 1;

			// When only the version arrives, the full rule list is requested only if it differs
			// from the stored one; otherwise nothing is sent.
			if (notOnlyVersion) {
				count = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				for (i = 0; i < count; i++) {
					SoundStorage.SoundPlayRule soundPlayRule = new SoundStorage.SoundPlayRule();
					soundPlayRule.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					len = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					checkInBufferRange(offset, len, 1);
					soundPlayRule.name = Utils.Bytea1251ToString(inBuffer, offset, len);
					offset += len;

					execLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					checkInBufferRange(offset, execLen, 1);
					soundPlayRule.exec = new byte[execLen];
					for (j = 0; j < execLen; j++)
						soundPlayRule.exec[j] = inBuffer[offset + j];
					offset += execLen;

					soundPlayRuleList.add(soundPlayRule);
				}
				// отправляем настоящее принятие правил воспроизведения звуков
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(HANDLER_SOUND_PLAY_RULES, b);
			} else {
				if (version != SoundStorage.getVersionSoundPlayRule()) {
					getInstance().sendSoundPlayRuleListReq();
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

	}

	// ##################################################################
	/**
	 * Настройка серверной статистики
	 */
	private void recvStatisticsOptions() {
		// Only type 1 is known; its flag is the byte after the type.
		try {
			int offset = 0;
			int type = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			switch(type) {
				case 1:
					Network.this.useDelayPingStatistics = inBuffer[offset] == 1;
					// Switching the ping statistics option discards any delays measured so far.
					Network.this.delayCounterPing.clearList();
				break;
			}
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Получение списка фильтров заказов
	 * В сообщении приходит массив фильтров, каждый фильтр состоит из типа фильтра, признака использования и строки значений
	 */
	private void recvOrderFilters() {
		try {
			int offset = 0;
			int countFilters = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Each filter takes at least 9 bytes (4 type, 1 use flag, 4 length), so a count that
			// cannot fit is rejected before the array is allocated.
			checkInBufferRange(offset, countFilters, 9);
			orderFilters = new TMDriverClasses.OrderFilter[countFilters];
			for (int i = 0; i < countFilters; i++) {
				
				TMDriverClasses.OrderFilter of = new TMDriverClasses.OrderFilter();
				
				int ordinal = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				// The filter type is looked up from the int through OrderFiltersEnum.value.
				of.type = Enums.OrderFiltersEnum.value(ordinal);
				
				of.use = inBuffer[offset++] == 1;
				
				int lenValue = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				checkInBufferRange(offset, lenValue, 1);
				String value = Utils.Bytea1251ToString(inBuffer, offset, lenValue);
				offset += lenValue;
				
				// Only the Distance filter type parses its values; other types keep an
				// empty value list.
				switch (of.type) {
					case Distance:
						// значения приходят через ';'
						String[] values = value.split(";");
						for (String svalue : values)
							of.values.add(svalue.replaceAll(";", ""));
						
						of.values = OrderFilterStorage.sortDistance(of.values);
						break;
				}
				
				orderFilters[i] = of;
			}
			
			sendDataHandler(HANDLER_ORDER_FILTERS, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * The distribution parameters the driver may set, in the layout of recvOrderFilters (the app
	 * sends its own back with uni 147 too); only their types and use flags are kept.
	 */
	private void recvDistribOrdersParams() {
		try {
			int offset = 0;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			checkInBufferRange(offset, count, 9);
			distribOrdersParams = new DistribOrdersParamsMisc.DistribOrdersParam[count];
			for (int i = 0; i < count; i++) {
				int type = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				distribOrdersParams[i] = new DistribOrdersParamsMisc.DistribOrdersParam(type, inBuffer[offset++] == 1);
				int lenValue = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				checkInBufferRange(offset, lenValue, 1);
				// The value text is skipped; only type and use flag are kept.
				offset += lenValue;
			}
			sendDataHandler(92, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * The clients of combined orders (one trip, several clients), before uni 32 like the other
	 * order lists: short count; per order int id, int count of clients; per client int uid (which
	 * sendSetStateForPartCombinedOrder sends back), byte state, int text size, the client's part as
	 * an order text. Clients whose part is over are no longer sent.
	 */
	private void recvCombinedOrders() {
		int offset = 0;
		int ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// Each client needs at least 9 bytes: uid 4, state 1 and size 4.
			if (!fitsInBuffer(offset, count, 9)) return;
			OrderList parts = new OrderList(0);
			for (int j = 0; j < count; j++) {
				OrderListItem part = new OrderListItem();
				part.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				part.gprsState = Enums.GPRSOrderStateEnum.value(inBuffer[offset++]);
				int len = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				if (!fitsInBuffer(offset, len, 1)) return;
				parseOrder(Utils.Bytea1251ToString(inBuffer, offset, len), part);
				offset += len;
				parts.add(part);
			}
			OrderListItem oi = null;
			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (OrderListItem o : parkingOrders)
					if (o.id == orderID)
						oi = o;
			} else if (currentOrder != null && currentOrder.id == orderID) {
				oi = currentOrder;
			}
			// Orders not found in the current target list are parsed but dropped.
			if (oi != null) {
				oi.isCombinedOrders = true;
				oi.combinedOrders = parts;
			}
		}
	}

	/**
	 * Группы зон
	 */
	private void recvZonePathsGroups() {
		try {
			int offset = 0;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Each group id is a 4-byte int, so the count is checked against the remaining bytes
			// before the array is allocated.
			checkInBufferRange(offset, count, 4);
			// Until this reply has been parsed the field stays null, which callers read as "no
			// data from the server yet".
			zonePathsGroupsId = null;
			zonePathsGroupsId = new int[count];
			for (int i = 0; i < count; i++) {
				zonePathsGroupsId[i] = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Получение списка приоритетов и статусов всех экипажей на паркинге согласно очереди
	 */
	private void recvParkCarsExtraInfo() {
		try {
			int offset = 0;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Entries are replaced wholesale; each one is a 4-byte state followed by a 4-byte
			// priority.
			parkingCrews.clear();
			for (int i = 0; i < count; i++) {
				int state = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				int priority = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				parkingCrews.add(new TMDriverClasses.CarListItem(priority,state));
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Two flag bytes, priority then state.
	 */
	private void recvShowOtherCrewsPriorityAndState() {
		try {
			int offset = 0;
			
			Bundle b = new Bundle();
			b.putBoolean("showOtherCrewsPriority", inBuffer[offset++] == 1);
			b.putBoolean("showOtherCrewsState", inBuffer[offset++] == 1);
			sendDataHandler(HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * A length-prefixed payment text, checked against inBuffer before decoding.
	 */
	private void recvConfirmPayment() {
		int offset = 0;
		try {
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			checkInBufferRange(offset, len, 1);
			String payment = Utils.Bytea1251ToString(inBuffer, offset, len);
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putString("payment", payment);
			sendDataHandler(HANDLER_CONFIRM_PAYMENT, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Проверяет, что count элементов размером itemSize помещаются во входном буфере начиная с offset
	 */
	private void checkInBufferRange(int offset, int count, int itemSize) {
		// Rejects a negative count or one whose items would run past the end of inBuffer; dividing
		// the free space by itemSize keeps count*itemSize from overflowing int. For example,
		// offset 4 and itemSize 9 in an 8192-byte buffer allow at most 909 items.
		if (offset < 0 || offset > inBuffer.length || count < 0 || count > (inBuffer.length - offset) / itemSize)
			throw new IndexOutOfBoundsException("offset=" + offset + ", count=" + count);
	}

	/**
	 * Endless connect loop: wait, connect, send headers, run readThreadProc until the stream
	 * fails, close, mark disconnected, clear the streams and wait 4 s.
	 */
	private class ReadThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				// With no address, or while stopped, the thread polls every 300 ms without opening
				// a socket.
				if ("".equals(address)||isStopConnected) {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						continue;
					}
					continue;
				}
				// The host is resolved on every pass, so a changed address or port applies on
				// reconnect.
				SocketAddress remoteAddr = new InetSocketAddress(address, port);
				try {
					// Every attempt waits 500 ms first, on top of the 4 s pause after a dropped
					// connection, so reconnects start about 4.5 s apart.
					ReadThread.sleep(500);
					// When the long pause is on, up to 20 extra 500 ms waits (10 s) are added,
					// ending early once the flag is cleared.
					if (longReconnectPause) {
						for (int i = 0; (longReconnectPause && (i < 20)); i++) 
							ReadThread.sleep(500);
					}
					
					tcp = new Socket();
					// The connect attempt gives up after 15 s; the failure drops to the state-1
					// reset below.
					tcp.connect(remoteAddr, 15000);

					// The state turns connected before the streams are set; the writers test
					// outputStream for null, so they skip writing during that gap.
					setConnectionServerState(SERVER_CONNECTED);
					// read thread proc
					inputStream = tcp.getInputStream();
					outputStream = tcp.getOutputStream();
					
					// Version, protocol, extra protocol and auth headers go out in this order
					// before any reply is read.
					try {
						// шлем заголовок
						getInstance().sendVersion();
						
						//заголовок протокола
						getInstance().sendProtoVersion();
						
						//заголовок дополнительной версии протокола
						getInstance().sendExtraProtoVersion();

						//заголовок авторизации
						getInstance().sendAuth();
						
						//собсна цикл
						readThreadProc();
					} catch (Exception e) {
						Logger.error(e);
					}
					
					// The outer catch swallows connect and close failures, so every exit path
					// reaches the reset and the 4 s retry pause.
					tcp.close();
				} catch (Exception e) {

				}
				// Reached after every attempt, so each dropped or failed connection reports
				// disconnected and clears the socket and streams.
				setConnectionServerState(SERVER_DISCONNECTED);
				tcp = null;
				inputStream = null;
				outputStream = null;
				
				// очищаем накопившиеся счётчики
				delayCounterPing.clearList();
				try {
					ReadThread.sleep(4000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Created by start() with the looper of the calling thread. Each run pings, checks for
	 * silence, ticks the reset counter and schedules the next run.
	 */
	class SendPingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			getInstance().sendPing();
			// слишком долго не получали данных от сервера -
			// значит завершаем соединение
			// If nothing has arrived for longer than socketDisconnectTimeout (15 s by default),
			// the connection is dropped; a value of 0 means no data has been received yet.
			// Shutting down the input makes the blocked read in the read thread fail, which
			// ends readThreadProc through its IOException handler.
			if (lastIncomingDataTime != 0 && SystemClock.uptimeMillis() - lastIncomingDataTime > socketDisconnectTimeout)
				disconnect();
			// Called every 3 seconds, so the reset counter threshold of 10 in resetTimer amounts
			// to roughly 30 seconds of qualifying disconnection.
			resetTimer();
			// Reschedules itself, so a ping goes out every 3 s.
			sendEmptyMessageDelayed(0, 3000); // 3 секунды
		}
	}

	// #################################################################
	class DelayTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Statistics go out only when enabled and there is at least one measurement; the
			// counters are then reset for the next minute.
			if (useDelayPingStatistics && delayCounterPing.getTotalCount() > 0) {
				getInstance().sendStatistic(1);
				delayCounterPing.clearCounters();
			}
			// The handler reschedules itself, so statistics are checked every 60 seconds for as
			// long as the thread's looper runs.
			sendEmptyMessageDelayed(0, 60000);// раз в минуту
		}
	};
}
