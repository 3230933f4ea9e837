package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;

import java.util.List;

/**
 * Sign-in and loyalty: the texts of the sign-in screens (reason_text, legal_button_text, legal_button_link) and the
 * play limits for guests ("stream_limit" / "podcast_limit", see {@link LimitSettings}). Selecting it shows the
 * loyalty screen of the registration api's client.
 */
@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    private static final String TAG = "Registration";

    /**
     * How many plays a guest gets and the prompts shown on the first, the following and the refused play
     * (max_count, first_text, first_sign_up, first_skip, middle_text, middle_sign_up, middle_skip, last_text,
     * last_sign_up, last_no; "[LEFT]" in a text is replaced with the plays left).
     */
    public static class LimitSettings {
        public final int maxCount;
        public final String firstText;
        public final String firstSignUp;
        public final String firstSkip;
        public final String middleText;
        public final String middleSignUp;
        public final String middleSkip;
        public final String lastText;
        public final String lastSignUp;
        public final String lastNo;

        public LimitSettings(JsonObject settings) {
            maxCount = getSettingInt(settings, "max_count");
            firstText = text(settings, "first_text");
            firstSignUp = text(settings, "first_sign_up");
            firstSkip = text(settings, "first_skip");
            middleText = text(settings, "middle_text");
            middleSignUp = text(settings, "middle_sign_up");
            middleSkip = text(settings, "middle_skip");
            lastText = text(settings, "last_text");
            lastSignUp = text(settings, "last_sign_up");
            lastNo = text(settings, "last_no");
        }

        private static String text(JsonObject settings, String name) {
            final String value = getSettingString(settings, name);
            return value != null ? value : "";
        }
    }

    public final String _reasonText;
    public final String _legalButtonText;
    public final String _legalButtonLink;
    public final boolean streamLimited;
    public final LimitSettings streamLimitSettings;
    public final boolean podcastLimited;
    public final LimitSettings podcastLimitSettings;

    public Registration(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                        JsonObject settings) {
        super(id, name, FeatureType.REGISTRATION, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                parent, settings);

        _reasonText = getSettingString(_settings, "reason_text");
        _legalButtonText = getSettingString(_settings, "legal_button_text");
        _legalButtonLink = getSettingString(_settings, "legal_button_link");

        final JsonObject streamLimit = getSettingObject("stream_limit");
        streamLimitSettings = streamLimit != null ? new LimitSettings(streamLimit) : null;
        streamLimited = streamLimitSettings != null && streamLimitSettings.maxCount > 0;
        final JsonObject podcastLimit = getSettingObject("podcast_limit");
        podcastLimitSettings = podcastLimit != null ? new LimitSettings(podcastLimit) : null;
        podcastLimited = podcastLimitSettings != null && podcastLimitSettings.maxCount > 0;
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface support, boolean isInScroller) {
        final RegistrationClient client = support.getRegistrationClient();
        return client != null ? client.getLoyaltyFragment() : null;
    }

    /** Shows the loyalty screen, or the sign-in screens when the client has none. */
    @Override
    public final void onSelected(Context context, FeatureSupportInterface support) {
        final RegistrationClient client = support.getRegistrationClient();
        if (client == null) {
            Log.e(TAG, "Registration Feature needs a registration api.");
            return;
        }
        final Fragment fragment = client.getLoyaltyFragment();
        if (fragment != null) {
            support.showFeatureFragment(this, fragment);
        } else {
            client.showWelcome();
        }
    }
}
