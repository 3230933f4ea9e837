// Stand-in for an OAuth 2 / OpenID Connect sign-in server: the sign-in page (authorization code, PKCE), the token
// endpoint (code exchange and refresh, client authentication) and the end-session page, for the accounts it holds.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthService implements HttpHandler {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final StandInServer _server;
    /** The clients by id: secret, redirect_uris. */
    public final JsonObject _clients;
    /** The accounts: sub, username, password. */
    public final List<JsonObject> _accounts = new ArrayList<>();
    /** Codes handed to the sign-in page's redirect, not yet exchanged: the request they answer and the account. */
    public final Map<String, Map<String, String>> _codes = new HashMap<>();
    /** Live refresh tokens and access tokens, with the account's sub. */
    public final Map<String, String> _refreshTokens = new HashMap<>();
    public final Map<String, String> _accessTokens = new HashMap<>();
    /** The subs whose session was ended at the end-session page. */
    public final List<String> _signedOut = new ArrayList<>();

    public OAuthService(StandInServer server) throws IOException {
        _server = server;
        _clients = JsonParser.parseString(server.readData("oauth/clients.json")).getAsJsonObject();
        for (JsonElement account : JsonParser.parseString(server.readData("oauth/accounts.json")).getAsJsonArray()) {
            _accounts.add(account.getAsJsonObject());
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/oauth/".length());
        Map<String, String> query = TritonService.parse(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "authorize":
                authorize(exchange, query);
                return;
            case "token": {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                token(exchange, TritonService.parse(body));
                return;
            }
            case "logout": {
                // The id_token_hint is decoded without checking any signature or audience, where a
                // real OpenID Connect provider would validate it.
                String sub = subOfIdToken(query.get("id_token_hint"));
                if (sub != null) {
                    _refreshTokens.values().removeIf(sub::equals);
                    _accessTokens.values().removeIf(sub::equals);
                    _signedOut.add(sub);
                }
                String back = query.get("post_logout_redirect_uri");
                if (back == null) {
                    StandInServer.send(exchange, 200, "text/html", "<html><body>You are signed out.</body></html>");
                    return;
                }
                // Any post_logout_redirect_uri is followed without matching it to the client's
                // registered ones, and no state is passed back, though OpenID Connect RP-Initiated
                // Logout asks for both.
                exchange.getResponseHeaders().set("Location", back);
                StandInServer.send(exchange, 302, "text/html", "");
                return;
            }
            default:
                StandInServer.send(exchange, 404, "application/json", "{\"error\": \"not found\"}");
        }
    }

    /** The sign-in page: the form, then the redirect with a code once the username and password hold. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject client = _clients.has(String.valueOf(query.get("client_id")))
                ? _clients.getAsJsonObject(query.get("client_id")) : null;
        String redirect = query.get("redirect_uri");
        // A known client and redirect with an unsupported response_type still gets this error page
        // here, whereas RFC 6749 redirects back with error=unsupported_response_type.
        if (client == null || redirect == null || !client.get("redirect_uris").toString().contains("\"" + redirect + "\"")
                || !"code".equals(query.get("response_type"))) {
            StandInServer.send(exchange, 400, "text/html", "<html><body>Unknown client or redirect</body></html>");
            return;
        }
        String username = query.get("username");
        String message = null;
        if (username != null) {
            JsonObject account = null;
            for (JsonObject candidate : _accounts) {
                if (candidate.get("username").getAsString().equalsIgnoreCase(username)) {
                    account = candidate;
                }
            }
            if (username.isEmpty() || query.get("password") == null || query.get("password").isEmpty()) {
                message = "Enter your username and password.";
            } else if (account == null || !account.get("password").getAsString().equals(query.get("password"))) {
                message = "Wrong username or password.";
            } else {
                String code = token();
                Map<String, String> grant = new HashMap<>(query);
                grant.put("sub", account.get("sub").getAsString());
                // The code stays valid until it is exchanged, with no time limit, whereas RFC 6749
                // recommends a code lifetime of at most ten minutes.
                _codes.put(code, grant);
                exchange.getResponseHeaders().set("Location", redirect + "?code=" + code
                        + (query.get("state") != null ? "&state=" + encode(query.get("state")) : ""));
                StandInServer.send(exchange, 302, "text/html", "");
                return;
            }
        }
        StringBuilder form = new StringBuilder("<html><body><h1>Sign in</h1>");
        if (message != null) {
            form.append("<p class=\"error\">").append(message).append("</p>");
        }
        form.append("<form method=\"get\" action=\"authorize\">");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!"username".equals(entry.getKey()) && !"password".equals(entry.getKey())) {
                form.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"")
                        .append(entry.getValue().replace("\"", "&quot;")).append("\">");
            }
        }
        form.append("<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<button>Sign in</button></form></body></html>");
        StandInServer.send(exchange, 200, "text/html", form.toString());
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        JsonObject client = clientId != null && _clients.has(clientId) ? _clients.getAsJsonObject(clientId) : null;
        if (client == null) {
            tokenError(exchange, 401, "invalid_client", "Unknown client");
            return;
        }
        if (client.has("secret")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (clientId + ":" + client.get("secret").getAsString()).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                tokenError(exchange, 401, "invalid_client", "Client authentication failed");
                return;
            }
        }
        String sub;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Map<String, String> grant = _codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !clientId.equals(grant.get("client_id"))
                    || !grant.get("redirect_uri").equals(form.get("redirect_uri"))) {
                tokenError(exchange, 400, "invalid_grant", "The code is invalid or was used");
                return;
            }
            // The challenge is always checked as S256 and code_challenge_method is never read,
            // though under RFC 7636 a missing method means plain.
            if (grant.get("code_challenge") != null
                    && !grant.get("code_challenge").equals(s256(String.valueOf(form.get("code_verifier"))))) {
                tokenError(exchange, 400, "invalid_grant", "PKCE verification failed");
                return;
            }
            sub = grant.get("sub");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // The refresh token is not checked against the authenticated client, which RFC 6749
            // requires, and the same token stays usable after each refresh.
            sub = _refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (sub == null) {
                tokenError(exchange, 400, "invalid_grant", "The refresh token is invalid or was revoked");
                return;
            }
        } else {
            tokenError(exchange, 400, "unsupported_grant_type", form.get("grant_type"));
            return;
        }
        String accessToken = token();
        _accessTokens.put(accessToken, sub);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        // Despite the hour given here, _accessTokens keeps each token until sign-out at the
        // end-session page, and nothing removes it when the hour is up.
        answer.addProperty("expires_in", 3600);
        if ("authorization_code".equals(form.get("grant_type"))) {
            String refreshToken = token();
            _refreshTokens.put(refreshToken, sub);
            answer.addProperty("refresh_token", refreshToken);
            JsonObject claims = new JsonObject();
            claims.addProperty("sub", sub);
            claims.addProperty("aud", clientId);
            // The ID token is unsigned (alg none) and carries only sub and aud, while OpenID
            // Connect Core also requires iss, exp and iat.
            answer.addProperty("id_token", base64Url("{\"alg\":\"none\"}") + "." + base64Url(claims.toString()) + ".");
        }
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static String subOfIdToken(String idToken) {
        String[] parts = idToken != null ? idToken.split("\\.") : new String[0];
        if (parts.length < 2) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("sub").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void tokenError(HttpExchange exchange, int code, String error, String description)
            throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        StandInServer.send(exchange, code, "application/json", answer.toString());
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
