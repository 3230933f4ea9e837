// Stand-in for the station's podcast host: GET /podcast/<name>.rss answers the feed data/podcast/<name>.rss, and
// GET /podcast/media/<file> the episode's audio file, with byte ranges (206) as players ask for them, sent at a slow
// link's pace (RATE bytes a second) so that a download is seen in progress; a file it does not hold is not found.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastService implements HttpHandler {
    static final int RATE = 16 * 1024;
    static final int CHUNK = 4 * 1024;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final StandInServer _server;
    /** What the server was asked for: the path and the Range header (or "") of every request, in order. */
    public final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    public PodcastService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
        String range = exchange.getRequestHeaders().getFirst("Range");
        _requests.add(name + (range != null ? " " + range : ""));
        File file = new File(_server._dataDir, "podcast/" + name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("..") || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "no " + name);
            return;
        }
        if (name.endsWith(".rss")) {
            StandInServer.send(exchange, 200, "application/rss+xml", _server.readData("podcast/" + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int start = 0;
        int end = bytes.length - 1;
        Matcher matcher = range != null ? RANGE.matcher(range) : null;
        if (matcher != null && matcher.matches()) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                StandInServer.send(exchange, 416, "text/plain", "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(matcher != null && matcher.matches() ? 206 : 200, end - start + 1);
        int from = start;
        int to = end + 1;
        // the sending takes a while: the server's one thread must stay free for other requests
        Thread thread = new Thread(() -> {
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < to; at += CHUNK) {
                    out.write(bytes, at, Math.min(CHUNK, to - at));
                    out.flush();
                    Thread.sleep(1000L * CHUNK / RATE);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download, a seek)
            }
        }, "podcast " + name);
        thread.setDaemon(true);
        thread.start();
    }
}
