/*
 * Stand-in for the update site: the HTTP server that utils/CheckVersion asks for the version
 * file (R.string.update_url) and utils/UpdateUtil downloads the APK from (R.string.download_url).
 * It serves the files of one folder by name, for GET and POST alike (the platform's
 * HttpURLConnection turns UpdateUtil's GET with setDoOutput(true) into a POST). JDK only.
 * The folder holds update.xml (<TMDriver><Version>x.y.z</Version><Link>url</Link></TMDriver>)
 * and the APK file; whoever sets up the run writes both there.
 *
 * Standalone: java stubs/update/UpdateServer.java [port] [folder]
 *   (port 8081 and stubs/update by default).
 * In-process: new UpdateServer(0, folder).start(); getPort(); stop().
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static final int DEFAULT_PORT = 8081;
    public static final String DEFAULT_FOLDER = "stubs/update";

    private final int requestedPort;
    private final Path folder;
    private HttpServer server;

    public UpdateServer(int port, String folder) {
        this.requestedPort = port;
        this.folder = Paths.get(folder != null ? folder : DEFAULT_FOLDER).toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? args[1] : null);
        server.start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        server.createContext("/", this::serve);
        server.start();
        System.out.println("update server on port " + getPort() + ", folder " + folder);
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        System.out.println("update server stopped");
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        int code;
        byte[] body;
        if (!method.equals("GET") && !method.equals("POST")) {
            code = 405;
            body = new byte[0];
        } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            code = 404;
            body = ("no file " + exchange.getRequestURI().getPath()).getBytes();
        } else {
            code = 200;
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml; charset=UTF-8"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        }
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(method + " " + exchange.getRequestURI() + " " + code + " " + body.length + " bytes");
    }
}
