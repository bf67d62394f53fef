package ru.zenrenix.www;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.utils.OrderStorage;

/**
 * Receives server events through one Handler and routes each message id to Core, Orders and the
 * storage classes; it also keeps per-request callback handlers and the lists that incoming data is
 * collected into before a handler publishes them.
 */
public class Network {
	private static volatile Network instance;

	private static DriverInfo drvInfo = new DriverInfo();

	private String templateNormalOrder = "";
	private String templatePriorOrder = "";

	private static ArrayList<TMDriverClasses.Zone> zones = new ArrayList<TMDriverClasses.Zone>();
	private static ArrayList<TMDriverClasses.ZonePath> zonePaths = new ArrayList<TMDriverClasses.ZonePath>();

	private ArrayList<ClientGroupsAccess> clientNameAccess = new ArrayList<ClientGroupsAccess>();

	private static ArrayList<MarketsStorage.Market> marketsList = new ArrayList<MarketsStorage.Market>();

	private OrderStorage mOrderStorage;

	private Handler alarmDelivHandler;
	private Handler clientAbsentHandler;
	private Handler crewStateHandler;
	private OrderListItem currentOrder;
	private int lastCrewsParkId;
	private int lastParkingReq;
	private Handler orderGetedHandler;
	private Handler orderRefuseHandler;
	private Handler ordersHistoryHandler;
	private Handler parkingCrewsHandler;
	private Handler parkingOrdersHandler;
	private Handler regParkingHandler;
	private Handler shiftsHistHandler;
	int shiftsHistPage;
	int shiftsHistPageCount;
	private Handler shiftsPlanHandler;
	private int shiftsPlanTime;
	private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
	private ArrayList<TMDriverClasses.Tariff> tariffsList;
	private ArrayList<TermAccount> termAccounts;
	private Handler terminateOrderHandler;
	private ArrayList<SoundStorage.Sound> soundList = new ArrayList<SoundStorage.Sound>();
	private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();
	private TMDriverClasses.OrderFilter[] orderFilters = null;
	private ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
	private ArrayList<TMDriverClasses.OrderParam> оrderParam = new ArrayList<TMDriverClasses.OrderParam>();
	private boolean firstAutoStartShift = true;
	City marketCity;

	private final int HANDLER_AUTH_ERROR = 1;
	private final int HANDLER_AUTH_COLLISION = 43;
	private final int HANDLER_BAD_VERSION = 44;
	private final int HANDLER_EXTRA_DRIVER_INFO = 3;
	private final int HANDLER_PROPERTIES = 4;
	private final int HANDLER_PARKING_LIST = 5;
	private final int HANDLER_PARKING_REGISTER = 6;
	private final int HANDLER_PARK_POSITION = 7;
	private final int HANDLER_PARKING_ORDERS = 8;
	private final int HANDLER_PARKING_CREWS = 45;

	private final int HANDLER_CUR_CREW_STATE = 9;
	private final int HANDLER_CREW_STATES = 10;
	private final int HANDLER_CHECK_CREW_STATES = 11;
	private final int HANDLER_BORDER_CREW_STATE = 12;

	private final int HANDLER_ORDER_ANOTHER_DRIVER = 13;
	private final int HANDLER_ORDER_INCOMING = 14;
	private final int HANDLER_CANCEL_ORDER_DISP = 15;
	private final int HANDLER_ORDER_FINISHED_BY_DISP = 52;
	private final int HANDLER_ONLINE = 16;
	private final int HANDLER_OFFLINE = 17;
	private final int HANDLER_ORDER_DRIVER_CONFIRMED = 18;
	private final int HANDLER_NO_ORDER_AFTER_AUTH = 19;
	private final int HANDLER_ORDER_CANCEL_DRV = 20;
	private final int HANDLER_ORDER_TERMINATE = 21;
	private final int HANDLER_ATPLACE = 22;
	private final int HANDLER_INSIDE = 23;
	private final int HANDLER_CLIENT_ABSENT = 24;
	private final int HANDLER_ORDER_ACCEPTED = 25;
	private final int HANDLER_CUR_ORDER_WAS_CHANGED = 51;
	private final int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK = 55;
	private final int HANDLER_BLOCK_TIME = 56;
	private final int HANDLER_MY_PRIOR_ORDERS_UPDATED = 57;

	private final int HANDLER_MESSAGE = 27;
	private final int HANDLER_MESSAGE_DELIV = 28;

	private final int HANDLER_NEWS_LIST = 29;
	private final int HANDLER_NEWS_ITEM = 30;

	private final int HANDLER_SHIFTS_PLAN_EXTRA_INFO = 31;
	private final int HANDLER_SHIFTS_HIST_EXTRA_INFO = 32;
	private final int HANDLER_BUY_SHIFT = 33;
	private final int HANDLER_SELL_SHIFT = 34;
	private final int HANDLER_USE_SHIFTS = 35;

	private final int HANDLER_ALLOW_CANCEL_PRIOR_ORDER = 36;
	private final int HANDLER_ALLOW_ORDERS_HISTORY = 37;
	private final int HANDLER_ORDERS_HISTORY = 38;

	private final int HANDLER_CITY_RANGES = 39;

	private final int HANDLER_TARIFFS = 40;

	private final int HANDLER_MINUTES_TEMPLATES = 46;
	private final int HANDLER_MSG_TEMPLATES = 47;

	private final int HANDLER_ALARM = 48;
	private final int HANDLER_RUSH_HOUR = 49;
	private final int HANDLER_CONNECTIONS_OVERFLOW = 50;

	public Network() {
		HANDLER_PROTO_VERSION = 58;
		HANDLER_TERM_ACCOUNTS = 59;
		HANDLER_ROUTE = 60;
		HANDLER_MY_TARIFF_SHIFT = 61;
		HANDLER_TARIFF_SHIFTS = 62;
		HANDLER_MARKET_TARIFFS_EXTRA_INFO = 63;
		HANDLER_MARKET_CITY = 64;
		HANDLER_PARK_STATES = 65;
		HANDLER_SHOW_NEW_ORDER = 66;
		HANDLER_FREE_ORDERS_NOTIFY = 67;
		HANDLER_MSG_PRE_GET = 68;
		HANDLER_NEW_ZONES = 69;
		HANDLER_NEW_ZONE_PATHS = 70;
		HANDLER_RELEASE_PARK_ID_AND_TIME = 71;
		HANDLER_EXRTA_SERVER_TIME = 72;
		HANDLER_DRIVER_INFO = 73;
		HANDLER_ORDER_PARAMS = 74;
		HANDLER_MARKETS = 75;
		HANDLER_DRIVER_ALARM = 76;
		HANDLER_DONT_SHOW_PARKS = 77;
		HANDLER_FAST_GET_ORDER_BUTTON = 78;
		HANDLER_TEMPLATE_FOR_FREE_ORDER = 79;
		HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS = 80;
		HANDLER_AT_PLACE_BUTTON_SETTINGS = 81;
		HANDLER_TAXIMETER_SOUND_PLAY_RULES = 82;
		HANDLER_SOUNDS_ONLY_VERSION = 83;
		HANDLER_SOUNDS_SAVE_VERSION = 84;
		HANDLER_SOUND_PLAY_RULES = 85;
		HANDLER_USE_START_WAITING_ORDER_STATE = 86;
		HANDLER_START_WAITING = 87;
		HANDLER_ORDER_FILTERS = 88;
		HANDLER_PRIORITY = 89;
		HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE = 90;
		HANDLER_CONFIRM_PAYMENT = 91;
		// The switch mixes constant names for ids up to 57 with bare numbers from 58 on, which are
		// the ids assigned just above; a new case must match the number sent to this Handler, and
		// duplicate ids would not compile as bare literals.
		recvDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_AUTH_ERROR:
					int code = 0;
					if (msg.getData() != null)
						code = msg.getData().getInt("code");
					Core.sayAuthError(code);
					if (code != 3)
						Core.setDriverBlock(false, 0);
					break;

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

				case HANDLER_PARKING_LIST:
					synchronized (parkingList) {
						Core.setParkingList(parkingList);
					}
					break;

				case HANDLER_PARKING_REGISTER:
					if (msg.getData() != null)
						Core.getInstance().setMyParking(msg.getData().getInt("parking"));
					break;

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

				case HANDLER_CUR_CREW_STATE:
					if (msg.getData() != null) {
						CrewStates.setCurCrewState(msg.getData().getInt("stateid"));
						if (crewStateHandler != null) {
							crewStateHandler.sendEmptyMessage(0);
							crewStateHandler = null;
						}
					}
					break;

				case HANDLER_CREW_STATES:
					if (msg.getData() != null) {
						CrewStates.setCrewStates(crewStates, msg.getData().getInt("version"));
						if (Core.getOnShift())
							Core.refreshParkingsAct();
					}
					break;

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

				case HANDLER_BORDER_CREW_STATE:
					if (msg.getData() != null)
						CrewStates.setBorderCrewState(msg.getData().getInt("stateid"));
					break;

				case HANDLER_ORDER_ANOTHER_DRIVER:
					if (orderGetedHandler != null) {
						orderGetedHandler.sendEmptyMessage(1);
						orderGetedHandler = null;
					}
					Core.sayAnotherDriver();
					break;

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

						switch (state) {
						case 0:
							// new order
							if (Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border) {
								Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.NewOrder);
								Orders.instance.setTimeoutNewOrder(msg.getData().getInt("timeout"));
								SoundManager.playEvent(SoundManager.SoundEvents.IncomingOrder);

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

				case HANDLER_CANCEL_ORDER_DISP:
					Orders.setCurrentOrder(null);
					Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
					Core.sayCancelOrderDisp();
					break;
				case HANDLER_ORDER_FINISHED_BY_DISP:
					Core.closeOrderViewActivity();
					Orders.setCurrentOrder(null);
					Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
					// This reads getData() with no null check, unlike most other cases.
					Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
					break;

				case HANDLER_ONLINE:
					Core.setOnShift(true);
					break;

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

				case HANDLER_CLIENT_ABSENT:
					if (clientAbsentHandler != null) {
						clientAbsentHandler.sendEmptyMessage(0);
						clientAbsentHandler = null;
					}
					break;

				case HANDLER_ORDER_ACCEPTED:
					if (Orders.getCurrentOrder() != null) {
						Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.Accepted);
						Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);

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
							DrvMessages.addIncomingMessage(sender, text, time);

							// обновляем раздел заявок если пришел ответ на запрос записи//
							if (sender.equals("@") && (text.length() == 17) && text.substring(0, 17).equals(
									Core.getString(R.string.s_sign_up))) {
								if (parkingOrdersHandler != null) {
									parkingOrdersHandler.sendEmptyMessage(1);
									parkingOrdersHandler = null;
								}
							}
						}
					}
					break;

				case HANDLER_MESSAGE_DELIV:
					DrvMessages.messageDelivered();
					break;

				case HANDLER_NEWS_LIST:
					if (msg.getData() != null) {
						synchronized (newsList) {
							News.setNewsList(newsList, msg.getData().getInt("version"));
						}
					}
					break;

				case HANDLER_NEWS_ITEM:
					if (msg.getData() != null) {
						News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"), msg.getData().getInt("createDate"), msg.getData().getInt("changeDate"), msg.getData().getString("head"), msg.getData().getString("body"));
					}
					break;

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

				case HANDLER_BUY_SHIFT:
					Shifts.showBuyResult(msg.getData().getInt("result"));
					break;

				case HANDLER_SELL_SHIFT:
					Shifts.showSellResult(msg.getData().getInt("result"));
					break;

				case HANDLER_USE_SHIFTS:
					Core.getInstance().setUseShifts(msg.getData().getBoolean("use"));
					break;

				case HANDLER_ALLOW_CANCEL_PRIOR_ORDER:
					Orders.instance.setCanRefusePreOrder(msg.getData().getBoolean("allow"));
					break;

				case HANDLER_ALLOW_ORDERS_HISTORY:
					Core.setUseOrdersHistory(msg.getData().getBoolean("allow"));
					break;

				case HANDLER_ORDERS_HISTORY:
					Orders.setOrdersHistory(ordersHistoryList, msg.getData().getInt("time"), msg.getData().getFloat("sum"));
					if (ordersHistoryHandler != null) {
						ordersHistoryHandler.sendEmptyMessage(0);
						ordersHistoryHandler = null;
					}
					break;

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

				case 82: // HANDLER_TAXIMETER_SOUND_PLAY_RULES
					if (msg.getData() != null) {
						Core.getTaximeterData().setStartTaximeterSoundPlayRule(msg.getData().getInt("startSoundPlayRules", -1));
						Core.getTaximeterData().setFinishTaximeterSoundPlayRule(msg.getData().getInt("finishSoundPlayRules", -1));
					}
					break;

				case HANDLER_AUTH_COLLISION:
					Core.sayAuthCollision();
					break;

				case HANDLER_BAD_VERSION:
					// 255 is the auth error code used to report a bad client version.
					Core.sayAuthError(255); // 255 - bad version
					break;

				case HANDLER_MINUTES_TEMPLATES:
					if (msg.getData() != null)
						Orders.setMinutesTemplates(msg.getData().getIntArray("minutes"));
					break;

				case HANDLER_MSG_TEMPLATES:
					if (msg.getData() != null) {
						DrvMessages.setTemplates(msgTemplatesList, msg.getData().getInt("version"));

						msgTemplatesList.clear();
					}
					break;

				case HANDLER_ALARM:
					if (alarmDelivHandler != null) {
						alarmDelivHandler.sendEmptyMessage(0);
						alarmDelivHandler = null;
					}
					break;

				case HANDLER_RUSH_HOUR:
					Core.sayRushHour(msg.getData().getBoolean("on"));
					break;

				case HANDLER_CONNECTIONS_OVERFLOW:
					Core.sayAuthError(10); // на сервере переполнено количество
											// подключений
					break;

				case HANDLER_CUR_ORDER_WAS_CHANGED:
					Orders.setCurrentOrder(currentOrder);
					Core.showCurrentOrder();
					break;

				case HANDLER_CANT_GET_ORDER_CREW_ON_BREAK:
					if (orderGetedHandler != null) {
						orderGetedHandler.sendEmptyMessage(1);
						orderGetedHandler = null;
					}
					Core.sayCantGetOrderOnBreak();
					break;

				case HANDLER_BLOCK_TIME:
					Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
					break;

				case HANDLER_MY_PRIOR_ORDERS_UPDATED:
					sendParkingOrdersReq(-3); // receive data about priority orders
					break;

				case 58: // HANDLER_PROTO_VERSION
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
				case 59: // HANDLER_TERM_ACCOUNTS
					Core.setTermAccounts(termAccounts);
					break;

				case 60: // HANDLER_ROUTE
					// The route is handed over once and set to null; a second route message before
					// new data arrives would lock on null and throw.
					synchronized (route) {
						Orders.setRoute(route);
						route = null;
					}
					break;
				case 61: // HANDLER_MY_TARIFF_SHIFT
					TariffStorage.setMyTariffShiftId(msg.getData().getInt("id"));
					break;
				case 62: // HANDLER_TARIFF_SHIFTS
					if (msg.getData() != null) {
						synchronized (tariffShiftsList) {
							TariffShifts.setShifts(tariffShiftsList, msg.getData().getInt("version"));
						}
					}
					break;
				case 63: // HANDLER_MARKET_TARIFFS_EXTRA_INFO
					synchronized (newFullMarketTariffsList) {
						TariffStorage.setFullMarketTariffsList(newFullMarketTariffsList);
					}
					break;
				case 64: // HANDLER_MARKET_CITY
					// This needs currentOrder to be set already; the city is cloned so later
					// changes to marketCity do not affect the order.
					currentOrder.marketCity = marketCity.clone();
					break;
				case 65: // HANDLER_PARK_STATES
					synchronized (parkingList) {
						Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
						Core.setParkingList(parkingList);
					}
					break;
				case 66: // HANDLER_SHOW_NEW_ORDER
					Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
					Core.showNewOrdersNotification();
					break;
				case 67: // HANDLER_FREE_ORDERS_NOTIFY
					Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
					Core.updateFreeOrdersNotifyOptionsChanged();
					break;
				case 68: // HANDLER_MSG_PRE_GET
					Core.showMessageOrderPreGet();
					break;
				case 69: // HANDLER_NEW_ZONES
					synchronized (zones) {
						// Zones and zone paths are cleared inside the same lock after they are
						// stored, so a batch that arrives later starts from an empty list.
						if(msg.getData() != null && zones != null && Core.getTMService() != null && Core.getTMService().getZonesStorage() != null) Core.getTMService().getZonesStorage().setZones(msg.getData().getInt("version"), zones);
						zones.clear();
					}
					break;
				case 70: // HANDLER_NEW_ZONE_PATHS
					synchronized (zonePaths) {
						if (msg.getData() != null && zonePaths != null && Core.getTMService() != null && Core.getTMService().getZonesStorage() != null)
							Core.getTMService().getZonesStorage().setZonePaths(msg.getData().getInt("version"), zonePaths);
						zonePaths.clear();
					}
					break;
				case 71: // HANDLER_RELEASE_PARK_ID_AND_TIME
					if (msg.getData() != null) {
						Core.setReleaseParkIdAndTime(msg.getData().getInt("parkId"), msg.getData().getLong("time"));
					}
					break;
				case 72: // HANDLER_EXRTA_SERVER_TIME
					if (msg.getData() != null)
						Core.setServerTimeDelta(msg.getData().getLong("serverTimeDelta"));
					break;
				case 73: // HANDLER_DRIVER_INFO
					if (drvInfo != null && Core.getTaximeterData() != null) {
						Core.getTaximeterData().setDrvInfo(drvInfo);
						// drvInfo is static and set to null once handed over, so later messages
						// with this id do nothing unless something sets it again.
						drvInfo = null;
					}
					break;
				case 74: // HANDLER_ORDER_PARAMS
					// The variable name begins with a Cyrillic letter, so typing it with a Latin
					// "o" refers to a different name.
					if (msg.getData() != null && оrderParam != null && Core.getTMService() != null && Core.getTMService().getServicesStorage() != null) {
						Core.getTMService().getServicesStorage().setOrderParam(msg.getData().getInt("version"), оrderParam);
						оrderParam.clear();
					}
					break;
				case 75: // HANDLER_MARKETS
					if (msg.getData() != null) {
						synchronized (marketsList) {
							MarketsStorage.setMarkets(marketsList, msg.getData().getInt("version"));
						}
					}
					break;
				case 76: // HANDLER_DRIVER_ALARM
					if (msg.getData() != null && Core.getMainContext() != null) {
						Core.getMainContext().startActivity(new Intent(Core.getMainContext(), DriverAlarmAct.class).putExtras(msg.getData()));
					}
					break;
				case 77: // HANDLER_DONT_SHOW_PARKS
					if(msg.getData() != null){
						Core.setDontShowParks(msg.getData().getBoolean("dontShowParks", false));
					}
					break;
				case 78: // HANDLER_FAST_GET_ORDER_BUTTON
					if(msg.getData() != null){
						Core.setUseFastGetOrderButton(msg.getData().getBoolean("useFastGetOrderButton", false));
						Core.setFastGetOrderButtonMinute(msg.getData().getByte("fastGetOrderButtonMinute", (byte)-1));
					}
					break;
				case 79: // HANDLER_TEMPLATE_FOR_FREE_ORDER
					Core.setTemplateNormalOrder(templateNormalOrder);
					Core.setTemplatePriorOrder(templatePriorOrder);
					break;
				case 80: // HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS
					synchronized (clientNameAccess) {
						Core.setClientNameAccess(clientNameAccess);
					}
					break;
				case 81: // HANDLER_AT_PLACE_BUTTON_SETTINGS
					if(msg.getData() != null) {
						Core.setUseEnableButtonAtPlaceInTime(msg.getData().getBoolean("useEnableButtonAtPlaceInTime", false));
						Core.setEnableButtonAtPlaceInTime(msg.getData().getInt("enableButtonAtPlaceInTime", 0));
						Core.setUseEnableButtonAtPlaceInRadius(msg.getData().getBoolean("useEnableButtonAtPlaceInRadius", false));
						Core.setEnableButtonAtPlaceInRadius(msg.getData().getInt("enableButtonAtPlaceInRadius", 0));
					}
					break;
				case 83: // HANDLER_SOUNDS_ONLY_VERSION
					// The sound list is checked only when the server's sound version differs from
					// the stored one; the new version is saved by message 84.
					if(msg.getData() != null && msg.getData().getInt("version", 0) != SoundStorage.getVersionSound()) {
						synchronized (soundList) {
							SoundStorage.checkSoundsList(soundList);
						}
					}
					break;
				case 84: // HANDLER_SOUNDS_SAVE_VERSION
					if(msg.getData() != null) SoundStorage.setVersionSound(msg.getData().getInt("version", 0));
					break;
				case 85: // HANDLER_SOUND_PLAY_RULES
					if(msg.getData() != null) {
						synchronized (soundPlayRuleList) {
							SoundStorage.setSoundPlayRuleList(msg.getData().getInt("version", 0), soundPlayRuleList);
						}
					}
					break;
				case 86: // HANDLER_USE_START_WAITING_ORDER_STATE
					Core.setUseStartWaitingOrderState(true);
					break;
				case 87: // HANDLER_START_WAITING
					// Orders.getCurrentOrder() is used without a null check here; the order id is
					// compared with both the current order and the taximeter's order.
					if(msg.getData() != null && (msg.getData().getInt("orderId", 0) == Orders.getCurrentOrder().id || msg.getData().getInt("orderId", 0) == Core.getTaximeterData().getOrderData().getId())) {
						Orders.getCurrentOrder().needStartWaiting = Core.isUseStartWaitingOrderState();
					}
					break;
				case 88: // HANDLER_ORDER_FILTERS
					OrderFilterStorage.setAllowedOrderFilters(orderFilters);
					break;
				case 89: // HANDLER_PRIORITY
					if(msg.getData() != null) {
						Core.setUsePriority(true);
						Core.setStaticPriority(msg.getData().getInt("staticPriority", 0));
						Core.setDynPriority(msg.getData().getInt("dynPriority", 0));
						Core.setCommonPriority(msg.getData().getInt("commonPriority", 0));
					}
					break;
				case 90: // HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE
					if(msg.getData() != null) {
						Core.setShowOtherCrewsPriority(msg.getData().getBoolean("showOtherCrewsPriority", false));
						Core.setShowOtherCrewsState(msg.getData().getBoolean("showOtherCrewsState", false));
					}
					break;
				case 91: // HANDLER_CONFIRM_PAYMENT
					if(msg.getData() != null) PaymentInfoStorage.removePaymentInfo(msg.getData().getString("payment"));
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
}
