/*
 * Wraps a MediaControllerCompat bound to a session token, adding custom session commands that turn
 * queue changes into command strings and bundles. PlayCommandBuilder assembles the URI and extras
 * bundle used to request playback, either from a plain URI or from station identifiers encoded
 * into a custom-scheme URI.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaServiceController {
    public final MediaControllerCompat _mediaController;

    private TransportControls _transportControls;

    /**
     * The callback registered here only logs queue changes and stays registered for the
     * controller's lifetime.
     */
    public MediaServiceController(Context context, @NonNull MediaSessionCompat.Token sessionToken) throws RemoteException {
        _mediaController = new MediaControllerCompat(context, sessionToken);
        _mediaController.registerCallback(new MediaControllerCallback());
    }

    /**
     * Created once on first use; later calls return the same wrapper over the same controller.
     */
    public TransportControls getTransportControls() {
        if (null == _transportControls) {
            _transportControls = new TransportControls(_mediaController.getTransportControls());
        }
        return _transportControls;
    }

    public final class TransportControls {
        public final MediaControllerCompat.TransportControls _transportControls;

        private TransportControls(MediaControllerCompat.TransportControls transportControls) {
            _transportControls = transportControls;
        }

        public void setQueueAutoAdvance(boolean on) {
            // A custom command with no extras and no result receiver; the session side decides
            // what the two strings mean.
            _mediaController.sendCommand(on ? "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON" : "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF", null, null);
        }

        public void setQueue(int startingIndex, List<QueueItem> queue) {
            // Copied into an ArrayList because putParcelableArrayList accepts only that type; the
            // caller's list is left untouched.
            final ArrayList<QueueItem> parcelableQueue = new ArrayList<>(queue);
            // Holds three keys: the start index, the queue, and a queue title that is always null.
            final Bundle queueData = new Bundle(3);
            queueData.putInt("currentIndex", startingIndex);
            queueData.putParcelableArrayList("queue", parcelableQueue);
            queueData.putString("queueTitle", null);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", queueData, null);
        }
    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            // A null queue is logged as 0 items.
            Log.d("MediaServiceController", "onQueueChanged: " + (queue == null ? 0 : queue.size()) + " items");
        }
    }

    public static final class PlayCommandBuilder {
        public final Bundle _extras = new Bundle(16);
        public final Uri _uri;

        /**
         * Plays the given URI as is, with only the display name in the extras.
         */
        public PlayCommandBuilder(final Uri uri, final String name) {
            _uri = uri;
            _extras.putString("name", name);
        }

        public PlayCommandBuilder(final String tritonGuid, final String mountName, final String stationGuid,
                                  final String stationName, final String distId, final ArrayMap<String, String> data) {
            // The three ids become path segments in order. dist is appended only when non-empty,
            // then every data entry in map order. For example, ids g, m, s, distId d and data
            // {k=v} give x-triton:/g/m/s?dist=d&k=v.
            Uri.Builder builder = new Uri.Builder().scheme("x-triton")
                    .appendPath(tritonGuid)
                    .appendPath(mountName)
                    .appendPath(stationGuid);
            if (distId != null && !distId.isEmpty()) {
                builder = builder.appendQueryParameter("dist", distId);
            }
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    builder = builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            _uri = builder.build();
            _extras.putString("name", stationName);
        }
    }
}
