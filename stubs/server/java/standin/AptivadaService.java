// Stand-in for Aptivada's user API: sign-up, sign-in (oauth/token), password reset and user update for the accounts it
// holds, to callers with a known x-api-key; its access tokens are JWTs (HS256) that carry the user.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AptivadaService implements HttpHandler {

    public final StandInServer _server;
    /** The api keys by client id (account), and the secret the access tokens are signed with. */
    public final JsonObject _clients;
    /** The users (user_id, client_id, email, password, first_name, last_name, attributes); sign-up adds to them. */
    public final List<JsonObject> _users = new ArrayList<>();
    /** The addresses that were sent a password reset link. */
    public final List<String> _resetsSent = new ArrayList<>();

    public AptivadaService(StandInServer server) throws IOException {
        _server = server;
        _clients = JsonParser.parseString(server.readData("aptivada/clients.json")).getAsJsonObject();
        for (JsonElement user : JsonParser.parseString(server.readData("aptivada/users.json")).getAsJsonArray()) {
            _users.add(user.getAsJsonObject());
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/aptivada/".length());
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            failed(exchange, 400, "The request is not JSON.");
            return;
        }
        String clientId = string(request, "client_id");
        JsonObject client = clientId != null && _clients.has(clientId) ? _clients.getAsJsonObject(clientId) : null;
        if (client == null || !client.get("api_key").getAsString().equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            failed(exchange, 403, "Forbidden");
            return;
        }
        switch (call) {
            case "signup": {
                JsonObject user = request.getAsJsonObject("user");
                String email = user != null ? string(user, "email") : null;
                if (email == null || string(user, "password") == null || string(user, "first_name") == null) {
                    failed(exchange, 200, "Email, password and name are required.");
                } else if (user(clientId, email) != null) {
                    failed(exchange, 200, "An account with the email " + email + " already exists.");
                } else {
                    user.addProperty("user_id", String.valueOf(50001 + _users.size()));
                    user.addProperty("client_id", clientId);
                    _users.add(user);
                    signedIn(exchange, client, user);
                }
                return;
            }
            case "oauth/token": {
                JsonObject user = user(clientId, string(request, "username"));
                if (user == null || !user.get("password").getAsString().equals(string(request, "password"))) {
                    failed(exchange, 200, "The email or password is incorrect.");
                } else {
                    signedIn(exchange, client, user);
                }
                return;
            }
            case "password_reset": {
                String email = string(request, "username");
                if (user(clientId, email) == null) {
                    failed(exchange, 200, "No account uses the email " + email + ".");
                } else {
                    _resetsSent.add(email);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("status", "success");
                    answer.addProperty("user", email);
                    StandInServer.send(exchange, 200, "application/json", answer.toString());
                }
                return;
            }
            case "userupdate": {
                JsonObject user = userOfToken(client, exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    failed(exchange, 401, "Invalid access token.");
                    return;
                }
                JsonObject attributes = user.has("attributes") && user.get("attributes").isJsonObject()
                        ? user.getAsJsonObject("attributes") : new JsonObject();
                if (request.has("attributes") && request.get("attributes").isJsonObject()) {
                    for (String key : request.getAsJsonObject("attributes").keySet()) {
                        attributes.add(key, request.getAsJsonObject("attributes").get(key));
                    }
                }
                user.add("attributes", attributes);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "success");
                answer.add("profile", publicUser(user));
                StandInServer.send(exchange, 200, "application/json", answer.toString());
                return;
            }
            default:
                failed(exchange, 404, "Unknown call " + call);
        }
    }

    private void signedIn(HttpExchange exchange, JsonObject client, JsonObject user) throws IOException {
        JsonObject payload = new JsonObject();
        payload.add("user", publicUser(user));
        payload.addProperty("iat", System.currentTimeMillis() / 1000L);
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add("user", publicUser(user));
        answer.addProperty("access_token", unsigned + "." + sign(client, unsigned));
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** The user a "Bearer <access token>" header was given for, or null when the token is not ours. */
    private JsonObject userOfToken(JsonObject client, String authorization) {
        String[] parts = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).split("\\.") : new String[0];
        if (parts.length != 3 || !sign(client, parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String id = payload.getAsJsonObject("user").get("user_id").getAsString();
        for (JsonObject user : _users) {
            if (user.get("user_id").getAsString().equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject user(String clientId, String email) {
        for (JsonObject user : _users) {
            if (email != null && user.get("email").getAsString().equalsIgnoreCase(email)
                    && user.get("client_id").getAsString().equals(clientId)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"user_id", "email", "first_name", "last_name"}) {
            shown.add(field, user.get(field));
        }
        return shown;
    }

    private static String sign(JsonObject client, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(client.get("token_secret").getAsString().getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() || element.getAsString().isEmpty() ? null : element.getAsString();
    }

    private static void failed(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "failed");
        answer.addProperty("message", message);
        StandInServer.send(exchange, code, "application/json", answer.toString());
    }
}
