// Stand-in for Gigya's accounts REST API and its socialize.login page: signed POST calls (HMAC-SHA1 of the site's
// secret) that log in, register, reset passwords and finish social registrations against the accounts it holds.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers Gigya-style REST calls under /gigya/ against sites, accounts and social identities read
 * from data files, and keeps every change in memory only. Each call other than socialize.login
 * must pass checkSignature before its method runs. A registration waits in _pending under its
 * regToken, which comes from initRegistration or from a social sign-in, until register or
 * finalizeRegistration turns it into an account.
 */
public class GigyaService implements HttpHandler {
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;

    public final StandInServer _server;
    /** The sites by api key: their Base64 secret. */
    public final JsonObject _sites;
    /** The accounts (UID, email, password, social: [provider ids], profile); registration adds to them. */
    public final List<JsonObject> _accounts = new ArrayList<>();
    /** The social identities by provider: id and the profile the provider gives. */
    public final JsonObject _social;
    /** The registrations under way by regToken: the profile so far and the social identity, if any. */
    public final Map<String, JsonObject> _pending = new HashMap<>();
    /** The login ids that were sent a password reset. */
    public final List<String> _resetsSent = new ArrayList<>();

    public GigyaService(StandInServer server) throws IOException {
        _server = server;
        _sites = JsonParser.parseString(server.readData("gigya/sites.json")).getAsJsonObject();
        _social = JsonParser.parseString(server.readData("gigya/social.json")).getAsJsonObject();
        for (JsonElement account : JsonParser.parseString(server.readData("gigya/accounts.json")).getAsJsonArray()) {
            _accounts.add(account.getAsJsonObject());
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/gigya/".length());
        if ("socialize.login".equals(method)) {
            socialLogin(exchange, TritonService.parse(exchange.getRequestURI().getRawQuery()));
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = TritonService.parse(body);
        String refusal = checkSignature(exchange, params);
        if (refusal != null) {
            error(exchange, 403003, "Invalid request signature", refusal);
            return;
        }
        JsonObject answer = new JsonObject();
        switch (method) {
            case "accounts.login": {
                JsonObject account = account("email", params.get("loginID"));
                if (account == null || !account.has("password")
                        || !account.get("password").getAsString().equals(params.get("password"))) {
                    error(exchange, 403042, "Invalid LoginID", "invalid loginID or password");
                    return;
                }
                answer.addProperty("UID", account.get("UID").getAsString());
                answer.add("profile", account.get("profile"));
                break;
            }
            case "accounts.initRegistration": {
                String regToken = "reg" + TritonService.md5(params.get("nonce")).substring(0, 16);
                JsonObject pending = new JsonObject();
                pending.add("profile", new JsonObject());
                _pending.put(regToken, pending);
                answer.addProperty("regToken", regToken);
                break;
            }
            case "accounts.register": {
                JsonObject pending = _pending.get(params.get("regToken"));
                String email = params.get("email");
                if (pending == null) {
                    error(exchange, 400006, "Invalid parameter value", "Invalid regToken");
                    return;
                }
                if (email == null || email.isEmpty() || params.get("password") == null
                        || params.get("password").length() < 6) {
                    error(exchange, 400009, "Validation error", "email and a password of 6 characters are required");
                    return;
                }
                if (account("email", email) != null) {
                    error(exchange, 400003, "Unique identifier exists", "email already exists");
                    return;
                }
                _pending.remove(params.get("regToken"));
                JsonObject account = create(email, params.get("password"),
                        JsonParser.parseString(params.get("profile")).getAsJsonObject(), null);
                answer.addProperty("UID", account.get("UID").getAsString());
                answer.add("profile", account.get("profile"));
                break;
            }
            case "accounts.getAccountInfo": {
                JsonObject account = account("UID", params.get("UID"));
                JsonObject pending = _pending.get(params.get("regToken"));
                if (account != null) {
                    answer.addProperty("UID", account.get("UID").getAsString());
                    answer.add("profile", account.get("profile"));
                } else if (pending != null) {
                    answer.add("profile", pending.get("profile"));
                } else {
                    error(exchange, 403005, "Unauthorized user", "unknown UID or regToken");
                    return;
                }
                break;
            }
            case "accounts.setAccountInfo": {
                JsonObject pending = _pending.get(params.get("regToken"));
                if (pending == null) {
                    error(exchange, 400006, "Invalid parameter value", "Invalid regToken");
                    return;
                }
                JsonObject profile = pending.getAsJsonObject("profile");
                for (Map.Entry<String, JsonElement> entry
                        : JsonParser.parseString(params.get("profile")).getAsJsonObject().entrySet()) {
                    profile.add(entry.getKey(), entry.getValue());
                }
                break;
            }
            case "accounts.finalizeRegistration": {
                JsonObject pending = _pending.get(params.get("regToken"));
                if (pending == null) {
                    error(exchange, 400006, "Invalid parameter value", "Invalid regToken");
                    return;
                }
                JsonObject profile = pending.getAsJsonObject("profile");
                // The required fields are fixed here to zip and birthYear, whereas Gigya takes
                // them from the site's registration schema.
                if (!profile.has("zip") || !profile.has("birthYear")) {
                    // Still missing what the site requires
                    error(exchange, 206001, "Account Pending Registration", "zip and birth date are required");
                    return;
                }
                _pending.remove(params.get("regToken"));
                JsonObject account = create(profile.get("email").getAsString(), null, profile,
                        pending.has("social") ? pending.get("social").getAsString() : null);
                answer.addProperty("UID", account.get("UID").getAsString());
                answer.add("profile", account.get("profile"));
                break;
            }
            case "accounts.resetPassword": {
                if (account("email", params.get("loginID")) == null) {
                    error(exchange, 403047, "Login identifier does not exist", "No account uses " + params.get("loginID"));
                    return;
                }
                // Only records the login id; unlike Gigya, which emails the user a reset link,
                // this stub sends nothing.
                _resetsSent.add(params.get("loginID"));
                break;
            }
            default:
                error(exchange, 400096, "Not supported", "unknown method " + method);
                return;
        }
        answer.addProperty("errorCode", 0);
        answer.addProperty("statusCode", 200);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    /**
     * The provider's sign-in page: without a user it lists the provider's accounts to pick from; with one it
     * redirects to the app with the account's UID and its signature, or with a regToken when the account still needs
     * registering.
     */
    private void socialLogin(HttpExchange exchange, Map<String, String> query) throws IOException {
        String provider = query.get("x_provider");
        String redirect = query.get("redirect_uri");
        if (!_sites.has(String.valueOf(query.get("client_id"))) || !_social.has(String.valueOf(provider))
                || redirect == null) {
            StandInServer.send(exchange, 400, "text/html", "<html><body>Unknown site or provider</body></html>");
            return;
        }
        String user = query.get("user");
        JsonObject identity = null;
        // Unlike Gigya, which sends the user on to the provider's own sign-in, this stub serves
        // its own page that lists the provider's identities from social.json.
        StringBuilder page = new StringBuilder("<html><body><h1>Sign in with " + provider + "</h1>");
        for (JsonElement element : _social.getAsJsonArray(provider)) {
            String id = element.getAsJsonObject().get("id").getAsString();
            if (id.equals(user)) {
                identity = element.getAsJsonObject();
            }
            page.append("<a href=\"").append(exchange.getRequestURI()).append("&amp;user=").append(id).append("\">")
                    .append(element.getAsJsonObject().getAsJsonObject("profile").get("email").getAsString())
                    .append("</a><br>");
        }
        if (identity == null) {
            StandInServer.send(exchange, 200, "text/html", page.append("</body></html>").toString());
            return;
        }
        String socialId = provider + ":" + user;
        JsonObject account = null;
        for (JsonObject candidate : _accounts) {
            if (candidate.has("social") && candidate.get("social").getAsString().equals(socialId)) {
                account = candidate;
            }
        }
        String location;
        if (account != null) {
            String uid = account.get("UID").getAsString();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            location = redirect + "?UID=" + encode(uid) + "&signatureTimestamp=" + timestamp + "&UIDSignature="
                    + encode(hmac(_sites.getAsJsonObject(query.get("client_id")).get("secret").getAsString(),
                    timestamp + "_" + uid));
        } else {
            String regToken = "reg" + TritonService.md5(socialId + System.nanoTime()).substring(0, 16);
            JsonObject pending = new JsonObject();
            pending.add("profile", identity.getAsJsonObject("profile").deepCopy());
            pending.addProperty("social", socialId);
            _pending.put(regToken, pending);
            location = redirect + "?errorCode=206001&regToken=" + regToken;
        }
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.send(exchange, 302, "text/html", "");
    }

    /** Why the call's signature is refused, or null when it holds (the site's secret or a user key's). */
    private String checkSignature(HttpExchange exchange, Map<String, String> params) {
        JsonObject site = params.get("apiKey") != null && _sites.has(params.get("apiKey"))
                ? _sites.getAsJsonObject(params.get("apiKey")) : null;
        if (site == null) {
            return "unknown apiKey";
        }
        String secret = site.get("secret").getAsString();
        if (params.get("userKey") != null) {
            JsonObject userKeys = site.getAsJsonObject("user_keys");
            if (userKeys == null || !userKeys.has(params.get("userKey"))) {
                return "unknown userKey";
            }
            secret = userKeys.get(params.get("userKey")).getAsString();
        }
        try {
            if (Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(params.get("timestamp")))
                    > MAX_CLOCK_SKEW_SECONDS) {
                return "stale timestamp";
            }
        } catch (NumberFormatException e) {
            return "bad timestamp";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!"sig".equals(entry.getKey())) {
                query.append(query.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                        .append(encode(entry.getValue()));
            }
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase()
                + exchange.getRequestURI().getRawPath();
        String base = "POST&" + encode(url) + "&" + encode(query.toString());
        return hmac(secret, base).equals(params.get("sig")) ? null : "bad signature";
    }

    /** Base64(HMAC-SHA1(Base64-decoded secret, text)): Gigya's signature of calls and of the UIDs it hands over. */
    private static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject create(String email, String password, JsonObject profile, String social) {
        JsonObject account = new JsonObject();
        // The UID comes from the MD5 of the email, so the same email always gives the same UID,
        // unlike the UIDs that Gigya generates.
        account.addProperty("UID", "_gid_" + TritonService.md5(email).substring(0, 12));
        account.addProperty("email", email);
        if (password != null) {
            account.addProperty("password", password);
        }
        if (social != null) {
            account.addProperty("social", social);
        }
        profile.addProperty("email", email);
        account.add("profile", profile);
        _accounts.add(account);
        return account;
    }

    private JsonObject account(String field, String value) {
        for (JsonObject account : _accounts) {
            if (value != null && account.has(field) && account.get(field).getAsString().equalsIgnoreCase(value)) {
                return account;
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int errorCode, String message, String details)
            throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("errorMessage", message);
        answer.addProperty("errorDetails", details);
        answer.addProperty("statusCode", errorCode == 206001 ? 200 : 400);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
