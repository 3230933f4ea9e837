// Stand-in for Twitter's REST API v1.1 (api.twitter.com): app-only sign-in (POST oauth2/token with the consumer key and
// secret of an app in data/twitter/twitter.json) and, to the bearer tokens it gave, users' timelines and tweet search
// over the tweets kept there, with their entities (hashtags, mentions, links, media) found in the text.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers Twitter v1.1 requests from the kept JSON data. handle signs apps in with Basic
 * credentials checked by bearerFor, and accepts bearer tokens that isIssued recomputes for each
 * kept app. It builds timeline and search results through status, which fills users via user and
 * finds entities by scanning the text. Tokens are hashes of key and secret from token, so no state
 * is shared between calls.
 */
public class TwitterService implements HttpHandler {
    private static final Pattern ENTITY = Pattern.compile("(#\\w+)|(@\\w+)|(https?://\\S+)");

    public final StandInServer _server;
    /** apps (consumer key: secret), users (screen name: user), tweets */
    public final JsonObject _twitter;

    public TwitterService(StandInServer server) throws IOException {
        _server = server;
        _twitter = JsonParser.parseString(server.readData("twitter/twitter.json")).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/twitter".length());
        Map<String, String> params = FacebookService.parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/oauth2/token".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            params.putAll(FacebookService.parseBody(exchange));
            String token = bearerFor(exchange.getRequestHeaders().getFirst("Authorization"));
            if (token == null || !"client_credentials".equals(params.get("grant_type"))) {
                sendError(exchange, 403, 99, "Unable to verify your credentials");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("token_type", "bearer");
            answer.addProperty("access_token", token);
            StandInServer.send(exchange, 200, "application/json", answer.toString());
            return;
        }
        // Every profile image path gives back the same image file here, whereas Twitter serves
        // each user's own picture.
        if (path.matches("/\\w+/profile_image_\\w+\\.png")) {
            byte[] png = Files.readAllBytes(new java.io.File(_server._dataDir, "twitter/profile.png").toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        if (!path.startsWith("/1.1/")) {
            sendError(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        if (!isIssued(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendError(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        // The count is not capped here; Twitter limits it to 200 for timelines and 100 for search.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        JsonArray statuses = new JsonArray();
        if ("/1.1/statuses/user_timeline.json".equals(path)) {
            String screenName = params.getOrDefault("screen_name", "");
            if (!_twitter.getAsJsonObject("users").has(screenName)) {
                sendError(exchange, 404, 34, "Sorry, that page does not exist.");
                return;
            }
            // Tweets come out in the data file's order, not newest first as Twitter returns
            // timelines.
            for (JsonElement tweet : _twitter.getAsJsonArray("tweets")) {
                if (statuses.size() < count && screenName.equals(tweet.getAsJsonObject().get("user").getAsString())) {
                    statuses.add(status(tweet.getAsJsonObject()));
                }
            }
            StandInServer.send(exchange, 200, "application/json", statuses.toString());
        } else if ("/1.1/search/tweets.json".equals(path)) {
            String query = params.getOrDefault("q", "").toLowerCase(Locale.US);
            for (JsonElement tweet : _twitter.getAsJsonArray("tweets")) {
                String text = tweet.getAsJsonObject().get("text").getAsString().toLowerCase(Locale.US);
                // Search here is a case-insensitive substring match of the whole query against the
                // text, with no query operators. An empty query gives an empty result instead of
                // Twitter's error.
                if (statuses.size() < count && !query.isEmpty() && text.contains(query)) {
                    statuses.add(status(tweet.getAsJsonObject()));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("statuses", statuses);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("query", params.get("q"));
            metadata.addProperty("count", count);
            answer.add("search_metadata", metadata);
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        } else {
            sendError(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The bearer token of the app whose key and secret the Basic header holds, or null */
    public String bearerFor(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String key = URLDecoder.decode(credentials.substring(0, colon), StandardCharsets.UTF_8);
        String secret = URLDecoder.decode(credentials.substring(colon + 1), StandardCharsets.UTF_8);
        JsonObject apps = _twitter.getAsJsonObject("apps");
        return apps.has(key) && apps.get(key).getAsString().equals(secret) ? token(key, secret) : null;
    }

    public boolean isIssued(String authorization) {
        for (Map.Entry<String, JsonElement> app : _twitter.getAsJsonObject("apps").entrySet()) {
            if (("Bearer " + token(app.getKey(), app.getValue().getAsString())).equals(authorization)) {
                return true;
            }
        }
        return false;
    }

    static String token(String key, String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
            return "AAAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A v1.1 status of the kept tweet: its user, its time in Twitter's form, and the entities of its text */
    public JsonObject status(JsonObject tweet) {
        JsonObject status = new JsonObject();
        long id = tweet.get("id").getAsLong();
        status.addProperty("id", id);
        status.addProperty("id_str", Long.toString(id));
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            status.addProperty("created_at", out.format(in.parse(tweet.get("created_at").getAsString())));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        String text = tweet.get("text").getAsString();
        status.addProperty("text", text);
        status.add("user", user(tweet.get("user").getAsString()));
        status.add("in_reply_to_screen_name", tweet.get("in_reply_to"));
        status.addProperty("favorited", false);
        status.addProperty("retweeted", false);

        JsonObject entities = new JsonObject();
        JsonArray hashtags = new JsonArray();
        JsonArray mentions = new JsonArray();
        JsonArray urls = new JsonArray();
        JsonArray media = new JsonArray();
        JsonObject tweetMedia = tweet.getAsJsonObject("media");
        Matcher matcher = ENTITY.matcher(text);
        while (matcher.find()) {
            JsonObject entity = new JsonObject();
            JsonArray indices = new JsonArray();
            indices.add(text.codePointCount(0, matcher.start()));
            indices.add(text.codePointCount(0, matcher.end()));
            entity.add("indices", indices);
            if (matcher.group(1) != null) {
                entity.addProperty("text", matcher.group(1).substring(1));
                hashtags.add(entity);
            } else if (matcher.group(2) != null) {
                JsonObject user = user(matcher.group(2).substring(1));
                entity.add("screen_name", user.get("screen_name"));
                entity.add("name", user.get("name"));
                entity.add("id", user.get("id"));
                entity.add("id_str", user.get("id_str"));
                mentions.add(entity);
            } else {
                String url = matcher.group(3);
                entity.addProperty("url", url);
                boolean isMedia = tweetMedia != null && url.equals(tweetMedia.get("url").getAsString());
                String expanded = isMedia ? tweetMedia.get("expanded_url").getAsString()
                        : tweet.has("links") && tweet.getAsJsonObject("links").has(url)
                        ? tweet.getAsJsonObject("links").get(url).getAsString() : url;
                entity.addProperty("expanded_url", expanded);
                // display_url only drops the scheme here; Twitter also shortens long addresses
                // with an ellipsis.
                entity.addProperty("display_url", expanded.replaceFirst("^https?://", ""));
                if (isMedia) {
                    entity.addProperty("id", id * 10);
                    entity.addProperty("id_str", Long.toString(id * 10));
                    entity.add("media_url", tweetMedia.get("media_url"));
                    // media_url_https repeats media_url here, whereas Twitter gives an https
                    // address.
                    entity.add("media_url_https", tweetMedia.get("media_url"));
                    entity.addProperty("type", "photo");
                    // sizes is empty here; Twitter lists the photo's sizes.
                    entity.add("sizes", new JsonObject());
                    media.add(entity);
                } else {
                    urls.add(entity);
                }
            }
        }
        entities.add("hashtags", hashtags);
        entities.add("user_mentions", mentions);
        entities.add("urls", urls);
        if (media.size() > 0) {
            entities.add("media", media);
        }
        status.add("entities", entities);
        return status;
    }

    /** The kept user of that screen name; one not kept is a bare user of that name */
    public JsonObject user(String screenName) {
        JsonObject users = _twitter.getAsJsonObject("users");
        JsonObject user = new JsonObject();
        JsonObject kept = users.has(screenName) ? users.getAsJsonObject(screenName) : null;
        long id = kept != null ? kept.get("id").getAsLong() : Math.abs((long) screenName.hashCode());
        user.addProperty("id", id);
        user.addProperty("id_str", Long.toString(id));
        user.addProperty("screen_name", screenName);
        user.addProperty("name", kept != null ? kept.get("name").getAsString() : screenName);
        String image = _server.baseUrl() + "/twitter/" + screenName + "/profile_image_normal.png";
        user.addProperty("profile_image_url", image);
        user.addProperty("profile_image_url_https", image);
        return user;
    }

    static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        StandInServer.send(exchange, status, "application/json", answer.toString());
    }
}
