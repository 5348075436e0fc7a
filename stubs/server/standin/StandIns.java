// Test-side stand-ins for the VK API (HTTPS behind a CONNECT proxy), for the app's own server and for Backendless
// (plain HTTP).
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/*
 * Data (one JSON object; numbers are VK ids unless said otherwise):
 *   "signed_in_token": the token the app is signed in with      "tokens": {"<access token>": <vk id>}
 *   "users": [{"id", "first_name", "last_name", VK fields given as is when asked (sex, bdate, city {id,title}, relation,
 *       can_write_private_message, online, photo_50, status, deactivated), "friends_closed": bool,
 *       "friends"|"followers"|"subscriptions"|"bookmarks": [ids], "photos": [{"id", "likes": [ids]}],
 *       "posts": [{"id", "text", "date", "likes": [ids], "is_pinned"}], "notifications": [{"type", "date", "feedback", ...}]}]
 *   "groups": {"<group id>": [member ids]}
 *   "app": {"traps": {"<vk id>": {"post_id", "url_insta", "guests": [{"id", "date"}]}},
 *           "purchases": [{"vk_id", "responseData": {..}}], "faces": [{"id", "color": [r, g, b]}]}
 *   "backendless": {"<table>": [{"<column>": value, ...}]}
 */
public final class StandIns implements AutoCloseable {
    private final JSONObject data;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer vk;
    private HttpServer app;
    private HttpServer backendless;
    private ServerSocket tunnel;

    private StandIns(JSONObject data) { this.data = data; }

    /** Starts the servers over the data (a JSON text), binds the CONNECT tunnel on the port named by
     *  System.getProperty("https.proxyPort") (127.0.0.1), the app server on 127.0.0.1:appServerPort and
     *  Backendless on 127.0.0.1:backendlessPort. */
    public static StandIns start(String dataJson, int appServerPort, int backendlessPort) throws Exception {
        StandIns s = new StandIns(new JSONObject(dataJson));
        try {
            s.open(appServerPort, backendlessPort);
        } catch (Exception e) {
            s.close();
            throw e;
        }
        return s;
    }

    /** The live data (changed by wall.post etc.), for assertions. Lock on it while reading during requests. */
    public JSONObject data() { return data; }

    /** "method" names received by the VK part, in order (inner calls of execute too). */
    public List<String> calls() { return calls; }

    /** Stops everything and frees the ports. */
    @Override public void close() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) { }
        for (Socket s : sockets) closeQuietly(s);
        if (vk != null) vk.stop(0);
        if (app != null) app.stop(0);
        if (backendless != null) backendless.stop(0);
        pool.shutdownNow();
    }

    private void open(int appPort, int backendlessPort) throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        VkApi api = new VkApi(data, calls);
        vk = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vk.setHttpsConfigurator(new HttpsConfigurator(ctx));
        vk.createContext("/", guard(ex -> {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/method/")) reply(ex, 404, "{\"error\":\"not found\"}");
            else reply(ex, 200, api.answer(path.substring("/method/".length()), form(ex)));
        }));
        vk.setExecutor(pool);
        vk.start();

        app = HttpServer.create(new InetSocketAddress("127.0.0.1", appPort), 0);
        app.createContext("/", guard(new AppServer(data)::handle));
        app.setExecutor(pool);
        app.start();

        backendless = HttpServer.create(new InetSocketAddress("127.0.0.1", backendlessPort), 0);
        backendless.createContext("/", guard(new BackendlessServer(data)::handle));
        backendless.setExecutor(pool);
        backendless.start();

        tunnel = new ServerSocket();
        tunnel.setReuseAddress(true);
        tunnel.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("https.proxyPort"))));
        pool.execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (!tunnel.isClosed()) {
            try {
                Socket c = tunnel.accept();
                sockets.add(c);
                pool.execute(() -> connect(c));
            } catch (Exception e) { /* closed */ }
        }
    }

    /** One proxied connection: answers CONNECT, then pipes bytes both ways to the HTTPS server. */
    private void connect(Socket client) {
        Socket server = null;
        try {
            String head = readHead(client.getInputStream());
            if (!head.startsWith("CONNECT ")) return; // only tunnels are served
            server = new Socket("127.0.0.1", vk.getAddress().getPort());
            sockets.add(server);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.getOutputStream().flush();
            Socket s = server;
            Future<?> up = pool.submit(() -> pipe(client, s));
            pipe(server, client);
            up.get();
        } catch (Exception ignored) {
        } finally {
            closeQuietly(client);
            if (server != null) closeQuietly(server);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && head.size() < 8192; head.write(b))
            if ((b = in.read()) < 0) throw new IOException("closed before the request head");
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    private void closeQuietly(Socket s) {
        sockets.remove(s);
        try { s.close(); } catch (IOException ignored) { }
    }

    /** Any failure in a handler becomes HTTP 500 with the message, instead of a dropped connection. */
    private static HttpHandler guard(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, new JSONObject(Map.of("error", String.valueOf(e))).toString());
            } finally {
                ex.close();
            }
        };
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.getResponseBody().close();
    }

    /** Query parameters merged with a form-encoded body (UTF-8, '+' is a space). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
