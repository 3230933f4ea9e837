// Stand-in for the station's web site: GET /site/<file> answers that file of data/site (pages and images), with the
// content type its name gives; a file it does not hold is not found.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

public class SiteService implements HttpHandler {
    public final StandInServer _server;

    public SiteService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/site/".length());
        File site = new File(_server._dataDir, "site");
        File file = new File(site, name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("..") || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        if (type != null && type.startsWith("text/")) {
            StandInServer.send(exchange, 200, type, _server.readData("site/" + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
