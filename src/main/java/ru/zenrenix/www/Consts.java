/*
 * Shared compile-time constants for the client: app and protocol versions, byte counts of
 * primitive fields, the byte ids of top-level messages, the control characters that separate
 * fields of an order string, order type letters, and the short ids of extra-protocol messages.
 * Every field is static final with a constant initializer, so Java inlines the value into each
 * class that reads it. After changing one, rebuild every user, or stale copies keep the old
 * number. The class holds no state and needs no call order.
 */
package ru.zenrenix.www;

public class Consts {
    public static final int VERSION = 17368832; // версия приложения

    /**
     * The text and short forms of the protocol version sit side by side, and nothing in this class
     * ties them together, so a change to one is not reflected in the other.
     */
    public static final String PROTO_VERSION_STR = "3.0.0";
    public static final String EXTRA_PROTO_VERSION_STR = "3D"; // EXTRA_PROTO_VERSION в виде строки в HEX формате
    public static final short PROTO_VERSION = 0x0300;
    /**
     * Must stay equal to the hex string "3D" above; raising it to 0x3E means editing that string
     * to "3E" by hand, since neither is derived from the other.
     */
    public static final short EXTRA_PROTO_VERSION = 0x3D;

    /**
     * Because this is a compile-time constant, the compiler can drop code under if (Consts.DEBUG)
     * when it is false, and flipping it takes a rebuild of every class that reads it.
     */
    public static final boolean DEBUG = true; // конфигуриоование для дебага.

    public static final byte SOFTWARE_ID = 0;
    public static final byte PLATFORM_ID = 3;

    public static final String TARIF_MAGIC_KEY = "YOUR_TARIF_MAGIC_KEY";
    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

    /**
     * Byte counts of Java's byte, short, int and float, for sizing buffers: a record of one byte,
     * one short and two ints takes 1 + 2 + 2×4 = 11 bytes.
     */
    public static final int BYTE_SIZE = 1;
    public static final int SHORT_SIZE = 2;
    public static final int INT_SIZE = 4;
    public static final int FLOAT_SIZE = 4;

    /**
     * An int, not a char: appending it to a String adds the digit text "4", so a cast to char is
     * needed to insert the delimiter itself, while comparing it with a byte read from a stream
     * works directly.
     */
    public static final int STRING_DELIMITER = 4; // Delimeter symbol for application layer protocol

    /**
     * Typed byte so each id fits one byte; the values run up to 0x2c and are not contiguous. An id
     * above 0x7F will not compile without a cast and then reads back negative. If two ids share a
     * value, a switch using both as case labels fails to compile, so check the whole list before
     * adding one.
     */
    public static final byte MSGID_SOFTWARE_VERSION = 0;
    public static final byte MSGID_PING = 1;
    public static final byte MSGID_AUTH = 4;
    public static final byte MSGID_PROTO_VERSION = 5;
    public static final byte MSGID_PARKLIST = 0x06;
    public static final byte MSGID_PARKLIST_STATES = 0x07;
    public static final byte MSGID_PARK_INFO = 0x08;
    public static final byte MSGID_PARK_REG = 0x09;
    public static final byte MSGID_PARK_ORDERS = 0x0a;
    public static final byte MSGID_GET_ORDER = 0x0b;
    public static final byte MSGID_ORDER_CANCEL_DRV = 0x0c;
    public static final byte MSGID_ORDER_ACCEPTED = 0x0d;
    public static final byte MSGID_ORDER_TERMINATE = 0x0e;
    public static final byte MSGID_MESSAGE = 0x0f;
    public static final byte MSGID_ONLINE = 0x10;
    public static final byte MSGID_OFFLINE = 0x11;
    public static final byte MSGID_MESSAGE_DELIV = 0x12;
    public static final byte MSGID_ORDER_CANCEL_DIS = 0x13;
    public static final byte MSGID_ORDER_INCOMING = 0x14;
    public static final byte MSGID_ORDER_DRIVER_CONFIRMED = 0x15;
    public static final byte MSGID_PARK_POSITION = 0x16;
    public static final byte MSGID_GET_PREORDER = 0x18;
    public static final byte MSGID_GET_BALANCE = 0x19;
    public static final byte MSGID_ALARM = 0x1a;
    public static final byte MSGID_PROPERTIES = 0x1b;
    public static final byte MSGID_ATPLACE = 0x1c;
    public static final byte MSGID_INSIDE = 0x1d;
    public static final byte MSGID_AUTH_COLLISION = 0x1e;
    public static final byte MSGID_GPS_COORDS = 0x1f;
    public static final byte MSGID_CLIENT_ABSENT = 0x20;
    public static final byte MSGID_CONNECTIONS_OVERFLOW = 0x21;
    public static final byte MSGID_ORDER_ANOTHER_DRIVER = 0x22;
    public static final byte MSGID_ORDER_TARIFF_REQ = 0x23;
    public static final byte MSGID_ORDER_CITYRANGE_REQ = 0x24;
    public static final byte MSGID_NEW_FREE_ORDER = 0x26;
    public static final byte MSGID_ORDER_ROUTE = 0x27;
    public static final byte MSGID_PARKINGS_STATE_DIFF = 0x28;
    public static final byte MSGID_BORDER_ORDER = 0x29;
    public static final byte MSGID_RUSH_HOUR = 0x2a;
    public static final byte MSGID_UNI_MESSAGE = 0x2b;
    public static final byte MSGID_NO_ORDER_AFTER_AUTH = 0x2c;

    /**
     * Control characters that split order fields. 0x09 is a tab and 0x0a is a line feed, so
     * splitting text on whitespace or by lines would also cut at ORDER_DELIM_AMOUNT and
     * ORDER_DELIM_TYPE. The run skips 0x04, the STRING_DELIMITER value, so the two sets never
     * overlap.
     */
    public static final char ORDER_DELIM_SOURCE = 0x01;
    public static final char ORDER_DELIM_NAME = 0x02;
    public static final char ORDER_DELIM_DEST = 0x03;
    public static final char ORDER_DELIM_PRETIME = 0x05;
    public static final char ORDER_DELIM_COUNAME = 0x06;
    public static final char ORDER_DELIM_COUTARIFF = 0x07;
    public static final char ORDER_DELIM_COMMENT = 0x08;
    public static final char ORDER_DELIM_AMOUNT = 0x09;
    public static final char ORDER_DELIM_TYPE = 0x0a;
    public static final char ORDER_DELIM_CLIENT_PHONE = 0x0b;

    public static final char ORDER_TYPE_COMMON = 'C';
    public static final char ORDER_TYPE_OUTCOUNTRY = 'O';
    public static final char ORDER_TYPE_HOURBY = 'H';

    /**
     * Typed short and numbered apart from the MSGID bytes, and the two id spaces overlap:
     * UNI_EXTRA_DRIVER_INFO and MSGID_PROTO_VERSION are both 5, so an id is only meaningful
     * together with which set it came from.
     */
    public static final short UNI_EXTRA_PROTO_VERSION = 1; // версия экстра-протокола
    public static final short UNI_EXTRA_TARIFF_SHIFT_INFO = 2; // сообщение с информацией о смене тарифа
    public static final short UNI_EXTRA_TARIFF_SHIFT_LIST = 3; // список тарифных смен
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST = 4; // список мест в авто, багажников и пожеланий пассажиров для определённого заказа
    public static final short UNI_EXTRA_DRIVER_INFO = 5; // расширенная информация водителя
    public static final short UNI_EXTRA_ORDER_BILL = 6; // Информацция о счётчике по конкретному заказу
    public static final short UNI_EXTRA_NEW_PREORDER_EVENT = 7; // сообщение наличия нового предварительного заказа
    public static final short UNI_EXTRA_BORDER_STATE = 8; // параметры, связанные с прободной заявкой.
    public static final short UNI_EXTRA_TAXIMETER_STATE = 9; // параметры, связанные с властью над счётчиком
    public static final short UNI_EXTRA_FILES = 10;
    public static final short UNI_EXTRA_PHONE_ACCESS = 11;
    public static final short UNI_EXTRA_RESEND_CHANGED_ORDER = 12; // сообщение на пересылку информации об изменённом заказе
    public static final short UNI_EXTRA_SHIFTS_PLAN = 13;
    public static final short UNI_EXTRA_BUY_SHIFT = 14; // Водитель хочет купить выбранную смену
    public static final short UNI_EXTRA_SHIFTS_HISTORY = 15;
    public static final short UNI_EXTRA_SELL_SHIFT = 16;
    public static final short UNI_EXTRA_SET_BORDER_RESULT = 17;
    public static final short UNI_EXTRA_TARIFFS_LIBRARY_INFO = 18; // Информация о наличии библиотеки тарифов
    public static final short UNI_EXTRA_AUTO_START_TAXIMETER = 19;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_2 = 20;
    public static final short UNI_EXTRA_DRIVER_BUSY = 21;//Водитель занят заказом
    public static final short UNI_EXTRA_TAXIMETER_OPTIONS = 22;
    public static final short UNI_EXTRA_USE_SMENS = 23;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_3 = 24;
    public static final short UNI_EXTRA_TARIFFS_WAITING_OPTIONS = 25; // способы добавления времени ожидания
    public static final short UNI_EXTRA_AUTH_ERROR_CODE = 26; // дополнительные коды отказа авторизации
    public static final short UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO = 27; // дополнительная инфо к информации по сменам в экстра-протоколе
    public static final short UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO = 28;
    public static final short UNI_EXTRA_CLIENT_NAME_ACCESS = 29;
    public static final short UNI_EXTRA_CREW_STATES = 30; // таксометры бригады
    public static final short UNI_EXTRA_CUR_CREW_STATE = 31; // состояние таксометра водителя
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_4 = 32;
    public static final short UNI_EXTRA_BORDER_CREW_STATE = 33;
    public static final short UNI_EXTRA_ALLOW_BY_TIME = 34;
    public static final short UNI_EXTRA_SHOW_TARIFF_IN_ORDER_INFO = 35;
    public static final short UNI_EXTRA_DRIVER_TERM_ACCOUNTS = 36;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_5 = 37;
    public static final short UNI_EXTRA_NEW_CURRENT_AND_PRIOR_ORDER_EVENT = 39;
    public static final short UNI_EXTRA_ORDERS_HISTORY = 41;
    public static final short UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER = 42;
    public static final short UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV = 43;
    public static final short UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK = 44;
    public static final short UNI_EXTRA_MESSAGE_TEMPLATES = 45;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_6 = 46;
    public static final short UNI_EXTRA_ORDER_BACK_WAY_VALUE = 47;
    public static final short UNI_EXTRA_ALLOW_ORDERS_HISTORY = 48;
    public static final short UNI_EXTRA_GPS_WAY_CORRECTION_KOEF = 49;
    public static final short UNI_EXTRA_ALL_CITIES_INFO = 50;
    public static final short UNI_EXTRA_SOCKET_DISCONNECT_TIMEOUT = 51;
    public static final short UNI_EXTRA_GPRS_NEWS_LIST = 52;
    public static final short UNI_EXTRA_GPRS_NEWS_ITEM_REQ = 53;
    /**
     * From here the values leave numeric order: 82 and 84–87 come before 55–73, and 81, 80 and 83
     * end the list. Search the whole block for a value before reusing it.
     */
    public static final short UNI_EXTRA_SHOW_STOP_BUTTON_IN_TAXIMETER = 82;
    public static final short UNI_EXTRA_ORDERS_SORT_TYPE = 84;
    public static final short UNI_EXTRA_QUEUE_ORDERS_COUNT = 85;
    public static final short UNI_EXTRA_SET_ORDER_IN_QUEUE = 86;
    public static final short UNI_EXTRA_GET_MARKET_ORDER_REQ_SENT = 87;
    public static final short UNI_EXTRA_BLOCK_TIME = 56;
    public static final short UNI_EXTRA_ORDER_FINISHED_BY_DISP = 57;
    public static final short UNI_EXTRA_MESSAGE_ID = 59;
    public static final short UNI_EXTRA_MINUTES_TEMPLATES = 58;
    public static final short UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED = 62;
    public static final short UNI_EXTRA_RESTORE_TAXIMETER_STATE = 55;
    public static final short UNI_EXTRA_CANCEL_ORDER_REFUSE = 60;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_7 = 61;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_8 = 63;
    public static final short UNI_EXTRA_TARIFFS_EXTRA_INFO = 64;
    public static final short UNI_EXTRA_TAXIMETER_BILL_INFO = 65;
    public static final short UNI_EXTRA_TARIFF_EXEC_REQ = 68;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_9 = 69;
    public static final short UNI_EXTRA_ORDERS_HISTORY_2 = 70;
    public static final short UNI_EXTRA_TARIFF_ACCESS = 71;
    public static final short UNI_EXTRA_SET_CREW_CAR = 72;
    public static final short UNI_EXTRA_PAYMENT_TYPE_ACCESS = 73;
    public static final short UNI_EXTRA_TARIFF_SHIFT_EXEC_REQ = 81;
    public static final short UNI_EXTRA_CALC_SUM_PARAMS = 80;
    public static final short UNI_EXTRA_ORDER_EXTRA_INFO_LIST_10 = 83;
}
