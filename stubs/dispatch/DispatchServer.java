/*
 * Stand-in for the dispatch server: the TCP server that the app's class Network connects
 * to (setConnectParams address:port). It speaks the server side of that protocol as
 * Network reads and writes it (little-endian numbers, Windows-1251 strings), serves what
 * dispatch-data.txt holds and applies what the app sends. No canned replies. JDK only.
 *
 * Standalone: java stubs/dispatch/DispatchServer.java [port] [datafile]
 *   (port 7777 and stubs/dispatch/dispatch-data.txt by default; commands on stdin, "help").
 * In-process: new DispatchServer(0, path).start(); getPort(); command("..."); log(); stop().
 */
package dispatch;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

public class DispatchServer {
    public static final int DEFAULT_PORT = 7777;
    public static final String DEFAULT_DATA = "stubs/dispatch/dispatch-data.txt";
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** Auth error codes sent in uni 26. */
    public static final int AUTH_UNKNOWN_LOGIN = 1;
    public static final int AUTH_WRONG_PASSWORD = 2;
    public static final int AUTH_BLOCKED = 3;
    public static final int AUTH_WRONG_CAR = 4;

    /** Names of the messages the app sends: plain ids and uni ids. */
    static final Map<Integer, String> APP_IDS = names("0 VERSION, 1 PING, 4 AUTH, 5 PROTO_VERSION,"
        + " 8 PARK_INFO, 9 PARK_REG, 10 PARK_ORDERS, 11 GET_ORDER, 12 ORDER_CANCEL, 13 ORDER_ACCEPTED_ACK,"
        + " 14 ORDER_TERMINATE, 15 MESSAGE, 16 ONLINE, 17 OFFLINE, 18 MESSAGE_ACK, 19 CANCEL_DISP_ACK,"
        + " 20 INCOMING_ORDER_ACK, 21 ORDER_CONFIRM, 22 PARK_POSITION_ACK, 24 GET_PREORDER, 25 GET_BALANCE,"
        + " 26 ALARM, 27 PROPERTIES_ACK, 28 AT_PLACE, 29 INSIDE, 31 GPS_COORDS, 32 CLIENT_ABSENT,"
        + " 36 CITY_RANGES_REQ, 41 BORDER_ORDER, 120 HELLO");
    static final Map<Integer, String> APP_UNI = names("1 EXTRA_PROTO_VERSION, 6 ORDER_BILL, 9 TAXIMETER_STATE,"
        + " 12 CHANGED_ORDER_ACK, 13 SHIFTS_PLAN_REQ, 14 BUY_SHIFT, 15 SHIFTS_HISTORY_REQ, 16 SELL_SHIFT,"
        + " 17 BORDER_RESULT, 21 DRIVER_BUSY, 30 CREW_STATES_REQ, 31 SET_CREW_STATE, 41 ORDERS_HISTORY_REQ,"
        + " 43 PRIOR_ORDER_CANCEL, 44 ON_BREAK_ACK, 45 MESSAGE_TEMPLATES_REQ, 52 NEWS_LIST_REQ,"
        + " 53 NEWS_ITEM_REQ, 57 FINISHED_BY_DISP_ACK, 59 MESSAGE_ID, 65 BILL_INFO, 68 TARIFFS_REQ,"
        + " 72 SET_CREW_CAR, 81 TARIFF_SHIFTS_REQ, 86 SET_ORDER_IN_QUEUE, 89 MARKET_TARIFFS_REQ, 91 ZONES_REQ,"
        + " 92 ZONE_PATHS_REQ, 95 DRIVER_RELEASE, 101 ORDER_PARAMS_REQ, 103 BORDER_TIMES, 105 CASHLESS_PAYMENT,"
        + " 106 MARKETS_REQ, 109 TERMINATE_SUMS, 116 CONNECT_CLIENT, 119 SOUNDS_REQ, 120 SOUND_RULES_REQ,"
        + " 124 STATISTICS, 125 ORDER_FILTERS, 127 GPS, 133 PAYMENT_INFO, 136 ORDER_TARIFF_ID, 140 BORDER_GUID,"
        + " 141 CALC_ROUTE, 142 FISCAL_INFO_REQ, 143 CREATE_FISCAL_OP, 144 CALC_COMPLETED, 145 GPS_2,"
        + " 146 USE_DISTRIB_PARAMS, 147 DISTRIB_PARAMS, 148 SUBSCRIBE_ORDERS, 149 UNSUBSCRIBE_ORDERS,"
        + " 150 COMBINED_PART_STATE, 151 GET_ORDER_IN_QUEUE, 152 CONFIRM_ORDER_IN_QUEUE");

    private final int requestedPort;
    private final Path dataPath;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    private volatile boolean echoPings;
    private int connCount;
    private final List<Conn> conns = new ArrayList<>();
    private final List<String> logLines = new ArrayList<>();

    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<String[]>> tables = new LinkedHashMap<>();
    private final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    private final Map<Integer, Park> parks = new LinkedHashMap<>();
    private final List<CrewState> crewStates = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String[]> pendingMessages = new ArrayList<>();

    static class Driver {
        int login, carId, crewState, park = -1, tariffId;
        String password, name, crewCode;
        boolean onShift, blocked;
        float balance;
        volatile Conn conn;
    }

    static class Park {
        int id;
        String name;
        List<String> otherCars = new ArrayList<>();
        List<Integer> queue = new ArrayList<>();
    }

    static class CrewState {
        int id, systemState;
        String name;
        boolean canSet;
    }

    /** An [orders] row: id | park | can take | prior | driver | from | to | customer | amount | pre-time ... */
    static class Order {
        int id, park, driver;
        boolean canGet, prior;
        String[] row;
    }

    public DispatchServer(int port, String dataFile) {
        this.requestedPort = port;
        Path path = Paths.get(dataFile != null ? dataFile : DEFAULT_DATA);
        if (dataFile == null && !Files.exists(path))
            path = Paths.get("dispatch-data.txt");
        this.dataPath = path;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        DispatchServer server = new DispatchServer(port, args.length > 1 ? args[1] : null);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            String out = server.command(line);
            if (!out.isEmpty())
                System.out.println(out);
        }
        // stdin closed (e.g. started in the background): keep serving until "quit" or a kill.
        server.acceptThread.join();
    }

    // ---------------------------------------------------------------- life cycle

    public void start() throws IOException {
        load();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(requestedPort));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "dispatch-accept");
        acceptThread.start();
        log("dispatch server listening on port " + getPort() + ", data " + dataPath + ": "
            + drivers.size() + " drivers, " + parks.size() + " parks, " + crewStates.size()
            + " crew states, " + orders.size() + " orders");
    }

    public void stop() {
        running = false;
        closeQuietly(serverSocket);
        for (Conn c : connections())
            c.close();
        log("dispatch server stopped");
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Conn c;
                synchronized (this) {
                    c = new Conn(socket, "c" + (++connCount));
                    conns.add(c);
                }
                log(c.tag + " connected from " + socket.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(c), "dispatch-" + c.tag);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running)
                    log("accept failed: " + e.getMessage());
            }
        }
    }

    private synchronized List<Conn> connections() {
        return new ArrayList<>(conns);
    }

    // ---------------------------------------------------------------- log

    /** Everything logged so far: "cN/login app> ..." for what the app sent, "srv> ..." for replies. */
    public List<String> log() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Only the lines about messages the app sent. */
    public List<String> received() {
        List<String> out = new ArrayList<>();
        for (String s : log())
            if (s.contains(" app> "))
                out.add(s);
        return out;
    }

    public void clearLog() {
        synchronized (logLines) {
            logLines.clear();
        }
    }

    /**
     * Waits until a log line contains the text; returns that line, or null after the timeout.
     * It searches the whole log: call clearLog() first to wait for a new line.
     */
    public String waitLog(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (logLines) {
            while (true) {
                for (String s : logLines)
                    if (s.contains(text))
                        return s;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                logLines.wait(left);
            }
        }
    }

    void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
            logLines.notifyAll();
        }
        if (echoPings || !line.contains("> PING(1)"))
            System.out.println(line);
    }

    // ---------------------------------------------------------------- data file

    private void load() throws IOException {
        String section = "";
        for (String raw : Files.readAllLines(dataPath, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).strip().toLowerCase();
                tables.computeIfAbsent(section, k -> new ArrayList<>());
            } else if (section.equals("server")) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    settings.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
            } else {
                String[] cols = line.split("\\|", -1);
                for (int i = 0; i < cols.length; i++)
                    cols[i] = cols[i].strip();
                tables.computeIfAbsent(section, k -> new ArrayList<>()).add(cols);
            }
        }
        for (String pair : DEFAULT_SETTINGS.split(" "))
            settings.putIfAbsent(pair.split("=")[0], pair.split("=")[1]);
        for (String[] r : table("parks")) {
            Park p = new Park();
            p.id = num(r, 0, 0);
            p.name = col(r, 1, "");
            for (String car : col(r, 2, "").split(","))
                if (!car.isBlank())
                    p.otherCars.add(car.strip());
            parks.put(p.id, p);
        }
        for (String[] r : table("drivers")) {
            Driver d = new Driver();
            d.login = num(r, 0, 0);
            d.password = col(r, 1, "");
            d.carId = num(r, 2, 0);
            d.name = col(r, 3, "");
            d.crewCode = col(r, 4, "");
            d.onShift = yes(r, 5);
            d.crewState = num(r, 6, 0);
            d.tariffId = num(r, 9, 0);
            d.blocked = yes(r, 10);
            d.balance = Float.parseFloat(col(r, 8, "0"));
            if (d.onShift && parks.containsKey(num(r, 7, -1))) {
                d.park = num(r, 7, -1);
                parks.get(d.park).queue.add(d.login);
            }
            drivers.put(d.login, d);
        }
        for (String[] r : table("crewstates")) {
            CrewState s = new CrewState();
            s.id = num(r, 0, 0);
            s.systemState = num(r, 1, 0);
            s.name = col(r, 2, "");
            s.canSet = yes(r, 3);
            crewStates.add(s);
        }
        for (String[] r : table("orders")) {
            Order o = new Order();
            o.id = num(r, 0, 0);
            o.park = num(r, 1, -1);
            o.canGet = yes(r, 2);
            o.prior = yes(r, 3);
            o.driver = num(r, 4, 0);
            o.row = r;
            orders.add(o);
        }
        for (String[] r : table("messages"))
            for (Driver d : drivers.values())
                if (num(r, 0, 0) == 0 || num(r, 0, 0) == d.login)
                    pendingMessages.add(new String[] {String.valueOf(d.login), col(r, 1, "@"), col(r, 2, "")});
    }

    private List<String[]> table(String name) {
        return tables.getOrDefault(name, new ArrayList<>());
    }

    static String col(String[] r, int i, String def) { return i < r.length && !r[i].isEmpty() ? r[i] : def; }
    static int num(String[] r, int i, int def) { return Integer.parseInt(col(r, i, String.valueOf(def))); }

    static boolean yes(String[] r, int i) {
        String v = col(r, i, "no").toLowerCase();
        return v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("1");
    }

    /** Numbers of [server] the data file may leave out. */
    static final String DEFAULT_SETTINGS = "extraProtoVersion=95 protoVersion=768 minAppVersion=0 driverStates=3"
        + " gpsPeriod=15 tariffVersion=0 cityRangeVersion=0 amountModify=0 destAddrAccess=0 amountAccess=0"
        + " crewStatesVersion=1 shiftOnCrewState=0 shiftOffCrewState=0";

    private int setting(String key) {
        return Integer.decode(settings.get(key));
    }

    // ---------------------------------------------------------------- wire format

    /** A message being built: little-endian numbers, Windows-1251 strings. */
    static class Msg {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Msg b(int v) { buf.write(v); return this; }
        Msg s(int v) { return b(v).b(v >> 8); }
        Msg i(int v) { return s(v).s(v >> 16); }
        Msg f(float v) { return i(Float.floatToIntBits(v)); }
        Msg raw(byte[] data) { buf.write(data, 0, data.length); return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }

    static Msg msg(int id) { return new Msg().b(id); }
    static byte[] cp(String s) { return s.getBytes(CP1251); }

    /** Uni message: byte 43, short id, int body size, body. */
    static Msg uni(int id, Msg body) {
        byte[] b = body.bytes();
        return new Msg().b(43).s(id).i(b.length).raw(b);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (b[off + 3] & 255) << 24;
    }

    static Map<Integer, String> names(String list) {
        Map<Integer, String> m = new HashMap<>();
        for (String item : list.split(",")) {
            String[] p = item.strip().split(" ");
            m.put(Integer.parseInt(p[0]), p[1]);
        }
        return m;
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < 48; i++)
            sb.append(String.format("%02x", b[i] & 255)).append(i + 1 < b.length ? " " : "");
        return b.length > 48 ? sb + "..." : sb.toString();
    }

    /** One connected app. */
    class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        volatile String tag;
        volatile Driver driver;
        int carId;
        volatile boolean closed;

        Conn(Socket socket, String tag) throws IOException {
            this.socket = socket;
            this.tag = tag;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = socket.getOutputStream();
        }

        int u8() throws IOException {
            int v = in.read();
            if (v < 0)
                throw new EOFException("closed by the app");
            return v;
        }

        int i16() throws IOException { return (short) (u8() | u8() << 8); }
        int i32() throws IOException { return u8() | u8() << 8 | u8() << 16 | u8() << 24; }
        float f32() throws IOException { return Float.intBitsToFloat(i32()); }
        byte[] bytes(int n) throws IOException { byte[] b = new byte[n]; in.readFully(b); return b; }

        void send(Msg m, String what) {
            byte[] b = m.bytes();
            synchronized (this) {
                if (closed)
                    return;
                try {
                    out.write(b);
                    out.flush();
                } catch (IOException e) {
                    log(tag + " send failed: " + e.getMessage());
                    close();
                    return;
                }
            }
            log(tag + " srv> " + what);
        }

        /** Half-closes: the app reads what was sent, then sees the end of the stream. */
        void finish() {
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            closeQuietly(socket);
        }
    }

    // ---------------------------------------------------------------- reading the app

    private void serve(Conn c) {
        try {
            while (!c.closed) {
                int id = c.in.read();
                if (id < 0)
                    break;
                handle(c, id);
            }
            log(c.tag + " disconnected");
        } catch (IOException e) {
            log(c.tag + " disconnected: " + e.getMessage());
        } finally {
            c.close();
            synchronized (this) {
                conns.remove(c);
                if (c.driver != null && c.driver.conn == c)
                    c.driver.conn = null;
            }
        }
    }

    /** Body of the plain (non-uni) messages that carry fields: name/type, b byte, s short, i int, f float. */
    static final Map<Integer, String> APP_FIELDS = new HashMap<>();
    static {
        for (String item : ("0 platform/b software/b version/i; 4 login/i hash/i; 5 proto/s; 8 park/i;"
                + " 9 park/i; 10 park/i; 11 order/i minutes/b; 12 order/i; 14 amount/f success/b order/i;"
                + " 21 minutes/b order/i; 24 order/i; 31 lat/f lon/f; 41 finish/b tariff/i amount/f").split(";")) {
            String[] p = item.strip().split(" ", 2);
            APP_FIELDS.put(Integer.parseInt(p[0]), p[1]);
        }
    }

    private void handle(Conn c, int id) throws IOException {
        List<Number> v = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (String field : APP_FIELDS.getOrDefault(id, "").split(" ")) {
            if (field.isEmpty())
                continue;
            char type = field.charAt(field.length() - 1);
            Number n = type == 'b' ? c.u8() : type == 's' ? c.i16() & 0xffff
                : type == 'f' ? (Number) c.f32() : c.i32();
            v.add(n);
            text.append(' ').append(field, 0, field.length() - 2).append('=').append(n);
        }
        if (id == 4 && c.carId != 0)
            text.append(" (car=").append(c.carId).append(')');
        if (id == 15)
            text.append(" \"").append(new String(c.bytes(c.i16() & 0xffff), CP1251)).append('"');
        if (id == 43) {
            int uid = c.i16() & 0xffff, size = c.i32();
            if (size < 0 || size > 1 << 20)
                throw new IOException("bad uni " + uid + " size " + size);
            handleUni(c, uid, c.bytes(size));
            return;
        }
        log(c.tag + " app> " + APP_IDS.getOrDefault(id, "UNKNOWN") + "(" + id + ")" + text
            + (APP_IDS.containsKey(id) ? "" : " ignored"));
        Driver d = c.driver;
        if (d == null && id > 5 && id != 36) {
            log(c.tag + " not logged in: message ignored");
            return;
        }
        int minVersion = setting("minAppVersion"), proto = setting("protoVersion");
        switch (id) {
            case 0:
                if (v.get(2).intValue() < minVersion)
                    c.send(msg(0), "BAD_VERSION(0) app version " + v.get(2) + " < " + minVersion);
                break;
            case 1:
                c.send(msg(1), "PING(1)");
                break;
            case 4:
                auth(c, v.get(0).intValue(), v.get(1).intValue());
                break;
            case 5:
                if (v.get(0).intValue() != proto)
                    c.send(msg(5), String.format("BAD_VERSION(5) protocol 0x%04x", v.get(0).intValue()));
                break;
            case 8:
                sendParkCars(c, v.get(0).intValue());
                break;
            case 9:
                registerOnPark(d, v.get(0).intValue());
                break;
            case 10:
                sendParkOrders(c, d, v.get(0).intValue());
                break;
            case 15:
                driverMessage(c, d, text.substring(2, text.length() - 1));
                break;
            case 16:
            case 17:
                setShift(d, id == 16);
                break;
            case 25:
                c.send(msg(25).f(d.balance), "BALANCE(25) " + d.balance);
                break;
            case 26:
                c.send(msg(26), "ALARM_DELIVERED(26)");
                break;
            case 36:
                sendNamedList(c, 50, "cities", "cityRangeVersion");
                break;
            default:
                // Logged only: order flow, acks and GPS are for later; an unknown id has no known length.
                break;
        }
    }

    private void handleUni(Conn c, int uid, byte[] body) {
        Driver d = c.driver;
        String name = APP_UNI.getOrDefault(uid, "UNKNOWN");
        String fields = body.length == 0 ? "" : body.length == 1 ? "value=" + body[0]
            : body.length == 4 ? "value=" + le32(body, 0) : "body=" + hex(body);
        log(c.tag + " app> " + name + "(uni " + uid + ")" + (fields.isEmpty() ? "" : " " + fields));
        switch (uid) {
            case 1:
                c.send(uni(1, new Msg().i(setting("extraProtoVersion"))),
                    "EXTRA_PROTO_VERSION(uni 1) version=" + setting("extraProtoVersion"));
                break;
            case 72:
                c.carId = le32(body, 0);
                break;
            case 59:
                c.send(uni(59, new Msg().i(le32(body, 0))), "MESSAGE_ID(uni 59) id=" + le32(body, 0));
                break;
            case 30:
                sendCrewStates(c, true);
                break;
            case 31:
                if (d != null)
                    setCrewState(d, le32(body, 0), true);
                break;
            case 68:
                sendNamedList(c, 68, "tariffs", "tariffVersion");
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- login

    private void auth(Conn c, int login, int hash) {
        Driver d;
        int code = 0;
        Conn old = null;
        synchronized (this) {
            d = drivers.get(login);
            if (d == null)
                code = AUTH_UNKNOWN_LOGIN;
            else if (hash != d.password.hashCode())
                code = AUTH_WRONG_PASSWORD;
            else if (d.blocked)
                code = AUTH_BLOCKED;
            else if (d.carId != 0 && c.carId != 0 && c.carId != d.carId)
                code = AUTH_WRONG_CAR;
            else {
                old = d.conn;
                d.conn = c;
                c.driver = d;
            }
        }
        if (code != 0) {
            String[] why = {"", "unknown login", "wrong password", "blocked", "car not allowed"};
            c.send(uni(26, new Msg().b(code)), "AUTH_ERROR(uni 26) code=" + code + " " + why[code]);
            c.finish();
            return;
        }
        if (old != null && old != c) {
            old.send(msg(30), "AUTH_COLLISION(30) login " + login + " used by " + c.tag);
            old.close();
        }
        c.tag = c.tag + "/" + login;
        sendLogin(c, d);
    }

    private void sendLogin(Conn c, Driver d) {
        // 27: int driverStates, byte gpsPeriod, int tariffVersion, int cityRangeVersion, byte amountModify,
        // byte destAddrAccess, byte amountAccess, int tariff id, byte phone size, phone.
        Msg props = msg(27);
        StringBuilder text = new StringBuilder("PROPERTIES(27)");
        String fields = "driverStates/i gpsPeriod/b tariffVersion/i cityRangeVersion/i amountModify/b"
            + " destAddrAccess/b amountAccess/b";
        for (String field : fields.split(" ")) {
            String key = field.substring(0, field.length() - 2);
            props = field.endsWith("b") ? props.b(setting(key)) : props.i(setting(key));
            text.append(' ').append(key).append('=').append(setting(key));
        }
        String phone = settings.getOrDefault("dispatcherPhone", "");
        c.send(props.i(d.tariffId).b(cp(phone).length).raw(cp(phone)),
            text + " tariff=" + d.tariffId + " phone=" + phone);
        byte[] name = cp(d.name), code = cp(d.crewCode);
        c.send(uni(5, new Msg().s(name.length).s(code.length).raw(name).raw(code)),
            "DRIVER_INFO(uni 5) name=" + d.name + " code=" + d.crewCode);
        sendParksList(c);
        sendParkStates(c);
        sendShift(c, d);
        sendCrewStates(c, false);
        sendCurCrewState(c, d);
        if (d.park != -1)
            sendParkRegister(c, d);
        c.send(msg(44), "NO_ORDER_AFTER_AUTH(44)");
        List<String[]> due = new ArrayList<>();
        synchronized (this) {
            for (String[] m : pendingMessages)
                if (num(m, 0, 0) == d.login)
                    due.add(m);
            pendingMessages.removeAll(due);
        }
        for (String[] m : due)
            sendMessage(c, m[1], m[2]);
    }

    // ---------------------------------------------------------------- what the server sends

    /** 6: short count, short names size, int id x count, names each ended by \4. */
    private void sendParksList(Conn c) {
        StringBuilder names = new StringBuilder();
        Msg ids = new Msg();
        List<Park> list;
        synchronized (this) {
            list = new ArrayList<>(parks.values());
        }
        for (Park p : list) {
            ids.i(p.id);
            names.append(p.name).append('\4');
        }
        byte[] nb = cp(names.toString());
        c.send(msg(6).s(list.size()).s(nb.length).raw(ids.bytes()).raw(nb),
            "PARKS(6) " + list.size() + " parks: " + names.toString().replace('\4', ';'));
    }

    /** Uni 98: int count; per park: int id, int cars, int orders, then (int order id, byte can take) each. */
    private void sendParkStates(Conn c) {
        Msg body = new Msg();
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            List<Integer> ids = new ArrayList<>(parks.keySet());
            ids.add(-1);
            ids.add(-2);
            body.i(ids.size());
            for (int id : ids) {
                Park p = parks.get(id);
                int cars = p == null ? 0 : p.otherCars.size() + p.queue.size();
                List<Order> list = new ArrayList<>();
                for (Order o : orders)
                    if (o.park == id)
                        list.add(o);
                body.i(id).i(cars).i(list.size());
                for (Order o : list)
                    body.i(o.id).b(o.canGet ? 1 : 0);
                text.append(' ').append(id).append(":cars=").append(cars).append(",orders=").append(list.size());
            }
        }
        c.send(uni(98, body), "PARK_STATES(uni 98)" + text);
    }

    private void sendShift(Conn c, Driver d) {
        c.send(msg(d.onShift ? 16 : 17), d.onShift ? "ONLINE(16) on shift" : "OFFLINE(17) off shift");
    }

    /** Uni 30: int version, int count, then (int id, byte system state, int name size, name, byte can set). */
    private void sendCrewStates(Conn c, boolean full) {
        int version = setting("crewStatesVersion");
        Msg body = new Msg().i(version);
        if (!full) {
            c.send(uni(30, body.i(0)), "CREW_STATES(uni 30) version=" + version + " (version only)");
            return;
        }
        body.i(crewStates.size());
        for (CrewState s : crewStates) {
            byte[] n = cp(s.name);
            body.i(s.id).b(s.systemState).i(n.length).raw(n).b(s.canSet ? 1 : 0);
        }
        c.send(uni(30, body), "CREW_STATES(uni 30) version=" + version + " " + crewStates.size() + " states");
    }

    private void sendCurCrewState(Conn c, Driver d) {
        c.send(uni(31, new Msg().i(d.crewState)), "CUR_CREW_STATE(uni 31) state=" + d.crewState);
    }

    /** 9: int park the driver stands on (-1 none); then 22: short position when on a park. */
    private void sendParkRegister(Conn c, Driver d) {
        int position;
        synchronized (this) {
            Park p = parks.get(d.park);
            position = p == null ? -1 : p.otherCars.size() + p.queue.indexOf(d.login) + 1;
        }
        c.send(msg(9).i(d.park), "PARK_REG(9) park=" + d.park);
        if (position > 0)
            c.send(msg(22).s(position), "PARK_POSITION(22) position=" + position);
    }

    /** 8: short size, then a name per car ended by \4; \1 before the \4 marks a crew on line. */
    private void sendParkCars(Conn c, int parkId) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        synchronized (this) {
            Park p = parks.get(parkId);
            if (p != null) {
                for (String car : p.otherCars) {
                    sb.append(car).append('\4');
                    count++;
                }
                for (int login : p.queue) {
                    Driver d = drivers.get(login);
                    String online = d.conn != null ? "\1" : "";
                    sb.append(d.crewCode).append(' ').append(d.name).append(online).append('\4');
                    count++;
                }
            }
        }
        byte[] b = cp(sb.toString());
        c.send(msg(8).s(b.length).raw(b), "PARK_CARS(8) park=" + parkId + " " + count + " cars");
    }

    /**
     * 10: short count, int text size, int id x count, order texts each ended by \4; then, when there
     * are orders, uni 32 (short count; int id, byte prior, float abs discount, float rel discount)
     * which makes the app show the list.
     */
    private void sendParkOrders(Conn c, Driver d, int parkId) {
        List<Order> list = new ArrayList<>();
        synchronized (this) {
            for (Order o : orders)
                if (parkId == -3 ? o.driver == d.login : o.park == parkId)
                    list.add(o);
        }
        Msg ids = new Msg();
        Msg extra = new Msg().s(list.size());
        StringBuilder sb = new StringBuilder();
        for (Order o : list) {
            ids.i(o.id);
            sb.append(orderText(o)).append('\4');
            extra.i(o.id).b(o.prior ? 1 : 0).f(0f).f(0f);
        }
        byte[] text = cp(sb.toString());
        c.send(msg(10).s(list.size()).i(text.length).raw(ids.bytes()).raw(text),
            "PARK_ORDERS(10) park=" + parkId + " " + list.size() + " orders");
        if (!list.isEmpty())
            c.send(uni(32, extra), "ORDER_EXTRA_INFO_4(uni 32) " + list.size() + " orders");
    }

    /**
     * Order text as the app's parseOrder reads it: a control character starts each field (1 from,
     * 2 customer, 3 to, 5 pre-time, 6 counter name, 7 counter tariff, 8 comment, 9 amount, 10 type,
     * 11 client phone). A line break goes as \r\n: the app turns \r into a new line and skips the next char.
     */
    static String orderText(Order o) {
        int[] codes = {1, 2, 3, 5, 8, 9, 11, 10};
        int[] cols = {5, 7, 6, 9, 10, 8, 11, 12};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length; i++) {
            String v = col(o.row, cols[i], codes[i] == 10 ? "C" : "").replace("\\n", "\n");
            sb.append((char) codes[i]).append(v.replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "").replace("\n", "\r\n"));
        }
        return sb.toString();
    }

    /** 15: short size, "sender:text". */
    private void sendMessage(Conn c, String sender, String text) {
        byte[] b = cp(sender + ":" + text);
        c.send(msg(15).s(b.length).raw(b), "MESSAGE(15) from " + sender + ": " + text);
    }

    /**
     * Uni 50 (cities): int version, int count; uni 68 (tariffs): int count, int version. Then per row:
     * int id, int name size, name, int 0 (no border points / empty tariff program).
     */
    private void sendNamedList(Conn c, int uid, String table, String versionKey) {
        List<String[]> rows = table(table);
        int version = setting(versionKey);
        Msg body = uid == 50 ? new Msg().i(version).i(rows.size()) : new Msg().i(rows.size()).i(version);
        for (String[] r : rows) {
            byte[] n = cp(col(r, 1, ""));
            body.i(num(r, 0, 0)).i(n.length).raw(n).i(0);
        }
        c.send(uni(uid, body), table.toUpperCase() + "(uni " + uid + ") version=" + version + " rows=" + rows.size());
    }

    private void broadcastParkStates() {
        for (Conn c : connections())
            if (c.driver != null)
                sendParkStates(c);
    }

    // ---------------------------------------------------------------- what the app (or a command) changes

    private void setShift(Driver d, boolean on) {
        boolean leftPark;
        synchronized (this) {
            d.onShift = on;
            leftPark = !on && d.park != -1;
            if (leftPark)
                leavePark(d);
        }
        Conn c = d.conn;
        if (c != null) {
            sendShift(c, d);
            if (leftPark)
                sendParkRegister(c, d);
        }
        int state = setting(on ? "shiftOnCrewState" : "shiftOffCrewState");
        if (state != 0)
            setCrewState(d, state, false);
        if (leftPark)
            broadcastParkStates();
    }

    /** Sets the crew state when it exists (and, asked by the app, when the driver may set it); answers uni 31. */
    private void setCrewState(Driver d, int id, boolean byApp) {
        synchronized (this) {
            for (CrewState s : crewStates)
                if (s.id == id && (s.canSet || !byApp))
                    d.crewState = id;
        }
        if (byApp && d.crewState != id)
            log("crew state " + id + " refused for " + d.login);
        if (d.conn != null)
            sendCurCrewState(d.conn, d);
    }

    private void registerOnPark(Driver d, int parkId) {
        synchronized (this) {
            leavePark(d);
            if (d.onShift && parks.containsKey(parkId)) {
                d.park = parkId;
                parks.get(parkId).queue.add(d.login);
            } else if (parkId != -1) {
                log("park " + parkId + " refused for " + d.login + (d.onShift ? ": no such park" : ": off shift"));
            }
        }
        if (d.conn != null)
            sendParkRegister(d.conn, d);
        broadcastParkStates();
    }

    private void leavePark(Driver d) {
        Park p = parks.get(d.park);
        if (p != null)
            p.queue.remove((Integer) d.login);
        d.park = -1;
    }

    /** "recipient:text" from the app: delivered (18); passed on when the recipient is a crew code on line. */
    private void driverMessage(Conn c, Driver from, String text) {
        c.send(msg(18), "MESSAGE_DELIVERED(18)");
        int colon = text.indexOf(':');
        if (colon < 0)
            return;
        String to = text.substring(0, colon);
        for (Driver d : drivers.values())
            if (d != from && d.conn != null && (d.crewCode.equals(to) || String.valueOf(d.login).equals(to)))
                sendMessage(d.conn, from.crewCode, text.substring(colon + 1));
    }

    // ---------------------------------------------------------------- commands

    static final String HELP = String.join("\n",
        "help                          this text",
        "drivers | parks               show drivers (with connections) | parks and queues",
        "msg <login|all> <sender> <text>   send a message to the app (sender @ = dispatcher)",
        "shift <login> on|off          start or end the driver's shift",
        "state <login> <crew state id> set the crew state",
        "park <login> <park id|-1>     put the driver on a park (-1: take him off)",
        "balance <login> <sum>         set the balance (sent when the app asks)",
        "rush on|off                   rush hour on or off (message 42) to every app",
        "raw <login> <hex bytes>       send bytes as they are",
        "kick <login>                  drop the driver's connection",
        "log [n] | clear | pings on|off   last n log lines | empty the log | show pings",
        "quit                          stop the server");

    /** Runs a typed command; returns what it prints. */
    public String command(String line) {
        String[] a = line.strip().split("\\s+", 4);
        if (a[0].isEmpty())
            return "";
        log("command: " + line.strip());
        try {
            switch (a[0]) {
                case "help":
                    return HELP;
                case "drivers": {
                    StringBuilder sb = new StringBuilder();
                    synchronized (this) {
                        for (Driver d : drivers.values())
                            sb.append(String.format("%d %s [%s] shift=%s state=%d park=%d balance=%.2f %s%n",
                                d.login, d.name, d.crewCode, d.onShift ? "on" : "off", d.crewState, d.park,
                                d.balance, d.conn != null ? "online " + d.conn.tag : "offline"));
                    }
                    return sb.toString().strip();
                }
                case "parks": {
                    StringBuilder sb = new StringBuilder();
                    synchronized (this) {
                        for (Park p : parks.values())
                            sb.append(p.id).append(' ').append(p.name).append(" cars=").append(p.otherCars)
                                .append(" queue=").append(p.queue).append('\n');
                    }
                    return sb.toString().strip();
                }
                case "msg": {
                    if (a.length < 4)
                        return "usage: msg <login|all> <sender> <text>";
                    int sent = 0;
                    for (Conn c : connections())
                        if (c.driver != null && (a[1].equals("all") || a[1].equals("" + c.driver.login))) {
                            sendMessage(c, a[2], a[3]);
                            sent++;
                        }
                    return "sent to " + sent;
                }
                case "shift":
                    setShift(driver(a[1]), "on".equals(a[2]));
                    return "ok";
                case "state":
                    setCrewState(driver(a[1]), Integer.parseInt(a[2]), false);
                    return "ok";
                case "park": {
                    Driver d = driver(a[1]);
                    registerOnPark(d, Integer.parseInt(a[2]));
                    return "park=" + d.park;
                }
                case "balance":
                    driver(a[1]).balance = Float.parseFloat(a[2]);
                    return "ok";
                case "rush":
                    for (Conn c : connections())
                        if (c.driver != null)
                            c.send(msg(42).b("on".equals(a[1]) ? 1 : 0), "RUSH_HOUR(42) " + a[1]);
                    return "ok";
                case "raw": {
                    Driver d = driver(a[1]);
                    Msg m = new Msg();
                    for (String h : line.strip().split("\\s+", 3)[2].split("\\s+"))
                        m.b(Integer.parseInt(h, 16));
                    if (d.conn == null)
                        return "driver " + d.login + " is offline";
                    d.conn.send(m, "RAW " + hex(m.bytes()));
                    return "ok";
                }
                case "kick": {
                    Conn c = driver(a[1]).conn;
                    if (c != null)
                        c.close();
                    return c != null ? "kicked " + c.tag : "offline";
                }
                case "log": {
                    List<String> all = log();
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 30;
                    return String.join("\n", all.subList(Math.max(0, all.size() - n), all.size()));
                }
                case "clear":
                    clearLog();
                    return "ok";
                case "pings":
                    echoPings = "on".equals(a[1]);
                    return "ok";
                case "quit":
                case "stop":
                    stop();
                    return "bye";
                default:
                    return "unknown command (try help)";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage() + " (try help)";
        }
    }

    private Driver driver(String login) {
        Driver d = drivers.get(Integer.parseInt(login));
        if (d == null)
            throw new IllegalArgumentException("no driver " + login);
        return d;
    }
}
