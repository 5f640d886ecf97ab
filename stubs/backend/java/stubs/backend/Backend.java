// Stand-in for the app's REST backend (app/api/ApiEndpoints): a small in-memory server on the
// JDK's HTTP server, with the realtime socket.io server beside it (Realtime). Tests point the app
// at it through the base-URL settings.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The route table maps a method and a path pattern ("/api/v5/{role}/patient_profiles/{id}.json")
 * to a handler; the first route that matches wins, so a fixed name goes before a {param} in the
 * same place. Each handler runs under the one lock that guards all state, the realtime side's
 * included. Answers are JSON; failures are {"message": ...} with their status, which is what the
 * app's ApiClient reads (401: the token is not accepted; 403 would mean two-factor sign-in).
 */
public class Backend {

    public interface Handler {
        Object handle(Call call);
    }

    /** A failed call: its HTTP status and the message the app shows. */
    public static class ApiError extends RuntimeException {
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public class Call {
        public final String method;
        public final Map<String, String> path = new LinkedHashMap<>();
        public final Map<String, List<String>> query = new LinkedHashMap<>();
        public final JsonObject body;
        /** The request body as sent; body is empty unless it was JSON. */
        public final byte[] raw;
        public final HttpExchange exchange;

        Call(HttpExchange exchange, byte[] bytes) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.raw = bytes;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            this.body = type != null && type.startsWith("multipart/") ? new JsonObject() : readBody(bytes);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String query(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        public List<String> queryAll(String name) {
            return query.getOrDefault(name, Collections.emptyList());
        }

        public int queryInt(String name, int fallback) {
            String value = query(name);
            try {
                return value == null ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new ApiError(400, name + " is not a number");
            }
        }

        public long pathId(String name) {
            try {
                return Long.parseLong(path.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found");
            }
        }

        /**
         * The signed-in account of user_token (query first, then body); its role must be the
         * path's role segment, where there is one.
         */
        public Accounts.Account user() {
            String token = query("user_token");
            if (token == null && body.has("user_token") && !body.get("user_token").isJsonNull()) {
                token = body.get("user_token").getAsString();
            }
            Accounts.Account account = accounts.byToken(token);
            if (account == null) {
                throw new ApiError(401, "You need to sign in or sign up before continuing.");
            }
            String role = path.get("role");
            if (role != null && !role.equals(account.role)) {
                throw new ApiError(401, "You are not authorized to access this page.");
            }
            return account;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+?)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    public final Gson gson = new Gson();
    public final ReferenceData reference = new ReferenceData(this);
    public final Accounts accounts = new Accounts(this);
    public final Realtime realtime = new Realtime(this);
    public final Directory directory = new Directory(this);
    public final Appointments appointments = new Appointments(this);
    public final Messages messages = new Messages(this);
    public final Payments payments = new Payments(this);
    public final Calls calls = new Calls(this);
    public final VideoCalls videoCalls = new VideoCalls(this);
    public final Profiles profiles = new Profiles(this);
    public final Vitals vitals = new Vitals(this);
    public final Uploads uploads = new Uploads(this);
    public final Settings settings = new Settings(this);
    public final Scheduling scheduling = new Scheduling(this);
    public final Reports reports = new Reports(this);
    public final Deliveries deliveries = new Deliveries(this);

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public Backend() {
        reference.register();
        accounts.register();
        directory.register();
        appointments.register();
        messages.register();
        payments.register();
        calls.register();
        videoCalls.register();
        profiles.register();
        vitals.register();
        uploads.register();
        settings.register();
        scheduling.register();
        reports.register();
        deliveries.register();
    }

    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    /**
     * Starts the HTTP side on 127.0.0.1 (port 0: a free one) and the realtime side on a port of
     * its own; returns the base URL of the REST API.
     */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        realtime.start();
        return baseUrl;
    }

    public synchronized void stop() {
        realtime.stop();
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * A new, empty backend on this one's servers, whose addresses the app keeps: it serves their
     * requests and events from now on, as a server restarted on a fresh database would.
     */
    public synchronized Backend renew() {
        Backend next = new Backend();
        next.server = server;
        next.executor = executor;
        next.baseUrl = baseUrl;
        server.removeContext("/");
        server.createContext("/", next::serve);
        next.realtime.takeOver(realtime);
        return next;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The URL the socket.io client connects to. */
    public String realtimeUrl() {
        return realtime.url();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        Object answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Route found = null;
            Matcher matcher = null;
            for (Route route : routes) {
                matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    found = route;
                    break;
                }
            }
            if (found == null) {
                throw new ApiError(404, "Not found");
            }
            Call call = new Call(exchange, raw);
            for (int i = 0; i < found.names.size(); i++) {
                call.path.put(found.names.get(i), decode(matcher.group(i + 1)));
            }
            synchronized (this) {
                answer = found.handler.handle(call);
            }
            status = 200;
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | ClassCastException | NumberFormatException e) {
            status = 400;
            answer = error("Bad request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error("Internal server error");
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : (answer instanceof JsonElement ? answer.toString() : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonObject readBody(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return json;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        System.out.println(backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        System.out.println(backend.realtimeUrl());
    }
}
