/*
 * Opens the device's messaging app addressed to _phoneNumber, prefilled with _message when one is
 * set, once the feature is selected. If no app can handle the sms: intent, the host is asked to
 * show a dialog titled with the number instead.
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
public class SmsPhoneNumber extends EmptyFeature {
    public String _message;
    public String _phoneNumber;

    public SmsPhoneNumber() {

    }

    public SmsPhoneNumber(int id, String title, FeatureType type, DisplayType displayType, String style, List<String> childIds, String imageUri, int viewType, DetailDisplayType detailDisplayType, int requiredAccountLevel, JsonObject settings) {
        super(id, title, type, displayType, style, childIds, imageUri, viewType, detailDisplayType, requiredAccountLevel, settings);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface featuresHost) {
        String phone = _phoneNumber;
        // The sms: scheme makes ACTION_VIEW resolve to an SMS composer; a null number produces the
        // URI sms:null.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
        if (_message != null) {
            // Messaging apps read sms_body as the draft text; the extra is left out entirely when
            // there is no message.
            intent.putExtra("sms_body", _message);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(phone, context.getString(
                    R.string.feature_sms_phone_number_no_activity), false);
            featuresHost.showFeatureDialogFragment(dialogFragment);
        }
    }
}
