// Stand-in for the outside servers the app talks to (the maker's wallaby config server and the services its config
// points at): one HTTP server on 127.0.0.1 that answers from the data files in stubs/server/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInServer {
    public static final int DEFAULT_PORT = 8380;

    public final HttpServer _server;
    public final File _dataDir;
    public final ConfigService _configService;
    public final StreamService _streamService;
    public AdService _adService;
    public PushService _pushService;
    public TritonService _tritonService;
    public GigyaService _gigyaService;
    public AptivadaService _aptivadaService;
    public OAuthService _oauthService;
    public final FacebookService _facebookService;
    public final TwitterService _twitterService;
    public final InstagramService _instagramService;
    public final SoundCloudService _soundCloudService;
    public PodcastService _podcastService;
    public TuneGenieService _tuneGenieService;

    public StandInServer(int port, File dataDir) throws IOException {
        _dataDir = dataDir;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _configService = new ConfigService(this);
        _server.createContext("/api/", _configService);
        _server.createContext("/stream/", _streamService = new StreamService(this));
        _server.createContext("/tritonstream/", new TritonStreamService(this));
        _server.createContext("/albumart/", new AlbumArtService(this));
        _server.createContext("/tunegenie/", _tuneGenieService = new TuneGenieService(this));
        _server.createContext("/site/", new SiteService(this));
        _server.createContext("/push/", _pushService = new PushService(this));
        _server.createContext("/triton/", _tritonService = new TritonService(this));
        _server.createContext("/gigya/", _gigyaService = new GigyaService(this));
        _server.createContext("/aptivada/", _aptivadaService = new AptivadaService(this));
        _server.createContext("/oauth/", _oauthService = new OAuthService(this));
        _server.createContext("/maps/api/geocode/", new GeocodeService(this));
        _server.createContext("/ads/", _adService = new AdService(this));
        _server.createContext("/feeds/", new FeedService(this));
        _server.createContext("/weather", new WeatherService(this));
        _server.createContext("/facebook/", _facebookService = new FacebookService(this));
        _server.createContext("/twitter/", _twitterService = new TwitterService(this));
        _server.createContext("/instagram/", _instagramService = new InstagramService(this));
        _server.createContext("/soundcloud/", _soundCloudService = new SoundCloudService(this));
        _server.createContext("/podcast/", _podcastService = new PodcastService(this));
        _server.start();
    }

    /** Starts the stand-ins on the port the app's settings name, with the data files of this checkout. */
    public static StandInServer start() throws IOException {
        return new StandInServer(DEFAULT_PORT, new File(System.getProperty("standin.data", "stubs/server/data")));
    }

    public void stop() {
        _server.stop(0);
        _facebookService.stop();
    }

    /** http://host:port of this server, as the app reaches it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public String readData(String path) throws IOException {
        return new String(Files.readAllBytes(new File(_dataDir, path).toPath()), StandardCharsets.UTF_8)
                .replace("${base}", baseUrl());
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-ins on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
