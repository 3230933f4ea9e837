// Stand-in for Google's geocoding API (maps/api/geocode/json): finds the address or postal code asked for in its own
// table of places and answers with their address components and location, or ZERO_RESULTS.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class GeocodeService implements HttpHandler {

    public final StandInServer _server;
    /** The places: names (what may be asked for), postal_code, locality, state, country, lat, lng. */
    public final JsonArray _places;

    public GeocodeService(StandInServer server) throws IOException {
        _server = server;
        _places = JsonParser.parseString(server.readData("geocode/places.json")).getAsJsonArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = TritonService.parse(exchange.getRequestURI().getRawQuery());
        // Only an exact, case-insensitive match of a place name counts, and any key parameter is
        // ignored. Google's API matches addresses loosely and refuses requests without a valid
        // key.
        String address = query.getOrDefault("address", "").trim().toLowerCase(Locale.US);
        String components = query.get("components");
        String postalCode = components != null && components.startsWith("postal_code:")
                ? components.substring("postal_code:".length()) : null;
        JsonArray results = new JsonArray();
        for (JsonElement element : _places) {
            JsonObject place = element.getAsJsonObject();
            boolean named = false;
            for (JsonElement name : place.getAsJsonArray("names")) {
                named |= name.getAsString().toLowerCase(Locale.US).equals(address);
            }
            if (named && (postalCode == null || postalCode.equals(place.get("postal_code").getAsString()))) {
                results.add(result(place));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        // An empty address gives INVALID_REQUEST here even when components are given. Google's API
        // accepts components alone.
        answer.addProperty("status", address.isEmpty() ? "INVALID_REQUEST" : results.size() > 0 ? "OK" : "ZERO_RESULTS");
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static JsonObject result(JsonObject place) {
        JsonArray components = new JsonArray();
        components.add(component(place, "postal_code", "postal_code"));
        components.add(component(place, "locality", "locality"));
        components.add(component(place, "state", "administrative_area_level_1"));
        components.add(component(place, "country", "country"));
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", place.get("locality").getAsString() + ", "
                + place.get("state").getAsString() + " " + place.get("postal_code").getAsString() + ", "
                + place.get("country").getAsString());
        result.add("geometry", geometry);
        return result;
    }

    private static JsonObject component(JsonObject place, String field, String type) {
        JsonObject component = new JsonObject();
        component.add("long_name", place.get(field));
        // short_name copies long_name, unlike Google's API, which often gives an abbreviation such
        // as a state code.
        component.add("short_name", place.get(field));
        JsonArray types = new JsonArray();
        types.add(type);
        component.add("types", types);
        return component;
    }
}
