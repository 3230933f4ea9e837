/*
 * Builds the alarm screen for this feature. prepareFragment collects each stream of each
 * AudioPlayer among the features the supporter returns as AlarmAudio entries. It places them, with
 * this feature, in the arguments of a new AlarmFragment. onSelected shows that fragment unless the
 * detail display type is EXTERNAL, in which case it only logs an error, and fragmentForContainer
 * returns it regardless of dynamicSizing.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

public class Alarm extends Feature {
    public Alarm() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not usable; instances are built with the full constructor
        throw null;
    }

    public Alarm(int id, String name, FeatureType featureType, DisplayType displayType, String imageUrl,
                 List<String> tags, String container, int sortKey, DetailDisplayType detailDisplayType,
                 int listStyle, JsonObject settings) {
        super(id, name, featureType, displayType, imageUrl, tags, container, sortKey, detailDisplayType,
              listStyle, settings);
    }

    public final com.quavaren.wallaby.AlarmFragment prepareFragment(FeatureSupportInterface featureSupporter) {
        ArrayList<AlarmAudio> alarmAudios = new ArrayList<>();
        // Features of other types are skipped, so with no AudioPlayer the list goes out empty but
        // the fragment is still built.
        for (Feature feature : featureSupporter.getFeaturesOfType()) {
            if (feature instanceof AudioPlayer) {
                AudioPlayer player = (AudioPlayer) feature;
                for (Stream stream : player._streams) {
                    String streamURL = stream._aacUrl;
                    // Prefers the AAC address and falls back to _url only when it is null or
                    // empty; e.g. _aacUrl "" and _url "x" gives "x".
                    if (streamURL == null || streamURL.length() == 0) {
                        streamURL = stream._url;
                    }
                    // Each entry keeps the stream's name and id, and the last argument is true for
                    // every stream collected here.
                    AlarmAudio audio = new AlarmAudio(stream._name, stream._id, streamURL, true);
                    alarmAudios.add(audio);
                }
            }
        }

        com.quavaren.wallaby.AlarmFragment alarmFragment = new com.quavaren.wallaby.AlarmFragment();
        // The capacity of 2 matches the two entries below; the fragment reads this feature and the
        // list back through these keys.
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.feature", this);
        arguments.putParcelableArrayList("com.quavaren.wallaby.Streams", alarmAudios);
        alarmFragment.setArguments(arguments);

        return alarmFragment;
    }

    @Override
    public final void onSelected(Context host, FeatureSupportInterface featureSupporter) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupporter.showFeatureFragment(this, prepareFragment(featureSupporter));
        } else {
            Log.e("Alarm", "Alarm Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter, boolean dynamicSizing) {
        return prepareFragment(featureSupporter);
    }

    public int _foregroundColor;
    public int _backgroundColor;
    public ArrayList<AlarmAudio> _additionalAudio;
}
