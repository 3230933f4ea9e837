// Stand-in for the maker's wallaby config server: GET /api/<version>/apps/<package>/<version code>/config answers the
// config kept for that package in data/wallaby/<package>.json, to requests that AuthRequest signed with a known key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ConfigService implements HttpHandler {
    private static final Pattern CONFIG_PATH = Pattern.compile("/api/[^/]+/apps/([^/]+)/\\d+/config");
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;

    public final StandInServer _server;
    /** The app keys this server knows, with their secrets */
    public final Properties _secrets = new Properties();

    public ConfigService(StandInServer server) throws IOException {
        _server = server;
        try (InputStream in = new FileInputStream(new File(server._dataDir, "wallaby/keys.properties"))) {
            _secrets.load(in);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches() || !"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 404, "application/json", "{\"error\": \"not found\"}");
            return;
        }
        String refusal = checkSignature(exchange);
        if (refusal != null) {
            StandInServer.send(exchange, 401, "application/json", "{\"error\": \"" + refusal + "\"}");
            return;
        }
        File config = new File(_server._dataDir, "wallaby/" + matcher.group(1) + ".json");
        if (!config.isFile()) {
            StandInServer.send(exchange, 404, "application/json", "{\"error\": \"unknown app\"}");
            return;
        }
        StandInServer.send(exchange, 200, "application/json", _server.readData("wallaby/" + config.getName()));
    }

    /** Why the request's signature is refused, or null when it holds. */
    public String checkSignature(HttpExchange exchange) {
        String key = exchange.getRequestHeaders().getFirst("X-Wallaby-Key");
        String timestamp = exchange.getRequestHeaders().getFirst("X-Wallaby-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-Wallaby-Signature");
        if (key == null || timestamp == null || signature == null) {
            return "unsigned request";
        }
        String secret = _secrets.getProperty(key);
        if (secret == null) {
            return "unknown key";
        }
        try {
            if (Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(timestamp)) > MAX_CLOCK_SKEW_SECONDS) {
                return "stale timestamp";
            }
        } catch (NumberFormatException e) {
            return "bad timestamp";
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        return hmacSha256Hex(secret, "GET\n" + url + "\n" + timestamp).equals(signature) ? null : "bad signature";
    }

    public static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
