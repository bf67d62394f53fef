package ru.zenrenix.www;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.www.utils.Utils;

/**
 * The user's settings: a static facade over the default SharedPreferences, which the preference
 * screens edit directly. List and text preferences are stored as strings, so the numeric getters
 * parse them; values the code stores itself (setValue, setPassword) are stored with their own
 * type.
 */
public class Preferences {

    /** Navigator apps a route can be handed to; stored under "routeApp" by constant name. */
    public enum NavigatorApp {
        None(R.string.pref_route_not_use),
        TMNavigator(R.string.pref_route_app_tm_navigate),
        CityGuide(R.string.pref_route_app_city_guide),
        Shturmann(R.string.pref_route_app_shturmann),
        YandexNavigator(R.string.pref_route_app_yandex_navigate);

        private final int titleResId;

        NavigatorApp(int titleResId) {
            this.titleResId = titleResId;
        }

        /** The name shown to the user; the constant name when there is no context yet. */
        @Override
        public String toString() {
            // There may be no main context yet, for example while the enum is first loaded, so the
            // constant name is the fallback.
            return Core.getMainContext() != null ? Core.getMainContext().getString(titleResId) : name();
        }
    }

    /** Bank card readers. */
    public enum CardReaderEnum {
        None, TwoCan, LifePay
    }

    // connection
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_HASH = "passwordHash";
    private static final String KEY_CAR_ID = "carid";
    private static final String KEY_LANG = "lang";
    // interface
    private static final String KEY_THEME = "theme";
    private static final String KEY_FONT = "font";
    private static final String KEY_FREE_ORDER_SHOW_MESSAGE_PERIOD = "freeOrderShowMessagePeriod";
    private static final String KEY_PORT_PARK_ROWS = "portParkRows";
    private static final String KEY_PORT_PARK_COLS = "portParkCols";
    private static final String KEY_LAND_PARK_ROWS = "landParkRows";
    private static final String KEY_LAND_PARK_COLS = "landParkCols";
    // sounds (file paths; "" = the built-in sound or none)
    private static final String KEY_MESSAGE_SOUND = "messageSound";
    private static final String KEY_ORDER_SOUND = "orderSound";
    private static final String KEY_FREE_ORDER_SOUND = "freeOrderSound";
    private static final String KEY_REFUSE_SOUND = "refuseSound";
    private static final String KEY_INT_MESSAGE_SOUND = "intMessageSound";
    private static final String KEY_ALERT_SOUND = "soundAlert";
    private static final String KEY_DISCONNECT_SOUND = "disconnectSound";
    private static final String KEY_DISCONNECT_SOUND_DELAY = "disconnectSoundDelay";
    private static final String KEY_LOSE_LOCATION_SOUND = "loseLocationSound";
    private static final String KEY_NEW_LOCATION_SOUND = "newLocationSound";
    // functions
    private static final String KEY_PRINTER_TYPE = "printerNameForType";
    private static final String KEY_USE_ZELLO = "use_zello";
    private static final String KEY_USE_GOOGLE_SERVICE = "use_gs";
    private static final String KEY_ROUTE_APP = "routeApp";
    private static final String KEY_EXPORT_NAVITEL_FILE = "exportNavitelFile";
    private static final String KEY_EXPORT_CITY_GUIDE_FILE = "exportCityGuideFile";
    private static final String KEY_AUTO_DELETE_MESSAGE_TIME = "auto_delete_message_time";
    // card readers: the old screen keeps one choice ("1" 2can, "2" LifePay), the new one a flag each
    private static final String KEY_CARD_READER = "cardReader";
    private static final String KEY_USE_TWO_CAN = "use2CanReader";
    private static final String KEY_USE_LIFE_PAY = "useLifePayReader";
    private static final String KEY_TOU_CAN_SECURE_CODE = "touCanSecureCode";
    private static final String KEY_ACCOUNT_ID = "accountId";
    private static final String KEY_ACTIVATE_CODE = "activateCode";
    // device
    private static final String KEY_NO_SCREEN_TIMEOUT = "noScreenTimeout";
    private static final String KEY_IS_RESET_DEVICE = "isResetDevice";
    private static final String KEY_AUTO_BEGIN_END_SHIFT = "autoBeginEndShift";

    /**
     * Portrait defaults to 4 rows by 3 columns, landscape to 3 rows by 4 columns.
     */
    private static final int DEF_PORT_PARK_ROWS = 4;
    private static final int DEF_PORT_PARK_COLS = 3;
    private static final int DEF_LAND_PARK_ROWS = 3;
    private static final int DEF_LAND_PARK_COLS = 4;

    /**
     * The index is the stored printer type, and 0 means no printer.
     */
    private static final String[] PRINTER_NAMES = {"", "P200", "P25", "OCPP"};

    // a change of these needs a new connection, one of these a new location provider
    private static final Set<String> CONNECTION_KEYS = new HashSet<String>(Arrays.asList(
            KEY_ADDRESS, KEY_PORT, KEY_LOGIN, KEY_PASSWORD_HASH, KEY_CAR_ID));
    /**
     * Only a change of the Google services flag needs a new location provider.
     */
    private static final Set<String> LOCATION_KEYS = new HashSet<String>(Arrays.asList(
            KEY_USE_GOOGLE_SERVICE));

    /**
     * This is the instance the listener was last registered on, kept so that a new instance can be
     * detected.
     */
    private static SharedPreferences preferences;
    private static Handler changeHandler;
    private static Handler locationPrefWasChangedHandler;
    private static boolean connectionPrefWasChanged;
    private static boolean locationPrefWasChanged;

    // SharedPreferences keeps its listeners weakly, so this one is held here
    private static final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The flags are only recorded here, and preferencesWasClosed acts on them, so
                    // several changes on one screen cause a single reconnect.
                    if (CONNECTION_KEYS.contains(key))
                        connectionPrefWasChanged = true;
                    if (LOCATION_KEYS.contains(key))
                        locationPrefWasChanged = true;

                    // The handler is read once, so a setChangeHandler(null) between the check and
                    // the send cannot break the send.
                    Handler handler = changeHandler;
                    if (handler != null)
                        handler.sendMessage(handler.obtainMessage(0, key));
                }
            };

    public static synchronized SharedPreferences getPreferences() {
        SharedPreferences current = PreferenceManager.getDefaultSharedPreferences(Core.getMainContext());
        // the listener goes on every new instance (a new main context gives a new one)
        if (current != preferences) {
            preferences = current;
            current.registerOnSharedPreferenceChangeListener(changeListener);
        }
        return current;
    }

    // ---- generic access ----

    public static String getString(String key, String defValue) {
        try {
            return getPreferences().getString(key, defValue);
        } catch (ClassCastException e) {
            // stored by setValue with another type
            return String.valueOf(getPreferences().getAll().get(key));
        }
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /** Reads an int, also from a number kept as text by a list or text preference. */
    public static int getInt(String key, int defValue) {
        try {
            return getPreferences().getInt(key, defValue);
        } catch (ClassCastException e) {
            // A list preference keeps a number such as "4" as text. Utils.str2Int parses it, with
            // defValue as the fallback.
            return Utils.str2Int(getString(key, ""), defValue);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return getPreferences().getBoolean(key, defValue);
        } catch (ClassCastException e) {
            // A boolean kept as text, for example by a list preference, is parsed with defValue as
            // the fallback.
            return Utils.str2Bool(getString(key, ""), defValue);
        }
    }

    public static void setValue(String key, int value) {
        // apply updates memory at once and writes to disk in the background, and the change
        // listener sees the key.
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void setValue(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void setValue(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    // ---- change notification ----

    /** The handler gets a message (obj = the key) for every stored change; null stops it. */
    public static void setChangeHandler(Handler handler) {
        // The call registers the listener on the current instance, so changes reach the new
        // handler.
        getPreferences();
        changeHandler = handler;
    }

    /** The handler gets a message when a settings screen closes after a location setting changed. */
    public static void setLocationPrefWasChangedHandler(Handler handler) {
        getPreferences();
        locationPrefWasChangedHandler = handler;
    }

    /**
     * Called when a settings screen closes: the changes made on it take effect now. A changed
     * connection setting reconnects, a changed location setting restarts the location provider.
     */
    public static void preferencesWasClosed() {
        // Location is handled before the reconnect. Each flag is cleared before its action, so a
        // change made during that action is kept for the next close.
        if (locationPrefWasChanged) {
            locationPrefWasChanged = false;
            // Without a handler, the location change is dropped, because the flag is already
            // cleared.
            if (locationPrefWasChangedHandler != null)
                locationPrefWasChangedHandler.sendEmptyMessage(0);
        }
        if (connectionPrefWasChanged) {
            connectionPrefWasChanged = false;
            Core.connect();
        }
    }

    // ---- connection ----

    public static String getServerAddress() {
        // Spaces typed into the text preference are trimmed so they do not reach the connection.
        return getString(KEY_ADDRESS, "").trim();
    }

    public static String getServerPort() {
        return getString(KEY_PORT, "").trim();
    }

    public static String getLogin() {
        return getString(KEY_LOGIN, "").trim();
    }

    /** Takes the password as typed; only its hash is kept. */
    public static void setPassword(String password) {
        // The hash is stored through the int overload below.
        setPassword(Utils.hashString(password));
    }

    /**
     * Keeps the hash under "passwordHash" and replaces a typed password with the "-1" mark, so
     * the plain text is not kept.
     */
    public static void setPassword(int hash) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // passwordHash is a connection key, so storing a new hash leads to a reconnect when the
        // settings screen closes.
        editor.putInt(KEY_PASSWORD_HASH, hash);
        // The "-1" mark is written only when a typed password was stored, so a key that was never
        // set stays absent.
        if (getPreferences().contains(KEY_PASSWORD))
            editor.putString(KEY_PASSWORD, "-1");
        editor.apply();
    }

    /** The language code chosen in the settings; "default" means the system's. */
    public static String getLang() {
        return getString(KEY_LANG, "default");
    }

    // ---- interface ----

    /** "0" is the light (day) theme, anything else the dark one. */
    public static boolean isDayTheme() {
        return getString(KEY_THEME, "0").equals("0");
    }

    /** "0" is the normal font, anything else the big one. */
    public static boolean isNormFontTheme() {
        return getString(KEY_FONT, "0").equals("0");
    }

    /** The normal font is the small one of the two, so lists can show one line more. */
    public static boolean isSmallTheme() {
        // This is the same setting read as a size: the normal font counts as the small theme.
        return isNormFontTheme();
    }

    /** The theme an activity sets before super.onCreate: day or night. */
    public static int getTheme() {
        // The day theme maps to the light platform theme and any other value to the black one.
        return isDayTheme() ? android.R.style.Theme_Light_NoTitleBar : android.R.style.Theme_Black_NoTitleBar;
    }

    public static boolean getNoScreenTimeout() {
        return getBoolean(KEY_NO_SCREEN_TIMEOUT, false);
    }

    /** Seconds a free order is announced: -1 never, 0 until dismissed. */
    public static int getFreeOrderShowMessagePeriod() {
        // When nothing is stored, the default of -1 means a free order is never announced.
        return getInt(KEY_FREE_ORDER_SHOW_MESSAGE_PERIOD, -1);
    }

    public static int getPortParkRows() {
        return getPositiveInt(KEY_PORT_PARK_ROWS, DEF_PORT_PARK_ROWS);
    }

    public static int getPortParkCols() {
        return getPositiveInt(KEY_PORT_PARK_COLS, DEF_PORT_PARK_COLS);
    }

    public static int getLandParkRows() {
        return getPositiveInt(KEY_LAND_PARK_ROWS, DEF_LAND_PARK_ROWS);
    }

    public static int getLandParkCols() {
        return getPositiveInt(KEY_LAND_PARK_COLS, DEF_LAND_PARK_COLS);
    }

    private static int getPositiveInt(String key, int defValue) {
        int value = getInt(key, defValue);
        // A value of 0 or less falls back to the default, so a stored "0" for portrait rows gives
        // 4.
        return value > 0 ? value : defValue;
    }

    // ---- sounds ----

    public static String getMessageSound() {
        return getString(KEY_MESSAGE_SOUND, "");
    }

    public static String getOrderSound() {
        return getString(KEY_ORDER_SOUND, "");
    }

    public static String getFreeOrderSound() {
        return getString(KEY_FREE_ORDER_SOUND, "");
    }

    public static String getRefuseSound() {
        return getString(KEY_REFUSE_SOUND, "");
    }

    public static String getIntMessageSound() {
        return getString(KEY_INT_MESSAGE_SOUND, "");
    }

    public static String getAlertSound() {
        return getString(KEY_ALERT_SOUND, "");
    }

    public static String getDisconnectSound() {
        return getString(KEY_DISCONNECT_SOUND, "");
    }

    /** Seconds without connection before the disconnect sound: -1 never, 0 at once. */
    public static int getDisconnectSoundDelay() {
        // When nothing is stored, the default of 0 means the sound plays at once.
        return getInt(KEY_DISCONNECT_SOUND_DELAY, 0);
    }

    public static String getLoseLocationSound() {
        return getString(KEY_LOSE_LOCATION_SOUND, "");
    }

    public static String getNewLocationSound() {
        return getString(KEY_NEW_LOCATION_SOUND, "");
    }

    // ---- messages ----

    /** Hours after which messages are deleted; 0 = never. */
    public static long getAutoDeleteMessageTime() {
        // Negative values are clamped to 0, so they also mean that messages are never deleted.
        return Math.max(0, getInt(KEY_AUTO_DELETE_MESSAGE_TIME, 0));
    }

    public static boolean isUseAutoDeleteMessageTime() {
        return getAutoDeleteMessageTime() > 0;
    }

    // ---- shift and device ----

    public static boolean getAutoBeginEndShift() {
        return getBoolean(KEY_AUTO_BEGIN_END_SHIFT, false);
    }

    /** Whether a long loss of connection without an order may reset the device. */
    public static boolean getIsResetDevice() {
        return getBoolean(KEY_IS_RESET_DEVICE, false);
    }

    public static boolean isUseGoogleService() {
        return getBoolean(KEY_USE_GOOGLE_SERVICE, false);
    }

    // ---- navigator and route export ----

    public static NavigatorApp getNavigatorApp() {
        // The app is stored by constant name and compared ignoring case. An unknown name falls
        // back to None.
        String value = getString(KEY_ROUTE_APP, NavigatorApp.None.name());
        for (NavigatorApp app : NavigatorApp.values()) {
            if (app.name().equalsIgnoreCase(value))
                return app;
        }
        return NavigatorApp.None;
    }

    public static boolean getUseNavigator() {
        return getNavigatorApp() != NavigatorApp.None;
    }

    public static boolean isUseNavigator() {
        return getUseNavigator();
    }

    public static boolean getUseTMNavigator() {
        return getNavigatorApp() == NavigatorApp.TMNavigator;
    }

    public static String getExportNavitelFile() {
        return getString(KEY_EXPORT_NAVITEL_FILE, "");
    }

    public static String getExportCityGuideFile() {
        // When nothing is stored, the default export path comes from the app's resources.
        return getString(KEY_EXPORT_CITY_GUIDE_FILE, Core.getString(R.string.consts_default_export_cityguid_file));
    }

    // ---- Zello ----

    public static boolean getUseZello() {
        return getBoolean(KEY_USE_ZELLO, false);
    }

    public static boolean useZello() {
        return getUseZello();
    }

    // ---- printer ----

    private static int getPrinterType() {
        int type = getInt(KEY_PRINTER_TYPE, 0);
        // Any out-of-range type, such as 7 or -1, counts as no printer, so the index into
        // PRINTER_NAMES is always valid.
        return type > 0 && type < PRINTER_NAMES.length ? type : 0;
    }

    public static boolean isUsePrinter() {
        return getPrinterType() != 0;
    }

    public static boolean usePrinter() {
        return isUsePrinter();
    }

    /** Model of the chosen printer ("P200", "P25", "OCPP"); "" when none is used. */
    public static String getPrinterName() {
        return PRINTER_NAMES[getPrinterType()];
    }

    /** The printer model the tariff script asks for; "" when no printer is used. */
    public static String getPrinterNameForType() {
        return getPrinterName();
    }

    // ---- card readers ----

    public static boolean getUseTwoCan() {
        // A choice on either screen counts: the old "1" or the new flag.
        return getString(KEY_CARD_READER, "").equals("1") || getBoolean(KEY_USE_TWO_CAN, false);
    }

    /**
     * A choice on either screen counts: the old "2" or the new flag.
     */
    public static boolean getUseLifePay() {
        return getString(KEY_CARD_READER, "").equals("2") || getBoolean(KEY_USE_LIFE_PAY, false);
    }

    /** Whether any bank card reader is used. */
    public static boolean useMPosReader() {
        return getUseTwoCan() || getUseLifePay();
    }

    public static CardReaderEnum getCardReaderEnum() {
        // When both readers are set, for example by the old and the new screen, 2can wins.
        if (getUseTwoCan())
            return CardReaderEnum.TwoCan;
        if (getUseLifePay())
            return CardReaderEnum.LifePay;
        return CardReaderEnum.None;
    }

    /** 0 none, 1 2can, 2 LifePay; kept in both the old and the new keys. */
    public static void setUseCardReader(int reader) {
        // Both the old and the new keys go into one editor, so they change in a single apply and
        // the listener hears about each key.
        getPreferences().edit()
                .putString(KEY_CARD_READER, String.valueOf(reader))
                .putBoolean(KEY_USE_TWO_CAN, reader == 1)
                .putBoolean(KEY_USE_LIFE_PAY, reader == 2)
                .apply();
    }

    public static String getTouCanSecureCode() {
        return getString(KEY_TOU_CAN_SECURE_CODE, "");
    }

    /** 2can account the device is activated for. */
    public static String getAccountId() {
        return getString(KEY_ACCOUNT_ID, "").trim();
    }

    /** 2can activation code. */
    public static String getActivateCode() {
        return getString(KEY_ACTIVATE_CODE, "").trim();
    }
}
