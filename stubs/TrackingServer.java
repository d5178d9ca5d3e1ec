/*
 * Stand-in for the tracking service (https://my.tracking.example, https://my.tracker.example):
 * a plain HTTPS server on 127.0.0.1:443 that answers the app's requests from the accounts,
 * trackers, commands and sensor values in tracking-data.tsv, with sessions kept in memory.
 * It is not the real service and commands no tracker: a command only changes the stored values.
 * Surefire starts it before the tests and stops it after them (it is the run's listener);
 * alone: java -cp <test classes and JUnit> -Dstub.data=… -Dstub.keystore=… -Dstub.password=… TrackingServer
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class TrackingServer extends RunListener {

    static class Account {
        String password, lastName, firstName, midName, balance;
        Map<String, Tracker> trackers = new LinkedHashMap<String, Tracker>();
    }

    static class Tracker {
        String name, objectId;
        Map<String, String> commands = new LinkedHashMap<String, String>();
        Map<String, String> sensors = new LinkedHashMap<String, String>();
    }

    /** Sensor and value that each command sets */
    private static final Map<String, String[]> EFFECTS = new HashMap<String, String[]>();

    static {
        EFFECTS.put("1153", new String[]{"guard", "true"});
        EFFECTS.put("1154", new String[]{"guard", "false"});
        EFFECTS.put("1104", new String[]{"alarm", "1"});
        EFFECTS.put("1126", new String[]{"alarm", "0"});
        EFFECTS.put("1145", new String[]{"ignition", "true"});
        EFFECTS.put("1224", new String[]{"ignition", "true"});
        EFFECTS.put("1225", new String[]{"ignition", "false"});
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    /** Session id to login */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private HttpsServer server;

    /** The server runs in a process of its own, away from the providers Robolectric installs */
    private Process process;

    @Override
    public void testRunStarted(Description description) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dstub.data=" + System.getProperty("stub.data"),
                "-Dstub.keystore=" + System.getProperty("stub.keystore"),
                "-Dstub.password=" + System.getProperty("stub.password"),
                TrackingServer.class.getName());
        process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line is written once the server listens
        if (process.getInputStream().read() < 0) {
            throw new IOException("The tracking server's stand-in did not start");
        }
    }

    @Override
    public void testRunFinished(Result result) {
        process.destroy();
    }

    /** Serves until its standard input closes */
    public static void main(String[] args) throws Exception {
        new TrackingServer().start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    void start() throws Exception {
        load(System.getProperty("stub.data"));

        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "account": {
                    Account account = new Account();
                    account.password = f[2];
                    account.lastName = f[3];
                    account.firstName = f[4];
                    account.midName = f[5];
                    account.balance = f[6];
                    accounts.put(f[1], account);
                    break;
                }
                case "tracker": {
                    Tracker tracker = new Tracker();
                    tracker.name = f[3];
                    tracker.objectId = f[4];
                    trackers.put(f[2], tracker);
                    accounts.get(f[1]).trackers.put(f[2], tracker);
                    break;
                }
                case "command":
                    trackers.get(f[1]).commands.put(f[2], f[3]);
                    break;
                case "sensor":
                    trackers.get(f[1]).sensors.put(f[2], f[3]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.equals("/sf/login.aspx")) {
            Account account = accounts.get(query.get("login"));
            if (account == null || !account.password.equals(query.get("password"))) {
                reply(exchange, 200, xml(1, "Неверный логин или пароль", ""));
                return;
            }
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, query.get("login"));
            reply(exchange, 200, xml(0, "OK", element("sessionid", sessionId)));
            return;
        }

        // The sensor request carries its session and IMEI in an XML body and is answered in JSON
        boolean sensors = path.startsWith("/xena12/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sessionId = sensors ? find(body, "sessionid") : query.get("sessionid");
        Account account = accounts.get(sessions.get(sessionId));
        if (account == null) {
            if (sensors) {
                reply(exchange, 400, "Session required");
            } else {
                reply(exchange, 200, xml(2, "Сессия не найдена", ""));
            }
            return;
        }

        String imei = sensors ? find(body, "blk") : query.get("imei");
        Tracker tracker = imei == null ? null : account.trackers.get(imei);

        StringBuilder out = new StringBuilder();
        switch (path) {
            case "/bf/logout.aspx":
                sessions.remove(sessionId);
                reply(exchange, 200, xml(0, "OK", ""));
                return;

            case "/sf/accountinfo.aspx":
                out.append("<user>").append(element("lastname", account.lastName))
                        .append(element("firstname", account.firstName))
                        .append(element("midname", account.midName))
                        .append(element("balance", account.balance)).append("</user>");
                for (Map.Entry<String, Tracker> t : account.trackers.entrySet()) {
                    out.append("<tracker>").append(element("imei", t.getKey()))
                            .append(element("name", t.getValue().name)).append("</tracker>");
                }
                reply(exchange, 200, xml(0, "OK", out.toString()));
                return;

            case "/sf/trackerrelayinfo.aspx":
                for (Map.Entry<String, Tracker> t : account.trackers.entrySet()) {
                    out.append("<tracker>").append(element("imei", t.getKey()))
                            .append(element("objectid", t.getValue().objectId)).append("</tracker>");
                }
                reply(exchange, 200, xml(0, "OK", out.toString()));
                return;
        }

        if (tracker == null) {
            String message = "Трекер не найден";
            reply(exchange, 200, sensors
                    ? "{\"root\":{\"errorcode\":3,\"message\":" + json(message) + "}}" : xml(3, message, ""));
            return;
        }

        switch (path) {
            case "/af/commandsget.aspx":
                out.append("<commands>");
                for (Map.Entry<String, String> c : tracker.commands.entrySet()) {
                    out.append("<command>").append(element("id", c.getKey()))
                            .append(element("name", c.getValue())).append("</command>");
                }
                reply(exchange, 200, xml(0, "OK", out.append("</commands>").toString()));
                return;

            case "/af/commandsend.aspx": {
                String command = query.get("command");
                if (!tracker.commands.containsKey(command)) {
                    reply(exchange, 200, xml(4, "Команда " + command + " не поддерживается трекером", ""));
                    return;
                }
                String[] effect = EFFECTS.get(command);
                if (effect != null) {
                    tracker.sensors.put(effect[0], effect[1]);
                }
                reply(exchange, 200, xml(0, tracker.commands.get(command) + ": выполнено", ""));
                return;
            }

            case "/xena12/":
                for (Map.Entry<String, String> s : tracker.sensors.entrySet()) {
                    out.append(out.length() == 0 ? "" : ",").append("{\"sensor\":").append(json(s.getKey()))
                            .append(",\"cur\":").append(json(s.getValue())).append("}");
                }
                reply(exchange, 200, "{\"root\":{\"errorcode\":0,\"message\":\"OK\",\"info\":{\"data\":{\"value\":["
                        + out + "]}}}}");
                return;

            default:
                reply(exchange, 404, "Not found");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Text of the first element with this name in the request body */
    private static String find(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String xml(int code, String message, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + element("errorcode", String.valueOf(code))
                + element("message", message) + content + "</root>";
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">";
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
