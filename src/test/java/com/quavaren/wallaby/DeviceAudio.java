package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's part of playing audio, as Robolectric stands in for it: an MP3 decoder (ShadowMediaCodecList and
 * ShadowMediaCodec; each MPEG-1 Layer III frame decodes to 1152 samples of silence), an audio output that plays what
 * it is given in real time (ShadowAudioTrack, see {@link RealTimeAudioTrack}) and the app's MediaService, created and
 * bound when the app binds it (the media browser service stays unbound). Tests that play audio use {@code @Config(shadows = DeviceAudio.RealTimeAudioTrack.class)}.
 */
public final class DeviceAudio {
    /**
     * The codec list entry and the shadow decoder are both registered under this name. They must
     * match for the decoder to be found.
     */
    public static final String MP3_DECODER = "c2.android.mp3.decoder";

    private DeviceAudio() {}

    /**
     * Runs the main looper along with the wall clock until the condition holds: the stand-ins stream in real time, and
     * the looper's clock (SystemClock, which ExoPlayer and the audio output go by) keeps up with them.
     */
    public static void waitFor(long timeoutMillis, BooleanSupplier condition) {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (true) {
            long now = System.currentTimeMillis();
            // Idles the looper by the wall time since the last pass, and by at least 1 ms so every
            // pass moves the clock: a 10 ms sleep moves SystemClock about 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            // The condition is checked before the deadline, so it gets one last look after the
            // time is up.
            if (condition.getAsBoolean()) {
                return;
            }
            if (now > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Installs the decoder, forgets the songs heard and creates the MediaService that the app binds; destroy it after the test. */
    public static ServiceController<MediaService> install() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        // The output buffer must hold one decoded frame: stereo 16-bit is 1152 × 2 × 2 = 4608
        // bytes, within 8192.
        ShadowMediaCodec.addDecoder(MP3_DECODER, new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 1;

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Until configure is called, the channel count is 1.
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                // Any non-empty input is taken whole as one frame and gives one frame of 16-bit
                // silence. An empty buffer gives nothing.
                if (in.remaining() > 0) {
                    in.position(in.limit());
                    out.put(new byte[1152 * channels * 2]);
                }
            }
        }));

        // the songs heard are the device's: none yet (the managers are singletons that outlive a test)
        com.quavaren.media.service.SongManager.__instance = null;
        SongManager.__instance = null;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        Intent bind = new Intent(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaService.class), service.get().onBind(bind));
        // the media browser service (Android Auto and voice) isn't bound here: the browser's connection fails
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WallabyMediaBrowserService.class));
        return service;
    }

    /**
     * An AudioTrack that plays in real time (on the clock of the looper, SystemClock) what it was written, instead of
     * all of it at once: ExoPlayer's playback position, and so the moment stream metadata shows, follow the clock.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack _track;
        /**
         * A double, so the fraction of a sample gained per call isn't lost. A _lastNanos of -1
         * means no reading yet.
         */
        double _played;
        long _lastNanos = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.elapsedRealtimeNanos();
            if (_lastNanos >= 0 && _track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Advances by elapsed time × sample rate, never past what was written: 500 ms at
                // 44100 Hz adds 22050. Paused time is skipped, since _lastNanos moves on either
                // way.
                _played = Math.min(super.getPlaybackHeadPosition(), _played + (now - _lastNanos) * _track.getSampleRate() / 1e9);
            }
            _lastNanos = now;
            return (int) _played;
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // Flushed data is gone, so the position starts again at 0.
            _played = 0;
        }
    }
}
