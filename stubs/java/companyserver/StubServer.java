// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the company server (not the real one): answers the app's .asmx methods over plain
 * HTTP on 127.0.0.1, in the XML shape the app reads, computed from the data of stubs/data.json,
 * which it loads at start and keeps and changes in memory.
 * Start alone: mvn -q test-compile exec:java -Dexec.mainClass=companyserver.StubServer -Dexec.args=8080
 */
public class StubServer {

    /** One method of one service. */
    public interface Method {
        Reply call(Call call) throws Exception;
    }

    public final Data data;
    private final HttpServer http;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();

    public StubServer(File dataFile, int port) throws IOException {
        data = new Data(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        MainMethods.register(this);
        WorkMethods.register(this);
        TimeMethods.register(this);
        ReportMethods.register(this);
        NoteMethods.register(this);
        MiscMethods.register(this);
    }

    /** Starts a server on the given port (0: a free one) with the shipped data. */
    public static StubServer start(int port) throws IOException {
        File file = new File("stubs/data.json");
        StubServer server = new StubServer(file.exists() ? file : new File("../stubs/data.json"), port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** host:port as the app's Server setting takes it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a method under its service, e.g. on("NotificationService", "Login", ...). */
    void on(String service, String method, Method handler) {
        methods.put(service + "/" + method, handler);
    }

    /** Registers a plain page (GET), e.g. page("ctlCalendar.aspx", ...). */
    void page(String path, String html) {
        pages.put(path, query -> html);
    }

    /** Registers a plain path whose body is computed from the query, e.g. the directions stand-in. */
    void path(String path, Function<Map<String, String>, String> body) {
        pages.put(path, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
        byte[] body;
        int status = 200;
        String type = "text/xml; charset=utf-8";
        try {
            Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) params.putAll(parse(query));
            Method method = path.length == 2 ? methods.get(path[0].replace(".asmx", "") + "/" + path[1]) : null;
            if (method != null) {
                Reply reply;
                synchronized (data) {
                    reply = new Call(this, path[0].replace(".asmx", ""), path[1], params).run(method);
                }
                body = reply.toXml().getBytes(StandardCharsets.UTF_8);
            } else if (pages.containsKey(String.join("/", path))) {
                String page = String.join("/", path);
                if (page.endsWith(".aspx")) type = "text/html; charset=utf-8";
                synchronized (data) {
                    body = pages.get(page).apply(params).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = ("no method " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
