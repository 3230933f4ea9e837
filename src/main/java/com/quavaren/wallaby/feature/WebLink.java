/*
 * Opens a URL that is read once from the settings in the constructor. The link can be shown in an
 * embedded WebLinkFragment, as an in-app detail fragment, or in another app through ACTION_VIEW.
 * Before each use, the stored URL is passed through the registration client's processWebLink when
 * the callback supplies one; otherwise it is used as is. Colors, nav-button visibility and row
 * height also come from settings and are final once built.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.WebLinkFragment;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class WebLink extends Feature {

    public final String _url;
    public final String _foregroundColor;
    public final String _backgroundColor;
    public final boolean _hideNavButtons;
    public final int _rowHeight;

    public WebLink(int id, @NonNull String name, @NonNull DisplayType displayType,
                   String description, List<String> categories, String imageUrl, int rank,
                   @NonNull DetailDisplayType detailDisplayType, int version, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, description, categories, imageUrl,
                rank, detailDisplayType, version, settings);

        // A non-null, non-empty url_android wins. Otherwise the general url setting is used, which
        // may itself be null.
        String urlAndroid = getSettingString(_settings, "url_android");
        if (urlAndroid != null && !urlAndroid.isEmpty()) {
            _url = urlAndroid;
        } else {
            _url = getSettingString(_settings, "url");
        }

        _foregroundColor = getSettingString(_settings, "section_text");
        _backgroundColor = getSettingString(_settings, "section_color");
        _hideNavButtons = getSettingBoolean("hide_nav_buttons");

        // A value of zero or less is replaced by 50 only when the link is placed in a scroller.
        _rowHeight = getSettingInt(_settings, "row_height");
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface callback, boolean inScroller) {
        RegistrationClient regClient = callback.getRegistrationClient();
        String url = _url;
        if (regClient != null) {
            url = regClient.processWebLink(url);
        }

        int rowHeight = _rowHeight;
        String foregroundColor = _foregroundColor;
        String backgroundColor = _backgroundColor;
        boolean hideNavButtons = _hideNavButtons;

        // Inside a scroller, a link that keeps its nav buttons gets an empty placeholder. One that
        // hides them is embedded with nav buttons forced hidden; for example, a row height of 0
        // becomes 50. Outside a scroller, the stored values pass through unchanged, including a
        // zero height.
        if (inScroller) {
            if (!hideNavButtons) {
                return EmptyFeatureFragment.newInstance(this);
            } else {
                if (rowHeight <= 0) {
                    rowHeight = 50;
                }
                return WebLinkFragment.newInstance(rowHeight, url, backgroundColor, foregroundColor, true);
            }
        }
        return WebLinkFragment.newInstance(rowHeight, url, backgroundColor, foregroundColor, hideNavButtons);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface callback) {
        RegistrationClient regClient = callback.getRegistrationClient();
        String url = _url;
        if (regClient != null) {
            url = regClient.processWebLink(url);
        }
        // Only ActivityNotFoundException, raised when no installed app handles the URI, is turned
        // into an alert dialog. Other exceptions propagate to the caller.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                callback.showFeatureDialogFragment(
                        AlertDialogFragment.newInstance(0,
                                R.string.feature_web_link_no_activity, false));
            }
        } else {
            // The in-app path builds the same fragment as the non-scroller container path.
            String bgColor = _backgroundColor;
            String contentColor = _foregroundColor;
            Fragment fragment = WebLinkFragment.newInstance(_rowHeight, url, bgColor, contentColor, _hideNavButtons);
            callback.showFeatureFragment(this, fragment);
        }
    }
}
