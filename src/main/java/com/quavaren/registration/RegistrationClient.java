/*
 * Base for registration back ends: subclasses supply the session, login state, welcome screen,
 * back handling and loyalty fragment, while this class holds the provider, feature settings,
 * activity and a private preferences file. The final methods build on isLoggedIn:
 * onUserLevelChanged clears saved play counts once logged in and always notifies the provider, and
 * checkAndIncrementPlay meters stream and podcast plays for users who are not logged in.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Registration;

public abstract class RegistrationClient {

    public final RegistrationFeatureProvider provider;
    public final Registration feature;
    public final FragmentActivity activity;
    public final SharedPreferences sharedPreferences;

    public RegistrationClient(
            @NonNull FragmentActivity activity,
            @NonNull RegistrationFeatureProvider provider,
            @NonNull Registration feature) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        // Play counts live in this private file under the keys stream_plays and podcast_plays.
        this.sharedPreferences = activity.getSharedPreferences(
                "RegistrationClientBasePrefs",
                Context.MODE_PRIVATE
        );
    }

    public abstract void startSession();
    public abstract boolean isLoggedIn();
    public abstract void showWelcome();
    public abstract boolean onBackPressed();
    public void handleIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Nullable
    public abstract Fragment getLoyaltyFragment();

    /**
     * Default passes links through unchanged; subclasses may rewrite them.
     */
    public String processWebLink(String link) {
        return link;
    }

    public final void onUserLevelChanged() {
        // Reset play count, no longer relevant
        if (isLoggedIn()) {
            // Remove stream and podcast plays
            sharedPreferences.edit()
                    .remove("stream_plays")
                    .remove("podcast_plays")
                    .apply();
        }
        provider.onUserLevelChanged();
    }

    public abstract void endSession();

    @Nullable
    public final PlayLimitPrompt checkAndIncrementPlay(boolean forPodcast) {
        // Returns null when the user is logged in or the kind of play asked for is not limited; a
        // stream limit does not limit podcasts, and the reverse.
        if (isLoggedIn() || !(feature.streamLimited && !forPodcast ||
                feature.podcastLimited && forPodcast)) {
            Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + forPodcast + ", not limited");
            return null;
        }
        Registration.LimitSettings settings = forPodcast ?
                feature.podcastLimitSettings : feature.streamLimitSettings;

        String playsKey = forPodcast ? "podcast_plays" : "stream_plays";
        int plays = sharedPreferences.getInt(playsKey, 0);
        plays++;
        int maxPlays = settings.maxCount;
        // Remaining plays as text for the [LEFT] placeholder, which the regex below matches
        // literally.
        String left = String.valueOf(maxPlays - plays);
        Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + forPodcast + ", " + plays + "/" + maxPlays);

        // With maxCount 3: stored 0 gives play 1 and the first prompt with 2 left, plays 2 and 3
        // get the middle prompt with 1 and 0 left, and stored 3 gives play 4, the last prompt with
        // -1 left and nothing saved, so every later call repeats it.
        if (plays > settings.maxCount) {
            String message = settings.lastText.replaceAll("\\[LEFT]", left);
            // The final flag is false only for this over-limit prompt; the first and middle
            // prompts pass true.
            return new PlayLimitPrompt(message, settings.lastSignUp, settings.lastNo, false);
        }
        sharedPreferences.edit()
                .putInt(forPodcast ? "podcast_plays" : "stream_plays", plays)
                .apply();

        if (plays == 1) {
            String message = settings.firstText.replaceAll("\\[LEFT]", left);
            return new PlayLimitPrompt(message, settings.firstSignUp, settings.firstSkip, true);
        }

        String message = settings.middleText.replaceAll("\\[LEFT]", left);
        return new PlayLimitPrompt(message, settings.middleSignUp, settings.middleSkip, true);
    }


}
