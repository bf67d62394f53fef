/*
 * Keeps the settings the server sends for one session in static fields, each with its getter and
 * setter, so any screen can read them without holding an instance. Fields start with the defaults
 * written here (for example network fixes allowed, the alarm button available, the Cp1251 script
 * charset, 60 seconds for queue rejection) and keep them until a setter runs. The visibility
 * methods pass an access stage, taken from Core or from the fields set here, into isHaveAccess,
 * which decides from that stage, the order state and the client-absent flag. AvgSpeedSettings and
 * BannedAppList are single shared instances, changed in place, so a reference obtained once keeps
 * seeing later values.
 */
package ru.zenrenix.www;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.DistDetermination;
import ru.zenrenix.www.misc.Enums;

/**
 * Settings the server sends after login. They live for the session only and are not stored. The
 * access stages of the order fields are the ones Network writes into Core (Core.destAddrAccess
 * and the rest); the values Core already keeps (fast-get button minutes, driver release, waiting
 * state) are read from Core; everything else is set here.
 */
public class ServerSettings {

    /** How the time to the pickup is estimated from the distance. */
    public static class AvgSpeedSettings {
        // estimate from the average speed below instead of the fixed one
        public boolean useAutoCalcDriverSourceTime;
        // km/h, or mph when miles are used
        public float avgSpeed;

        /** Minutes to the pickup of the order, rounded; 0 without a distance or a speed. */
        public int calcSourceTime(OrderListItem item) {
            // The speed check keeps the division below from running with a zero or negative speed;
            // a float division by zero would give Infinity, which the int cast turns into
            // Integer.MAX_VALUE.
            if (item == null || item.distFromCrew <= 0 || avgSpeed <= 0)
                return 0;
            // Adding .5 before the int cast rounds half up for these positive values: 5 at 30 per
            // hour gives 5 / 30 * 60 = 10.0, plus .5 is 10.5, cast to 10; 7 at 40 gives 10.5, plus
            // .5 is 11.0, cast to 11. The distance must be in the unit the speed uses per hour.
            return (int) ((item.distFromCrew / avgSpeed) * 60 + .5);
        }
    }

    /** Packages the server forbids to be installed next to the app. */
    public static class BannedAppList {
        /**
         * The list is final because both methods lock on it, so a new set of names is never read
         * half replaced while the installed apps are checked.
         */
        private final ArrayList<String> packageNames = new ArrayList<String>();

        /**
         * Replaces the whole content rather than adding to it; the names are copied in, so later
         * changes to the caller's list do not reach this one.
         */
        public void setPackageNames(ArrayList<String> names) {
            synchronized (packageNames) {
                packageNames.clear();
                // A null argument leaves the list empty, so getBannedAppName then returns null.
                if (names != null)
                    packageNames.addAll(names);
            }
        }

        /** The label of the first banned app that is installed, or null when there is none. */
        public String getBannedAppName(Application application) {
            // The package manager is fetched before taking the lock, so only the loop over the
            // names holds it.
            PackageManager pm = application.getPackageManager();
            synchronized (packageNames) {
                for (String name : packageNames) {
                    try {
                        // Flag 0 asks for no extra data; for a package that is not installed this
                        // call throws NameNotFoundException, which the catch turns into "try the
                        // next name".
                        ApplicationInfo info = pm.getApplicationInfo(name, 0);
                        // Returns on the first installed package in the server's order; the label
                        // is what the user sees in the launcher, not the package name.
                        return pm.getApplicationLabel(info).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        // not installed
                    }
                }
            }
            // Also reached when the list is empty or every name was missing.
            return null;
        }
    }

    private static int extraProtoVersion;
    private static int allowOrderRefuseAfterConfirmSec;
    private static boolean autoCloseBillTimerEnabled;
    private static long autoCloseBillTime;
    private static final AvgSpeedSettings avgSpeedSettings = new AvgSpeedSettings();
    private static final BannedAppList bannedAppList = new BannedAppList();
    /**
     * Never null: setClientNameAccess stores an empty list for null, so the lookup can loop
     * without a check.
     */
    private static ArrayList<ClientGroupsAccess> clientNameAccess = new ArrayList<ClientGroupsAccess>();
    /**
     * GPS until the server sends another way of measuring distance.
     */
    private static DistDetermination distDetermination = DistDetermination.GPS;
    /**
     * Seconds; 60 is used until the server sends its own value.
     */
    private static long rejectOrderInQueueTimeSec = 60;
    private static int serverTimeOffset;
    private static int serverTimeZone;
    private static int taxophoneOrderTimeBlock;
    /**
     * Both templates stay non-null because their setters store "" for null.
     */
    private static String templateNormalOrder = "";
    private static String templatePriorOrder = "";
    private static int timeDelayedOrderAcceptOptions;
    private static String zelloHost = "";
    private static boolean ownFiscalBox;
    /**
     * The alarm button is available until the server says otherwise.
     */
    private static boolean accessAlarmButton = true;
    private static boolean newCoords;
    private static boolean showOrderId;
    private static boolean sortedByDistance;
    private static boolean useAcceptButton;
    /**
     * Network fixes are allowed by default, while the taximeter may use them only when the server
     * enables it.
     */
    private static boolean useAGPS = true;
    private static boolean useAGPSInTaximeter;
    private static boolean useDelayedOrderAcceptOptions;
    private static boolean useDriverAtPlace;
    private static boolean useLongPressAlarm;
    private static boolean useMilesAndFeet;
    private static boolean useShortSourceAddressBeforeAccept;
    private static boolean useSubscribeOrders;
    private static int waitFiscalDataTimeout;
    /**
     * The default charset, kept unless the server sends a non-empty name.
     */
    private static String scriptCharsetName = "Cp1251";
    private static boolean identifyAddressOnCoords;
    private static boolean identifyAddressOnCoordsForBorder;
    private static boolean needGetFiscalInfoFromTM;
    private static boolean useBankCardFiscal;
    private static boolean useFiscalization;
    private static boolean usePrintAct;
    // access stages of the fields Network has no Core field for
    private static Enums.CommonAccessEnum orderTypeAccess, bonusAccess, bankCardAccess, taxoPhoneOrderAccess,
            creatorTaxiNameAccess, clientCallBackStateAccess, clientSmsStatusAccess;

    // ---- protocol and time ----

    public static int getExtraProtoVersion() {
        return extraProtoVersion;
    }

    public static void setExtraProtoVersion(int version) {
        // No range check: the value is kept as the server sent it.
        extraProtoVersion = version;
    }

    /** Hours of the server's offset that orders are compared with. */
    public static int getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static void setServerTimeOffset(int hours) {
        // Whole hours, as stored; no conversion happens here.
        serverTimeOffset = hours;
    }

    public static int getServerTimeZone() {
        return serverTimeZone;
    }

    public static void setServerTimeZone(int hours) {
        serverTimeZone = hours;
    }

    // ---- orders ----

    /** Seconds after confirming during which the driver may still refuse; 0 = always. */
    public static int getAllowOrderRefuseAfterConfirmSec() {
        return allowOrderRefuseAfterConfirmSec;
    }

    public static void setAllowOrderRefuseAfterConfirmSec(int sec) {
        allowOrderRefuseAfterConfirmSec = sec;
    }

    public static long getRejectOrderInQueueTimeSec() {
        // Still 60 when the server never set it.
        return rejectOrderInQueueTimeSec;
    }

    public static void setRejectOrderInQueueTimeSec(long sec) {
        rejectOrderInQueueTimeSec = sec;
    }

    public static int getTimeDelayedOrderAcceptOptions() {
        return timeDelayedOrderAcceptOptions;
    }

    public static void setTimeDelayedOrderAcceptOptions(int sec) {
        timeDelayedOrderAcceptOptions = sec;
    }

    public static boolean isUseDelayedOrderAcceptOptions() {
        return useDelayedOrderAcceptOptions;
    }

    public static void setUseDelayedOrderAcceptOptions(boolean value) {
        useDelayedOrderAcceptOptions = value;
    }

    /** Minutes offered on the fast-get button, as the server sent them (a signed byte). */
    public static byte getFastGetOrderButtonMinute() {
        // The int from Core is narrowed to a byte, so values outside -128..127 wrap: 200 becomes
        // -56, 256 becomes 0.
        return (byte) Core.getFastGetOrderButtonMinute();
    }

    public static AvgSpeedSettings getAvgSpeedSettings() {
        return avgSpeedSettings;
    }

    public static void setAvgSpeedSettings(boolean useAutoCalcDriverSourceTime, float avgSpeed) {
        // Writes into the one shared instance instead of making a new one, so code that holds the
        // result of getAvgSpeedSettings sees the new values.
        avgSpeedSettings.useAutoCalcDriverSourceTime = useAutoCalcDriverSourceTime;
        avgSpeedSettings.avgSpeed = avgSpeed;
    }

    public static String getTemplateNormalOrder() {
        return templateNormalOrder;
    }

    public static void setTemplateNormalOrder(String template) {
        // Null becomes "", so callers can use the template without a null check.
        templateNormalOrder = template != null ? template : "";
    }

    public static String getTemplatePriorOrder() {
        return templatePriorOrder;
    }

    public static void setTemplatePriorOrder(String template) {
        templatePriorOrder = template != null ? template : "";
    }

    public static boolean isShowOrderId() {
        return showOrderId;
    }

    public static void setShowOrderId(boolean value) {
        showOrderId = value;
    }

    public static boolean isSortedByDistance() {
        return sortedByDistance;
    }

    public static void setSortedByDistance(boolean value) {
        sortedByDistance = value;
    }

    public static boolean isUseAcceptButton() {
        return useAcceptButton;
    }

    public static void setUseAcceptButton(boolean value) {
        useAcceptButton = value;
    }

    public static boolean isUseDriverAtPlace() {
        return useDriverAtPlace;
    }

    public static void setUseDriverAtPlace(boolean value) {
        useDriverAtPlace = value;
    }

    public static boolean isUseDriverRelease() {
        // Not stored here: read from Core on each call, so it follows whatever Core holds at that
        // moment.
        return Core.getUseDriverRelease();
    }

    public static boolean isUseStartWaitingOrderState() {
        return Core.isUseStartWaitingOrderState();
    }

    public static boolean isUseShortSourceAddressBeforeAccept() {
        return useShortSourceAddressBeforeAccept;
    }

    public static void setUseShortSourceAddressBeforeAccept(boolean value) {
        useShortSourceAddressBeforeAccept = value;
    }

    public static boolean isUseSubscribeOrders() {
        return useSubscribeOrders;
    }

    public static void setUseSubscribeOrders(boolean value) {
        useSubscribeOrders = value;
    }

    public static boolean isUseMilesAndFeet() {
        return useMilesAndFeet;
    }

    public static void setUseMilesAndFeet(boolean value) {
        useMilesAndFeet = value;
    }

    // ---- taximeter and bill ----

    public static boolean isAutoCloseBillTimerEnabled() {
        return autoCloseBillTimerEnabled;
    }

    /** Seconds after which a finished bill closes by itself. */
    public static long getAutoCloseBillTime() {
        return autoCloseBillTime;
    }

    public static void setAutoCloseBill(boolean enabled, long sec) {
        // The flag and the time are set together, so a caller cannot enable the timer without
        // giving its seconds.
        autoCloseBillTimerEnabled = enabled;
        autoCloseBillTime = sec;
    }

    /** Seconds a taxophone order blocks the terminate button; 0 = no block. */
    public static int getTaxophoneOrderTimeBlock() {
        return taxophoneOrderTimeBlock;
    }

    public static void setTaxophoneOrderTimeBlock(int sec) {
        taxophoneOrderTimeBlock = sec;
    }

    public static DistDetermination getDistDetermination() {
        return distDetermination;
    }

    public static void setDistDetermination(DistDetermination value) {
        distDetermination = value;
    }

    public static String getScriptCharsetName() {
        return scriptCharsetName;
    }

    public static void setScriptCharsetName(String charsetName) {
        // A null or empty name keeps the current charset, so at first the default stays.
        if (charsetName != null && charsetName.length() > 0)
            scriptCharsetName = charsetName;
    }

    public static boolean isIdentifyAddressOnCoords() {
        return identifyAddressOnCoords;
    }

    public static void setIdentifyAddressOnCoords(boolean value) {
        identifyAddressOnCoords = value;
    }

    public static boolean isIdentifyAddressOnCoordsForBorder() {
        return identifyAddressOnCoordsForBorder;
    }

    public static void setIdentifyAddressOnCoordsForBorder(boolean value) {
        identifyAddressOnCoordsForBorder = value;
    }

    // ---- fiscal ----

    public static boolean hasOwnFiscalBox() {
        return ownFiscalBox;
    }

    public static void setOwnFiscalBox(boolean value) {
        ownFiscalBox = value;
    }

    public static boolean useFiscalization() {
        return useFiscalization;
    }

    public static void setUseFiscalization(boolean value) {
        useFiscalization = value;
    }

    public static boolean useBankCardFiscal() {
        return useBankCardFiscal;
    }

    public static void setUseBankCardFiscal(boolean value) {
        useBankCardFiscal = value;
    }

    public static boolean needGetFiscalInfoFromTM() {
        return needGetFiscalInfoFromTM;
    }

    public static void setNeedGetFiscalInfoFromTM(boolean value) {
        needGetFiscalInfoFromTM = value;
    }

    public static boolean usePrintAct() {
        return usePrintAct;
    }

    public static void setUsePrintAct(boolean value) {
        usePrintAct = value;
    }

    /** Seconds to wait for the fiscal data of an order. */
    public static int waitFiscalDataTimeout() {
        return waitFiscalDataTimeout;
    }

    public static void setWaitFiscalDataTimeout(int sec) {
        waitFiscalDataTimeout = sec;
    }

    // ---- location ----

    /** Whether fixes from the network (cell / Wi-Fi) may be used at all. */
    public static boolean isUseAGPS() {
        return useAGPS;
    }

    public static void setUseAGPS(boolean value) {
        useAGPS = value;
    }

    /** Whether fixes from the network may be used by the taximeter. */
    public static boolean isUseAGPSInTaximeter() {
        return useAGPSInTaximeter;
    }

    public static void setUseAGPSInTaximeter(boolean value) {
        useAGPSInTaximeter = value;
    }

    /** Whether the server takes coordinates in the newer way. */
    public static boolean isNewCoords() {
        return newCoords;
    }

    public static void setNewCoords(boolean value) {
        newCoords = value;
    }

    // ---- alarm, Zello, banned apps ----

    public static boolean isAccessAlarmButton() {
        return accessAlarmButton;
    }

    public static void setAccessAlarmButton(boolean value) {
        accessAlarmButton = value;
    }

    public static boolean isUseLongPressAlarm() {
        return useLongPressAlarm;
    }

    public static void setUseLongPressAlarm(boolean value) {
        useLongPressAlarm = value;
    }

    public static String getZelloHost() {
        return zelloHost;
    }

    public static void setZelloHost(String host) {
        // Null is stored as "", so the host is never null.
        zelloHost = host != null ? host : "";
    }

    public static BannedAppList getBannedAppList() {
        return bannedAppList;
    }

    // ---- who may see which field of an order ----

    public static void setClientNameAccess(ArrayList<ClientGroupsAccess> list) {
        // The list is kept as given, not copied, so later changes by the caller show up in
        // lookups.
        clientNameAccess = list != null ? list : new ArrayList<ClientGroupsAccess>();
    }

    /** The client-name access of the client group, or null when the group has none of its own. */
    public static ClientGroupsAccess getClientNameAccessForGroupId(int clientGroupId) {
        // The field is read once into a local, so the loop and its lock use one list even if
        // setClientNameAccess replaces the field meanwhile.
        ArrayList<ClientGroupsAccess> list = clientNameAccess;
        synchronized (list) {
            for (ClientGroupsAccess access : list) {
                // The first entry with the group id wins; later entries with the same id are never
                // reached.
                if (access.clientGroupId == clientGroupId)
                    return access;
            }
        }
        // Also null when the list is empty.
        return null;
    }

    public static void setOrderTypeAccess(Enums.CommonAccessEnum access) {
        orderTypeAccess = access;
    }

    public static void setBonusAccess(Enums.CommonAccessEnum access) {
        bonusAccess = access;
    }

    public static void setBankCardAccess(Enums.CommonAccessEnum access) {
        bankCardAccess = access;
    }

    public static void setTaxoPhoneOrderAccess(Enums.CommonAccessEnum access) {
        taxoPhoneOrderAccess = access;
    }

    public static void setCreatorTaxiNameAccess(Enums.CommonAccessEnum access) {
        creatorTaxiNameAccess = access;
    }

    public static void setClientCallBackStateAccess(Enums.CommonAccessEnum access) {
        clientCallBackStateAccess = access;
    }

    public static void setClientSmsStatusAccess(Enums.CommonAccessEnum access) {
        clientSmsStatusAccess = access;
    }

    public static boolean isVisibleDestAdr(Enums.OrderState state, boolean isAllowOwnConditions) {
        // clientAbsent is passed as false, so a field whose stage is AfterClientAbsent is hidden
        // by this method and by the other methods that take no clientAbsent argument; the stage
        // here is read from Core.
        return isHaveAccess(Core.destAddrAccess, state, false);
    }

    public static boolean isVisibleAmount(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.amountAccess, state, false);
    }

    public static boolean isVisibleTariff(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.tariffAccess, state, false);
    }

    public static boolean isVisiblePaymentType(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.paymentTypeAccess, state, false);
    }

    public static boolean isVisibleComment(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.commentAccess, state, false);
    }

    public static boolean isVisibleUdsName(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.udsNameAccess, state, false);
    }

    public static boolean isVisiblePrize(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.prizeAccess, state, false);
    }

    public static boolean isVisibleCustomer(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(Core.customerAccess, state, false);
    }

    public static boolean isVisibleOrderType(Enums.OrderState state, boolean isAllowOwnConditions) {
        // The stage is the field set here; until setOrderTypeAccess runs it is null, which
        // isHaveAccess treats as visible.
        return isHaveAccess(orderTypeAccess, state, false);
    }

    public static boolean isVisibleBonus(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(bonusAccess, state, false);
    }

    public static boolean isVisibleBankCard(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(bankCardAccess, state, false);
    }

    public static boolean isVisibleTaxoPhoneOrder(Enums.OrderState state, boolean isAllowOwnConditions) {
        return isHaveAccess(taxoPhoneOrderAccess, state, false);
    }

    public static boolean isVisiblePhone(Enums.OrderState state, boolean isAllowOwnConditions, boolean clientAbsent) {
        // Only this method and the four after it hand the caller's clientAbsent on, so only they
        // can show a field whose stage is AfterClientAbsent.
        return isHaveAccess(Core.phoneAccess, state, clientAbsent);
    }

    public static boolean isVisibleClientName(Enums.OrderState state, boolean isAllowOwnConditions, boolean clientAbsent) {
        return isHaveAccess(Core.clientNameAccess, state, clientAbsent);
    }

    public static boolean isVisibleCreatorTaxiName(Enums.OrderState state, boolean isAllowOwnConditions, boolean clientAbsent) {
        return isHaveAccess(creatorTaxiNameAccess, state, clientAbsent);
    }

    public static boolean isVisibleClientCallBackState(Enums.OrderState state, boolean isAllowOwnConditions, boolean clientAbsent) {
        return isHaveAccess(clientCallBackStateAccess, state, clientAbsent);
    }

    public static boolean isVisibleClientSmsStatus(Enums.OrderState state, boolean isAllowOwnConditions, boolean clientAbsent) {
        return isHaveAccess(clientSmsStatusAccess, state, clientAbsent);
    }

    /**
     * Whether a field with this access stage may be shown for an order in this state. Nothing
     * received yet means no restriction.
     */
    public static boolean isHaveAccess(Enums.CommonAccessEnum access, Enums.OrderState state, boolean clientAbsent) {
        // A stage the server has not sent yet gives no restriction, which also keeps the switch
        // below from running on null, where it would throw a NullPointerException.
        if (access == null)
            return true;
        // A missing state is treated as None, so the state methods called below always have an
        // object to run on.
        if (state == null)
            state = Enums.OrderState.None;

        switch (access) {
            // Shown in every state and whether the client is absent or not.
            case Always:
                return true;
            // Visible only while the order is still on offer; the same field is hidden as soon as
            // the order is accepted.
            case FreeOrdersParking:
                // only while the order is on offer
                return state.isBeforeAccepted();
            // The exact complement of FreeOrdersParking: for any state one of the two is true.
            case AfterAccepted:
                return !state.isBeforeAccepted();
            // Covers the at-place state as well as every state that isInsideOrBorder accepts, so
            // it shows the field in more states than AfterInCar.
            case AfterAtPlace:
                return state == Enums.OrderState.AtPlace || state.isInsideOrBorder();
            case AfterInCar:
                return state.isInsideOrBorder();
            // The order state plays no part here; only the flag passed by the caller decides.
            case AfterClientAbsent:
                return clientAbsent;
            // Never, and any stage this switch does not list, hides the field.
            case Never:
            default:
                return false;
        }
    }
}
