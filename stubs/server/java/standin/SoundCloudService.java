// Stand-in for SoundCloud (soundcloud.com/connect and api.soundcloud.com): playlists with their tracks and the tracks'
// audio, kept in data/soundcloud/soundcloud.json for the client ids listed there; the sign-in page (signing in the
// account kept there at once) gives a code, oauth2/token trades it, or a refresh token, for tokens, and
// me/favorites/{track} adds a favourite to the account of the token.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundCloudService implements HttpHandler {
    private static final Pattern PLAYLIST = Pattern.compile("/soundcloud/playlists/([^/]+)");
    private static final Pattern STREAM = Pattern.compile("/soundcloud/tracks/([^/]+)/stream");
    private static final Pattern FAVORITE = Pattern.compile("/soundcloud/me/favorites/([^/]+)");

    public final StandInServer _server;
    /** clients (client id: secret), account, playlists (permalink: track ids), tracks */
    public final JsonObject _soundCloud;
    /** What was asked of it, one "METHOD path" a request */
    public final List<String> _received = new ArrayList<>();

    public SoundCloudService(StandInServer server) throws IOException {
        _server = server;
        _soundCloud = JsonParser.parseString(server.readData("soundcloud/soundcloud.json")).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (_received) {
            _received.add(exchange.getRequestMethod() + " " + path);
        }
        Map<String, String> params = FacebookService.parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject clients = _soundCloud.getAsJsonObject("clients");
        String account = _soundCloud.getAsJsonObject("account").get("username").getAsString();
        Matcher playlist = PLAYLIST.matcher(path);
        Matcher stream = STREAM.matcher(path);
        Matcher favorite = FAVORITE.matcher(path);

        if ("/soundcloud/connect".equals(path)) {
            String clientId = params.get("client_id");
            String redirect = params.get("redirect_uri");
            if (clientId == null || !clients.has(clientId) || redirect == null || !"code".equals(params.get("response_type"))) {
                sendError(exchange, 401, "invalid_client");
                return;
            }
            // No state parameter is passed back on this redirect, unlike SoundCloud, which returns
            // the state it was given.
            exchange.getResponseHeaders().set("Location", redirect + "?code=" + hash("code", clientId, account));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if ("/soundcloud/oauth2/token".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            params.putAll(FacebookService.parseBody(exchange));
            String clientId = params.get("client_id");
            if (clientId == null || !clients.has(clientId)
                    || !clients.get(clientId).getAsString().equals(params.get("client_secret"))) {
                sendError(exchange, 401, "invalid_client");
                return;
            }
            // Codes and tokens here are fixed hashes of kind, client id and account, so a code can
            // be traded any number of times and no token ever expires, whereas SoundCloud issues
            // fresh ones.
            boolean granted = "authorization_code".equals(params.get("grant_type"))
                    ? hash("code", clientId, account).equals(params.get("code"))
                    : "refresh_token".equals(params.get("grant_type"))
                    && hash("refresh", clientId, account).equals(params.get("refresh_token"));
            if (!granted) {
                sendError(exchange, 401, "invalid_grant");
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("access_token", hash("access", clientId, account));
            token.addProperty("expires_in", 3600);
            token.addProperty("scope", "*");
            token.addProperty("refresh_token", hash("refresh", clientId, account));
            StandInServer.send(exchange, 200, "application/json", token.toString());
        } else if (favorite.matches() && "PUT".equals(exchange.getRequestMethod())) {
            // The token is read only from the oauth_token query parameter; an Authorization
            // header, which SoundCloud's API accepts, is not looked at.
            if (!isAccessToken(params.get("oauth_token"), account)) {
                sendError(exchange, 401, "invalid_token");
                return;
            }
            JsonObject track = track(favorite.group(1));
            if (track == null) {
                sendError(exchange, 404, "not_found");
                return;
            }
            JsonArray favorites = _soundCloud.getAsJsonObject("account").getAsJsonArray("favorites");
            if (!favorites.contains(track.get("id"))) {
                favorites.add(track.get("id"));
                track.addProperty("favoritings_count", track.get("favoritings_count").getAsInt() + 1);
            }
            StandInServer.send(exchange, 200, "application/json", answerTrack(track).toString());
        } else if (playlist.matches() || stream.matches()) {
            if (params.get("client_id") == null || !clients.has(params.get("client_id"))) {
                sendError(exchange, 401, "invalid_client");
                return;
            }
            JsonObject playlists = _soundCloud.getAsJsonObject("playlists");
            if (playlist.matches() && playlists.has(playlist.group(1))) {
                JsonObject answer = new JsonObject();
                answer.addProperty("kind", "playlist");
                answer.addProperty("permalink", playlist.group(1));
                JsonArray tracks = new JsonArray();
                for (JsonElement id : playlists.getAsJsonArray(playlist.group(1))) {
                    tracks.add(answerTrack(track(id.getAsString())));
                }
                answer.add("tracks", tracks);
                StandInServer.send(exchange, 200, "application/json", answer.toString());
            } else if (stream.matches() && track(stream.group(1)) != null) {
                // Every track streams this same WAV file, where SoundCloud serves each track's own
                // audio.
                byte[] audio = Files.readAllBytes(new File(_server._dataDir, "soundcloud/track.wav").toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            } else {
                sendError(exchange, 404, "not_found");
            }
        } else {
            sendError(exchange, 404, "not_found");
        }
    }

    public JsonObject track(String id) {
        for (JsonElement track : _soundCloud.getAsJsonArray("tracks")) {
            if (track.getAsJsonObject().get("id").getAsString().equals(id)) {
                return track.getAsJsonObject();
            }
        }
        return null;
    }

    /** The kept track as the API gives it: a streamable track with the URL of its audio here */
    public JsonObject answerTrack(JsonObject track) {
        JsonObject answer = track.deepCopy();
        answer.addProperty("kind", "track");
        answer.addProperty("stream_url", _server.baseUrl() + "/soundcloud/tracks/" + track.get("id").getAsString() + "/stream");
        return answer;
    }

    private boolean isAccessToken(String token, String account) {
        for (String clientId : _soundCloud.getAsJsonObject("clients").keySet()) {
            if (hash("access", clientId, account).equals(token)) {
                return true;
            }
        }
        return false;
    }

    /** The code or token of that kind that the client gets for the account */
    public static String hash(String kind, String clientId, String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((kind + ":" + clientId + ":" + account).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(kind + "-");
            for (int i = 0; i < 12; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sendError(HttpExchange exchange, int code, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        StandInServer.send(exchange, code, "application/json", answer.toString());
    }
}
