package ru.zenrenix.www;

import android.os.Handler;
import android.os.Message;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;

public class Network {
  /**
   * Values stored in networkState.
   */
  public static final int SERVER_CONNECTED = 0;
  public static final int SERVER_DISCONNECTED = 1;

  private Socket tcp;
  private InputStream inputStream;
  private OutputStream outputStream;
  /**
   * Outgoing data is staged here, at most 1024 bytes at a time.
   */
  private byte[] outBuffer = new byte[1024];
  /**
   * The receive buffer is eight times the send buffer; a single read takes at most 8192 bytes.
   */
  private byte[] inBuffer = new byte[8192];
  private MessageBox mMessageBox = new MessageBox();
  private Thread readThread;

  private int login;
  private int passHash;
  private int carId;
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
  private byte curOrderState;
  private OrderListItem currentOrder;
  private int curOrderShowDelay;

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
  private String templatePriorOrder = "";

  private ArrayList<ClientGroupsAccess> clientNameAccess = new ArrayList<ClientGroupsAccess>();

  private List<ParkingItem> parkingList;
  private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
  private ArrayList<OrderListItem> parkingOrders;
  private ArrayList<News.NewsItem> newsList;
  private ArrayList<Shifts.Shift> shiftsPlanList;
  private ArrayList<Shifts.Shift> shiftsHistList;
  private ArrayList<OrderListItem> ordersHistoryList;
  private float totalOrderHistorySum;
  private int ordersHistoryTime;
  private ArrayList<City> citiesList;

  private ArrayList<SoundStorage.Sound> soundList = new ArrayList<SoundStorage.Sound>();
  private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();

  private OrderStorage mOrderStorage;

  private DelayCounter delayCounterPing = new DelayCounter();
  private boolean useDelayPingStatistics = false;

  /**
   * Null until filters are received.
   */
  private TMDriverClasses.OrderFilter[] orderFilters = null;

  /**
   * False until extra server time has been received.
   */
  private boolean extraServerTimeReceived = false;

  private ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
  /**
   * The first letter of this name is Cyrillic, not Latin; a reference typed with a Latin "o" names
   * a different identifier and will not compile.
   */
  private ArrayList<TMDriverClasses.OrderParam> оrderParam = new ArrayList<TMDriverClasses.OrderParam>();

  // plays the disconnect sound if the connection is still down when the message arrives
  private Handler handlerDisconnectSound = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // The state is read again when the message is handled, not when it was posted, so a
      // reconnect made in the meantime keeps the sound from playing.
      if (Network.this.networkState == SERVER_DISCONNECTED) {
        SoundManager.playEvent(SoundManager.SoundEvents.Disconnect);
      }
    }
  };

  /**
   * Time without incoming data, in milliseconds, after which the socket counts as lost: 15000 ms
   * is 15 seconds.
   */
  private int socketDisconnectTimeout = 15000;
  private int disconectIncomingDataTime = 0;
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
  private static int[] zonePathsGroupsId = null;
  private static boolean isStopConnected = false;
  private static ArrayList<TMDriverClasses.Zone> zones = new ArrayList<TMDriverClasses.Zone>();
  private static ArrayList<MarketsStorage.Market> marketsList = new ArrayList<MarketsStorage.Market>();
  /**
   * Created once with the class and shared across connections.
   */
  private static DriverInfo drvInfo = new DriverInfo();

  private Handler alarmDelivHandler;
  private Handler balanceReqHandler;
  private Handler clientAbsentHandler;
  private Handler crewStateHandler;
  private Handler mMarketOrderHandler;
  private Handler mQueueOrdersHandler;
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
  Handler recvDataHandler;

  private String lastMinutesTemplatesStr;
  int shiftsHistPage;
  int shiftsHistPageCount;
  private int shiftsPlanTime;
  private ArrayList<TermAccount> termAccounts;

  private TMDriverClasses.MapPoint[] route;
  private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
  private ArrayList<TMDriverClasses.Tariff> tariffsList;

  /**
   * Stored with the last parking request and crews-parking id so later replies can be matched to
   * them.
   */
  private int lastParkingReq;
  private int lastCrewsParkId;

  /**
   * Final but with no initializer, so every constructor must assign each of these ids exactly once
   * or the class does not compile.
   */
  final private int HANDLER_AUTH_ERROR;
  final private int HANDLER_EXTRA_DRIVER_INFO;
  final private int HANDLER_PROPERTIES;
  final private int HANDLER_PARKING_LIST;
  final private int HANDLER_PARKING_REGISTER;
  final private int HANDLER_PARK_POSITION;
  final private int HANDLER_PARKING_ORDERS;
  final private int HANDLER_CUR_CREW_STATE;
  final private int HANDLER_CREW_STATES;
  final private int HANDLER_CHECK_CREW_STATES;
  final private int HANDLER_BORDER_CREW_STATE;
  final private int HANDLER_ORDER_ANOTHER_DRIVER;
  final private int HANDLER_ORDER_INCOMING;
  final private int HANDLER_CANCEL_ORDER_DISP;
  final private int HANDLER_ONLINE;
  final private int HANDLER_OFFLINE;
  final private int HANDLER_ORDER_DRIVER_CONFIRMED;
  final private int HANDLER_NO_ORDER_AFTER_AUTH;
  final private int HANDLER_ORDER_CANCEL_DRV;
  final private int HANDLER_ORDER_TERMINATE;
  final private int HANDLER_ATPLACE;
  final private int HANDLER_INSIDE;
  final private int HANDLER_CLIENT_ABSENT;
  final private int HANDLER_ORDER_ACCEPTED;
  final private int HANDLER_MESSAGE;
  final private int HANDLER_MESSAGE_DELIV;
  final private int HANDLER_NEWS_LIST;
  final private int HANDLER_NEWS_ITEM;
  final private int HANDLER_SHIFTS_PLAN_EXTRA_INFO;
  final private int HANDLER_SHIFTS_HIST_EXTRA_INFO;
  final private int HANDLER_BUY_SHIFT;
  final private int HANDLER_SELL_SHIFT;
  final private int HANDLER_USE_SHIFTS;
  final private int HANDLER_ALLOW_CANCEL_PRIOR_ORDER;
  final private int HANDLER_ALLOW_ORDERS_HISTORY;
  final private int HANDLER_ORDERS_HISTORY;
  final private int HANDLER_CITY_RANGES;
  final private int HANDLER_TARIFFS;
  final private int HANDLER_AUTH_COLLISION;
  final private int HANDLER_BAD_VERSION;
  final private int HANDLER_PARKING_CREWS;
  final private int HANDLER_MINUTES_TEMPLATES;
  final private int HANDLER_MSG_TEMPLATES;
  final private int HANDLER_ALARM;
  final private int HANDLER_RUSH_HOUR;
  final private int HANDLER_CONNECTIONS_OVERFLOW;
  final private int HANDLER_CUR_ORDER_WAS_CHANGED;
  final private int HANDLER_ORDER_FINISHED_BY_DISP;
  final private int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK;
  final private int HANDLER_BLOCK_TIME;
  final private int HANDLER_MY_PRIOR_ORDERS_UPDATED;

  final private int HANDLER_PROTO_VERSION;

  final private int HANDLER_TERM_ACCOUNTS;

  final private int HANDLER_ROUTE;

  final private int HANDLER_MY_TARIFF_SHIFT;
  final private int HANDLER_TARIFF_SHIFTS;
  final private int HANDLER_MARKET_TARIFFS_EXTRA_INFO;
  final private int HANDLER_MARKET_CITY;

  final private int HANDLER_PARK_STATES;
  final private int HANDLER_SHOW_NEW_ORDER;
  final private int HANDLER_FREE_ORDERS_NOTIFY;
  final private int HANDLER_MSG_PRE_GET;
  final private int HANDLER_NEW_ZONES;
  final private int HANDLER_NEW_ZONE_PATHS;
  final private int HANDLER_RELEASE_PARK_ID_AND_TIME;
  final private int HANDLER_EXRTA_SERVER_TIME;
  final private int HANDLER_DRIVER_INFO;
  final private int HANDLER_ORDER_PARAMS;
  final private int HANDLER_MARKETS;
  final private int HANDLER_DRIVER_ALARM;
  final private int HANDLER_DONT_SHOW_PARKS;
  final private int HANDLER_FAST_GET_ORDER_BUTTON;
  final private int HANDLER_TEMPLATE_FOR_FREE_ORDER;
  final private int HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS;
  final private int HANDLER_AT_PLACE_BUTTON_SETTINGS;
  final private int HANDLER_TAXIMETER_SOUND_PLAY_RULES;
  final private int HANDLER_SOUNDS_ONLY_VERSION;
  final private int HANDLER_SOUNDS_SAVE_VERSION;
  final private int HANDLER_SOUND_PLAY_RULES;
  final private int HANDLER_USE_START_WAITING_ORDER_STATE;
  final private int HANDLER_START_WAITING;
  final private int HANDLER_ORDER_FILTERS;
  final private int HANDLER_PRIORITY;
  final private int HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE;
  final private int HANDLER_CONFIRM_PAYMENT;

  private ArrayList<CrewState> crewStates;
  City marketCity;

  NotifyFreeOrdersOptions notifyFreeOrdersOptions;

  public ParkingItem ordersWOParkParking;
  public ParkingItem freePriorOrdersParking;

  ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
  private String address;
  private ArrayList<String> msgTemplatesList;
  /**
   * When true, the next cancel-by-dispatcher message is to be skipped rather than handled.
   */
  boolean ignoreNextOrderCancelDispMsg;
  /**
   * When true, the next message about an order going to another driver is to be skipped.
   */
  private boolean ignoreNextOrderAnotherDriverMsg;

}
