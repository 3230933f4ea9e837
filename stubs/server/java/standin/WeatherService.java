// Stand-in for the OpenWeatherMap current weather API: GET /weather?lat=..&lon=..&appid=.. answers, to a key of
// data/weather/keys.properties, the weather of the place of data/weather/places.tsv nearest to lat and lon, in
// OpenWeatherMap's JSON form (temperature in Kelvin); GET /weather/icons/<icon>.png is a 50x50 PNG for an icon
// code of places.tsv, in its colour of icons.properties.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class WeatherService implements HttpHandler {

    public final StandInServer _server;

    public WeatherService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Properties keys = new Properties();
        keys.load(new StringReader(_server.readData("weather/keys.properties")));
        Map<String, String> parameters = TritonService.parse(query);
        String key = parameters.get("appid");
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/weather/icons/\\w+\\.png")
                && _server.readData("weather/places.tsv").contains("\t" + path.substring(15, path.length() - 4) + "\n")) {
            Properties icons = new Properties();
            icons.load(new StringReader(_server.readData("weather/icons.properties")));
            AlbumArtService.sendImage(exchange, 50, 50, icons.getProperty(path.substring(15, path.length() - 4)));
            return;
        }
        if (!"/weather".equals(path)) {
            StandInServer.send(exchange, 404, "application/json", "{\"cod\": 404, \"message\": \"not found\"}");
            return;
        }
        if (key == null || !keys.containsKey(key)) {
            StandInServer.send(exchange, 401, "application/json", "{\"cod\": 401, \"message\": \"Invalid API key\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(parameters.get("lat"));
            lon = Double.parseDouble(parameters.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"cod\": 400, \"message\": \"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String line : _server.readData("weather/places.tsv").split("\n")) {
            String[] place = line.split("\t");
            if (line.startsWith("#") || place.length < 9) {
                continue;
            }
            double dLat = Double.parseDouble(place[2]) - lat;
            double dLon = (Double.parseDouble(place[3]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < nearestDistance) {
                nearestDistance = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        if (nearest == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"cod\": 404, \"message\": \"city not found\"}");
            return;
        }
        // Only temp is given under main, while OpenWeatherMap also sends fields such as
        // feels_like, pressure and humidity there, plus other blocks such as wind and clouds; any
        // units parameter is ignored here, so the temperature is always Kelvin, whereas the real
        // API answers in Celsius for units=metric and in Fahrenheit for units=imperial.
        StandInServer.send(exchange, 200, "application/json", String.format(Locale.US,
                "{\"coord\": {\"lon\": %s, \"lat\": %s}, \"weather\": [{\"id\": %s, \"main\": \"%s\", "
                        + "\"description\": \"%s\", \"icon\": \"%s\"}], \"main\": {\"temp\": %.2f}, \"id\": %s, "
                        + "\"name\": \"%s\", \"cod\": 200}",
                nearest[3], nearest[2], nearest[5], nearest[6], nearest[7], nearest[8].trim(),
                Double.parseDouble(nearest[4]) + 273.15, nearest[0], nearest[1]));
    }
}
