// Stand-in for the maker's push hub (Jacapush): under /push/api/push/ it registers devices, serves the topics of an
// app's package (data/push/topics/<package>.json) with each device's subscriptions, stores subscription changes and
// records message events, for requests carrying an app key of data/push/apps.properties; /push/media/ serves the
// messages' images (data/push/media).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushService implements HttpHandler {
    private static final Pattern TOPICS_PATH = Pattern.compile("/push/api/push/topics/([^/]+)/([^/]+)");
    private static final Pattern MEDIA_PATH = Pattern.compile("/push/media/([\\w.-]+\\.png)");

    public final StandInServer _server;
    /** The app keys this hub knows, with their packages */
    public final Properties _apps = new Properties();
    /** The registered devices by device id: their registration as sent */
    public final Map<String, JsonObject> _devices = new ConcurrentHashMap<>();
    /** Each device's subscriptions: topic id to subscribed */
    public final Map<String, Map<String, Boolean>> _subscriptions = new ConcurrentHashMap<>();
    /** The message events as received, in order */
    public final List<JsonObject> _events = Collections.synchronizedList(new ArrayList<>());

    public PushService(StandInServer server) throws IOException {
        _server = server;
        try (InputStream in = new FileInputStream(new File(server._dataDir, "push/apps.properties"))) {
            _apps.load(in);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher media = MEDIA_PATH.matcher(path);
        if (media.matches()) {
            File image = new File(_server._dataDir, "push/media/" + media.group(1));
            byte[] bytes = image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(image.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        String appPackage = _apps.getProperty(String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Key")));
        if (appPackage == null) {
            StandInServer.send(exchange, 401, "application/json", "{\"success\": false, \"message\": \"unknown app key\"}");
            return;
        }
        Matcher topics = TOPICS_PATH.matcher(path);
        if (topics.matches() && "GET".equals(exchange.getRequestMethod())) {
            if (!topics.group(1).equals(appPackage)) {
                StandInServer.send(exchange, 403, "application/json", "{\"success\": false, \"message\": \"not this app\"}");
                return;
            }
            StandInServer.send(exchange, 200, "application/json", topics(appPackage, topics.group(2)).toString());
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 404, "application/json", "{\"success\": false, \"message\": \"not found\"}");
            return;
        }
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"success\": false, \"message\": \"bad body\"}");
            return;
        }
        String message;
        switch (path) {
            case "/push/api/push/registerDevice":
                message = register(appPackage, body);
                break;
            case "/push/api/push/subscribe":
                message = subscribe(body);
                break;
            case "/push/api/push/event":
                message = event(body);
                break;
            default:
                StandInServer.send(exchange, 404, "application/json", "{\"success\": false, \"message\": \"not found\"}");
                return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", message == null);
        answer.addProperty("message", message == null ? "ok" : message);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** Registers the device for the key's app; why it is refused, or null. */
    public String register(String appPackage, JsonObject registration) {
        if (!appPackage.equals(string(registration, "app_id"))) {
            return "app_id is not the key's app";
        }
        if (string(registration, "token") == null || string(registration, "device_id") == null) {
            return "token and device_id required";
        }
        _devices.put(string(registration, "device_id"), registration);
        return null;
    }

    /** The app's topics, each with whether the device subscribes to it (the topic's default until it chose). */
    public JsonObject topics(String appPackage, String deviceId) throws IOException {
        Map<String, Boolean> chosen = _subscriptions.getOrDefault(deviceId, Collections.emptyMap());
        JsonArray topics = new JsonArray();
        if (_devices.containsKey(deviceId) && new File(_server._dataDir, "push/topics/" + appPackage + ".json").isFile()) {
            for (JsonElement element : JsonParser.parseString(_server.readData("push/topics/" + appPackage + ".json")).getAsJsonArray()) {
                JsonObject topic = element.getAsJsonObject().deepCopy();
                boolean subscribed = chosen.getOrDefault(string(topic, "topic_id"), topic.get("default").getAsBoolean());
                topic.remove("default");
                topic.addProperty("subscribed", subscribed);
                topics.add(topic);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("topics", topics);
        return answer;
    }

    /** Stores the registered device's subscription changes; why they are refused, or null. */
    public String subscribe(JsonObject update) {
        String deviceId = string(update, "device_id");
        if (deviceId == null || !_devices.containsKey(deviceId)) {
            return "unknown device";
        }
        Map<String, Boolean> changes = new HashMap<>();
        for (JsonElement element : update.getAsJsonArray("subscriptions")) {
            changes.put(string(element.getAsJsonObject(), "topic_id"), element.getAsJsonObject().get("subscribed").getAsBoolean());
        }
        _subscriptions.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>()).putAll(changes);
        return null;
    }

    /** Records a registered device's Received or Clicked event; why it is refused, or null. */
    public String event(JsonObject event) {
        if (!_devices.containsKey(String.valueOf(string(event, "device_id")))) {
            return "unknown device";
        }
        String type = string(event, "event");
        if (!"Received".equals(type) && !"Clicked".equals(type) || string(event, "message_id") == null) {
            return "bad event";
        }
        _events.add(event);
        return null;
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
