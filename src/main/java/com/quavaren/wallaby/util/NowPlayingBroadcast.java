/*
 * Carries "now playing" details (a Feature, a fragment class with its arguments, playing and
 * stopped texts and an image URL) from a sender to in-app listeners through a local broadcast.
 * sendNowPlayingBroadcast writes each value under a fixed extra key and sends the intent through
 * LocalBroadcastManager, so only receivers registered with that same in-process manager get it.
 * NowPlayingBroadcastReceiver reads the same keys back into an immutable NowPlayingBroadcast and
 * passes it to the subclass. The action string and every key appear as literals on both sides and
 * must match exactly.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Immutable value object rebuilt on the receiving side. Any field may be null when the matching
 * extra was absent or null.
 */
public class NowPlayingBroadcast {

    public final Feature _feature;
    public final String _fragmentClass;
    public final Bundle _fragmentArguments;
    public final String _playingText;
    public final String _stoppedText;
    public final String _imageUrl;

    public NowPlayingBroadcast(Feature feature , String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl) {
        _feature = feature;
        _fragmentClass = fragmentClass;
        _fragmentArguments = fragmentArguments;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
    }

    /**
     * The activity only serves as the Context for finding the LocalBroadcastManager. Feature
     * travels as a Parcelable extra and is read back with getParcelableExtra.
     */
    public static void sendNowPlayingBroadcast(FragmentActivity activity, Feature feature, String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl) {
        Intent nowPlayingIntent = new Intent("com.quavaren.wallaby.NOW_PLAYING");
        nowPlayingIntent.putExtra("com.quavaren.wallaby.FEATURE", feature);
        nowPlayingIntent.putExtra("com.quavaren.wallaby.FRAGMENT_CLASS", fragmentClass);
        nowPlayingIntent.putExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS", fragmentArguments);
        nowPlayingIntent.putExtra("com.quavaren.wallaby.PLAYING_TEXT", playingText);
        nowPlayingIntent.putExtra("com.quavaren.wallaby.STOPPED_TEXT", stoppedText);
        nowPlayingIntent.putExtra("com.quavaren.wallaby.IMAGE_URL", imageUrl);

        // Delivery stays inside the app process, and nothing is sent to other apps.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(nowPlayingIntent);
    }

    public static abstract class NowPlayingBroadcastReceiver extends BroadcastReceiver {

        public abstract void onReceive(NowPlayingBroadcast broadcast);

        /**
         * Final, so subclasses implement only the typed overload. Intents with any other action
         * are ignored before any extra is read.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavaren.wallaby.NOW_PLAYING".equals(action)) {
                return;
            }
            // Missing extras come back as null rather than failing.
            Feature feature = intent.getParcelableExtra("com.quavaren.wallaby.FEATURE");
            Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS");
            String fragmentClass = intent.getStringExtra("com.quavaren.wallaby.FRAGMENT_CLASS");
            String playingText = intent.getStringExtra("com.quavaren.wallaby.PLAYING_TEXT");
            String stoppedText = intent.getStringExtra("com.quavaren.wallaby.STOPPED_TEXT");
            String imageUrl = intent.getStringExtra("com.quavaren.wallaby.IMAGE_URL");

            NowPlayingBroadcast nowPlayingBroadcast = new NowPlayingBroadcast(feature, fragmentClass, args, playingText, stoppedText, imageUrl);
            onReceive(nowPlayingBroadcast);
        }
    }
}
