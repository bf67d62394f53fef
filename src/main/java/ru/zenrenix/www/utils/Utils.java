package ru.zenrenix.www.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.Telephony;
import android.text.format.DateFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Helpers shared by the app: the byte layout of the server protocol (little-endian, low byte
 * first, strings in windows-1251), number and time conversions, the app's storage files, and
 * geometry.
 */
public class Utils {

    /**
     * The code page of strings in the server protocol.
     */
    private static final String WIN1251 = "windows-1251";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    // the readers of the .dat files decode them with this same key
    private static final String DAT_FILE_KEY = "";
    private static final double EARTH_RADIUS_KM = 6371.0;

    /** A point of a polygon (zone or city border). */
    public static class MapPoint implements Serializable {
        /**
         * The class is Serializable with no serialVersionUID, so changing these fields stops files
         * saved earlier from loading.
         */
        public float lat;
        public float lon;
    }

    // ---- protocol bytes (little-endian) ----

    public static int ByteaToInt(byte[] buf, int offset) {
        // Little-endian: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513. The & 0xFF keeps a byte's
        // sign from spreading into the high bits. Four bytes from offset must be in buf.
        return (buf[offset] & 0xFF)
                | (buf[offset + 1] & 0xFF) << 8
                | (buf[offset + 2] & 0xFF) << 16
                | (buf[offset + 3] & 0xFF) << 24;
    }

    public static short ByteaToShort(byte[] buf, int offset) {
        // The cast keeps 16 bits, so 0xFF 0xFF gives -1.
        return (short) ((buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8);
    }

    public static float ByteaToFloat(byte[] buf, int offset) {
        // The four bytes are the float's IEEE 754 bits, in the same byte order as an int.
        return Float.intBitsToFloat(ByteaToInt(buf, offset));
    }

    /** Writes the int at offset and returns the offset after it. */
    public static int IntToBytea(byte[] buf, int offset, int value) {
        // Low byte first: 513 writes 0x01 0x02 0x00 0x00. The caller sizes buf so that four bytes
        // fit past offset.
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /** Writes the low two bytes of value at offset and returns the offset after them. */
    public static int ShortToBytea(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /** Writes the float's bits at offset and returns the offset after them. */
    public static int FloatToBytea(byte[] buf, int offset, float value) {
        return IntToBytea(buf, offset, Float.floatToIntBits(value));
    }

    /**
     * Writes the text in windows-1251, one byte per char ('?' for a char the code page lacks), and
     * returns the offset after it.
     */
    public static int UTFToWin1251(byte[] buf, int offset, String text) {
        // null writes nothing and returns offset unchanged.
        if (text == null)
            return offset;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ASCII is the same in windows-1251, so it skips the encoder.
            if (c < 0x80) {
                buf[offset++] = (byte) c;
            } else {
                byte[] b;
                try {
                    b = String.valueOf(c).getBytes(WIN1251);
                } catch (UnsupportedEncodingException e) {
                    b = new byte[0];
                }
                // Always one byte per char, so the bytes written equal text.length().
                buf[offset++] = b.length == 1 ? b[0] : (byte) '?';
            }
        }
        return offset;
    }

    public static String Bytea1251ToString(byte[] buf, int offset, int len) {
        return ByteaToString(buf, offset, len, WIN1251);
    }

    /** Decodes len bytes; an unknown charset name falls back to windows-1251. */
    public static String ByteaToString(byte[] buf, int offset, int len, String charsetName) {
        try {
            return new String(buf, offset, len, charsetName);
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        } catch (NullPointerException e) {
            // no charset name
        }
        return new String(buf, offset, len, Charset.forName(WIN1251));
    }

    /**
     * Packs a dotted version into an int, one byte per part, the first part in the high byte:
     * "1.9.7" gives 0x01090700.
     */
    public static int stringVersionToHex(String version) {
        int result = 0;
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < 4; i++) {
            // Each part is clamped to 0..255 to fit its byte; parts past the fourth are ignored
            // and missing ones are 0, so "2.1" gives 0x02010000.
            int part = i < parts.length ? Math.max(0, Math.min(255, leadingNumber(parts[i]))) : 0;
            // The first part ends up in the high byte; a first part of 128 or more makes the
            // result negative.
            result = (result << 8) | part;
        }
        return result;
    }

    /**
     * Compares two dotted versions part by part: 0 equal, 1 the first is newer, 2 the first is
     * older. Missing parts count as 0.
     */
    public static int checkVersion(String version1, String version2) {
        // Splits on dots, dashes, underscores and spaces, so "1.2-3" has the parts 1, 2, 3, and
        // "1.2" equals "1.2.0".
        String[] p1 = version1 == null ? new String[0] : version1.trim().split("[.\\-_ ]");
        String[] p2 = version2 == null ? new String[0] : version2.trim().split("[.\\-_ ]");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int a = i < p1.length ? leadingNumber(p1[i]) : 0;
            int b = i < p2.length ? leadingNumber(p2[i]) : 0;
            // Parts compare as numbers: "1.10" is newer than "1.9".
            if (a > b)
                return 1;
            if (a < b)
                return 2;
        }
        return 0;
    }

    // the number at the start of the text, e.g. 3 for "3rc1"; 0 without one
    private static int leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
            i++;
        // str2Int gives 0 when the digits overflow int.
        return i == 0 ? 0 : str2Int(s.substring(0, i), 0);
    }

    public static byte hexChars2Byte(char high, char low) {
        // Both chars must be hex digits, since Character.digit gives -1 for any other char; 'A'
        // and '5' give (byte) 0xA5 = -91.
        return (byte) ((Character.digit(high, 16) << 4) | Character.digit(low, 16));
    }

    /** Bytes as hex text, two chars a byte, as hexChars2Byte reads them back. */
    public static String exec2String(byte[] exec) {
        if (exec == null)
            return "";
        StringBuilder sb = new StringBuilder(exec.length * 2);
        for (byte b : exec) {
            // The & 0x0F drops the sign bits of a negative byte: -91 gives 'A' then '5'.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }

    // ---- strings and numbers ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int bool2Int(boolean value) {
        return value ? 1 : 0;
    }

    public static int str2Int(String s, int defValue) {
        if (s == null)
            return defValue;
        try {
            // Whitespace around the number is allowed; a value outside int range gives the
            // default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** A comma is taken as the decimal point too. */
    public static float str2Float(String s, float defValue) {
        if (s == null)
            return defValue;
        try {
            // Only ',' becomes '.', so "1,234.5" gives the default.
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static double str2Double(String s, double defValue) {
        if (s == null)
            return defValue;
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** "true"/"1" and "false"/"0"; anything else gives the default. */
    public static boolean str2Bool(String s, boolean defValue) {
        if (s == null)
            return defValue;
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equals("0"))
            return false;
        return defValue;
    }

    /** Rounds half up to the given number of decimals: 12.345 with 2 gives 12.35. */
    public static Float RoundSumm(float value, int decimals) {
        // NaN and the infinities have no BigDecimal form, so they pass through unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value))
            return value;
        // Float.toString gives the shortest decimal for the float, so 12.345f is rounded from
        // 12.345 and not from its slightly smaller binary value.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /** A sum rounded to cents without trailing zeros: 150, 150.5, 150.25. */
    public static String convertFloatToString(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value))
            return String.valueOf(value);
        BigDecimal d = new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros turns 150.00 into 1.5E+2 (scale -1), and setScale(0) brings it back
        // to 150.
        if (d.scale() < 0)
            d = d.setScale(0);
        return d.toPlainString();
    }

    public static String convFloatToString(float value) {
        return convertFloatToString(value);
    }

    /** An amount for display: whole sums without decimals, others with two (150, 150.50). */
    public static String amnt2Str(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value))
            return String.valueOf(value);
        BigDecimal d = new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP);
        // A sum with no fraction after rounding shows as a whole number (150.00 as 150, 0.001 as
        // 0), while 150.5 stays 150.50.
        if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0)
            return d.setScale(0, RoundingMode.HALF_UP).toPlainString();
        return d.toPlainString();
    }

    /** Escapes text for an XML element or a quoted attribute; null gives "". */
    public static String textToXml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The five predefined XML entities; escaping both quotes lets the result sit inside
            // either kind of attribute quote.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text of the first element named tag under the node; with an empty tag, the node's own
     * text (its direct text children). "" when there is none.
     */
    public static String readElementByTag(Node node, String tag) {
        if (node == null)
            return "";
        if (tag == null || tag.length() == 0) {
            StringBuilder sb = new StringBuilder();
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // CDATA counts as text; comments and child elements are left out.
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                    sb.append(child.getNodeValue());
            }
            return sb.toString().trim();
        }
        if (!(node instanceof Element))
            return "";
        // getElementsByTagName searches all descendants in document order, not only direct
        // children.
        NodeList list = ((Element) node).getElementsByTagName(tag);
        if (list.getLength() == 0)
            return "";
        String text = list.item(0).getTextContent();
        return text != null ? text : "";
    }

    /** Keeps a leading '+' and the digits of a phone number; "" when no digit is left. */
    public static String getValidNumberPhone(String phone) {
        if (phone == null)
            return "";
        StringBuilder sb = new StringBuilder();
        String s = phone.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c))
                sb.append(c);
            else if (c == '+' && sb.length() == 0)
                sb.append(c);
        }
        // A lone "+" is not a number.
        return sb.length() == 0 || sb.toString().equals("+") ? "" : sb.toString();
    }

    /** The hash of the password that is sent at login. */
    public static int hashString(String s) {
        // String.hashCode is defined by the Java language spec, so every device gives the same
        // value for the same text.
        return s == null ? 0 : s.hashCode();
    }

    /**
     * The encoding of the app's storage files: every char is XORed with the key's chars in turn.
     * An empty key leaves the text as it is; applying it twice gives the text back.
     */
    public static String XorString(String text, String key) {
        if (text == null || key == null || key.length() == 0)
            return text;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
        return new String(chars);
    }

    // ---- time ----

    /** Unix seconds of the date; 0 for none. */
    public static int date2UnixTime(Date date) {
        // A time past Integer.MAX_VALUE seconds wraps when cast to int.
        return date == null ? 0 : (int) (date.getTime() / 1000L);
    }

    public static Date unixTime2Date(long unixTime) {
        // The 1000L makes the product a long, so it cannot overflow int.
        return new Date(unixTime * 1000L);
    }

    /** A server time in unix seconds moved onto this device's clock. */
    public static long unixTime2LocalSec(long unixTime) {
        // The delta is divided by 1000 and subtracted: with a delta of 60000, the server time 1000
        // becomes 940.
        return unixTime - Core.getServerTimeDelta() / 1000L;
    }

    /** Time of a message: "kk:mm" today, "dd.MM.yy kk:mm" on another day. */
    public static String time2Text(long timeSec) {
        long ms = timeSec * 1000L;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        // "Today" means the same calendar day in the device's time zone, not within the last 24
        // hours.
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return DateFormat.format(today ? "kk:mm" : "dd.MM.yy kk:mm", ms).toString();
    }

    /** A duration as hh:mm:ss, e.g. 3725 gives 01:02:05. */
    public static String sec2String(long sec) {
        if (sec < 0)
            sec = 0;
        // Hours do not wrap at 24: 90000 gives 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
    }

    /** A countdown as mm:ss, with hours in front when there are any (1:02:05). */
    public static String timeSec2String(int sec) {
        if (sec < 0)
            sec = 0;
        // Hours are not padded: 3725 gives 1:02:05, while 125 gives 02:05.
        if (sec >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * Date and time of a unix time in the user's date and time format; a non-zero zone (hours) is
     * shown after it, e.g. "(GMT+3)".
     */
    public static String unixDateTime2Text(Context context, int time, int zoneHours) {
        Date date = unixTime2Date(time);
        String text = DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
        if (zoneHours != 0)
            text += String.format(Locale.US, " (GMT%+d)", zoneHours);
        return text;
    }

    // ---- files ----

    /** Reads the whole stream as UTF-8 text; the caller closes the stream. */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1)
            out.write(buf, 0, n);
        // Decoded only after all the bytes are read, so a multi-byte char split between reads
        // stays whole.
        return new String(out.toByteArray(), UTF8);
    }

    /** Writes a storage file (.dat) of the app's private files, encoded as the readers expect. */
    public static void saveDatFile(Context context, String fileName, CharSequence data) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), UTF8);
        try {
            writer.write(XorString(data.toString(), DAT_FILE_KEY));
        } finally {
            // Closing flushes the writer; without it the text could stay in the buffer and never
            // reach the file.
            writer.close();
        }
    }

    /** Serializes the object into a private file of the app; errors are logged. */
    public static void saveFileBySerializable(String fileName, Serializable object) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(Core.getMainContext().openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(object);
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
    }

    /** The object kept by saveFileBySerializable, or null when there is none or it cannot be read. */
    public static Object loadFileBySerializable(String fileName) {
        // Checked first, so a missing file gives null without an error in the log.
        if (!Core.getMainContext().getFileStreamPath(fileName).exists())
            return null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(Core.getMainContext().openFileInput(fileName));
            // The caller casts the result; a file that no longer matches its class fails here and
            // gives null.
            return in.readObject();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
    }

    // ---- geometry ----

    /** Whether the point lies inside the polygon (ray casting; lon is x, lat is y). */
    public static boolean isPointInPolygon(ArrayList<MapPoint> points, double lat, double lon) {
        if (points == null)
            return false;
        int n = points.size();
        double[] lats = new double[n];
        double[] lons = new double[n];
        for (int i = 0; i < n; i++) {
            lats[i] = points.get(i).lat;
            lons[i] = points.get(i).lon;
        }
        return isPointInPolygon(lats, lons, lat, lon);
    }

    /** The same for the points of zones and cities. */
    public static boolean isPointInPolygon(List<TMDriverClasses.MapPoint> points, double lat, double lon) {
        if (points == null)
            return false;
        int n = points.size();
        double[] lats = new double[n];
        double[] lons = new double[n];
        for (int i = 0; i < n; i++) {
            lats[i] = points.get(i).lat;
            lons[i] = points.get(i).lon;
        }
        return isPointInPolygon(lats, lons, lat, lon);
    }

    private static boolean isPointInPolygon(double[] lats, double[] lons, double lat, double lon) {
        int n = lats.length;
        // Fewer than three points enclose no area.
        if (n < 3)
            return false;
        boolean inside = false;
        // j trails i by one and starts at the last point, so the edge from the last point back to
        // the first closes the polygon.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // Counts the edges crossed by a ray from the point toward larger lon; an odd count
            // means inside. The first test ensures lats[j] != lats[i], so the division never
            // divides by zero, and horizontal edges are skipped.
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i])
                inside = !inside;
        }
        return inside;
    }

    /** Distance in km between two points, on a sphere (good for short distances). */
    public static double segmentLength(double lon1, double lat1, double lon2, double lat2) {
        // Equirectangular approximation: a degree of lon is shortened by the cosine of the mean
        // latitude. One degree of latitude gives about 111.2 km.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS_KM;
    }

    /** Distance in metres between two points on the WGS84 ellipsoid. */
    public static double accurateCalcSegmentLength(double lon1, double lat1, double lon2, double lat2) {
        float[] results = new float[1];
        // distanceBetween takes latitude first, unlike this method's parameters.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    // ---- settings from an SMS ----

    /**
     * Takes the connection settings from the newest SMS in the inbox that holds them, as
     * "key=value" pairs separated by ';', ',' or line breaks. The keys are address, port, login,
     * password and carid; the password is kept only as its hash. Needs READ_SMS.
     */
    public static void setSettingFromSMS() {
        Context context = Core.getMainContext();
        // Checked first so a missing permission is logged by name.
        if (Core.notPermission(Manifest.permission.READ_SMS)) {
            Logger.error("setSettingFromSMS: no permission " + Manifest.permission.READ_SMS);
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms.BODY}, null, null, Telephony.Sms.DEFAULT_SORT_ORDER);
            if (cursor == null)
                return;
            while (cursor.moveToNext()) {
                if (applySettings(cursor.getString(0)))
                    return;
            }
            Logger.info("setSettingFromSMS: no SMS with settings");
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // stores the settings found in the text; false when there are none
    private static boolean applySettings(String text) {
        if (text == null)
            return false;
        String address = null, port = null, login = null, password = null, carId = null;
        // The + merges repeated separators, so no empty pieces come out.
        for (String pair : text.split("[;,\\n\\r]+")) {
            int eq = pair.indexOf('=');
            // A piece with no '=' (-1) or with an empty key (0) is skipped.
            if (eq <= 0)
                continue;
            // Keys match without regard to case; values keep theirs.
            String key = pair.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = pair.substring(eq + 1).trim();
            // A port, login or carid that is not all digits is ignored; a later pair with the same
            // key overrides an earlier one.
            if (key.equals("address"))
                address = value;
            else if (key.equals("port") && value.matches("\\d+"))
                port = value;
            else if (key.equals("login") && value.matches("\\d+"))
                login = value;
            else if (key.equals("password"))
                password = value;
            else if (key.equals("carid") && value.matches("\\d+"))
                carId = value;
        }
        // An SMS with none of the keys does not count, and the search goes on to older ones.
        if (address == null && port == null && login == null && password == null && carId == null)
            return false;

        // Only the keys found are stored; the others keep their current values.
        if (address != null)
            Preferences.setValue("address", address);
        if (port != null)
            Preferences.setValue("port", port);
        if (login != null)
            Preferences.setValue("login", login);
        if (carId != null)
            Preferences.setValue("carid", carId);
        // The password text itself is never stored, only its hashString.
        if (password != null)
            Preferences.setPassword(hashString(password));
        return true;
    }
}
