/*
 * Dials a phone number when the feature is selected: onSelected opens the dialer with a tel: URI
 * built from _phoneNumber. When no app handles ACTION_DIAL, it shows an alert built from the
 * number and the no-dial string through the supporter. Its container fragment is the placeholder
 * inherited from EmptyFeature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {
    public CallPhoneNumber() {
    }

    public CallPhoneNumber(int id, String name, FeatureType featureType, DisplayType displayType,
                           String imageUrl, List<String> tags, String container, int sortKey,
                           DetailDisplayType detailDisplayType, int listStyle,
                           JsonObject settings) {
        super(id, name, featureType, displayType, imageUrl, tags, container, sortKey,
                detailDisplayType, listStyle, settings);
    }

    @Override
    public final void onSelected(Context host, FeatureSupportInterface featureSupporter) {
        // ACTION_DIAL only fills in the dialer and leaves the call to the user, so no call
        // permission is needed; a null _phoneNumber would be concatenated as "null".
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        try {
            host.startActivity(dialIntent);
        } catch (ActivityNotFoundException anfe) {
            AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(_phoneNumber,
                    host.getString(R.string.feature_call_phone_number_no_dial),
                    false);
            featureSupporter.showFeatureDialogFragment(alertFragment);
        }
    }

    public String _phoneNumber;
}
