package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;

/**
 * What an activity that shows features offers them and their fragments: showing fragments and dialogs, the menu and
 * home, the app's features and apis, push messaging and registration state.
 */
public interface FeatureSupportInterface {

    void showMenu();

    void showHome();

    void showActionsDialog();

    /** Leaves the app. */
    void quit();

    void registerMenuChangeListener(MenuChangeListener listener);

    void unregisterMenuChangeListener(MenuChangeListener listener);

    /** Shows the fragment of a selected feature. */
    void showFeatureFragment(Feature feature, Fragment fragment);

    /** Shows content opened from a feature's fragment. */
    void showFeatureContentFragment(Fragment fragment);

    /** Shows content opened from sourceFragment, in the container fragment holding it if there is one. */
    void showFeatureContentFragment(Fragment sourceFragment, Feature.DetailDisplayType detailDisplayType,
                                    Fragment fragment);

    void showFeatureDialogFragment(DialogFragment dialogFragment);

    /** The height available to a feature's content, in pixels. */
    int getContentAreaHeight();

    Api getApiOfType(ApiType apiType);

    ArrayList<Feature> getFeaturesWithParent(int parentId);

    /** The app's audio player features. */
    ArrayList<Feature> getFeaturesOfType();

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    boolean isDefaultWeatherUnitCelcius();

    /** The client of the configured registration api, or null. */
    RegistrationClient getRegistrationClient();

    String getAdvertisingId();

    /**
     * Whether the launch ad is done; when it is not, onComplete runs once it is.
     */
    boolean isSplashAdComplete(Runnable onComplete);
}
