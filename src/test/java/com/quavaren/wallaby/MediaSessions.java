/*
 * Stands in for the system media session service, which Robolectric's own shadows don't provide,
 * so that a MediaSession and the framework MediaController can reach each other in tests. The
 * Service shadow answers createSession with a new Record, and the Record's session and controller
 * are dynamic proxies over the AIDL interfaces. Calls the session makes on ISession store a value
 * in the Record and pass it to each registered ISessionControllerCallback. Calls on
 * ISessionController read those values back, register callbacks, or are renamed and forwarded to
 * the session's ISessionCallback. The Record is the only state the two sides share, and a
 * controller hears only the changes made after it registers.
 */
package com.quavaren.wallaby;

import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's media session service, which Robolectric leaves out (its MediaController is a fake that neither reaches
 * the session nor hears from it): a session created through MediaSessionManager gets a record that keeps its playback
 * state, metadata, queue and extras, tells the controllers' callbacks when they change, and passes the controllers'
 * transport controls and commands to the session's callback, as the system's MediaSessionRecord does. Tests use both
 * shadows: {@code @Config(shadows = {MediaSessions.Service.class, MediaSessions.Controller.class})}.
 */
public final class MediaSessions {

    private MediaSessions() {}

    @Implements(MediaSessionManager.class)
    public static class Service extends ShadowMediaSessionManager {
        /**
         * Each call builds a fresh Record and returns only its ISession proxy. The Record stays
         * reachable through the proxies' handlers, which capture it, and the controller is later
         * reached through getController.
         */
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            return new Record(callback, tag, sessionInfo)._session;
        }
    }

    /** The framework's own MediaController, talking to the session's record, instead of Robolectric's fake. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    /**
     * Holds one session: the last values set through ISession, which the controller getters return
     * as stored. Until a value is set, it reads as null, or 0 for the flags and rating type.
     */
    static final class Record {
        final ISessionCallback _callback;
        final String _tag;
        final Bundle _sessionInfo;
        /**
         * A copy-on-write list lets a callback register or unregister while a change is being
         * passed out. The loop in progress goes on over its snapshot instead of throwing
         * ConcurrentModificationException.
         */
        final List<ISessionControllerCallback> _controllers = new CopyOnWriteArrayList<>();
        PlaybackState _state;
        MediaMetadata _metadata;
        List<MediaSession.QueueItem> _queue;
        CharSequence _queueTitle;
        Bundle _extras;
        long _flags;
        int _ratingType;
        android.app.PendingIntent _launchIntent;
        /**
         * Field initializers run before the constructor body, but the captured method references
         * are only invoked once a call arrives, and by then _callback, _tag and _sessionInfo are
         * set.
         */
        final ISession _session = proxy(ISession.class, this::session);
        final ISessionController _controller = proxy(ISessionController.class, this::controller);

        Record(ISessionCallback callback, String tag, Bundle sessionInfo) {
            _callback = callback;
            _tag = tag;
            _sessionInfo = sessionInfo;
        }

        /**
         * Dispatches on the method name alone, because every ISession method arrives through the
         * same proxy handler. Any name not listed returns null, which proxy turns into a zero for
         * primitive return types.
         */
        Object session(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return _controller;
                // Stores the state first and then tells every registered controller in the order
                // they registered, so a controller reading getPlaybackState inside its callback
                // sees the new value.
                case "setPlaybackState":
                    _state = (PlaybackState) args[0];
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onPlaybackStateChanged(_state);
                    }
                    return null;
                case "setMetadata":
                    _metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onMetadataChanged(_metadata);
                    }
                    return null;
                // A reset is the same as setting a null queue, so the controllers hear
                // onQueueChanged(null).
                case "resetQueue":
                    setQueue(null);
                    return null;
                case "getBinderForSetQueue":
                    // The session sends its queue through this binder, and the binder's consumer
                    // is setQueue, so the list it collects becomes the stored queue and is
                    // announced.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, this::setQueue);
                case "setQueueTitle":
                    _queueTitle = (CharSequence) args[0];
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onQueueTitleChanged(_queueTitle);
                    }
                    return null;
                case "setExtras":
                    _extras = (Bundle) args[0];
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onExtrasChanged(_extras);
                    }
                    return null;
                // Events are not stored: only controllers registered at the moment of the call
                // receive them.
                case "sendEvent":
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onEvent((String) args[0], (Bundle) args[1]);
                    }
                    return null;
                case "setFlags":
                    // ISession passes the flags as an int, which is widened here to the long that
                    // getFlags returns. No controller is notified of the change.
                    _flags = (Integer) args[0];
                    return null;
                case "setRatingType":
                    _ratingType = (Integer) args[0];
                    return null;
                case "setLaunchPendingIntent":
                    _launchIntent = (android.app.PendingIntent) args[0];
                    return null;
                // Controllers hear onSessionDestroyed once, and are then dropped so later calls
                // reach none of them. The stored values can still be read through the controller.
                case "destroySession":
                    for (ISessionControllerCallback controller : _controllers) {
                        controller.onSessionDestroyed();
                    }
                    _controllers.clear();
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Keeps the list as given, with null meaning no queue, and wraps it in a new
         * ParceledListSlice for each callback. Because setQueue also serves as the list binder's
         * consumer, a RemoteException is rethrown unchecked.
         */
        void setQueue(List<MediaSession.QueueItem> queue) {
            _queue = queue;
            for (ISessionControllerCallback controller : _controllers) {
                try {
                    controller.onQueueChanged(queue == null ? null : new ParceledListSlice<>(queue));
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /**
         * Answers the MediaController side. Getters return what the session last set, and the
         * remaining names are forwarded to the session's callback.
         */
        Object controller(Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "registerCallback":
                    // The callback is the second argument; the first is the registering package,
                    // which is not kept.
                    _controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // Matched by binder rather than by object, so any wrapper around the same
                    // binder is removed, and every entry that matches goes, including duplicates.
                    _controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
                    return null;
                case "getPackageName":
                    // The package comes from the "package" key of the session info, and is null if
                    // there is no session info or no such key.
                    return _sessionInfo != null ? _sessionInfo.getString("package") : null;
                case "getTag":
                    return _tag;
                case "getSessionInfo":
                    return _sessionInfo;
                case "getLaunchPendingIntent":
                    return _launchIntent;
                case "getFlags":
                    return _flags;
                case "getRatingType":
                    return _ratingType;
                case "getMetadata":
                    return _metadata;
                case "getPlaybackState":
                    return _state;
                case "getQueue":
                    // Each call wraps the stored list in a new slice.
                    return _queue == null ? null : new ParceledListSlice<>(_queue);
                case "getQueueTitle":
                    return _queueTitle;
                case "getExtras":
                    return _extras;
                // Media buttons are reported as not handled and never reach the session.
                case "sendMediaButton":
                    return false;
                // Volume queries and changes are accepted and do nothing; getVolumeAttributes
                // yields null.
                case "getVolumeAttributes":
                case "adjustVolume":
                case "setVolumeTo":
                    return null;
                default:
                    // a transport control or a command: the session's callback hears it from this process' package
                    String callbackName = "skipToQueueItem".equals(name) ? "onSkipToTrack"
                            : "sendCommand".equals(name) ? "onCommand"
                            : "sendCustomAction".equals(name) ? "onCustomAction"
                            : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    // The controller's first argument, the calling package, stays first, the pid
                    // and uid of this process follow it, and the rest shift two places. For
                    // example, seekTo with a package and a position of 1500 becomes onSeekTo with
                    // the package, the pid, the uid and 1500: four arguments from two.
                    Object[] callbackArgs = new Object[args.length + 2];
                    callbackArgs[0] = args[0];
                    callbackArgs[1] = Process.myPid();
                    callbackArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
                    // The callback is chosen by name and by the widened argument count, and the
                    // first method that matches both is invoked. If none matches, the controller
                    // method's name is thrown, so an unmapped call fails the test instead of
                    // passing silently.
                    for (Method callback : ISessionCallback.class.getMethods()) {
                        if (callback.getName().equals(callbackName) && callback.getParameterCount() == callbackArgs.length) {
                            return callback.invoke(_callback, callbackArgs);
                        }
                    }
                    throw new UnsupportedOperationException(name);
            }
        }
    }

    /**
     * The handler behind one proxied interface. It receives the method and an argument array that
     * is never null.
     */
    interface Call {
        Object call(Method method, Object[] args) throws Exception;
    }

    /**
     * Builds an implementation of an AIDL interface whose calls go to call. Each proxy gets its
     * own Binder, and the proxy is attached to that Binder under the interface descriptor.
     */
    @SuppressWarnings("unchecked")
    static <T extends IInterface> T proxy(Class<T> type, Call call) {
        Binder binder = new Binder();
        InvocationHandler handler = (proxy, method, args) -> {
            // Returning the local binder lets framework code that registers, compares or converts
            // the interface see a real Binder.
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            // Object's methods are answered here, by identity, so they never reach call. If they
            // did, a null result would break hashCode's int and equals' boolean.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            // A proxy receives null arguments for a method without parameters, so an empty array
            // is passed instead and handlers can read args.length.
            Object result = call.call(method, args == null ? new Object[0] : args);
            // Unboxing a null for a primitive return would throw a NullPointerException. A boolean
            // gets false, a long 0L, a float 0f, and the other primitive types get the int 0.
            if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == long.class ? (Object) 0L
                        : method.getReturnType() == float.class ? (Object) 0f : (Object) 0;
            }
            return result;
        };
        T proxy = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        // Once the proxy is attached, queryLocalInterface on this binder returns the proxy, so the
        // AIDL Stub.asInterface hands back the proxy itself instead of wrapping the binder in a
        // remote proxy.
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }
}
