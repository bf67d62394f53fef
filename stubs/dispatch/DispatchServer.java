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
        + " 139 BORDER_START, 146 USE_DISTRIB_PARAMS, 147 DISTRIB_PARAMS, 148 SUBSCRIBE_ORDERS, 149 UNSUBSCRIBE_ORDERS,"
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
        int releasePark = -1, releaseTime;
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
        int id, park, driver, state = -1, minutes;
        boolean canGet, prior, done;
        long offerEnd;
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
            o.state = o.driver != 0 && !o.prior ? ACCEPTED : HELD;
            orders.add(o);
        }
        for (String[] r : table("messages"))
            for (Driver d : drivers.values())
                if (num(r, 0, 0) == 0 || num(r, 0, 0) == d.login)
                    pendingMessages.add(new String[] {String.valueOf(d.login), col(r, 1, "@"), col(r, 2, "")});
        loadExtras();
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
            case 11: case 12: case 13: case 20: case 21: case 24: case 28: case 29: case 32:
                orderMessage(c, d, id, v);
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
                sendAlarm(d, "all");
                break;
            case 36:
                sendNamedList(c, 50, "cities", "cityRangeVersion");
                break;
            case 14:
            case 41:
                if (id == 14)
                    orderDone(d, v.get(2).intValue());
                tripEnd(c, d, id, v);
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
            case 119: {
                Set<Integer> ids = new TreeSet<>();
                for (int i = 0; i < le32(body, 0); i++)
                    ids.add(le32(body, 4 + 4 * i));
                sendSounds(c, ids);
                break;
            }
            case 120:
                sendSoundRules(c, true);
                break;
            case 43:
            case 86:
            case 95:
                if (d != null)
                    orderUni(c, d, uid, body);
                break;
            case 6:
            case 17:
            case 65:
                tripUni(c, uid, body);
                break;
            case 105:
                cardPayments(c, body);
                break;
            case 125:
            case 147:
                log(c.tag + " " + (uid == 125 ? "order filters" : "distribution parameters") + " in use: " + typedList(body));
                break;
            case 146:
                log(c.tag + " distribution: dispatcher's/own in use=" + body[0] + ", driver's=" + body[1]);
                break;
            case 150:
                if (d != null)
                    combinedPart(d, le32(body, 0), le32(body, 4));
                break;
            case 13: case 14: case 15: case 16: case 41: case 45: case 52: case 53: case 145:
                if (d != null)
                    extraUni(c, d, uid, body);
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
        int now = (int) (System.currentTimeMillis() / 1000);
        c.send(uni(66, new Msg().i(now)), "SERVER_TIME(uni 66) " + new java.util.Date(now * 1000L));
        c.send(uni(134, new Msg().b(setting("balanceByCard", 0))), "BALANCE_BY_CARD(uni 134) " + setting("balanceByCard", 0));
        sendDriverExtras(c, d);
        sendTaximeterSettings(c);
        sendSoundsAfterLogin(c);
        sendParksList(c);
        sendParkStates(c);
        // after the first park states: only orders that become free later are new to the app
        sendFreeOrdersNotifyOptions(c);
        sendShift(c, d);
        sendCrewStates(c, false);
        sendCurCrewState(c, d);
        sendTypedList(c, 125, "orderfilters");
        sendTypedList(c, 147, "distribparams");
        if (d.park != -1)
            sendParkRegister(c, d);
        sendOrdersAfterLogin(c, d);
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
                    if (o.park == id && isFree(o))
                        list.add(o);
                body.i(id).i(cars).i(list.size());
                for (Order o : list)
                    body.i(o.id).b(o.canGet ? 1 : 0);
                text.append(' ').append(id).append(":cars=").append(cars).append(",orders=").append(list.size());
            }
        }
        c.send(uni(98, body), "PARK_STATES(uni 98)" + text);
    }

    /**
     * Uni 99: byte use, byte notify of current orders, byte of prior orders, int period of current,
     * int period of prior orders (s), byte notify on an order (current), byte (prior).
     */
    private void sendFreeOrdersNotifyOptions(Conn c) {
        Msg body = new Msg();
        StringBuilder text = new StringBuilder("FREE_ORDERS_NOTIFY(uni 99)");
        for (String field : ("freeOrdersNotify/b freeCurOrdersNotify/b freePriorOrdersNotify/b freeCurOrdersPeriod/i"
                + " freePriorOrdersPeriod/i freeCurOrdersOnOrder/b freePriorOrdersOnOrder/b").split(" ")) {
            String key = field.substring(0, field.length() - 2);
            body = field.endsWith("b") ? body.b(setting(key, 0)) : body.i(setting(key, 0));
            text.append(' ').append(key).append('=').append(setting(key, 0));
        }
        c.send(uni(99, body), text.toString());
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
                if (parkId == -3 ? o.driver == d.login && o.state == HELD && !o.done : o.park == parkId && isFree(o))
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
        sendParts(c, list);
        sendMarketInfo(c, list);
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
     * int id, int name size, name, int size + data (no border points / the tariff's compiled script).
     */
    private void sendNamedList(Conn c, int uid, String table, String versionKey) {
        List<String[]> rows = table(table);
        int version = setting(versionKey);
        Msg body = uid == 50 ? new Msg().i(version).i(rows.size()) : new Msg().i(rows.size()).i(version);
        for (String[] r : rows) {
            byte[] n = cp(col(r, 1, "")), exec = uid == 68 ? tariffExec(num(r, 0, 0)) : new byte[0];
            body.i(num(r, 0, 0)).i(n.length).raw(n).i(exec.length).raw(exec);
        }
        c.send(uni(uid, body), table.toUpperCase() + "(uni " + uid + ") version=" + version + " rows=" + rows.size());
    }

    /** A tariff's script: its [tariffexec] rows' hex joined. */
    private byte[] tariffExec(int id) {
        StringBuilder hex = new StringBuilder();
        for (String[] r : table("tariffexec"))
            if (num(r, 0, 0) == id)
                hex.append(col(r, 1, ""));
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Uni 125 (order filters the driver may use) and uni 147 (distribution parameters he may set),
     * both ways in one layout: int count; per item int type, byte use, int values size, values
     * (the app splits a distance filter's values on ';' and sends its own joined by ',').
     */
    private void sendTypedList(Conn c, int uid, String table) {
        List<String[]> rows = table(table);
        if (rows.isEmpty())
            return;
        Msg body = new Msg().i(rows.size());
        for (String[] r : rows) {
            byte[] values = cp(col(r, 2, ""));
            body.i(num(r, 0, 0)).b(yes(r, 1) ? 1 : 0).i(values.length).raw(values);
        }
        c.send(uni(uid, body), table.toUpperCase() + "(uni " + uid + ") " + typedList(body.bytes()));
    }

    static String typedList(byte[] b) {
        int count = le32(b, 0);
        StringBuilder sb = new StringBuilder(count + ":");
        for (int i = 0, p = 4; i < count; i++) {
            int len = le32(b, p + 5);
            sb.append(" type ").append(le32(b, p)).append(b[p + 4] == 1 ? "" : " (off)").append(" [")
                .append(new String(b, p + 9, len, CP1251)).append(']');
            p += 9 + len;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the trip: taximeter settings, its end

    /** Sums the app finished trips with, oldest first: "order <id> sum=<amount> success=<0|1> driver=<login>" (or "border sum=..."). */
    private final List<String> trips = new ArrayList<>();

    /** After login: uni 80 (byte use taximeter, byte hand sum may be less), 82 (stoppage button), 93 (pause button). */
    private void sendTaximeterSettings(Conn c) {
        int use = setting("useTaximeter", 1), stoppage = setting("stoppageButton", 1), pause = setting("pauseButton", 1);
        int handSum = setting("handSumNotLess", 0);
        c.send(uni(80, new Msg().b(use).b(handSum)), "USE_TAXIMETER(uni 80) " + use + " hand sum not less=" + handSum);
        c.send(uni(82, new Msg().b(stoppage)), "STOPPAGE_BUTTON(uni 82) " + stoppage);
        c.send(uni(93, new Msg().b(pause)), "PAUSE_BUTTON(uni 93) " + pause);
    }

    /** Success byte of each connection's last border result (uni 17), sent before its 41. */
    private final Map<Conn, Integer> borderResults = new java.util.concurrent.ConcurrentHashMap<>();

    /** What a finished trip brings besides its sum: 6 (int order, float km, ..., int s at 28), 17, 65 (int order, int size, bill). */
    private void tripUni(Conn c, int uid, byte[] body) {
        if (uid == 17)
            borderResults.put(c, (int) body[0]);
        else if (uid == 6)
            log(c.tag + " trip of order " + le32(body, 0) + ": " + Float.intBitsToFloat(le32(body, 4)) + " km, "
                + le32(body, 28) + " s");
        else
            log(c.tag + " bill of order " + le32(body, 0) + ": " + new String(body, 8, le32(body, 4), CP1251));
    }

    /**
     * Uni 105, sent first in a trip's terminate: the card payments of the order (0 for a border trip):
     * int order, int count; per payment float amount, int size + card digits, int size + payment id,
     * int time.
     */
    private void cardPayments(Conn c, byte[] body) {
        StringBuilder text = new StringBuilder();
        int at = 8;
        for (int i = le32(body, 4); i > 0; i--) {
            float amount = Float.intBitsToFloat(le32(body, at));
            String card = new String(body, at + 8, le32(body, at + 4), CP1251);
            at += 8 + card.length();
            String payment = new String(body, at + 4, le32(body, at), CP1251);
            at += 8 + payment.length();
            text.append(" ").append(amount).append(" by card *").append(card).append(" payment ").append(payment);
        }
        log(c.tag + " card payments of order " + le32(body, 0) + ":" + text);
    }

    /**
     * 14 (order finished: amount, success, order id; answered by 14, which closes the order in the
     * app) and 41 with finish=1 (border trip finished): the sum is recorded.
     */
    private void tripEnd(Conn c, Driver d, int id, List<Number> v) {
        if (id == 41 && v.get(0).intValue() == 0) {
            log(c.tag + " border trip started, tariff type " + v.get(1));
            return;
        }
        String trip = (id == 14 ? "order " + v.get(2) + " sum=" + v.get(0) + " success=" + v.get(1)
            : "border sum=" + v.get(2) + " success=" + borderResults.getOrDefault(c, 1)) + " driver=" + d.login;
        synchronized (trips) {
            trips.add(trip);
        }
        log(c.tag + " TRIP_END " + trip);
        if (id == 14)
            c.send(msg(14), "ORDER_TERMINATED(14) order=" + v.get(2));
    }

    // ---------------------------------------------------------------- sounds

    /**
     * After login, when [server] gives them versions: the sounds' ids and hashes, the play rules'
     * version (the app asks for what it lacks) and uni 118, the rules played when the taximeter
     * starts and finishes (int start rule, int finish rule).
     */
    private void sendSoundsAfterLogin(Conn c) {
        if (setting("soundsVersion", 0) != 0)
            sendSounds(c, null);
        if (setting("soundRulesVersion", 0) != 0)
            sendSoundRules(c, false);
        int start = setting("startSoundRule", 0), finish = setting("finishSoundRule", 0);
        if (start != 0 || finish != 0)
            c.send(uni(118, new Msg().i(start).i(finish)), "TAXIMETER_SOUND_RULES(uni 118) start=" + start + " finish=" + finish);
    }

    /**
     * Uni 119: int version, byte full, int count; per sound int id, int hash size, hash (the MD5 of
     * its file); full (the ids the app asked for) adds int size and the file's bytes.
     */
    private void sendSounds(Conn c, Set<Integer> asked) {
        Msg list = new Msg();
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (String[] r : table("sounds")) {
            int id = num(r, 0, 0);
            if (asked != null && !asked.contains(id))
                continue;
            byte[] data;
            try {
                data = Files.readAllBytes(dataPath.resolveSibling(col(r, 1, "")));
            } catch (IOException e) {
                log("sound " + id + ": no file " + e.getMessage());
                continue;
            }
            byte[] hash = cp(md5(data));
            list.i(id).i(hash.length).raw(hash);
            if (asked != null)
                list.i(data.length).raw(data);
            text.append(' ').append(id).append(asked != null ? " (" + data.length + " bytes)" : " " + md5(data));
            count++;
        }
        int version = setting("soundsVersion", 0);
        c.send(uni(119, new Msg().i(version).b(asked != null ? 1 : 0).i(count).raw(list.bytes())),
            "SOUNDS(uni 119) version=" + version + (asked != null ? " files:" : " ids:") + text);
    }

    static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uni 120: int version, byte full; full adds int count and per rule int id, int name size,
     * name, int script size, script (the [soundrules] hex).
     */
    private void sendSoundRules(Conn c, boolean full) {
        int version = setting("soundRulesVersion", 0);
        Msg body = new Msg().i(version).b(full ? 1 : 0);
        List<String[]> rows = table("soundrules");
        if (full) {
            body.i(rows.size());
            for (String[] r : rows) {
                byte[] name = cp(col(r, 1, "")), exec = HexFormat.of().parseHex(col(r, 2, ""));
                body.i(num(r, 0, 0)).i(name.length).raw(name).i(exec.length).raw(exec);
            }
        }
        c.send(uni(120, body), "SOUND_RULES(uni 120) version=" + version + (full ? " " + rows.size() + " rules" : " (version only)"));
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

    // ---------------------------------------------------------------- combined orders

    /** A client of a combined order ([combined] row: order id | client uid | from | to | client | phone). */
    static class Part {
        int order, uid, state = 3;
        String[] row;
    }

    private List<Part> parts;

    private synchronized List<Part> parts() {
        if (parts == null) {
            parts = new ArrayList<>();
            for (String[] r : table("combined")) {
                Part p = new Part();
                p.order = num(r, 0, 0);
                p.uid = num(r, 1, 0);
                p.row = r;
                parts.add(p);
            }
        }
        return parts;
    }

    /** The clients of the order still to carry (state 3 accepted, 4 at place, 5 inside). */
    private synchronized List<Part> partsOf(Order o) {
        List<Part> list = new ArrayList<>();
        for (Part p : parts())
            if (p.order == o.id && p.state > 0)
                list.add(p);
        return list;
    }

    /**
     * Uni 150, before uni 32 like the other order lists: short count; per combined order int id,
     * int clients; per client int uid, byte state, int text size, the client's part as an order text.
     * With it uni 102 (client, passenger, uds, card, params, stops, points) gives each order's client
     * and a combined trip's stops: the clients' pickups, then their destinations, but the first and
     * the last (the order's own).
     */
    private void sendParts(Conn c, List<Order> list) {
        Msg body = new Msg(), extra = new Msg();
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (Order o : list) {
            List<String> stops = new ArrayList<>(), drops = new ArrayList<>();
            for (Part p : parts())
                if (p.order == o.id) {
                    stops.add(col(p.row, 2, ""));
                    drops.add(col(p.row, 3, ""));
                }
            stops.addAll(drops);
            stops = stops.isEmpty() ? stops : stops.subList(1, stops.size() - 1);
            str32(str32(str32(extra.i(o.id).i(0), col(o.row, 7, "")), ""), "").i(0);
            str32(str32(extra, ""), "").i(0).i(stops.size());
            for (String stop : stops)
                str32(extra, stop);
            extra.i(0);
            if (drops.isEmpty())
                continue;
            List<Part> left = partsOf(o);
            body.i(o.id).i(left.size());

            for (Part p : left) {
                Order part = new Order();
                part.row = new String[] {"", "", "", "", "", col(p.row, 2, ""), col(p.row, 3, ""), col(p.row, 4, ""),
                    "", "", "", col(p.row, 5, ""), "C"};
                byte[] t = cp(orderText(part));
                body.i(p.uid).b(p.state).i(t.length).raw(t);
                text.append(' ').append(p.uid).append(':').append(p.state);
            }
            text.append(count++ > 0 ? "," : "").append(" order ").append(o.id);
        }
        if (count > 0)
            c.send(uni(150, new Msg().s(count).raw(body.bytes())), "COMBINED_ORDERS(uni 150)" + text);
        if (!list.isEmpty())
            c.send(uni(102, new Msg().s(list.size()).raw(extra.bytes())), "ORDER_EXTRA_INFO_13(uni 102) clients and stops of "
                + list.size() + " orders");
    }

    /**
     * Uni 150 from the app: int client uid, int state (0 at place, 1 absent, 2 inside, 3 done, 4 not
     * done). The client's part moves on (done ones leave the order) and the order goes again as
     * changed: uni 12 (int id, int text size, text), its clients, uni 32.
     */
    private void combinedPart(Driver d, int uid, int state) {
        String[] names = {"at place", "absent", "inside", "done", "not done"};
        log("client " + uid + ": " + (state >= 0 && state < names.length ? names[state] : "state " + state));
        Order o = null;
        synchronized (this) {
            for (Part p : parts())
                if (p.uid == uid && order(p.order) != null && order(p.order).driver == d.login) {
                    p.state = state == 0 ? 4 : state == 2 ? 5 : state == 3 || state == 4 ? 0 : p.state;
                    o = order(p.order);
                }
        }
        if (o == null || d.conn == null)
            return;
        byte[] text = cp(orderText(o));
        d.conn.send(uni(12, new Msg().i(o.id).i(text.length).raw(text)), "CHANGED_ORDER(uni 12) id=" + o.id);
        sendParts(d.conn, List.of(o));
        d.conn.send(extraInfo(List.of(o)), "ORDER_EXTRA_INFO_4(uni 32) 1 orders");
        // the clients' points of the route change with them
        sendRoute(o.id);
    }

    // ---------------------------------------------------------------- news, shifts, history, crews, alarm

    static final java.time.format.DateTimeFormatter DAY = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy");
    static final java.time.format.DateTimeFormatter DAY_TIME = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");
    /** Bought shifts sent per page of uni 15. */
    static final int SHIFT_PAGE = 10;

    /** [shifts] rows as the app changes them: who bought each shift (column 5). */
    private final Map<Integer, String[]> shifts = new LinkedHashMap<>();
    /** Last place of each driver (login: lat, lon), from [crews], then from the app's GPS (uni 145). */
    private final Map<Integer, float[]> places = new HashMap<>();

    private void loadExtras() {
        for (String[] r : table("shifts"))
            shifts.put(num(r, 0, 0), Arrays.copyOf(r, Math.max(r.length, 7)));
        for (String[] r : table("crews"))
            places.put(num(r, 0, 0), new float[] {Float.parseFloat(col(r, 8, "0")), Float.parseFloat(col(r, 9, "0"))});
    }

    private int setting(String key, int def) {
        return settings.containsKey(key) ? setting(key) : def;
    }

    private String[] crew(int login) {
        for (String[] r : table("crews"))
            if (num(r, 0, 0) == login)
                return r;
        return new String[] {String.valueOf(login)};
    }

    /** A day column: dd.MM.yy, or days from today (0 today, -1 yesterday, +1 tomorrow). */
    static java.time.LocalDate day(String v) {
        return v.matches("[+-]?\\d+") ? java.time.LocalDate.now().plusDays(Integer.parseInt(v.replace("+", "")))
            : java.time.LocalDate.parse(v, DAY);
    }

    /** Unix time of HH:mm on the day; with after set, a time before it falls on the next day. */
    static int unix(java.time.LocalDate day, String hhmm, int after) {
        int t = (int) day.atTime(java.time.LocalTime.parse(hhmm)).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        return t < after ? t + 24 * 3600 : t;
    }

    /** The day the app asks for: 0 today, else a unix time within that day. */
    static java.time.LocalDate askedDay(int unixTime) {
        return unixTime == 0 ? java.time.LocalDate.now()
            : java.time.Instant.ofEpochSecond(unixTime).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    static Msg str32(Msg m, String s) { byte[] b = cp(s); return m.i(b.length).raw(b); }
    static Msg str8(Msg m, String s) { byte[] b = cp(s); return m.b(b.length).raw(b); }

    /** After login: the car (uni 100), shifts and orders history in use (23, 48), news and templates versions (52, 45). */
    private void sendDriverExtras(Conn c, Driver d) {
        String[] r = crew(d.login);
        Msg info = new Msg();
        for (int i = 2; i <= 5; i++)
            str32(info, col(r, i, ""));
        str32(info.i(num(r, 6, 0)), col(r, 7, ""));
        c.send(uni(100, info), "CREW_INFO(uni 100) car=" + col(r, 2, "") + " " + col(r, 3, "") + " plate=" + col(r, 5, ""));
        c.send(uni(23, new Msg().b(shifts.isEmpty() ? 0 : 1)), "USE_SHIFTS(uni 23) " + !shifts.isEmpty());
        c.send(uni(48, new Msg().b(table("history").isEmpty() ? 0 : 1)), "ALLOW_ORDERS_HISTORY(uni 48) " + !table("history").isEmpty());
        c.send(uni(52, new Msg().i(setting("newsVersion", 0)).b(0)), "NEWS_LIST(uni 52) version=" + setting("newsVersion", 0) + " (version only)");
        c.send(uni(45, new Msg().i(setting("templatesVersion", 0)).b(0)), "MESSAGE_TEMPLATES(uni 45) version=" + setting("templatesVersion", 0) + " (version only)");
    }

    /** Uni 52: int version, byte 1, int count; per item int id, int version, int head size, head. */
    private void sendNewsList(Conn c) {
        List<String[]> rows = table("news");
        Msg body = new Msg().i(setting("newsVersion", 0)).b(1).i(rows.size());
        for (String[] r : rows)
            str32(body.i(num(r, 0, 0)).i(num(r, 1, 0)), col(r, 3, ""));
        c.send(uni(52, body), "NEWS_LIST(uni 52) " + rows.size() + " items");
    }

    /** Uni 53: int id, int version, int created, int changed, int head size, head, int body size, body. */
    private void sendNewsItem(Conn c, int id) {
        for (String[] r : table("news"))
            if (num(r, 0, 0) == id) {
                int created = (int) java.time.LocalDateTime.parse(col(r, 2, "01.01.20 00:00"), DAY_TIME)
                    .atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
                Msg body = str32(new Msg().i(id).i(num(r, 1, 0)).i(created).i(created), col(r, 3, ""));
                c.send(uni(53, str32(body, col(r, 4, "").replace("\\n", "\n"))), "NEWS_ITEM(uni 53) id=" + id + " " + col(r, 3, ""));
                return;
            }
        log("news item " + id + " not found");
    }

    /** Uni 45: int version, byte 1, int count; per template int size, text. */
    private void sendTemplates(Conn c) {
        List<String[]> rows = table("templates");
        Msg body = new Msg().i(setting("templatesVersion", 0)).b(1).i(rows.size());
        for (String[] r : rows)
            str32(body, col(r, 0, ""));
        c.send(uni(45, body), "MESSAGE_TEMPLATES(uni 45) " + rows.size() + " templates");
    }

    /** Start and end (unix) of a [shifts] row. */
    static int[] shiftTimes(String[] r) {
        java.time.LocalDate d = day(col(r, 1, "0"));
        int start = unix(d, col(r, 2, "00:00"), 0);
        return new int[] {start, unix(d, col(r, 3, "00:00"), start + 1)};
    }

    /** id, name, start, finish, cost of a shift as uni 13 and 15 carry them (name with a byte size). */
    static Msg shiftHead(Msg m, String[] r) {
        int[] t = shiftTimes(r);
        return str8(m.i(num(r, 0, 0)), col(r, 6, "Shift " + col(r, 0, ""))).i(t[0]).i(t[1]).f(Float.parseFloat(col(r, 4, "0")));
    }

    /**
     * Uni 13, the shifts on sale on the asked day: int day, byte count; per shift head, byte type.
     * Then uni 27: byte count; per shift int id, byte kind (0 from-to period), int length in hours.
     */
    private void sendShiftPlan(Conn c, int onDay) {
        java.time.LocalDate asked = askedDay(onDay);
        List<String[]> list = new ArrayList<>();
        synchronized (this) {
            for (String[] r : shifts.values())
                if (day(col(r, 1, "0")).equals(asked) && num(r, 5, 0) == 0)
                    list.add(r);
        }
        Msg plan = new Msg().i(unix(asked, "00:00", 0)).b(list.size());
        Msg extra = new Msg().b(list.size());
        for (String[] r : list) {
            shiftHead(plan, r).b(1);
            int[] t = shiftTimes(r);
            extra.i(num(r, 0, 0)).b(0).i((t[1] - t[0]) / 3600);
        }
        c.send(uni(13, plan), "SHIFTS_PLAN(uni 13) day=" + asked.format(DAY) + " " + list.size() + " shifts");
        c.send(uni(27, extra), "SHIFTS_PLAN_EXTRA(uni 27)");
    }

    /**
     * Uni 15, a page of the driver's bought shifts, the latest first: byte page, byte page count, byte count; per shift
     * head, byte state (0 not begun, 2 running, 3 over). Then uni 28 like uni 27.
     */
    private void sendShiftHistory(Conn c, Driver d, int page) {
        List<String[]> all = new ArrayList<>();
        synchronized (this) {
            for (String[] r : shifts.values())
                if (num(r, 5, 0) == d.login)
                    all.add(r);
        }
        all.sort(Comparator.comparingInt(r -> -shiftTimes(r)[0]));
        int pages = (all.size() + SHIFT_PAGE - 1) / SHIFT_PAGE;
        List<String[]> list = all.subList(Math.min(page * SHIFT_PAGE, all.size()), Math.min(page * SHIFT_PAGE + SHIFT_PAGE, all.size()));
        long now = System.currentTimeMillis() / 1000;
        Msg hist = new Msg().b(page).b(pages).b(list.size());
        Msg extra = new Msg().b(list.size());
        for (String[] r : list) {
            int[] t = shiftTimes(r);
            shiftHead(hist, r).b(now < t[0] ? 0 : now < t[1] ? 2 : 3);
            extra.i(num(r, 0, 0)).b(0).i((t[1] - t[0]) / 3600);
        }
        c.send(uni(15, hist), "SHIFTS_HISTORY(uni 15) page " + (page + 1) + "/" + pages + " " + list.size() + " shifts");
        c.send(uni(28, extra), "SHIFTS_HISTORY_EXTRA(uni 28)");
    }

    /** Uni 14: byte 0 bought, 3 too little balance, 8 already his, 1 not on sale. */
    private void buyShift(Conn c, Driver d, int id) {
        int result;
        synchronized (this) {
            String[] r = shifts.get(id);
            float price = r == null ? 0 : Float.parseFloat(col(r, 4, "0"));
            result = r == null ? 1 : num(r, 5, 0) == d.login ? 8 : num(r, 5, 0) != 0 ? 1 : d.balance < price ? 3 : 0;
            if (result == 0) {
                r[5] = String.valueOf(d.login);
                d.balance -= price;
            }
        }
        c.send(uni(14, new Msg().b(result)), "BUY_SHIFT(uni 14) id=" + id + " result=" + result + " balance=" + d.balance);
    }

    /** Uni 16: byte 0 sold back (the price returns to the balance) while it has not begun, else 1. */
    private void sellShift(Conn c, Driver d, int id) {
        int result = 1;
        synchronized (this) {
            String[] r = shifts.get(id);
            if (r != null && num(r, 5, 0) == d.login && System.currentTimeMillis() / 1000 < shiftTimes(r)[0]) {
                r[5] = "0";
                d.balance += Float.parseFloat(col(r, 4, "0"));
                result = 0;
            }
        }
        c.send(uni(16, new Msg().b(result)), "SELL_SHIFT(uni 16) id=" + id + " result=" + result + " balance=" + d.balance);
    }

    /**
     * Uni 41, the driver's orders of the asked day: int day, byte count; per order as recvOrdersHistory
     * reads it. Then uni 70: byte count; per order int id, byte client type, byte payment (0 cashless).
     */
    private void sendOrdersHistory(Conn c, Driver d, int onDay) {
        java.time.LocalDate asked = askedDay(onDay);
        List<String[]> list = new ArrayList<>();
        for (String[] r : table("history"))
            if (num(r, 0, 0) == d.login && day(col(r, 1, "0")).equals(asked))
                list.add(r);
        Msg hist = new Msg().i(unix(asked, "00:00", 0)).b(list.size());
        Msg extra = new Msg().b(list.size());
        float sum = 0;
        for (String[] r : list) {
            int start = unix(asked, col(r, 6, "00:00"), 0);
            hist.i(num(r, 2, 0)).b(num(r, 3, 2));
            str8(str8(hist, col(r, 4, "")), col(r, 5, "")).i(start).i(unix(asked, col(r, 7, "00:00"), start));
            str8(str8(str8(str8(hist, col(r, 8, "")), ""), ""), "").i(d.tariffId).b(0).b(0);
            str8(hist, "").f(Float.parseFloat(col(r, 9, "0"))).b(0).b(0).b(0).b(0);
            str8(hist, col(r, 11, ""));
            extra.i(num(r, 2, 0)).b(0).b(yes(r, 10) ? 0 : 1);
            sum += num(r, 3, 2) == 2 ? Float.parseFloat(col(r, 9, "0")) : 0;
        }
        c.send(uni(41, hist), "ORDERS_HISTORY(uni 41) day=" + asked.format(DAY) + " " + list.size() + " orders, sum " + sum);
        c.send(uni(70, extra), "ORDERS_HISTORY_2(uni 70)");
    }

    /** Uni 107 to the other drivers on line (or one): the driver's name, phone, crew code and place. */
    private int sendAlarm(Driver from, String to) {
        float[] place = places.getOrDefault(from.login, new float[2]);
        Msg body = str32(str32(str32(new Msg(), from.name), col(crew(from.login), 1, "")), from.crewCode).f(place[0]).f(place[1]);
        int sent = 0;
        for (Conn c : connections())
            if (c.driver != null && c.driver != from && (to.equals("all") || to.equals("" + c.driver.login))) {
                c.send(uni(107, body), "DRIVER_ALARM(uni 107) from " + from.login + " " + from.name + " at " + place[0] + "," + place[1]);
                sent++;
            }
        log("alarm of " + from.login + " at " + place[0] + "," + place[1] + " passed to " + sent + " drivers on line");
        return sent;
    }

    /** The uni messages of news, templates, shifts, orders history and GPS from a driver logged in. */
    private void extraUni(Conn c, Driver d, int uid, byte[] body) {
        int value = body.length >= 4 ? le32(body, 0) : body.length > 0 ? body[0] : 0;
        switch (uid) {
            case 13: sendShiftPlan(c, value); break;
            case 14: buyShift(c, d, value); break;
            case 15: sendShiftHistory(c, d, value); break;
            case 16: sellShift(c, d, value); break;
            case 41: sendOrdersHistory(c, d, value); break;
            case 45: sendTemplates(c); break;
            case 52: sendNewsList(c); break;
            case 53: sendNewsItem(c, value); break;
            case 145: {
                float[] place = {Float.intBitsToFloat(le32(body, 13)), Float.intBitsToFloat(le32(body, 17))};
                places.put(d.login, place);
                log(c.tag + " position of " + d.login + ": " + place[0] + "," + place[1] + " speed="
                    + Float.intBitsToFloat(le32(body, 0)) + " provider=" + body[12]);
                break;
            }
            default: break;
        }
    }

    // ---------------------------------------------------------------- orders

    /** Order states: HELD not anybody's current order (free, or its driver's prior order), QUEUED in a queue. */
    static final int HELD = -1, QUEUED = -2, OFFERED = 0, CONFIRMED = 1, ACCEPTED = 2, AT_PLACE = 3, INSIDE = 4;
    static final String[] STATE_NAMES = {"queued", "held", "offered", "confirmed", "accepted", "at place", "inside"};

    /** Free to take: nobody holds it, or an offer ran out unanswered. */
    private static boolean isFree(Order o) {
        return !o.done && (o.driver == 0 || o.state == OFFERED && System.currentTimeMillis() > o.offerEnd);
    }

    private synchronized Order order(int id) {
        for (Order o : orders)
            if (o.id == id)
                return o;
        return null;
    }

    /** The driver's current order (offered to him, or on its way), or null. */
    private synchronized Order currentOf(Driver d) {
        for (Order o : orders)
            if (o.driver == d.login && o.state >= OFFERED && !o.done && !isFree(o))
                return o;
        return null;
    }

    /** Uni 32 for orders just sent: short count; int id, byte prior, float abs discount, float rel discount. */
    static Msg extraInfo(List<Order> list) {
        Msg extra = new Msg().s(list.size());
        for (Order o : list)
            extra.i(o.id).b(o.prior ? 1 : 0).f(0f).f(0f);
        return uni(32, extra);
    }

    /** 20: int id, int text size, byte state, byte seconds to answer, text; then uni 32, which shows it. */
    private void sendCurrentOrder(Conn c, Order o) {
        byte[] text = cp(orderText(o));
        int seconds = o.state == OFFERED ? (int) Math.max(1, (o.offerEnd - System.currentTimeMillis()) / 1000) : 0;
        c.send(msg(20).i(o.id).i(text.length).b(o.state).b(seconds).raw(text),
            "ORDER(20) id=" + o.id + " state=" + o.state + " (" + STATE_NAMES[o.state + 2] + ") seconds=" + seconds);
        sendMarketInfo(c, List.of(o));
        sendParts(c, List.of(o));
        c.send(extraInfo(List.of(o)), "ORDER_EXTRA_INFO_4(uni 32) 1 orders");
    }

    /**
     * For the market orders among those sent (columns market id | market name | fixed sum): uni 88,
     * who created it (int id, byte sold on the market, int market id, int size, name, int market
     * type, int taxi id, int size, taxi name), and uni 90, its market price (int id, int size,
     * market order id, float fixed sum, int market tariff id, int size, tariff params).
     */
    private void sendMarketInfo(Conn c, List<Order> list) {
        Msg creators = new Msg(), prices = new Msg();
        int count = 0;
        for (Order o : list) {
            if (num(o.row, 13, 0) <= 0)
                continue;
            byte[] name = cp(col(o.row, 14, "")), marketOrderId = cp("M" + o.id);
            creators.i(o.id).b(0).i(num(o.row, 13, 0)).i(name.length).raw(name).i(1).i(0).i(0);
            prices.i(o.id).i(marketOrderId.length).raw(marketOrderId).f(Float.parseFloat(col(o.row, 15, "0"))).i(0).i(0);
            count++;
        }
        if (count == 0)
            return;
        c.send(uni(88, new Msg().s(count).raw(creators.bytes())), "ORDER_MARKET_CREATOR(uni 88) " + count + " orders");
        c.send(uni(90, new Msg().s(count).raw(prices.bytes())), "ORDER_MARKET_PRICE(uni 90) " + count + " orders");
    }

    /** Offers the order to the driver (when he is on line) for offerSeconds. */
    private void offer(Driver d, Order o) {
        synchronized (this) {
            o.driver = d.login;
            o.state = OFFERED;
            o.offerEnd = System.currentTimeMillis() + setting("offerSeconds", 30) * 1000L;
        }
        if (d.conn != null)
            sendCurrentOrder(d.conn, o);
        broadcastParkStates();
        // unanswered, the order is free again when the offer runs out: the drivers see it then
        long end = o.offerEnd;
        offerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (o.offerEnd == end && o.state == OFFERED && isFree(o))
                    broadcastParkStates();
            }
        }, end - System.currentTimeMillis() + 100);
    }

    private final Timer offerTimer = new Timer("dispatch-offers", true);

    /** After login: queue size (uni 85), prior-order refusal (42), release (94); the current order (20) or none (44). */
    private void sendOrdersAfterLogin(Conn c, Driver d) {
        c.send(uni(85, new Msg().i(setting("queueOrders", 0))), "QUEUE_SIZE(uni 85) " + setting("queueOrders", 0));
        c.send(uni(42, new Msg().b(setting("allowCancelPriorOrder", 0))), "ALLOW_CANCEL_PRIOR(uni 42) " + setting("allowCancelPriorOrder", 0));
        c.send(uni(94, new Msg().b(setting("driverRelease", 0))), "USE_DRIVER_RELEASE(uni 94) " + setting("driverRelease", 0));
        Order o = currentOf(d);
        if (o != null)
            sendCurrentOrder(c, o);
        else
            c.send(msg(44), "NO_ORDER_AFTER_AUTH(44)");
    }

    /** 34: the order went to someone else (or may not be taken by this driver). */
    private void sayTaken(Conn c, int id, String why) {
        c.send(msg(34).i(id), "ORDER_ANOTHER_DRIVER(34) id=" + id + ": " + why);
    }

    /** The messages of the order flow: get, refuse, confirm, prior order, at place, inside, client absent. */
    private void orderMessage(Conn c, Driver d, int id, List<Number> v) {
        Order o = v.isEmpty() ? currentOf(d) : order(v.get(id == 21 ? 1 : 0).intValue());
        boolean changed = false;
        switch (id) {
            case 11: // get a free order for minutes (255: by time)
            case 21: // confirm the order offered to him
                if (o == null || o.done || (id == 11 ? !isFree(o) : o.driver != d.login || isFree(o))) {
                    sayTaken(c, o == null ? v.get(id == 21 ? 1 : 0).intValue() : o.id, "not free");
                    return;
                }
                if (id == 11 && systemState(d) == 3) {
                    // the refusal, then "taken" (34), which the app expects and ignores after it
                    c.send(uni(44, new Msg()), "CANT_GET_ORDER_ON_BREAK(uni 44)");
                    sayTaken(c, o.id, "crew on break");
                    return;
                }
                if (id == 11 && (!o.canGet || currentOf(d) != null)) {
                    sayTaken(c, o.id, o.canGet ? "driver has an order" : "this driver may not take it");
                    return;
                }
                synchronized (this) {
                    o.driver = d.login;
                    o.state = ACCEPTED;
                    o.minutes = v.get(id == 11 ? 1 : 0).intValue();
                }
                c.send(msg(id), (id == 11 ? "ORDER_GOT(11)" : "ORDER_CONFIRMED(21)") + " id=" + o.id + " minutes=" + o.minutes);
                c.send(msg(13).i(o.id), "ORDER_ACCEPTED(13) id=" + o.id);
                changed = true;
                break;
            case 12: // refuse his current order
                if (o != null && o.driver == d.login && o.state >= OFFERED) {
                    release(o);
                    c.send(msg(12), "ORDER_REFUSED(12) id=" + o.id);
                    offerQueued(d);
                    changed = true;
                }
                break;
            case 24: // take a free prior order as his own
                // got or not, it answers "taken" (34) too, which the app expects and ignores after 24
                if (o == null || !o.prior || !isFree(o)) {
                    sayTaken(c, v.get(0).intValue(), "prior order not free");
                    return;
                }
                synchronized (this) {
                    o.driver = d.login;
                    o.state = HELD;
                }
                c.send(msg(24), "PRIOR_ORDER_GOT(24) id=" + o.id);
                sayTaken(c, o.id, "now his prior order");
                c.send(uni(62, new Msg()), "MY_PRIOR_ORDERS_CHANGED(uni 62)");
                changed = true;
                break;
            case 28:
            case 29:
            case 32:
                if (o == null)
                    return;
                if (id != 32)
                    o.state = id == 28 ? AT_PLACE : INSIDE;
                c.send(msg(id), (id == 28 ? "AT_PLACE(28)" : id == 29 ? "INSIDE(29)" : "CLIENT_ABSENT(32)") + " id=" + o.id);
                break;
            default: // 13, 20: acks
                break;
        }
        if (changed)
            broadcastParkStates();
    }

    private int systemState(Driver d) {
        for (CrewState s : crewStates)
            if (s.id == d.crewState)
                return s.systemState;
        return 0;
    }

    /** The order goes back to its park (or list) as free. */
    private synchronized void release(Order o) {
        o.driver = 0;
        o.state = HELD;
    }

    /** The current order ended: the first order of his queue is offered to him. */
    private void offerQueued(Driver d) {
        Order next = null;
        synchronized (this) {
            for (Order o : orders)
                if (next == null && o.driver == d.login && o.state == QUEUED && !o.done)
                    next = o;
        }
        if (next != null)
            offer(d, next);
    }

    /** The order was terminated by its driver (14): done. */
    private void orderDone(Driver d, int id) {
        Order o = order(id);
        if (o == null || o.driver != d.login)
            return;
        o.done = true;
        offerQueued(d);
    }

    /** Uni 43 (refuse his prior order), 86 (queue an order while busy), 95 (when and where he will be free). */
    private void orderUni(Conn c, Driver d, int uid, byte[] body) {
        Order o = order(le32(body, 0));
        if (uid == 43) {
            if (o != null && o.driver == d.login && o.state == HELD) {
                release(o);
                c.send(uni(43, new Msg()), "PRIOR_ORDER_REFUSED(uni 43) id=" + o.id);
                c.send(uni(62, new Msg()), "MY_PRIOR_ORDERS_CHANGED(uni 62)");
                broadcastParkStates();
            }
        } else if (uid == 86) {
            int result, queued = 0;
            synchronized (this) {
                for (Order q : orders)
                    if (q.driver == d.login && q.state == QUEUED && !q.done)
                        queued++;
                result = o == null || o.done ? 1 : !isFree(o) ? 2
                    : currentOf(d) == null || queued >= setting("queueOrders", 0) ? 1 : 0;
                if (result == 0) {
                    o.driver = d.login;
                    o.state = QUEUED;
                }
            }
            c.send(uni(86, new Msg().i(result)), "QUEUE_RESULT(uni 86) " + result
                + (result == 0 ? " added" : result == 2 ? " already taken" : " not added"));
            if (result == 0)
                broadcastParkStates();
        } else if (uid == 95) {
            d.releasePark = le32(body, 0);
            d.releaseTime = le32(body, 4);
            c.send(uni(95, new Msg().i(d.releasePark).i(d.releaseTime)), "DRIVER_RELEASE(uni 95) park=" + d.releasePark
                + " at " + new java.util.Date(d.releaseTime * 1000L));
        }
    }

    /** The typed commands offer, cancel, give, finish and orders. */
    private String orderCommand(String[] a) {
        if (a[0].equals("orders")) {
            StringBuilder sb = new StringBuilder();
            synchronized (this) {
                for (Order o : orders)
                    sb.append(String.format("%d park=%d %s%s%n", o.id, o.park, o.done ? "done" : isFree(o) ? "free"
                        : "driver=" + o.driver + " " + STATE_NAMES[o.state + 2], o.prior ? " prior" : ""));
            }
            return sb.toString().strip();
        }
        Order o = order(Integer.parseInt(a[a[0].equals("offer") ? 2 : 1]));
        if (o == null || o.done)
            return "no such order";
        Driver holder = drivers.get(o.driver);
        Conn hc = holder != null && !isFree(o) ? holder.conn : null;
        switch (a[0]) {
            case "offer": {
                Driver d = driver(a[1]);
                if (!isFree(o))
                    return "order " + o.id + " is not free";
                if (currentOf(d) != null)
                    return "driver " + d.login + " has order " + currentOf(d).id;
                offer(d, o);
                return d.conn != null ? "offered" : "held for " + d.login + " (offline)";
            }
            case "cancel":
            case "finish":
                o.done = true;
                // finishing is told with uni 57, then 19 as for a cancel (the app ignores that 19)
                if (hc != null && o.state >= OFFERED && a[0].equals("finish"))
                    hc.send(uni(57, new Msg().b(a.length > 2 && a[2].equals("fail") ? 0 : 1)), "ORDER_FINISHED_BY_DISP(uni 57) id=" + o.id);
                if (hc != null && o.state >= OFFERED)
                    hc.send(msg(19).i(o.id), "ORDER_CANCELLED_BY_DISP(19) id=" + o.id);
                if (holder != null && o.state >= OFFERED)
                    offerQueued(holder);
                broadcastParkStates();
                return "ok";
            case "give": {
                Driver d = driver(a[2]);
                if (currentOf(d) != null)
                    return "driver " + d.login + " has order " + currentOf(d).id;
                if (hc != null && o.state >= OFFERED)
                    hc.send(msg(19).i(o.id), "ORDER_CANCELLED_BY_DISP(19) id=" + o.id + ": given to " + d.login);
                offer(d, o);
                return "given to " + d.login;
            }
            default:
                return "unknown command";
        }
    }

    /** 39: int order id, int point count, float lat, float lon of each point of the order's row in [routes]. */
    private String sendRoute(int id) {
        Order o = order(id);
        Driver d = o != null ? drivers.get(o.driver) : null;
        if (d == null || d.conn == null || isFree(o))
            return "order " + id + " has no driver on line";
        Msg m = new Msg();
        int n = 0;
        for (String[] r : table("routes"))
            for (String point : num(r, 0, 0) == id ? col(r, 1, "").split(";") : new String[0]) {
                m.f(Float.parseFloat(point.split(",")[0].strip())).f(Float.parseFloat(point.split(",")[1].strip()));
                n++;
            }
        if (n == 0)
            return "order " + id + " has no route in [routes]";
        d.conn.send(msg(39).i(id).i(n).raw(m.bytes()), "ORDER_ROUTE(39) id=" + id + " " + n + " points");
        return "sent";
    }

    // ---------------------------------------------------------------- commands

    static final String HELP = String.join("\n",
        "help                          this text",
        "drivers | parks               show drivers (with connections) | parks and queues",
        "trips                         the sums trips were finished with",
        "msg <login|all> <sender> [text]   send a message to the app (@: the server's own, which the app does not answer)",
        "shift <login> on|off          start or end the driver's shift",
        "state <login> <crew state id> set the crew state",
        "park <login> <park id|-1>     put the driver on a park (-1: take him off)",
        "balance <login> <sum>         set the balance (sent when the app asks)",
        "rush on|off                   rush hour on or off (message 42) to every app",
        "block <login> <seconds>       block the driver for a time (uni 56), counted down on the parks screen",
        "overflow <login> | collision <login>   too many connections (33) | login used elsewhere (30); drops him",
        "alarm <login> [to login|all]  the driver's alarm (uni 107) to the other drivers on line",
        "orders                        the orders: free, whose and in which state, done",
        "offer <login> <order id>      offer a free order to the driver (for offerSeconds)",
        "cancel <order id>             the dispatcher cancels the order (19 to its driver)",
        "finish <order id> [fail]      the dispatcher finishes the order (uni 57 to its driver)",
        "give <order id> <login>       hand the order to another driver (it is offered to him)",
        "route <order id>              the order's route of [routes] (39) to its driver",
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
                case "trips":
                    synchronized (trips) {
                        return String.join("\n", trips);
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
                    if (a.length < 3)
                        return "usage: msg <login|all> <sender> [text]";
                    int sent = 0;
                    for (Conn c : connections())
                        if (c.driver != null && (a[1].equals("all") || a[1].equals("" + c.driver.login))) {
                            sendMessage(c, a[2], a.length > 3 ? a[3] : "");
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
                case "block": {
                    Conn c = driver(a[1]).conn;
                    if (c != null)
                        c.send(uni(56, new Msg().i(Integer.parseInt(a[2]))), "BLOCK_TIME(uni 56) " + a[2] + " s");
                    return c != null ? "ok" : "offline";
                }
                case "overflow":
                case "collision": {
                    Conn c = driver(a[1]).conn;
                    if (c == null)
                        return "offline";
                    c.send(msg(a[0].equals("overflow") ? 33 : 30), a[0].equals("overflow") ? "CONNECTIONS_OVERFLOW(33)" : "AUTH_COLLISION(30)");
                    c.finish();
                    return "ok";
                }
                case "alarm":
                    return "sent to " + sendAlarm(driver(a[1]), a.length > 2 ? a[2] : "all");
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
                case "orders":
                case "offer":
                case "cancel":
                case "finish":
                case "give":
                    return orderCommand(a);
                case "route":
                    return sendRoute(Integer.parseInt(a[1]));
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
