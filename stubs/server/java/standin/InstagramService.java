// Stand-in for Instagram's API v1 (api.instagram.com): user search, a user's recent media and a tag's recent media,
// from the users and media kept in data/instagram/instagram.json, to an access token or client id listed there.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramService implements HttpHandler {
    private static final Pattern USER_MEDIA = Pattern.compile("/instagram/v1/users/([^/]+)/media/recent");
    private static final Pattern TAG_MEDIA = Pattern.compile("/instagram/v1/tags/([^/]+)/media/recent");

    public final StandInServer _server;
    /** tokens, client_ids, users (username: user), media (newest first) */
    public final JsonObject _instagram;

    public InstagramService(StandInServer server) throws IOException {
        _server = server;
        _instagram = JsonParser.parseString(server.readData("instagram/instagram.json")).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any path under images/ gets the same PNG here, whereas Instagram's CDN serves each
        // picture at its own address.
        if (path.startsWith("/instagram/images/")) {
            // the pictures of the media and users, as Instagram's CDN serves them
            byte[] png = Files.readAllBytes(new java.io.File(_server._dataDir, "instagram/image.png").toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        Map<String, String> params = FacebookService.parseQuery(exchange.getRequestURI().getRawQuery());
        if (!isAllowed(params)) {
            sendError(exchange, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
            return;
        }
        JsonArray data = new JsonArray();
        Matcher userMedia = USER_MEDIA.matcher(path);
        Matcher tagMedia = TAG_MEDIA.matcher(path);
        if ("/instagram/v1/users/search".equals(path)) {
            String query = params.getOrDefault("q", "").toLowerCase(Locale.US);
            for (Map.Entry<String, JsonElement> user : _instagram.getAsJsonObject("users").entrySet()) {
                if (!query.isEmpty() && user.getKey().toLowerCase(Locale.US).contains(query)) {
                    data.add(user(user.getKey()));
                }
            }
        } else if (userMedia.matches() || tagMedia.matches()) {
            String username = null;
            for (Map.Entry<String, JsonElement> user : _instagram.getAsJsonObject("users").entrySet()) {
                if (userMedia.matches() && user.getValue().getAsJsonObject().get("id").getAsString().equals(userMedia.group(1))) {
                    username = user.getKey();
                }
            }
            if (userMedia.matches() && username == null) {
                sendError(exchange, 400, "APINotFoundError", "this user does not exist");
                return;
            }
            // Every matching item goes into one answer, with no pagination object, and the count,
            // max_id and min_id parameters are not read, unlike Instagram's API v1, which paged
            // recent media.
            for (JsonElement element : _instagram.getAsJsonArray("media")) {
                JsonObject item = element.getAsJsonObject();
                boolean matches = userMedia.matches() ? item.get("user").getAsString().equals(username)
                        : item.getAsJsonArray("tags").contains(new JsonPrimitive(tagMedia.group(1)));
                if (matches) {
                    JsonObject media = item.deepCopy();
                    media.add("user", user(item.get("user").getAsString()));
                    data.add(media);
                }
            }
        } else {
            sendError(exchange, 404, "APINotFoundError", "invalid endpoint");
            return;
        }
        JsonObject answer = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        answer.add("meta", meta);
        answer.add("data", data);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** A request is answered with a listed access token, or without one with a listed client id */
    public boolean isAllowed(Map<String, String> params) {
        String token = params.get("access_token");
        if (token != null) {
            return _instagram.getAsJsonArray("tokens").contains(new JsonPrimitive(token));
        }
        String clientId = params.get("client_id");
        return clientId != null && _instagram.getAsJsonArray("client_ids").contains(new JsonPrimitive(clientId));
    }

    public JsonObject user(String username) {
        JsonObject user = _instagram.getAsJsonObject("users").getAsJsonObject(username).deepCopy();
        user.addProperty("username", username);
        return user;
    }

    static void sendError(HttpExchange exchange, int code, String type, String message) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("error_type", type);
        meta.addProperty("error_message", message);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        StandInServer.send(exchange, code, "application/json", answer.toString());
    }
}
