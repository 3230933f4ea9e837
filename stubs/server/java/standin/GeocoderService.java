// Stand-in for Google's geocoding API: GET /maps/api/geocode/json?address=... answers in Google's JSON form the place
// of data/geocoder/places.tsv whose longest name appears in the address, or ZERO_RESULTS.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class GeocoderService implements HttpHandler {

    public final StandInServer _server;

    public GeocoderService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = query(exchange.getRequestURI().getRawQuery(), "address");
        if (address == null || address.trim().isEmpty()) {
            StandInServer.send(exchange, 200, "application/json", "{\"status\": \"INVALID_REQUEST\", \"results\": []}");
            return;
        }
        String words = " " + normalize(address) + " ";
        String[] found = null;
        int foundLength = 0;
        for (String line : _server.readData("geocoder/places.tsv").split("\n")) {
            String[] place = line.split("\t");
            if (line.startsWith("#") || place.length < 6) {
                continue;
            }
            for (String name : place[0].split(",")) {
                String key = normalize(name);
                if (key.length() > foundLength && words.contains(" " + key + " ")) {
                    found = place;
                    foundLength = key.length();
                }
            }
        }
        if (found == null) {
            StandInServer.send(exchange, 200, "application/json", "{\"status\": \"ZERO_RESULTS\", \"results\": []}");
            return;
        }
        StandInServer.send(exchange, 200, "application/json", String.format(Locale.US,
                "{\"status\": \"OK\", \"results\": [{\"address_components\": ["
                        + "{\"long_name\": \"%1$s\", \"short_name\": \"%1$s\", \"types\": [\"locality\", \"political\"]}, "
                        + "{\"long_name\": \"%3$s\", \"short_name\": \"%2$s\", \"types\": [\"administrative_area_level_1\", \"political\"]}, "
                        + "{\"long_name\": \"United States\", \"short_name\": \"US\", \"types\": [\"country\", \"political\"]}], "
                        + "\"formatted_address\": \"%1$s, %2$s, USA\", "
                        + "\"geometry\": {\"location\": {\"lat\": %4$s, \"lng\": %5$s}}}]}",
                found[1].trim(), found[2].trim(), found[3].trim(), found[4].trim(), found[5].trim()));
    }

    static String normalize(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The decoded value of the query parameter, or null. */
    static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
