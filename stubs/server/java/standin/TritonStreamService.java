// Stand-in for Triton Digital's servers: the player services' livestream-redirect (GET /tritonstream/api/livestream-redirect/
// <MOUNT>_SC redirects to the stream server's mount that data/tritonstream/mounts.json names), the now-playing history
// (GET /tritonstream/public/nowplaying?mountName=&numberToFetch=&eventType=, the mount's station's last entries as cue
// points) and the ad feed that an ad break's cue point names (GET /tritonstream/adfeed/<station>/<entry>: the ad tag).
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
import java.util.List;

public class TritonStreamService implements HttpHandler {
    public final StandInServer _server;
    /** Triton mount -> {"stream": the stream server's mount} */
    public final JsonObject _mounts;

    public TritonStreamService(StandInServer server) throws IOException {
        _server = server;
        _mounts = JsonParser.parseString(server.readData("tritonstream/mounts.json")).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.startsWith("/tritonstream/api/livestream-redirect/")) {
            String mount = path.substring(path.lastIndexOf('/') + 1).replaceAll("_SC$", "");
            if (!_mounts.has(mount)) {
                StandInServer.send(exchange, 404, "text/plain", "no mount " + mount);
                return;
            }
            // The redirect points at this server's own /stream/ mount, with the query passed on,
            // and not at a Triton stream host as the real livestream-redirect does.
            String stream = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/"
                    + _mounts.getAsJsonObject(mount).get("stream").getAsString() + (query != null ? "?" + query : "");
            exchange.getResponseHeaders().set("Location", stream);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (path.equals("/tritonstream/public/nowplaying")) {
            nowPlaying(exchange, query != null ? query : "");
        } else if (path.startsWith("/tritonstream/adfeed/")) {
            String[] parts = path.substring("/tritonstream/adfeed/".length()).split("/");
            StreamService.Station station = parts.length == 2 ? _server._streamService._stations.get(parts[0]) : null;
            int index = station != null && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
            if (index < 0 || index >= station._playlist.size() || !station._playlist.get(index)._json.has("ad")) {
                StandInServer.send(exchange, 404, "text/plain", "no ad");
                return;
            }
            JsonObject ad = station._playlist.get(index)._json.getAsJsonObject("ad");
            JsonArray size = ad.getAsJsonArray("size");
            StandInServer.send(exchange, 200, "text/javascript",
                    "googletag.cmd.push(function() {\n  googletag.defineSlot('" + ad.get("unit").getAsString() + "', ["
                            + size.get(0).getAsInt() + ", " + size.get(1).getAsInt() + "], 'div-gpt-ad-" + index
                            + "').addService(googletag.pubads()).setTargeting('cart', '" + ad.get("cart").getAsString()
                            + "');\n  googletag.enableServices();\n});\n");
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    void nowPlaying(HttpExchange exchange, String query) throws IOException {
        String mount = null;
        int count = 10;
        List<String> types = new ArrayList<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            switch (kv[0]) {
                case "mountName":
                    mount = value;
                    break;
                case "numberToFetch":
                    count = Integer.parseInt(value);
                    break;
                case "eventType":
                    types.add(value);
                    break;
            }
        }
        StreamService.Station station = mount != null && _mounts.has(mount)
                ? _server._streamService.stationOfMount(_mounts.getAsJsonObject(mount).get("stream").getAsString()) : null;
        if (station == null) {
            StandInServer.send(exchange, 404, "text/plain", "no mount " + mount);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nowplaying-info-list>\n");
        // look back far enough to find the asked number of entries of the asked types
        for (StreamService.Aired aired : station.history(System.currentTimeMillis(), count * station._playlist.size())) {
            StreamService.Entry entry = aired._entry;
            String type = entry._break != null ? "ad" : "track";
            if (!types.isEmpty() && !types.contains(type)) {
                continue;
            }
            if (count-- == 0) {
                break;
            }
            xml.append(" <nowplaying-info mountName=\"").append(mount).append("\" timestamp=\"").append(aired._startedAt / 1000)
                    .append("\" type=\"").append(type).append("\">\n");
            property(xml, "cue_time_start", String.valueOf(aired._startedAt));
            property(xml, "cue_time_duration", String.valueOf(entry._millis));
            if (entry._break != null) {
                property(xml, "cue_title", entry._break);
            } else {
                property(xml, "cue_title", entry._title);
                property(xml, "track_artist_name", entry._artist);
                property(xml, "track_album_name", entry._album);
            }
            xml.append(" </nowplaying-info>\n");
        }
        StandInServer.send(exchange, 200, "text/xml", xml.append("</nowplaying-info-list>\n").toString());
    }

    static void property(StringBuilder xml, String name, String value) {
        xml.append("  <property name=\"").append(name).append("\">").append(value.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</property>\n");
    }
}
