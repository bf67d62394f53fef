package ru.zenrenix.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.Logger;

/**
 * The app's static facade: the main context and activity, the service, what the server sent at
 * login, the parks and orders the screens show, and the launchers of the screens.
 */
public class Core {
    private static final String NOTIFY_CHANNEL = "tmdriver";
    private static final int INFO_NOTIFICATION_ID = 1;

    private static Core instance;

    private static Context mainContext;
    private static Activity mainActivity;
    private static Activity activityOnFirstPlane;
    private static TMService tmService;
    // set until the connection's thread has been started once (Network.start clears it)
    private static boolean secondStart = true;

    // what the server sent at login and after it
    public static Enums.DriverStates driverStates = Enums.DriverStates.None;
    public static Enums.CommonAccessEnum destAddrAccess, amountAccess, clientNameAccess, tariffAccess,
            paymentTypeAccess, phoneAccess, commentAccess, udsNameAccess, prizeAccess, customerAccess;
    public static boolean canConnectClientAndDriver, canReplenishBalanceBankCard;
    public static boolean needUpdateGoogleService;
    public static boolean sDriverCancelOrder;
    public static int sDriverCancelOrderId;
    public static ParkingItem ordersWOParkParking, freePriorOrdersParking;

    /**
     * -1 means no error since the last reset.
     */
    private static int lastAuthErrorCode = -1;
    private static long serverTimeDelta;
    private static String dispPhone = "";
    private static boolean onShift;
    private static boolean driverBlock;
    private static long driverBlockUntil;
    private static boolean dontShowParks;
    private static boolean showBill = true;
    private static boolean useOrdersHistory, useDriverRelease, useFastGetOrderButton;
    private static int fastGetOrderButtonMinute;
    private static boolean useEnableButtonAtPlaceInTime, useEnableButtonAtPlaceInRadius, useStartWaitingOrderState;
    private static int enableButtonAtPlaceInTime, enableButtonAtPlaceInRadius;
    private static boolean usePriority, showOtherCrewsPriority, showOtherCrewsState;
    private static int staticPriority, dynPriority, commonPriority;
    private static ArrayList<TermAccount> termAccounts = new ArrayList<TermAccount>();
    /**
     * -1 means no park chosen yet; calcTimeForDriverRelease opens the release screen while it is
     * negative.
     */
    private static int driverReleaseParkId = -1;
    private static long driverReleaseTime;
    private static boolean rushHour;

    // parks, their orders and crews
    private static List<ParkingItem> parkingList = new ArrayList<ParkingItem>();
    private static ArrayList<OrderListItem> ordersList = new ArrayList<OrderListItem>();
    /**
     * -1 means no park's orders have been received yet.
     */
    private static int ordersListParkId = -1;
    private static ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
    private static int crewsListParkId = -1;
    private static Handler refreshParkingHandler;
    private static boolean isShowParking;
    private static NotifyFreeOrdersOptions notifyFreeOrdersOptions;
    private static Activity ordersListActivity, crewsListActivity, serviceMessageActivity;

    // instance part
    public boolean connectionConfirmed;
    public int myParkingPosition = -1;
    private int myParking = -1;
    private boolean useShifts;
    public Enums.AmountModify amountModify = Enums.AmountModify.Always;
    public float lastLon, lastLat;

    /** Receives 0 (connected) or 1 (disconnected) from Network. */
    public static Handler networkStateUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only a lost connection clears the confirmation here; connecting does not set it, and
            // getSuccessAuth needs both the flag and the connected state.
            if (msg.what != Network.SERVER_CONNECTED) {
                getInstance().connectionConfirmed = false;
            }
            ParkListAct.setStatusText(getString(msg.what == Network.SERVER_CONNECTED ? R.string.connected : R.string.no_connecting));
            refreshParkingsAct();
        }
    };

    /**
     * Synchronized, so threads that ask at the same moment still share one instance.
     */
    public static synchronized Core getInstance() {
        if (instance == null) {
            instance = new Core();
        }
        return instance;
    }

    // ---- context, application, service ----

    public static void setMainContext(Context context) {
        mainContext = context;
    }

    public static Context getMainContext() {
        return mainContext;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static TMDriverApp getApplication() {
        return mainContext == null ? null : (TMDriverApp) mainContext.getApplicationContext();
    }

    public static void setActivityOnFirstPlane(Activity activity) {
        activityOnFirstPlane = activity;
    }

    public static boolean isApplicationBroughtToBackground() {
        TMDriverApp app = getApplication();
        // With no application yet, the app counts as being in the background.
        return app == null || app.isInBackground();
    }

    public static void setTMService(TMService service) {
        tmService = service;
    }

    public static TMService getTMService() {
        return tmService;
    }

    public static TaximeterData getTaximeterData() {
        return tmService == null ? null : tmService.getTaximeterData();
    }

    public static boolean isTaximeterNotNull() {
        return getTaximeterData() != null;
    }

    public static boolean getSecondStart() {
        return secondStart;
    }

    public static void setSecondStart(boolean value) {
        secondStart = value;
    }

    /** Points the connection at the settings and (re)starts it; called at start and when the settings change. */
    public static void connect() {
        // A setting that is not a number stays 0 and is logged, so the connection still gets the
        // other values.
        int port = 0, login = 0, carId = 0;
        try {
            port = Integer.parseInt(Preferences.getServerPort());
        } catch (NumberFormatException e) {
            Logger.error(e);
        }
        try {
            login = Integer.parseInt(Preferences.getLogin());
        } catch (NumberFormatException e) {
            Logger.error(e);
        }
        try {
            carId = Integer.parseInt(Preferences.getString("carid", "0"));
        } catch (NumberFormatException e) {
            Logger.error(e);
        }
        Network network = Network.getInstance();
        network.setConnectParams(Preferences.getServerAddress(), port, login, Preferences.getInt("passwordHash"), carId);
        // a running connection drops and its thread reconnects with the new settings
        network.disconnect();
        network.start();
    }

    public static void closeApplication() {
        DrvMessages.saveMessages();
        Network.getInstance().stop();
        if (mainActivity != null) {
            mainActivity.finish();
        }
        mainActivity = null;
        if (mainContext != null && tmService != null) {
            mainContext.stopService(new Intent(mainContext, TMService.class));
        }
    }

    public static void resetDevice() {
        Logger.info("reset device: no connection for a long time");
        Network.getInstance().disconnect();
    }

    public static boolean notPermission(String permission) {
        // Before setMainContext this answers "no permission". checkSelfPermission is a Context
        // method from API 23.
        return mainContext == null
                || mainContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static void writeLog(String text) {
        Logger.info(text);
    }

    // ---- texts, toasts, messages ----

    public static String getString(int resId) {
        // mainContext must be set before this is called; unlike showToast(String), there is no
        // null check here.
        return mainContext.getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return mainContext.getString(resId, args);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String text) {
        if (mainContext != null) {
            Toast.makeText(mainContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastLong(int resId, int duration) {
        showToastLong(getString(resId), duration);
    }

    /** duration is a Toast length; any other value shows the text long. */
    public static void showToastLong(String text, int duration) {
        if (mainContext != null) {
            Toast.makeText(mainContext, text,
                    duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    public static void showMessage(String text) {
        // The dialog needs an activity window, so the screen in front is preferred. When neither
        // activity is set, nothing is shown.
        Activity activity = activityOnFirstPlane != null ? activityOnFirstPlane : mainActivity;
        if (activity != null) {
            new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public static void showServiceMessage(int resId) {
        showServiceMessage(getString(resId));
    }

    /** Opens MessageForm with the text; it closes itself after its countdown. */
    public static void showServiceMessage(String text) {
        if (mainContext == null) {
            return;
        }
        Intent intent = new Intent(mainContext, MessageForm.class);
        // The extras are keyed by string resources, so MessageForm has to read them with the same
        // resources.
        intent.putExtra(getString(R.string.msgf_text), text);
        intent.putExtra(getString(R.string.msgf_timer), true);
        intent.putExtra(getString(R.string.msgf_time), System.currentTimeMillis());
        intent.putExtra(getString(R.string.msgf_delay), 5);
        // mainContext need not be an activity, and starting an activity from a non-activity
        // context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainContext.startActivity(intent);
    }

    public static void setServiceMessageActivity(Activity activity) {
        serviceMessageActivity = activity;
    }

    public static Animation getInPopupBottomAnimation() {
        return AnimationUtils.loadAnimation(mainContext, R.anim.popup_bottom_in);
    }

    public static Animation getOutPopupBottomAnimation() {
        return AnimationUtils.loadAnimation(mainContext, R.anim.popup_bottom_out);
    }

    public static void createInfoNotification(int iconRes, String title, String text) {
        NotificationManager nm = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26. Creating the channel again for each notification keeps an
        // existing channel's importance as the user left it.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(mainContext, NOTIFY_CHANNEL);
        } else {
            builder = new Notification.Builder(mainContext);
        }
        Intent intent = new Intent(mainContext, MainAct.class);
        // SINGLE_TOP makes a tap reuse a MainAct already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mainContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // All info notifications share one id, so a new one replaces the last.
        nm.notify(INFO_NOTIFICATION_ID, builder.build());
    }

    public static void deleteInfoNotification(long delayMs) {
        // The cancel runs after the delay and removes whatever info notification is shown by then,
        // including one posted after this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(INFO_NOTIFICATION_ID);
            }
        }, delayMs);
    }

    // ---- login and what the server sends ----

    public static boolean getSuccessAuth() {
        // Both must hold: a live connection whose login was not confirmed does not count.
        return getInstance().connectionConfirmed && Network.getInstance().getConnectionServerState() == Network.SERVER_CONNECTED;
    }

    public static void sayAuthError(int code) {
        // The code is kept for getLastAuthErrorCode; -1 means none. Any code not listed, 0
        // included, gives the unknown-error text.
        lastAuthErrorCode = code;
        getInstance().connectionConfirmed = false;
        int resId;
        switch (code) {
            case 1:
                resId = R.string.auth_err_login;
                break;
            case 2:
                resId = R.string.auth_err_password;
                break;
            case 3:
                resId = R.string.auth_err_blocked;
                break;
            case 10:
                resId = R.string.auth_err_connections;
                break;
            case 255:
                resId = R.string.auth_err_version;
                break;
            default:
                resId = R.string.auth_err_unknown;
                break;
        }
        ParkListAct.setStatusText(getString(resId));
        showToast(resId);
    }

    public static int getLastAuthErrorCode() {
        return lastAuthErrorCode;
    }

    public static void resetLastAuthErrorCode() {
        lastAuthErrorCode = -1;
    }

    public static void sayAuthCollision() {
        showServiceMessage(R.string.auth_collision);
    }

    public static void sayNoResponse() {
        showToast(R.string.no_response);
    }

    public static void sayRushHour(boolean value) {
        rushHour = value;
        showServiceMessage(value ? R.string.rush_hour_on : R.string.rush_hour_off);
    }

    public static void setExtraProtoVersion(int version) {
        ServerSettings.setExtraProtoVersion(version);
    }

    public static void setServerTimeDelta(long delta) {
        serverTimeDelta = delta;
    }

    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public static long getServerCurrentTimeMillis() {
        // The delta is in ms and is added to the local clock: local 10000 with delta −2000 gives
        // server time 8000.
        return System.currentTimeMillis() + serverTimeDelta;
    }

    public static void setDispPhone(String phone) {
        // null is stored as "", so isNotEmptyDispPhone needs no null check.
        dispPhone = phone == null ? "" : phone;
    }

    public static boolean isNotEmptyDispPhone() {
        return dispPhone.length() > 0;
    }

    public static void makeDispCall(Activity activity) {
        if (isNotEmptyDispPhone()) {
            makeCall(dispPhone, activity);
        } else {
            showToast(R.string.no_disp_phone);
        }
    }

    public static void makeCall(String phone, Activity activity) {
        // ACTION_DIAL only fills in the number in the dialer and needs no CALL_PHONE permission;
        // the driver presses call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void setOnShift(boolean value) {
        onShift = value;
        refreshParkingsAct();
    }

    public static boolean getOnShift() {
        return onShift;
    }

    /** seconds: how long the block lasts. */
    public static void setDriverBlock(boolean block, int seconds) {
        driverBlock = block;
        // The end time is set even on unblocking. The long multiply keeps large blocks exact: in
        // int, seconds over 2147483 would overflow.
        driverBlockUntil = System.currentTimeMillis() + seconds * 1000L;
        refreshParkingsAct();
        if (block) {
            // Each tick reposts itself a second later; the chain ends when the block is lifted or
            // runs out.
            blockTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    private static final Handler blockTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!driverBlock) {
                return;
            }
            // When the time runs out, the block is lifted locally and the list gets a full refresh
            // (what 0).
            if (getDriverBlockRemainderSec() <= 0) {
                driverBlock = false;
                refreshParkingsAct();
                return;
            }
            if (refreshParkingHandler != null) {
                // what 1 on each second of the block, next to the full refresh (what 0) sent by
                // refreshParkingsAct.
                refreshParkingHandler.sendEmptyMessage(1);
            }
            sendEmptyMessageDelayed(0, 1000);
        }
    };

    public static boolean getDriverBlock() {
        return driverBlock;
    }

    public static int getDriverBlockRemainderSec() {
        // Rounds up and never goes below 0: 1500 ms left gives 2 s, 1 ms gives 1, −200 ms gives 0.
        return (int) Math.max(0, (driverBlockUntil - System.currentTimeMillis() + 999) / 1000);
    }

    public static void setDontShowParks(boolean value) {
        dontShowParks = value;
        refreshParkingsAct();
    }

    public static void setShowBill(boolean value) {
        showBill = value;
    }

    public static boolean getShowBill() {
        return showBill;
    }

    public static void setUseOrdersHistory(boolean value) {
        useOrdersHistory = value;
    }

    public static boolean getUseOrdersHistory() {
        return useOrdersHistory;
    }

    public static void setUseDriverRelease(boolean value) {
        useDriverRelease = value;
    }

    public static boolean getUseDriverRelease() {
        return useDriverRelease;
    }

    public static void setReleaseParkIdAndTime(int parkId, long time) {
        driverReleaseParkId = parkId;
        driverReleaseTime = time;
    }

    public static int getDriverReleaseParkId() {
        return driverReleaseParkId;
    }

    public static long getDriverReleaseTime() {
        return driverReleaseTime;
    }

    public static void setUseFastGetOrderButton(boolean value) {
        useFastGetOrderButton = value;
    }

    public static boolean getUseFastGetOrderButton() {
        return useFastGetOrderButton;
    }

    public static void setFastGetOrderButtonMinute(byte minute) {
        fastGetOrderButtonMinute = minute;
    }

    public static int getFastGetOrderButtonMinute() {
        return fastGetOrderButtonMinute;
    }

    public static void setTemplateNormalOrder(String template) {
        ServerSettings.setTemplateNormalOrder(template);
    }

    public static void setTemplatePriorOrder(String template) {
        ServerSettings.setTemplatePriorOrder(template);
    }

    public static void setClientNameAccess(ArrayList<ClientGroupsAccess> list) {
        ServerSettings.setClientNameAccess(list);
    }

    public static void setUseEnableButtonAtPlaceInTime(boolean value) {
        useEnableButtonAtPlaceInTime = value;
    }

    public static void setEnableButtonAtPlaceInTime(int value) {
        enableButtonAtPlaceInTime = value;
    }

    public static void setUseEnableButtonAtPlaceInRadius(boolean value) {
        useEnableButtonAtPlaceInRadius = value;
    }

    public static void setEnableButtonAtPlaceInRadius(int value) {
        enableButtonAtPlaceInRadius = value;
    }

    public static void setUseStartWaitingOrderState(boolean value) {
        useStartWaitingOrderState = value;
    }

    public static boolean isUseStartWaitingOrderState() {
        return useStartWaitingOrderState;
    }

    public static void setUsePriority(boolean value) {
        usePriority = value;
    }

    public static void setStaticPriority(int value) {
        staticPriority = value;
    }

    public static void setDynPriority(int value) {
        dynPriority = value;
    }

    public static void setCommonPriority(int value) {
        commonPriority = value;
    }

    public static void setShowOtherCrewsPriority(boolean value) {
        showOtherCrewsPriority = value;
    }

    public static void setShowOtherCrewsState(boolean value) {
        showOtherCrewsState = value;
    }

    public static void setTermAccounts(ArrayList<TermAccount> list) {
        termAccounts = list;
    }

    public void setUseShifts(boolean value) {
        useShifts = value;
    }

    public boolean getUseShifts() {
        return useShifts;
    }

    // ---- parks ----

    public static void setParkingList(List<ParkingItem> list) {
        parkingList = list;
        refreshParkingsAct();
    }

    public static List<ParkingItem> getParkingList() {
        // With parks hidden, callers get a new empty list, and changes they make to it do not
        // reach parkingList.
        return dontShowParks ? new ArrayList<ParkingItem>() : parkingList;
    }

    public static boolean isCarsInParkingByParkId(int parkId) {
        for (ParkingItem item : parkingList) {
            if (item.id == parkId) {
                // The first park with the id decides; an unknown id gives false.
                return item.carsCount > 0;
            }
        }
        return false;
    }

    public static void setParkingInfo(NotifyFreeOrdersOptions options, ParkingItem woPark, ParkingItem freePrior) {
        notifyFreeOrdersOptions = options;
        ordersWOParkParking = woPark;
        freePriorOrdersParking = freePrior;
        refreshParkingsAct();
    }

    public static void setRefreshParkingHandler(Handler handler) {
        refreshParkingHandler = handler;
    }

    public static void refreshParkingsAct() {
        if (refreshParkingHandler != null) {
            refreshParkingHandler.sendEmptyMessage(0);
        }
    }

    public static void setIsShowParking(boolean value) {
        isShowParking = value;
    }

    public int getMyCurrentParking() {
        return myParking;
    }

    public void setMyParking(int parkId) {
        myParking = parkId;
    }

    public int getMyParkingPosition() {
        return myParkingPosition;
    }

    public void setMyParkingPosition(int position) {
        myParkingPosition = position;
    }

    /**
     * Core keeps a copy, since Network fills its list again with the next answer; the open list
     * takes it on its next update. Orders keeps the park's orders too.
     */
    public static void setParkingOrders(ArrayList<OrderListItem> list, int parkId) {
        ordersList = new ArrayList<OrderListItem>(list);
        ordersListParkId = parkId;
        OrderList orderList = new OrderList(parkId);
        orderList.setList(list);
        Orders.setParkingOrderList(orderList);
    }

    /** The driver's own prior orders (-3) are kept apart, in Orders (and shown when their list is open). */
    public static void setPriorParkingOrders(ArrayList<OrderListItem> list) {
        // -3 is the list of the driver's prior orders. The open list is replaced only when it
        // shows that list; the orders of another park stay on screen.
        if (ordersListParkId == -3) {
            ordersList = new ArrayList<OrderListItem>(list);
        }
        OrderList orderList = new OrderList(-3);
        orderList.setList(list);
        Orders.setParkingOrderList(orderList);
    }

    public static ArrayList<OrderListItem> getOrdersList() {
        return ordersList;
    }

    public static int getOrdersListParkId() {
        return ordersListParkId;
    }

    public static void setOrdersListActivity(Activity activity) {
        ordersListActivity = activity;
    }

    /** A copy: Network clears its list once it is handed over. */
    public static void setParkingCrews(ArrayList<TMDriverClasses.CarListItem> list, int parkId) {
        parkingCrews = new ArrayList<TMDriverClasses.CarListItem>(list);
        crewsListParkId = parkId;
    }

    public static ArrayList<TMDriverClasses.CarListItem> getParkingCrews() {
        return parkingCrews;
    }

    public static int getCrewsListParkId() {
        return crewsListParkId;
    }

    public static void setCrewsListActivity(Activity activity) {
        crewsListActivity = activity;
    }

    // ---- orders, crews, current order, taximeter screens ----

    private static ru.zenrenix.www.ui.OrderViewAct orderViewActivity;
    private static Activity marketTariffViewActivity;
    private static ru.zenrenix.www.interfaces.UpdateListener updateCombinedListListener;

    // reminds of free orders waiting longer than the server's period (NotifyFreeOrdersOptions)
    private static final EverySecTimer freeOrdersNotifyTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            remindFreeOrders();
        }
    };

    public static String getCurrentCrewStateText() {
        return getString(R.string.s_state) + " " + CrewStates.getCurrentCrewStateName();
    }

    public static void setOrderViewActivity(ru.zenrenix.www.ui.OrderViewAct activity) {
        orderViewActivity = activity;
    }

    public static void setMarketTariffViewActivity(Activity activity) {
        marketTariffViewActivity = activity;
    }

    public static void closeOrderViewActivity() {
        if (orderViewActivity != null) {
            orderViewActivity.finish();
        }
        if (marketTariffViewActivity != null) {
            marketTariffViewActivity.finish();
            marketTariffViewActivity = null;
        }
    }

    /** 0 when no order card is open. */
    public static int getOrderIdFromOrderViewAct() {
        return orderViewActivity == null ? 0 : orderViewActivity.getOrderId();
    }

    public static int getParkIdFromOrderViewAct() {
        return orderViewActivity == null ? 0 : orderViewActivity.getParkId();
    }

    public static OrderListItem getThisOrderFromOrderViewAct(Enums.OrderViewActEnum ovae) {
        return orderViewActivity == null ? null : orderViewActivity.getThisOrder(ovae);
    }

    /** The order of the open orders list, or of the current park. */
    public static OrderListItem getOrderFromId(Integer id) {
        for (OrderListItem item : ordersList) {
            if (item.id == id) {
                return item;
            }
        }
        // Looked up in Orders only when the open list does not hold the id.
        return Orders.getOrderById(id);
    }

    public static void closeOrdersListAct() {
        if (ordersListActivity != null) {
            ordersListActivity.finish();
        }
    }

    public static void closeOrdersListActivity() {
        closeOrdersListAct();
    }

    /** The fast button of an order list: the order is asked for with these minutes (-1: by time). */
    public static void getOrder(OrderListItem order, int minutes) {
        // The minutes must fit a byte (−128..127): −1 stays −1, while 200 would wrap to −56.
        Orders.getOrder(ordersListActivity != null ? ordersListActivity : mainActivity, (byte) minutes, order);
    }

    /**
     * The current order: its card while the driver drives to the client, the taximeter once the
     * client is inside (and on a border trip, which has no card).
     */
    public static void showCurrentOrder() {
        // Both inside and border states go to the taximeter, since a border trip has no card.
        if (Orders.getCurrentOrderState().isInsideOrBorder()) {
            showTaximeter();
        } else {
            Orders.showCurrentOrderInfo();
        }
    }

    public static void showTaximeter() {
        showTaximeter(activityOnFirstPlane != null ? activityOnFirstPlane : mainActivity);
    }

    /** The taximeter, or the screen for the sum when the order's sum is typed by hand. */
    public static void showTaximeter(Activity activity) {
        if (activity == null || !isTaximeterNotNull()) {
            return;
        }
        // The taximeter data was checked above, so it is not null here.
        if (getTaximeterData().getOrderData().handSum) {
            // REORDER_TO_FRONT brings an open HandSumAct forward instead of starting a second one.
            activity.startActivity(new Intent(activity, HandSumAct.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            ru.zenrenix.www.ui.TaximeterAct.show(activity);
        }
    }

    /** The taximeter counts the sum; otherwise the driver types it (HandSumAct). */
    public static boolean getUseTaximeter() {
        return isTaximeterNotNull() && !getTaximeterData().isNotUseTaximeter();
    }

    public static boolean getHandSumLessRestrict() {
        return isTaximeterNotNull() && getTaximeterData().getHandSumLessRestrict();
    }

    /**
     * The current order is gone (refused, cancelled, taken away, finished): its screens close and
     * the taximeter stops counting it.
     */
    public static void closeOrder() {
        // The screens close before the taximeter is turned off.
        closeOrderViewActivity();
        closeTaximeterActivity();
        if (isTaximeterNotNull()) {
            getTaximeterData().off();
        }
    }

    /** The current order came again: the taximeter takes its data and the driver is told what changed. */
    public static void setOrderChangedDataInTaximeter(OrderListItem order, StringBuilder changeText) {
        if (isTaximeterNotNull()) {
            getTaximeterData().updateOrderData(order);
        }
        // With nothing changed there is no toast, but the taximeter still takes the order's data.
        if (changeText.length() > 0) {
            showToastLong(getString(R.string.order_changed) + "\n" + changeText, Toast.LENGTH_LONG);
        }
        if (updateCombinedListListener != null) {
            updateCombinedListListener.update();
        }
    }

    /** The parts list of a combined order, refreshed whenever the current order comes again. */
    public static void setUpdateCobinedListListener(ru.zenrenix.www.interfaces.UpdateListener listener) {
        updateCombinedListListener = listener;
    }

    /**
     * The client is in the car: the server is told (the parts of a combined order tell it one by
     * one), the order goes inside and the taximeter starts counting the trip.
     */
    public static void insideOrder(boolean isCombinedOrders) {
        // The parts of a combined order send their own inside message, so nothing is sent here for
        // them.
        if (!isCombinedOrders) {
            Network.getInstance().sendInside();
        }
        Orders.setCurrentOrderState(Enums.OrderState.Inside);
        // tmService must be set: the taximeter data is used here without a null check.
        TaximeterData taximeterData = getTaximeterData();
        // A taximeter that never ran starts from zero. One that was counting the client's wait
        // stops the wait and keeps what it counted. init then starts the trip.
        if (taximeterData.getState() == ru.zenrenix.www.misc.TaximeterState.None) {
            taximeterData.reset();
        } else {
            taximeterData.stopWaiting();
        }
        taximeterData.init();
        closeOrderViewActivity();
    }

    /** The first order of the queue that the driver has not confirmed yet is shown to him. */
    public static void checkAndShowNextNotConfirmOrderInQueue() {
        ArrayList<OrderListItem> queue = Orders.getQueueOrderList().getList();
        // The position in the queue is passed, so the card opens at that order. Only the first
        // unconfirmed one is shown.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).isUnConfirmed()) {
                Orders.showOrderViewAct(mainActivity, i, Enums.OrderViewActEnum.InQueueOrder, 0);
                return;
            }
        }
    }

    /** The server gave the driver the free prior order he asked for. */
    public static void showMessageOrderPreGet() {
        showServiceMessage(R.string.order_pre_get);
    }

    /**
     * New free orders (Network counted them by park): the free-order sound, and their counts for
     * the seconds the driver set (-1: not shown, 0: until closed).
     */
    public static void showNewOrdersNotification() {
        if (notifyFreeOrdersOptions == null || mainContext == null) {
            return;
        }
        ru.zenrenix.www.media.SoundWrapper.getInstance().playEvent(ru.zenrenix.www.media.SoundEvents.FreeOrder);
        int period = Preferences.getFreeOrderShowMessagePeriod();
        // −1 still plays the sound but shows no form.
        if (period < 0) {
            return;
        }
        Intent intent = new Intent(mainContext, MessageForm.class);
        intent.putExtra(getString(R.string.msgf_text), notifyFreeOrdersOptions.newOrdersNotification);
        // The countdown runs only for a positive period; with 0 the form stays until closed.
        intent.putExtra(getString(R.string.msgf_timer), period > 0);
        intent.putExtra(getString(R.string.msgf_delay), period);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainContext.startActivity(intent);
    }

    /** The server changed the free-orders notification options: the reminder runs while they ask for one. */
    public static void updateFreeOrdersNotifyOptionsChanged() {
        NotifyFreeOrdersOptions o = notifyFreeOrdersOptions;
        // && binds tighter than ||, so each kind of order is checked against its own period, and
        // one enabled kind is enough.
        if (o != null && o.useFreeOrdersNotification && (o.freeCurOrdersNotify && o.freeCurOrdersNotifyPeriod > 0
                || o.freePriorOrdersNotify && o.freePriorOrdersNotifyPeriod > 0)) {
            freeOrdersNotifyTimer.start();
        } else {
            freeOrdersNotifyTimer.stop();
        }
    }

    /**
     * Orders that can be taken and have waited a whole period (seconds) since they could, or since
     * the last reminder, are announced again by park, as Network announces new ones.
     */
    private static void remindFreeOrders() {
        NotifyFreeOrdersOptions o = notifyFreeOrdersOptions;
        // The driver counts as free only with no current order and no border trip.
        boolean free = Orders.getCurrentOrder() == null && !Orders.getCurrentOrderState().isBorder();
        StringBuilder text = new StringBuilder();
        // Prior orders are reminded during an order only when the options allow it; the same holds
        // below for current orders.
        if (o.freePriorOrdersNotify && (o.notifyFreePriorOrdersIfOnOrder || free)) {
            appendWaitingOrders(text, getString(R.string.s_free_prior), freePriorOrdersParking, o.freePriorOrdersNotifyPeriod);
        }
        if (o.freeCurOrdersNotify && (o.notifyFreeCurOrdersIfOnOrder || free)) {
            appendWaitingOrders(text, getString(R.string.s_no_parks), ordersWOParkParking, o.freeCurOrdersNotifyPeriod);
            // The lock is the list object itself, so code that changes its contents must hold the
            // same lock. setParkingList replaces the object, so the lock guards only the list in
            // place now.
            synchronized (parkingList) {
                for (ParkingItem park : parkingList) {
                    appendWaitingOrders(text, park.name, park, o.freeCurOrdersNotifyPeriod);
                }
            }
        }
        if (text.length() > 0) {
            // The form text is replaced, then the same path as for new orders plays the sound and
            // shows the form.
            o.newOrdersNotification = getString(R.string.new_order) + text;
            showNewOrdersNotification();
        }
    }

    private static void appendWaitingOrders(StringBuilder text, String name, ParkingItem park, int periodSec) {
        // A period of 0 or less never reminds.
        if (park == null || park.orders == null || periodSec <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        int count = 0;
        for (ru.zenrenix.www.misc.ParkingOrder order : park.orders) {
            // A receiveTime of 0 means no time is known, and the order is skipped. With a period
            // of 120 s, an order received 130 s ago is counted.
            if (order.canGet && order.receiveTime > 0 && now - order.receiveTime >= periodSec * 1000L) {
                // The clock restarts, so each order is reminded at most once per period.
                order.receiveTime = now;
                count++;
            }
        }
        if (count > 0) {
            // One line per park, e.g. "Centre: 2".
            text.append(name).append(": ").append(count).append("\r\n");
        }
    }

    /** The driver's order was dropped after login (the server has none): as when the dispatcher cancels it. */
    public static void sendHandlerForCancelOrderDisp() {
        sayCancelOrderDisp();
    }

    public static void sayAnotherDriver() {
        showServiceMessage(R.string.order_another_driver);
    }

    /** The dispatcher took the order away: its screens close and the driver is told. */
    public static void sayCancelOrderDisp() {
        closeOrder();
        ru.zenrenix.www.media.SoundWrapper.getInstance().playEvent(ru.zenrenix.www.media.SoundEvents.RefuseOrder);
        showServiceMessage(R.string.order_cancel_disp);
    }

    public static void sayCantGetOrderOnBreak() {
        showServiceMessage(R.string.order_cant_get_on_break);
    }

    public static void sayCurOrderFinishedByDisp(boolean success) {
        showServiceMessage(success ? R.string.order_finished_by_disp : R.string.order_finished_by_disp_fail);
    }

    /** km in the unit the server chose (ServerSettings.isUseMilesAndFeet). */
    public static double getDistKmOrMile(double km) {
        // 16.09344 km gives 10 miles. The speed below converts the same way: 100 km/h gives about
        // 62.14 mph.
        return ServerSettings.isUseMilesAndFeet() ? km / KM_IN_MILE : km;
    }

    public static double getSpeedKmHOrMileH(double kmh) {
        return ServerSettings.isUseMilesAndFeet() ? kmh / KM_IN_MILE : kmh;
    }

    private static final double KM_IN_MILE = 1.609344;

    public static String getStringMetrOrFeet() {
        return getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_feet : R.string.s_metr);
    }

    private static ru.zenrenix.www.interfaces.FinishActivityListener finishTaximeterListener;
    private static Activity handSumActivity;
    private static final DriverRelease driverRelease = new DriverRelease();

    /** The taximeter screen registers itself while it is on top (null when it pauses). */
    public static void setFinishTaximeterListener(ru.zenrenix.www.interfaces.FinishActivityListener listener) {
        finishTaximeterListener = listener;
    }

    public static void setHandSumActivity(Activity activity) {
        handSumActivity = activity;
    }

    /** Closes the taximeter and hand-sum screens, e.g. when the server has ended the order. */
    public static void closeTaximeterActivity() {
        if (finishTaximeterListener != null) {
            finishTaximeterListener.finish();
        }
        if (handSumActivity != null) {
            handSumActivity.finish();
        }
    }

    /** Seconds left until the release time the driver has set (negative when none is ahead). */
    public static class DriverRelease {
        public long getSecondsLeft() {
            // Integer division truncates toward zero: 1500 ms left gives 1, and −1500 ms gives −1.
            return (driverReleaseTime - getServerCurrentTimeMillis()) / 1000;
        }
    }

    public static DriverRelease getDriverRelease() {
        return driverRelease;
    }

    /** Opens the release screen: the park and the minutes until the driver is free. */
    public static void showDriverReleaseAct(Activity activity) {
        activity.startActivity(new Intent(activity, DriverReleaseTimeAct.class));
    }

    /**
     * Long press on "release": the release time becomes now plus the default release minutes of
     * the distribution settings, in the park already chosen, and is sent to the server. Without
     * such minutes or park the release screen opens instead.
     */
    public static boolean calcTimeForDriverRelease(Activity activity) {
        int minutes = DistribOrdersParamsStorage.getDriverReleaseTime();
        // There are no minutes (0 or less) or no park yet (−1), so the driver has to choose on the
        // release screen.
        if (minutes <= 0 || driverReleaseParkId < 0) {
            showDriverReleaseAct(activity);
            return true;
        }
        // Server time is used, because getSecondsLeft measures against the server clock. 15
        // minutes adds 900000 ms.
        setReleaseParkIdAndTime(driverReleaseParkId, getServerCurrentTimeMillis() + minutes * 60 * 1000L);
        Network.getInstance().sendDriverReleaseParkAndTime();
        return true;
    }

    /** The route for the navigator: the current order's, else the copy the taximeter keeps. */
    public static ru.zenrenix.www.misc.RoutePoints getOrderRoute() {
        if (Orders.getCurrentOrder() != null) {
            return Orders.getCurrentOrder().route;
        }
        // With no current order, the taximeter data must exist, since it is used here without a
        // null check.
        return new ru.zenrenix.www.misc.RoutePoints(getTaximeterData().getCoords());
    }

    /** dist is already in the units the server chose (km or miles). */
    public static String getStringDist(double dist) {
        return String.format(getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mile : R.string.s_km), dist);
    }

    /** speed is already in the units the server chose (km/h or mph). */
    public static String getStringSpeed(double speed) {
        return String.format(getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mph : R.string.s_kmh), speed);
    }

    // ---- messages, news, shifts, balance, history, profile, alarm ----

    /**
     * Sends the SOS to the dispatcher (cached by Network until it gets through); its delivery is
     * shown when the server confirms it. False when the server gives no alarm to this driver, so
     * the key or click is not consumed.
     */
    public static boolean alarm() {
        if (!ServerSettings.isAccessAlarmButton()) {
            return false;
        }
        // The handler is set before the send, so a quick confirmation already finds it.
        Network.getInstance().setAlarmDelivHandler(alarmDelivHandler);
        Network.getInstance().sendAlarm();
        showToast(R.string.alarm_sent);
        return true;
    }

    private static final Handler alarmDelivHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showServiceMessage(R.string.alarm_delivered);
        }
    };

    /** The balance the server sent on the driver's request: opens the balance screen. */
    public void sayBalance(float balance) {
        if (mainContext == null) {
            return;
        }
        Intent intent = new Intent(mainContext, ru.zenrenix.www.ui.BalanceAct.class);
        // The balance travels as a float under the key "sum".
        intent.putExtra("sum", balance);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainContext.startActivity(intent);
    }

    /** News was added or changed on the server. */
    public void sayCheckNews() {
        showServiceMessage(R.string.news_new);
    }

    /** A shift plan came without a waiting screen (e.g. a day paged on the plan screen): show it. */
    public static void sendHandlerForShowPlan() {
        showPlanHandler.sendEmptyMessage(0);
    }

    private static final Handler showPlanHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
            Shifts.showPlan();
        }
    };

    /** The driver's and crew's data the server sent after login (kept by the taximeter data). */
    public static DriverInfo getDrvInfo() {
        // Without taximeter data, an empty DriverInfo is returned instead of null, so callers can
        // read its fields.
        return getTaximeterData() == null ? new DriverInfo() : getTaximeterData().getDrvInfo();
    }

    /** The driver's profile: name, crew code, car, plate, group, in a message form without countdown. */
    public static void showDriverInfo() {
        if (mainContext == null) {
            return;
        }
        DriverInfo info = getDrvInfo();
        String text = getString(R.string.drv_info_name) + info.drvName + "\n"
                + getString(R.string.bill_crew) + info.drvCrewCode + "\n"
                + getString(R.string.drv_info_car) + info.drvCarMark + " " + info.drvCarModel + "\n"
                + getString(R.string.drv_info_color) + info.drvCarColor + "\n"
                + getString(R.string.drv_info_number) + info.drvCarGosnumber + "\n"
                + getString(R.string.drv_info_group) + info.drvGroupName;
        Intent intent = new Intent(mainContext, MessageForm.class);
        intent.putExtra(getString(R.string.msgf_text), text);
        intent.putExtra(getString(R.string.msgf_timer), false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainContext.startActivity(intent);
    }

    // ---- zello, sounds, map and navigation, card payments, update ----

    /**
     * Opens the LifePay app for a card payment of sum, built as CardReaderData.openLifePay builds
     * it, with appId telling what is paid ("balance" for a top-up) and no description when null;
     * a null context means the main activity. False when the sum or description is refused;
     * LifePay's result comes back through the URI of the intent that opens the app again.
     */
    public static boolean openLifePay(float sum, String description, Context context, String appId) {
        return ru.zenrenix.www.reader.CardReaderData.openLifePay(context != null ? context : getMainActivity(), appId, sum, description);
    }

    /**
     * Hands the route to the chosen navigator (NavigatorManager): the built-in navigator gets the
     * whole route (its map shows every point); an outside one the whole route for a negative
     * pointIndex, else only the point at that index.
     */
    public static void startNavigator(Activity activity, int pointIndex, ru.zenrenix.www.misc.RoutePoints route) {
        Enums.OrderState state = Orders.getCurrentOrderState();
        ru.zenrenix.www.misc.RoutePoints points = route;
        // The built-in navigator always gets the whole route. An index outside the route also
        // sends the whole route.
        if (route != null && pointIndex >= 0 && pointIndex < route.size() && !Preferences.getUseTMNavigator()) {
            points = new ru.zenrenix.www.misc.RoutePoints();
            points.add(route.get(pointIndex));
        }
        NavigatorManager.startNavigator(activity, points, ServerSettings.isVisibleDestAdr(state, false), state);
    }

    /**
     * Copies the installed APK into the update download folder as "<label>_<version>.apk", so
     * that recovery (ui.ApkBrowseActivity) can install it again; a toast tells how it went.
     */
    public static void exportToSdcard(Activity activity) {
        // GLOBAL_DOWNLOAD_PATH is joined to the name directly, so it has to end with a separator.
        String exportTo = ru.zenrenix.www.ui.preferences.PreferencesAct.GLOBAL_DOWNLOAD_PATH
                + activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + "_"
                + activity.getString(R.string.app_version) + ".apk";
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // output fails and the failure toast is shown.
            new java.io.File(ru.zenrenix.www.ui.preferences.PreferencesAct.GLOBAL_DOWNLOAD_PATH).mkdirs();
            java.io.FileInputStream inputStream = new java.io.FileInputStream(activity.getApplicationInfo().sourceDir);
            java.io.FileOutputStream outputStream = new java.io.FileOutputStream(exportTo);
            byte[] buffer = new byte[1024];
            int read;
            // read returns −1 at the end of the file, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.close();
            showToastLong(activity.getString(R.string.backup_successful) + exportTo, Toast.LENGTH_LONG);
        } catch (java.io.IOException e) {
            showToastLong(R.string.backup_unsuccessful, Toast.LENGTH_LONG);
        }
    }

    private static Zello zello;

    /**
     * The Zello bridge, bound to the screen in front (the main activity when no screen says it
     * is). Created, which starts the SDK, the first time it is asked for while the settings turn
     * Zello on; null before that.
     */
    public static Zello getZello() {
        Activity activity = activityOnFirstPlane != null ? activityOnFirstPlane : mainActivity;
        if (zello == null && Preferences.getUseZello() && activity != null) {
            // The bridge is created only while Zello is on in the settings and some activity is
            // there to bind to.
            zello = Zello.getInstance(activity);
        } else if (zello != null && activity != null) {
            // The bridge is asked for again so it follows the screen now in front; zello keeps the
            // first object.
            Zello.getInstance(activity);
        }
        return zello;
    }

    /** Signs Zello out once the settings turn it off; the Zello screen signs it in again after they turn it back on. */
    public static void stopZello() {
        if (zello != null) {
            zello.signOutZello();
            // Cleared, so the next getZello creates a new bridge once the settings turn Zello on
            // again.
            zello = null;
        }
    }
}
