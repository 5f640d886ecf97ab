// Stand-in for the app's backend: its realtime socket.io server (app/listener/RealtimeEventManager),
// served by netty-socketio, whose 1.7 line speaks Engine.IO 3 as socket.io-client 1.0.0 does.
package stubs.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A socket joins its user's room once it sends "authenticate" with the JWT of a live session;
 * events from sockets that have not are dropped. The HTTP side reaches a user's sockets
 * through emit.
 */
public class Realtime {

    private final Backend backend;
    private SocketIOServer server;
    private String url;
    private final Map<String, BiConsumer<Accounts.Account, Object>> handlers = new LinkedHashMap<>();

    Realtime(Backend backend) {
        this.backend = backend;
    }

    void start() {
        // a restart keeps the port the app was given
        int port = url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        if (port == 0) try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        listenAll();
        server.start();
        url = "http://127.0.0.1:" + port;
    }

    /**
     * Serves on the old realtime server, whose address the app keeps, in its place: its clients
     * are dropped and sign in again here.
     */
    void takeOver(Realtime old) {
        server = old.server;
        url = old.url;
        old.server = null;
        for (String event : new String[] {"authenticate", "subscribe", "unsubscribe"}) {
            server.removeAllListeners(event);
        }
        old.handlers.keySet().forEach(server::removeAllListeners);
        server.getAllClients().forEach(com.corundumstudio.socketio.SocketIOClient::disconnect);
        listenAll();
    }

    private void listenAll() {
        server.addEventListener("authenticate", Map.class, (client, data, ack) -> {
            Accounts.Account account;
            synchronized (backend) {
                account = backend.accounts.byJwt(data == null ? null : (String) data.get("token"));
            }
            if (account == null) {
                client.sendEvent("unauthorized", plain(message("Invalid token")));
                client.disconnect();
                return;
            }
            client.set("user", account.id);
            client.joinRoom(room(account.id));
            client.sendEvent("authenticated", true);
            if (account.isProvider()) {
                // the availability the server holds; the app re-subscribes to match it
                JsonObject users = new JsonObject();
                synchronized (backend) {
                    users.add(String.valueOf(account.id), backend.accounts.view(account));
                }
                client.sendEvent("subscription_succeeded", plain(users));
            }
        });
        handlers.forEach(this::listen);
        on("subscribe", (account, data) -> {
            account.online = true;
            emit(account.id, "subscribed");
        });
        on("unsubscribe", (account, data) -> {
            account.online = false;
            emit(account.id, "unsubscribed");
        });
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    String url() {
        return url;
    }

    /** Handles an event of an authenticated socket, under the backend's lock (kept across restarts). */
    public void on(String event, BiConsumer<Accounts.Account, Object> handler) {
        if (server == null) {
            handlers.put(event, handler);
        } else {
            listen(event, handler);
        }
    }

    private void listen(String event, BiConsumer<Accounts.Account, Object> handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            Long id = client.get("user");
            if (id == null) {
                return;
            }
            synchronized (backend) {
                Accounts.Account account = backend.accounts.byId(id);
                if (account != null) {
                    handler.accept(account, data);
                }
            }
        });
    }

    /** Sends an event to every socket of the user (none once stopped); JSON arguments arrive as JSON objects. */
    public void emit(long userId, String event, Object... args) {
        SocketIOServer to = server;
        if (to == null) {
            return;
        }
        Object[] data = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            data[i] = args[i] instanceof JsonElement ? plain((JsonElement) args[i]) : args[i];
        }
        to.getRoomOperations(room(userId)).sendEvent(event, data);
    }

    private static String room(long userId) {
        return "user:" + userId;
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    /** Gson's tree as maps, lists and values, which the server's JSON writer takes. */
    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
                map.put(member.getKey(), plain(member.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(plain(item));
            }
            return list;
        }
        if (e.isJsonNull()) {
            return null;
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            Number n = e.getAsNumber();
            double d = n.doubleValue();
            return d == Math.rint(d) && !e.getAsString().contains(".") ? (Object) n.longValue() : (Object) d;
        }
        return e.getAsJsonPrimitive().isBoolean() ? (Object) e.getAsBoolean() : e.getAsString();
    }
}
