// Stand-in for the station's stream server (an Icecast/SHOUTcast server): GET /stream/<mount> sends the mount's station
// as an endless MP3 stream (silent MPEG-1 Layer III frames at the mount's bitrate, paced in real time after a short
// burst) with ICY metadata naming the playlist entry on air; /stream/<name>.pls and .m3u are playlist files naming
// mounts. The stations, their playlists and the mounts are in data/stream/stations.json: a station plays its playlist
// in a loop, each entry for its seconds, counted from the epoch, so every listener hears the same entry at a time.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamService implements HttpHandler {
    /** MPEG-1 Layer III at 48 kHz: 1152 samples, 24 ms a frame, 3 bytes a frame per kbit/s. */
    static final int FRAME_MILLIS = 24;
    static final int BURST_MILLIS = 2000;

    /** One entry of a station's playlist: a song, or an ad break when "break" names it. */
    public static class Entry {
        public final JsonObject _json;
        public final String _artist;
        public final String _title;
        public final String _album;
        public final String _break;
        public final long _millis;

        Entry(JsonObject json) {
            _json = json;
            _artist = string(json, "artist");
            _title = string(json, "title");
            _album = string(json, "album");
            _break = string(json, "break");
            _millis = json.get("seconds").getAsLong() * 1000;
        }

        /** The ICY StreamTitle: "Artist - Title", or "BREAK - name" for an ad break. */
        public String streamTitle() {
            return _break != null ? "BREAK - " + _break : _artist + " - " + _title;
        }
    }

    /** An entry as it played: started at _startedAt (ms since the epoch). */
    public static class Aired {
        public final Entry _entry;
        public final int _index;
        public final long _startedAt;

        Aired(Entry entry, int index, long startedAt) {
            _entry = entry;
            _index = index;
            _startedAt = startedAt;
        }
    }

    public static class Station {
        public final String _id;
        public final String _name;
        public final List<Entry> _playlist = new ArrayList<>();
        public final long _loopMillis;

        Station(String id, JsonObject json) {
            _id = id;
            _name = json.get("name").getAsString();
            long loop = 0;
            for (JsonElement element : json.getAsJsonArray("playlist")) {
                Entry entry = new Entry(element.getAsJsonObject());
                _playlist.add(entry);
                loop += entry._millis;
            }
            _loopMillis = loop;
        }

        /** The entries that started at or before the time, newest first, at most count of them. */
        public List<Aired> history(long time, int count) {
            List<Aired> aired = new ArrayList<>();
            long loopStart = time - Math.floorMod(time, _loopMillis);
            int index = 0;
            long start = loopStart;
            for (Entry entry : _playlist) {
                if (start + entry._millis > time) {
                    break;
                }
                start += entry._millis;
                index++;
            }
            while (aired.size() < count) {
                aired.add(new Aired(_playlist.get(index), index, start));
                index = index == 0 ? _playlist.size() - 1 : index - 1;
                start -= _playlist.get(index)._millis;
            }
            return aired;
        }

        public Aired onAir(long time) {
            return history(time, 1).get(0);
        }
    }

    public final StandInServer _server;
    public final Map<String, Station> _stations = new LinkedHashMap<>();
    /** mount -> its station, bitrate and whether its metadata carries Triton cue points */
    public final JsonObject _mounts;
    public final JsonObject _playlists;
    /** What the server was asked for: the path and query of every request, in order. */
    public final List<String> _requests = Collections.synchronizedList(new ArrayList<>());

    public StreamService(StandInServer server) throws IOException {
        _server = server;
        JsonObject data = JsonParser.parseString(server.readData("stream/stations.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> station : data.getAsJsonObject("stations").entrySet()) {
            _stations.put(station.getKey(), new Station(station.getKey(), station.getValue().getAsJsonObject()));
        }
        _mounts = data.getAsJsonObject("mounts");
        _playlists = data.getAsJsonObject("playlists");
    }

    public Station stationOfMount(String mount) {
        JsonObject json = _mounts.getAsJsonObject(mount);
        return json == null ? null : _stations.get(json.get("station").getAsString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        _requests.add(exchange.getRequestURI().toString());
        String name = exchange.getRequestURI().getPath().substring("/stream/".length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/";
        if (_playlists.has(name)) {
            StringBuilder text = new StringBuilder();
            List<String> mounts = new ArrayList<>();
            for (JsonElement mount : _playlists.getAsJsonArray(name)) {
                mounts.add(mount.getAsString());
            }
            if (name.endsWith(".pls")) {
                text.append("[playlist]\nNumberOfEntries=").append(mounts.size()).append('\n');
                for (int i = 0; i < mounts.size(); i++) {
                    text.append("File").append(i + 1).append('=').append(base).append(mounts.get(i)).append('\n')
                            .append("Title").append(i + 1).append('=').append(stationOfMount(mounts.get(i))._name).append('\n')
                            .append("Length").append(i + 1).append("=-1\n");
                }
                text.append("Version=2\n");
                StandInServer.send(exchange, 200, "audio/x-scpls", text.toString());
            } else {
                text.append("#EXTM3U\n");
                for (String mount : mounts) {
                    text.append("#EXTINF:-1,").append(stationOfMount(mount)._name).append('\n').append(base).append(mount).append('\n');
                }
                StandInServer.send(exchange, 200, "audio/x-mpegurl", text.toString());
            }
            return;
        }
        Station station = stationOfMount(name);
        if (station == null || !"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 404, "text/plain", "no mount " + name);
            return;
        }
        JsonObject mount = _mounts.getAsJsonObject(name);
        int kbps = mount.get("kbps").getAsInt();
        boolean cuePoints = mount.has("cue_points") && mount.get("cue_points").getAsBoolean();
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        // metadata every half second of audio
        int metaInt = kbps * 1000 / 8 / 2;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station._name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(kbps));
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaInt));
        }
        exchange.sendResponseHeaders(200, 0);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        // the stream goes on after this call: the server's one thread must stay free for other requests
        Thread thread = new Thread(() -> stream(exchange, station, kbps, icy ? metaInt : 0, cuePoints, host), "stream " + name);
        thread.setDaemon(true);
        thread.start();
    }

    void stream(HttpExchange exchange, Station station, int kbps, int metaInt, boolean cuePoints, String host) {
        byte[] frame = new byte[3 * kbps];
        // MPEG-1 Layer III, no CRC, 48 kHz, mono; the rest of the frame is zero: silence
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (bitrateIndex(kbps) << 4 | 1 << 2);
        frame[3] = (byte) 0xC0;
        long start = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = metaInt;
        String lastMeta = null;
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                long due = (BURST_MILLIS + System.currentTimeMillis() - start) / FRAME_MILLIS;
                for (; sent < due; sent++) {
                    int offset = 0;
                    while (metaInt > 0 && frame.length - offset >= untilMeta) {
                        out.write(frame, offset, untilMeta);
                        offset += untilMeta;
                        String meta = metadata(station.onAir(System.currentTimeMillis()), station, cuePoints, host);
                        writeMetadata(out, meta.equals(lastMeta) ? "" : meta);
                        lastMeta = meta;
                        untilMeta = metaInt;
                    }
                    out.write(frame, offset, frame.length - offset);
                    untilMeta -= frame.length - offset;
                }
                out.flush();
                Thread.sleep(FRAME_MILLIS * 4);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            exchange.close();
        }
    }

    /**
     * The ICY metadata of an entry: StreamTitle, and on mounts with cue points the Triton cue point's fields too
     * (cue_type track with its artist, title and album, or ad with the ad break's feed in custom_scast_1).
     */
    static String metadata(Aired aired, Station station, boolean cuePoints, String host) {
        Entry entry = aired._entry;
        StringBuilder meta = new StringBuilder("StreamTitle='").append(entry.streamTitle()).append("';");
        if (cuePoints) {
            if (entry._break != null) {
                meta.append("cue_type='ad';cue_title='").append(entry._break).append("';ad_type='commercial';");
                if (entry._json.has("ad")) {
                    meta.append("custom_scast_1='").append(host).append("/tritonstream/adfeed/").append(station._id)
                            .append('/').append(aired._index).append("';");
                }
            } else {
                meta.append("cue_type='track';cue_title='").append(entry._title).append("';track_artist_name='")
                        .append(entry._artist).append("';track_album_name='").append(entry._album).append("';");
            }
            meta.append("cue_time_start='").append(aired._startedAt).append("';");
        }
        return meta.toString();
    }

    static void writeMetadata(OutputStream out, String meta) throws IOException {
        byte[] text = meta.getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        out.write(block);
    }

    static int bitrateIndex(int kbps) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        for (int i = 1; i < rates.length; i++) {
            if (rates[i] == kbps) {
                return i;
            }
        }
        throw new IllegalArgumentException("no MPEG-1 Layer III bitrate " + kbps);
    }

    static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
