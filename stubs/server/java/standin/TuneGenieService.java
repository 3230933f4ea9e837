// Stand-in for TuneGenie's now-playing API and song pages: GET /tunegenie/v2/brand/nowplaying/?b=<brand>&count= answers
// the brand's latest songs (count, 1 unless given), newest first, from the looping playlist its station plays on the
// stream stand-in (StreamService) at this time, ad breaks left out; GET /tunegenie/v1/music/track/?b=&sslg=&aslg= answers
// that song's details with its artwork link; GET /tunegenie/artwork/<brand>/<aslg>/<sslg>.png is the artwork, a PNG in
// its album's color; GET /tunegenie/<brand>/mx/<aslg>/_/<sslg>/ is the song's page. The brands, their stations and
// their album colors are in data/tunegenie/brands.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TuneGenieService implements HttpHandler {
    private static final Pattern ARTWORK_PATH = Pattern.compile("/tunegenie/artwork/([^/]+)/([^/]+)/([^/]+)\\.png");
    private static final Pattern PAGE_PATH = Pattern.compile("/tunegenie/([^/]+)/mx/([^/]+)/_/([^/]+)/");

    public final StandInServer _server;
    public final JsonObject _brands;
    /** What the server was asked for: the path and query of every request, in order. */
    public final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    public TuneGenieService(StandInServer server) throws IOException {
        _server = server;
        _brands = JsonParser.parseString(server.readData("tunegenie/brands.json")).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        _requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tunegenie/";
        Matcher artwork = ARTWORK_PATH.matcher(path);
        Matcher page = PAGE_PATH.matcher(path);
        String brand = artwork.matches() ? artwork.group(1) : page.matches() ? page.group(1) : query.get("b");
        StreamService.Station station = brand == null || !_brands.has(brand) ? null
                : _server._streamService._stations.get(_brands.getAsJsonObject(brand).get("station").getAsString());
        if (station == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"error\": \"no brand " + brand + "\"}");
        } else if (path.equals("/tunegenie/v2/brand/nowplaying/")) {
            int count = Integer.parseInt(query.getOrDefault("count", "1"));
            JsonArray songs = new JsonArray();
            for (StreamService.Aired aired : station.history(System.currentTimeMillis(), station._playlist.size() * count)) {
                if (aired._entry._break == null && songs.size() < count) {
                    JsonObject song = new JsonObject();
                    song.addProperty("artist", aired._entry._artist);
                    song.addProperty("song", aired._entry._title);
                    song.addProperty("album", aired._entry._album);
                    song.addProperty("aslg", slug(aired._entry._artist));
                    song.addProperty("sslg", slug(aired._entry._title));
                    song.addProperty("songlink", "/" + slug(aired._entry._artist) + "/_/" + slug(aired._entry._title) + "/");
                    song.addProperty("played_at", aired._startedAt);
                    songs.add(song);
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("b", brand);
            meta.addProperty("base_url", host + brand);
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("response", songs);
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        } else {
            String aslg = artwork.matches() ? artwork.group(2) : page.matches() ? page.group(2) : query.get("aslg");
            String sslg = artwork.matches() ? artwork.group(3) : page.matches() ? page.group(3) : query.get("sslg");
            StreamService.Entry entry = null;
            for (StreamService.Entry e : station._playlist) {
                if (e._break == null && slug(e._artist).equals(aslg) && slug(e._title).equals(sslg)) {
                    entry = e;
                }
            }
            String color = entry == null ? null : _brands.getAsJsonObject(brand).getAsJsonObject("artwork").has(entry._album)
                    ? _brands.getAsJsonObject(brand).getAsJsonObject("artwork").get(entry._album).getAsString() : null;
            if (entry != null && path.equals("/tunegenie/v1/music/track/")) {
                JsonObject track = new JsonObject();
                track.addProperty("artist", entry._artist);
                track.addProperty("song", entry._title);
                track.addProperty("album", entry._album);
                track.addProperty("artwork", color == null ? "" : host + "artwork/" + brand + "/" + aslg + "/" + sslg + ".png");
                JsonObject answer = new JsonObject();
                answer.add("response", track);
                StandInServer.send(exchange, 200, "application/json", answer.toString());
            } else if (color != null && artwork.matches()) {
                // The artwork here is one flat colour, where TuneGenie serves a picture of the
                // album's cover.
                AlbumArtService.sendImage(exchange, 600, 600, color);
            } else if (entry != null && page.matches()) {
                StandInServer.send(exchange, 200, "text/html", "<html><head><title>" + entry._artist + " - " + entry._title
                        + "</title></head><body><h1>" + entry._title + "</h1><p>" + entry._artist + ", " + entry._album
                        + "</p></body></html>");
            } else {
                StandInServer.send(exchange, 404, "application/json", "{\"error\": \"not found\"}");
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (raw != null ? raw : "").split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** TuneGenie's slug of a name: lower case words joined by dashes. */
    static String slug(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
