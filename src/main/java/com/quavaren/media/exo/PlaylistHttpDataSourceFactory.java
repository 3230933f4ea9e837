/*
 * Opens audio streams that may be given as a .pls or .m3u playlist. open() looks at the URL's last
 * path segment. A playlist is fetched with the plain OkHttpClient, parsed by parsePlaylist, and
 * followed by resolve() up to MAX_PLAYLIST_DEPTH levels deep. The first usable entry is then
 * opened through a source from the stream factory, and any other URL goes straight to that source.
 * The resolved stream URL is kept per playlist URL in _resolvedStreams, which every source from
 * one factory shares. It is dropped when opening the stream fails, so the next open reads the
 * playlist again.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.quavaren.media.interceptors.ExpiringRedirectCache;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Data sources for streams given as a playlist file (.pls or .m3u): the playlist is fetched and read, and
 * its first entry is opened as the stream, through the stream data source factory. Anything else is
 * opened directly. The playlist's stream is remembered for a few minutes, and forgotten when it fails.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
    private static final String TAG = "PlaylistHttpDataSourceFactory";

    /** Playlists naming playlists are followed this deep. */
    public static final int MAX_PLAYLIST_DEPTH = 3;
    /** At most this much of a playlist is read. */
    public static final int MAX_PLAYLIST_BYTES = 64 * 1024;
    /**
     * Lifetime handed to the resolved-stream cache: 5 minutes, or 300,000 ms.
     */
    public static final long RESOLVED_STREAM_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** A .pls entry: FileN=url */
    public static final Pattern PLS_FILE_PATTERN = Pattern.compile("^File(\\d+)\\s*=\\s*(\\S.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Fetches playlists only; the stream bytes go through the sources that
     * _streamDataSourceFactory makes.
     */
    public final OkHttpClient _okHttpClient;
    public final String _userAgent;
    public final OkHttpDataSource.Factory _streamDataSourceFactory;
    /**
     * Keyed by the playlist URL and holding the stream URL it led to. Shared by all
     * PlaylistHttpDataSource instances of this factory, so a second open of the same playlist
     * skips the fetch.
     */
    public final ExpiringRedirectCache _resolvedStreams = new ExpiringRedirectCache(RESOLVED_STREAM_TTL_MILLIS);

    public PlaylistHttpDataSourceFactory(@NonNull OkHttpClient okHttpClient, @Nullable String userAgent,
                                         @NonNull OkHttpDataSource.Factory streamDataSourceFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _streamDataSourceFactory = streamDataSourceFactory;
    }

    @NonNull
    @Override
    public DataSource createDataSource() {
        // Each data source gets its own fresh stream source, since ExoPlayer opens sources one at
        // a time and doesn't share them.
        return new PlaylistHttpDataSource(_streamDataSourceFactory.createDataSource());
    }

    public static boolean isPlaylist(@NonNull HttpUrl url) {
        List<String> segments = url.pathSegments();
        // Only the last path segment counts, lower-cased, and the query is ignored:
        // "/live/Radio.PLS?x=1" is a playlist, but "/hls/index.m3u8" is not, because it ends in
        // "m3u8".
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1).toLowerCase(Locale.US);
        return last.endsWith(".pls") || last.endsWith(".m3u");
    }

    /**
     * The entries of a playlist, in play order: the FileN entries of a .pls (by N), or the lines of an
     * .m3u that aren't comments.
     */
    @NonNull
    public static List<String> parsePlaylist(@NonNull String text) {
        // Splits on \r\n, \n or a lone \r, so playlists saved with any line ending give the same
        // lines.
        String[] lines = text.split("\\r?\\n|\\r");
        boolean pls = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                // The first non-blank line alone picks the format: "[playlist]" in any case means
                // .pls, and anything else is read as .m3u.
                pls = trimmed.equalsIgnoreCase("[playlist]");
                break;
            }
        }
        if (pls) {
            // Keyed by the number N, so entries come out in numeric order whatever their order in
            // the file. For example, File2=b before File1=a gives [a, b], and a repeated N keeps
            // its last URL.
            TreeMap<Integer, String> files = new TreeMap<>();
            for (String line : lines) {
                Matcher matcher = PLS_FILE_PATTERN.matcher(line.trim());
                if (matcher.matches()) {
                    try {
                        // The digits match the pattern but can still overflow an int, as in
                        // File99999999999=x, and then only that entry is skipped.
                        files.put(Integer.parseInt(matcher.group(1)), matcher.group(2).trim());
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Skipping playlist entry " + line);
                    }
                }
            }
            return new ArrayList<>(files.values());
        }
        ArrayList<String> entries = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            // Blank lines and every line starting with "#" are dropped, including #EXTM3U and
            // #EXTINF.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                entries.add(trimmed);
            }
        }
        return entries;
    }

    /**
     * Fetches the playlist and gives the URL of its first playable entry, following nested playlists.
     */
    @NonNull
    public HttpUrl resolve(@NonNull HttpUrl playlistUrl, @NonNull DataSpec dataSpec, int depth) throws IOException {
        Request.Builder builder = new Request.Builder().url(playlistUrl);
        if (_userAgent != null) {
            builder.header("User-Agent", _userAgent);
        }
        String text;
        // try-with-resources closes the response, and with it the connection, on every path out,
        // including the throws.
        try (Response response = _okHttpClient.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                byte[] errorBody = body != null ? body.bytes() : new byte[0];
                throw new HttpDataSource.InvalidResponseCodeException(response.code(), response.message(), null,
                        response.headers().toMultimap(), dataSpec, errorBody);
            }
            BufferedSource source = body.source();
            // Buffers at most 64 KiB. When the body is shorter, the buffer just holds all of it,
            // and the min() caps the read at what was requested.
            source.request(MAX_PLAYLIST_BYTES);
            long size = Math.min(source.getBuffer().size(), MAX_PLAYLIST_BYTES);
            MediaType contentType = body.contentType();
            // Uses the charset from Content-Type, and UTF-8 when there is no header or it names no
            // charset.
            Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
            text = source.getBuffer().readString(size, charset);
        } catch (HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(e, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }

        for (String entry : parsePlaylist(text)) {
            // Relative entries resolve against the playlist URL. The result is null when an entry
            // can't form an http or https URL, for example another scheme, and the next entry is
            // tried instead.
            HttpUrl entryUrl = playlistUrl.resolve(entry);
            if (entryUrl == null) {
                Log.d(TAG, "Skipping unplayable playlist entry " + entry);
                continue;
            }
            // depth starts at 0, so playlists are followed from depth 0 to 1 to 2. At depth 2 the
            // condition 3 < 3 fails, and a playlist entry found there is returned as if it were
            // the stream.
            if (isPlaylist(entryUrl) && depth + 1 < MAX_PLAYLIST_DEPTH) {
                return resolve(entryUrl, dataSpec, depth + 1);
            }
            Log.d(TAG, "Playlist " + playlistUrl + " plays " + entryUrl);
            return entryUrl;
        }
        // Reached when the playlist is empty or none of its entries resolve to a URL.
        throw new HttpDataSource.HttpDataSourceException("No stream in playlist " + playlistUrl, dataSpec,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
    }

    /**
     * Opens a playlist's stream through the stream data source, or any other URL directly.
     */
    public class PlaylistHttpDataSource implements DataSource {
        public final DataSource _streamDataSource;
        /**
         * The playlist behind the current open, or null when the URI was opened directly.
         */
        public HttpUrl _playlistUrl;

        public PlaylistHttpDataSource(@NonNull DataSource streamDataSource) {
            _streamDataSource = streamDataSource;
        }

        @Override
        public void addTransferListener(@NonNull TransferListener transferListener) {
            // Listeners are attached only to the stream source, so the playlist fetch in resolve()
            // is never reported to them.
            _streamDataSource.addTransferListener(transferListener);
        }

        @Override
        public long open(@NonNull DataSpec dataSpec) throws IOException {
            // HttpUrl.parse gives null for anything but http and https, and such URIs are opened
            // directly without a playlist check.
            HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
            if (url == null || !isPlaylist(url)) {
                _playlistUrl = null;
                return _streamDataSource.open(dataSpec);
            }
            _playlistUrl = url;
            // A cached stream URL is reused. Otherwise the playlist is fetched, and the result is
            // stored only when resolve() succeeds, because a failure throws before put().
            HttpUrl streamUrl = _resolvedStreams.get(url);
            if (streamUrl == null) {
                streamUrl = resolve(url, dataSpec, 0);
                _resolvedStreams.put(url, streamUrl);
            }
            try {
                // Only the URI is swapped; the spec's position, length and flags carry over to the
                // stream request.
                return _streamDataSource.open(dataSpec.withUri(Uri.parse(streamUrl.toString())));
            } catch (IOException e) {
                // read the playlist again next time, it may name another stream
                _resolvedStreams.remove(url);
                throw e;
            }
        }

        @Override
        public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
            return _streamDataSource.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return _streamDataSource.getUri();
        }

        @NonNull
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            Map<String, List<String>> headers = _streamDataSource.getResponseHeaders();
            // Callers get an empty map rather than null when the stream source has no headers.
            return headers != null ? headers : Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            _streamDataSource.close();
        }
    }
}
