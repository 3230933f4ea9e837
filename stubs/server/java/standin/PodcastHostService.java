// Stand-in for a podcast host: GET /podcasthost/<show>.xml sends the show's RSS feed (data/podcasthost/<show>.xml),
// /podcasthost/<show>.png its image, and /podcasthost/<show>/<episode>.mp3 the episode that the feed's enclosure names,
// as silent MPEG-1 Layer III frames (32 kbit/s, 48 kHz, mono) filling the enclosure's length; anything else is not found.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastHostService implements HttpHandler {
    static final Pattern ENCLOSURE = Pattern.compile("<enclosure url=\"([^\"]+)\" length=\"(\\d+)\"");

    public final StandInServer _server;
    /** The paths asked for, in order. */
    public final List<String> _requests = new CopyOnWriteArrayList<>();

    public PodcastHostService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        _requests.add(path);
        String name = path.substring("/podcasthost/".length());
        int slash = name.indexOf('/');
        String show = slash < 0 ? name.replaceAll("\\.(xml|png)$", "") : name.substring(0, slash);
        File feed = new File(_server._dataDir, "podcasthost/" + show + ".xml");
        if (!"GET".equals(exchange.getRequestMethod()) || show.contains("..") || !feed.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        } else if (name.endsWith(".xml") && slash < 0) {
            StandInServer.send(exchange, 200, "application/rss+xml", _server.readData("podcasthost/" + name));
        } else if (name.endsWith(".png") && slash < 0) {
            send(exchange, "image/png", Files.readAllBytes(new File(_server._dataDir, "podcasthost/" + name).toPath()));
        } else {
            Matcher enclosure = ENCLOSURE.matcher(_server.readData("podcasthost/" + show + ".xml"));
            while (enclosure.find()) {
                if (enclosure.group(1).endsWith(path)) {
                    send(exchange, "audio/mpeg", silence(Integer.parseInt(enclosure.group(2))));
                    return;
                }
            }
            StandInServer.send(exchange, 404, "text/plain", "no such episode");
        }
    }

    /** Silent 96-byte frames (32 kbit/s at 48 kHz, 24 ms each) up to the length. */
    static byte[] silence(int length) {
        byte[] bytes = new byte[length - length % 96];
        for (int i = 0; i < bytes.length; i += 96) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) (1 << 4 | 1 << 2);
            bytes[i + 3] = (byte) 0xC0;
        }
        return bytes;
    }

    static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
