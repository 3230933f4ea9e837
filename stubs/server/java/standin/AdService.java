// Stand-in for the ad servers behind the prerolls: the station's ad files (GET /ads/media/<name>.mp3 or .mp4, made for the
// ad's seconds: silent MP3 frames, or an MP4 whose movie header gives the duration), the preroll ad server
// (/ads/server/<slot> answers the slot's preroll settings as JSON), the ad-manager VAST tags (/ads/vast/<tag>), Triton's
// on-demand ad server (/ads/triton/ondemand/ars?stid=<tap id>, VAST) and impressions (/ads/impression/<id>); the ads are
// in data/ads/ads.json. A slot, tag or file it doesn't hold is not found; a station without an ad gets an empty VAST.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdService implements HttpHandler {
    public final StandInServer _server;
    /** The requests received, path and query, in order */
    public final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    public AdService(StandInServer server) {
        _server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ads/".length());
        String query = exchange.getRequestURI().getQuery();
        _requests.add("/ads/" + path + (query != null ? "?" + query : ""));
        JsonObject ads = JsonParser.parseString(_server.readData("ads/ads.json")).getAsJsonObject();
        String[] parts = path.split("/", 2);
        String name = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "media": {
                int dot = name.lastIndexOf('.');
                JsonObject ad = dot > 0 ? object(ads.getAsJsonObject("media"), name.substring(0, dot)) : null;
                String extension = dot > 0 ? name.substring(dot + 1) : "";
                if (ad != null && "audio".equals(ad.get("type").getAsString()) && extension.equals("mp3")) {
                    sendBytes(exchange, "audio/mpeg", mp3(ad.get("seconds").getAsInt()));
                    return;
                }
                if (ad != null && "video".equals(ad.get("type").getAsString()) && extension.equals("mp4")) {
                    sendBytes(exchange, "video/mp4", mp4(ad.get("seconds").getAsInt()));
                    return;
                }
                break;
            }
            case "server": {
                JsonObject slot = object(ads.getAsJsonObject("slots"), name);
                if (slot != null) {
                    StandInServer.send(exchange, 200, "application/json", slot.toString());
                    return;
                }
                break;
            }
            case "vast": {
                JsonElement media = ads.getAsJsonObject("vast").get(name);
                if (media != null) {
                    StandInServer.send(exchange, 200, "application/xml", vast(media.getAsString()));
                    return;
                }
                break;
            }
            case "triton": {
                String tapId = query == null ? null : query.replaceAll("^(.*&)?stid=([^&]*).*$", "$2");
                JsonElement media = tapId == null ? null : ads.getAsJsonObject("triton").get(tapId);
                StandInServer.send(exchange, 200, "application/xml", vast(media != null ? media.getAsString() : null));
                return;
            }
            case "impression":
                StandInServer.send(exchange, 200, "text/plain", "");
                return;
            default:
        }
        StandInServer.send(exchange, 404, "text/plain", "no ad " + path);
    }

    static JsonObject object(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** A VAST document playing the video ad of that name, or an empty one (no ad) when there is none. */
    String vast(String media) {
        if (media == null) {
            return "<VAST version=\"3.0\"/>";
        }
        return "<VAST version=\"3.0\"><Ad id=\"" + media + "\"><InLine><AdSystem>WAVA</AdSystem><Creatives><Creative>"
                + "<Linear><MediaFiles><MediaFile type=\"video/mp4\" delivery=\"progressive\">" + _server.baseUrl()
                + "/ads/media/" + media + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** Seconds of silent MPEG-1 Layer III frames, 32 kbit/s, 48 kHz, mono (24 ms a frame). */
    static byte[] mp3(int seconds) {
        byte[] frame = new byte[3 * 32];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (StreamService.bitrateIndex(32) << 4 | 1 << 2);
        frame[3] = (byte) 0xC0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 1000 / StreamService.FRAME_MILLIS; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** An MP4 holding its file type and movie header (version 0, timescale 1000, the duration). */
    static byte[] mp4(int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isom");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0); // version, flags
        out.writeInt(0); // created
        out.writeInt(0); // modified
        out.writeInt(1000); // timescale
        out.writeInt(seconds * 1000); // duration
        out.writeInt(0x10000); // rate 1.0
        out.writeShort(0x100); // volume 1.0
        out.write(new byte[10]);
        for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
            out.writeInt(m);
        }
        out.write(new byte[24]);
        out.writeInt(2); // next track id
        return bytes.toByteArray();
    }

    static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
