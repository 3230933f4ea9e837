// Stand-in for the station's feed servers (RSS news, XML events, sports scores, schedule, store locations): GET
// /feeds/<name> answers the file data/feeds/<name>, without the <item>s whose <pubDate> is still to come.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedService implements HttpHandler {
    private static final Pattern ITEM = Pattern.compile("(?s)\\s*<item>.*?</item>");
    private static final Pattern PUB_DATE = Pattern.compile("<pubDate>(.*?)</pubDate>");

    public final StandInServer _server;

    public FeedService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        File file = new File(_server._dataDir, "feeds/" + name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("..") || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "no feed " + name);
            return;
        }
        String type = name.endsWith(".rss") ? "application/rss+xml" : "application/xml";
        StandInServer.send(exchange, 200, type, withoutFutureItems(_server.readData("feeds/" + name)));
    }

    /** The feed without the items dated after now (an item without a readable date stays). */
    public static String withoutFutureItems(String feed) {
        StringBuilder out = new StringBuilder();
        Matcher item = ITEM.matcher(feed);
        while (item.find()) {
            Matcher date = PUB_DATE.matcher(item.group());
            boolean future = false;
            if (date.find()) {
                try {
                    future = ZonedDateTime.parse(date.group(1).trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                            .isAfter(ZonedDateTime.now());
                } catch (DateTimeParseException e) {
                    // kept
                }
            }
            item.appendReplacement(out, future ? "" : Matcher.quoteReplacement(item.group()));
        }
        item.appendTail(out);
        return out.toString();
    }
}
