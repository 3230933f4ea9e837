// Stand-in for Triton Loyalty's member API (Subscriptions.svc): station info, member login, sign-up, Facebook lookup,
// password mail and the clubhouse's sign-in token, every call signed with the MD5 token of the station's secret.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TritonService implements HttpHandler {

    public final StandInServer _server;
    /** The stations by site id: partner, secret, site_name, login_domain. */
    public final JsonObject _stations;
    /** The members (member_id, site_id, email, password, facebook_id, zip, birth_date); sign-up adds to them. */
    public final List<JsonObject> _members = new ArrayList<>();
    /** The addresses the password was mailed to. */
    public final List<String> _passwordsSent = new ArrayList<>();
    /** The clubhouse sign-in tokens handed out, with their member. */
    public final Map<String, JsonObject> _authTokens = new HashMap<>();

    public TritonService(StandInServer server) throws IOException {
        _server = server;
        _stations = JsonParser.parseString(server.readData("triton/stations.json")).getAsJsonObject();
        for (JsonElement member : JsonParser.parseString(server.readData("triton/members.json")).getAsJsonArray()) {
            _members.add(member.getAsJsonObject());
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/triton/".length()).split("/");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        switch (path[0]) {
            case "GetStationInfo": {
                JsonObject station = signedStation(exchange, query.get("siteID"), query.get("partnerName"),
                        query.get("token"), query.get("siteID") + query.get("partnerName"));
                if (station != null) {
                    answer(exchange, 200, "GetStationInfo", "<siteName>" + xml(station.get("site_name").getAsString())
                            + "</siteName><LoginDomain>" + xml(station.get("login_domain").getAsString())
                            + "</LoginDomain>");
                }
                return;
            }
            case "VerifyMemberCredentials": {
                String email = query.get("username");
                String password = query.get("pw");
                if (signedStation(exchange, query.get("siteID"), query.get("partnerName"), query.get("token"),
                        email + password + query.get("siteID")) == null) {
                    return;
                }
                JsonObject member = member("email", email, query.get("siteID"));
                if (member == null || !member.get("password").getAsString().equals(password)) {
                    error(exchange, 200, "Invalid username or password.");
                } else {
                    answer(exchange, 200, "VerifyMemberCredentials",
                            "<memberID>" + member.get("member_id").getAsString() + "</memberID>");
                }
                return;
            }
            case "CreateUpdateMember": {
                String siteId = tag(body, "SiteID");
                String email = tag(body, "Email");
                String password = tag(body, "Password");
                String timestamp = query.get("timestamp");
                if (signedStation(exchange, siteId, query.get("partnerName"), query.get("token"),
                        siteId + tag(body, "UserName") + email + password + timestamp) == null) {
                    return;
                }
                if (email.isEmpty() || password.isEmpty() || !tag(body, "Zip").matches("\\d{5}")
                        || !tag(body, "BirthDate").matches("\\d{4}-\\d{2}-\\d{2}")) {
                    error(exchange, 200, "Email, password, zip and birth date are required.");
                } else if (member("email", email, siteId) != null) {
                    error(exchange, 200, "A member with the email " + email + " already exists.");
                } else {
                    JsonObject member = new JsonObject();
                    member.addProperty("member_id", String.valueOf(1001 + _members.size()));
                    member.addProperty("site_id", siteId);
                    member.addProperty("email", email);
                    member.addProperty("password", password);
                    member.addProperty("zip", tag(body, "Zip"));
                    member.addProperty("birth_date", tag(body, "BirthDate"));
                    member.addProperty("gender", tag(body, "Gender"));
                    if (!tag(body, "FacebookID").isEmpty()) {
                        member.addProperty("facebook_id", tag(body, "FacebookID"));
                    }
                    _members.add(member);
                    answer(exchange, 200, "CreateUpdateMember",
                            "<MemberID>" + member.get("member_id").getAsString() + "</MemberID>");
                }
                return;
            }
            case "LookUpSocialAccount": {
                String siteId = query.get("siteID");
                if (signedStation(exchange, siteId, query.get("partnerName"), query.get("token"),
                        siteId + query.get("socialProviderID") + query.get("socialID") + query.get("email")) == null) {
                    return;
                }
                JsonObject member = member("facebook_id", query.get("socialID"), siteId);
                answer(exchange, 200, "LookUpSocialAccount",
                        "<MemberID>" + (member != null ? member.get("member_id").getAsString() : "") + "</MemberID>");
                return;
            }
            case "SendPassword": {
                String email = query.get("email");
                if (signedStation(exchange, query.get("siteID"), query.get("partnerName"), query.get("token"),
                        email + query.get("siteID")) == null) {
                    return;
                }
                if (member("email", email, query.get("siteID")) == null) {
                    error(exchange, 200, "No member has the email " + email + ".");
                } else {
                    // Unlike a real password mail, this stub sends nothing: it only adds the
                    // address to _passwordsSent and answers SUCCESS.
                    _passwordsSent.add(email);
                    answer(exchange, 200, "SendPassword", "<Status>SUCCESS</Status>");
                }
                return;
            }
            case "GetSFLoginAuthToken": {
                // GetSFLoginAuthToken/siteId/memberId/partner/token/timestamp
                if (path.length < 6) {
                    error(exchange, 404, "Unknown call.");
                    return;
                }
                if (signedStation(exchange, path[1], path[3], path[4], path[1] + path[2] + path[3] + path[5]) == null) {
                    return;
                }
                JsonObject member = member("member_id", path[2], path[1]);
                if (member == null) {
                    error(exchange, 200, "Unknown member.");
                    return;
                }
                String authToken = md5(path[2] + path[5] + _authTokens.size());
                String authTokenId = String.valueOf(7000 + _authTokens.size());
                _authTokens.put(authToken + "|" + authTokenId, member);
                answer(exchange, 200, "GetSFLoginAuthToken",
                        "<Status>SUCCESS</Status><Message>" + authToken + "|" + authTokenId + "</Message>");
                return;
            }
            case "clubhouse": {
                // The station's loyalty site, signed in with a token from GetSFLoginAuthToken
                JsonObject member = _authTokens.get(query.get("authToken") + "|" + query.get("authTokenID"));
                StandInServer.send(exchange, 200, "text/html", "<html><body><h1>Clubhouse</h1><p>"
                        + (member != null ? "Signed in as " + xml(member.get("email").getAsString())
                        : "Please sign in") + "</p></body></html>");
                return;
            }
            default:
                error(exchange, 404, "Unknown call.");
        }
    }

    /** The station when the partner and token hold; otherwise answers the refusal and gives null. */
    private JsonObject signedStation(HttpExchange exchange, String siteId, String partner, String token, String data)
            throws IOException {
        JsonObject station = siteId != null && _stations.has(siteId) ? _stations.getAsJsonObject(siteId) : null;
        if (station == null || !station.get("partner").getAsString().equals(partner)) {
            error(exchange, 403, "Unknown station or partner.");
            return null;
        }
        if (!md5(data + station.get("secret").getAsString()).equals(token)) {
            error(exchange, 403, "Invalid token.");
            return null;
        }
        return station;
    }

    private JsonObject member(String field, String value, String siteId) {
        for (JsonObject member : _members) {
            if (member.has(field) && member.get(field).getAsString().equalsIgnoreCase(value)
                    && member.get("site_id").getAsString().equals(siteId)) {
                return member;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String call, String content) throws IOException {
        StandInServer.send(exchange, code, "application/xml", "<" + call + "Response xmlns=\"http://www.tritonloyalty.com/ISubscriptions\">"
                + "<" + call + "Result>" + content + "</" + call + "Result></" + call + "Response>");
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        StandInServer.send(exchange, code, "application/xml", "<Error><ErrorMessage>" + xml(message)
                + "</ErrorMessage></Error>");
    }

    /** The text of the first element of that local name in the XML, "" when there is none. */
    private static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
