package com.quavaren.wallaby;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media session service, which Robolectric leaves out: what a MediaController sends (commands and
 * transport controls) reaches the MediaSession of its token as the system hands it on (its callback stub), and the
 * session's playback state and metadata reach its controllers. Used with @Config(shadows = {MediaSessionBridge.Session,
 * MediaSessionBridge.Controller, MediaSessionBridge.Transport}).
 */
public final class MediaSessionBridge {

    static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();
    static final List<MediaController> controllers = new ArrayList<>();

    private MediaSessionBridge() {}

    static MediaSession.CallbackStub stub(MediaController controller) {
        MediaSession session = sessions.get(controller.getSessionToken());
        return session == null ? null : ReflectionHelpers.getField(session, "mCbStub");
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            sessions.put(real.getSessionToken(), real);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, real).setPlaybackState(state);
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken() == real.getSessionToken()) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setPlaybackState(state);
                    shadow.executeOnPlaybackStateChanged(state);
                }
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, real).setMetadata(metadata);
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken() == real.getSessionToken()) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setMetadata(metadata);
                    shadow.executeOnMetadataChanged(metadata);
                }
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(real);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            MediaSession.CallbackStub stub = stub(real);
            if (stub != null) {
                stub.onCommand(real.getPackageName(), Process.myPid(), Process.myUid(), command, args, cb);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject MediaController.TransportControls real;

        private MediaSession.CallbackStub stub() {
            return MediaSessionBridge.stub(ReflectionHelpers.getField(real, "this$0"));
        }

        private String caller() {
            return ((MediaController) ReflectionHelpers.getField(real, "this$0")).getPackageName();
        }

        @Implementation
        protected void play() {
            if (stub() != null) {
                stub().onPlay(caller(), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            if (stub() != null) {
                stub().onPlayFromUri(caller(), Process.myPid(), Process.myUid(), uri, extras);
            }
        }

        @Implementation
        protected void pause() {
            if (stub() != null) {
                stub().onPause(caller(), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void stop() {
            if (stub() != null) {
                stub().onStop(caller(), Process.myPid(), Process.myUid());
            }
        }

        @Implementation
        protected void seekTo(long position) {
            if (stub() != null) {
                stub().onSeekTo(caller(), Process.myPid(), Process.myUid(), position);
            }
        }
    }
}
