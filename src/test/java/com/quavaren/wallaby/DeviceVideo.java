package com.quavaren.wallaby;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's video player, as Robolectric stands in for it (ShadowMediaPlayer): a video link is fetched; an MP4 plays
 * for the duration its movie header gives, and a link that can't be fetched, or isn't an MP4, fails with an I/O error
 * as soon as it starts.
 */
public final class DeviceVideo {
    private DeviceVideo() {}

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // The data source's private field holds the link as the app set it.
            int duration = duration(ReflectionHelpers.getField(dataSource, "dataSource"));
            // Even a failed or empty video lasts 2 ms, so the error at 1 ms falls within it. The
            // video is prepared after 100 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Math.max(duration, 2), 100);
            if (duration < 0) {
                // at its first ms: the shadow runs only the events after the position that playback starts from
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
    }

    /** The video's duration in ms from its MP4 movie header (mvhd, version 0), -1 when it can't be had. */
    static int duration(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(out);
            } finally {
                connection.disconnect();
            }
            // ISO-8859-1 maps each byte to one char, so the index found is a byte offset.
            String bytes = out.toString("ISO-8859-1");
            int mvhd = bytes.indexOf("mvhd");
            if (mvhd < 0) {
                return -1;
            }
            // The version 0 layout is "mvhd", then 12 bytes of version and flags, creation time
            // and modification time. After those come the timescale and the duration as 32-bit
            // big-endian ints.
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(out.toByteArray(), mvhd + 4 + 12, 8));
            int timescale = header.readInt();
            // Computed in long so the product can't overflow: a duration of 3000 at timescale 600
            // gives 5000 ms.
            return (int) (header.readInt() * 1000L / timescale);
        } catch (IOException e) {
            return -1;
        }
    }
}
