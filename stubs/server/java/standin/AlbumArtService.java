// Stand-in for the album-art lookup (the iTunes store's song search): GET /albumart/WebObjects/MZStoreServices.woa/wa/
// wsSearch?entity=song&limit=&term= answers the tracks of data/albumart/tracks.json whose artist, title and album hold
// every word of the term, with artworkUrl100 links; GET /albumart/image/<id>/<w>x<h>bb.png is that track's artwork, a
// PNG of that size in the track's color.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AlbumArtService implements HttpHandler {
    private static final Pattern IMAGE_PATH = Pattern.compile("/albumart/image/([^/]+)/(\\d+)x(\\d+)bb\\.png");

    public final StandInServer _server;
    public final JsonArray _tracks;

    public AlbumArtService(StandInServer server) throws IOException {
        _server = server;
        _tracks = JsonParser.parseString(server.readData("albumart/tracks.json")).getAsJsonArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE_PATH.matcher(path);
        if (path.equals("/albumart/WebObjects/MZStoreServices.woa/wa/wsSearch")) {
            search(exchange);
        } else if (image.matches() && track(image.group(1)) != null) {
            int width = Math.min(Integer.parseInt(image.group(2)), 2000);
            int height = Math.min(Integer.parseInt(image.group(3)), 2000);
            BufferedImage art = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode("#" + track(image.group(1)).get("color").getAsString()).getRGB();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    art.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(art, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        } else {
            StandInServer.send(exchange, 404, "application/json", "{\"errorMessage\": \"not found\"}");
        }
    }

    void search(HttpExchange exchange) throws IOException {
        String term = "";
        int limit = 50;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query != null ? query : "").split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("term")) {
                term = value;
            } else if (kv[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        String[] words = term.toLowerCase(Locale.US).trim().split("\\s+");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/albumart/image/";
        JsonArray results = new JsonArray();
        for (JsonElement element : _tracks) {
            JsonObject track = element.getAsJsonObject();
            String text = (track.get("artistName").getAsString() + " " + track.get("trackName").getAsString() + " "
                    + track.get("collectionName").getAsString()).toLowerCase(Locale.US);
            boolean matches = !term.trim().isEmpty();
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches && results.size() < limit) {
                JsonObject result = new JsonObject();
                result.addProperty("wrapperType", "track");
                result.addProperty("kind", "song");
                result.addProperty("artistName", track.get("artistName").getAsString());
                result.addProperty("trackName", track.get("trackName").getAsString());
                result.addProperty("trackCensoredName", track.get("trackName").getAsString());
                result.addProperty("collectionName", track.get("collectionName").getAsString());
                result.addProperty("artworkUrl100", base + track.get("id").getAsString() + "/100x100bb.png");
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        StandInServer.send(exchange, 200, "text/javascript", answer.toString());
    }

    JsonObject track(String id) {
        for (JsonElement element : _tracks) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
