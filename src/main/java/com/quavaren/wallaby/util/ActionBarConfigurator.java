/*
 * The Settings overload saves the three values to the "settings" preferences before applying them,
 * and the SharedPreferences overload reads the same keys back, so both paths end in the same
 * package-private method. Colors are applied at once. The image is fetched asynchronously through
 * Volley's ImageLoader, and when a bitmap arrives it becomes the toolbar logo and the title is
 * hidden.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Colors an activity's toolbar as the config's settings say (toolbarColor, toolbarTextColor: hex without '#') and
 * shows the settings' toolbarImage as its logo instead of the title. The settings are kept in the "settings"
 * preferences, so that an activity started without a config (offline, restored) looks the same.
 */
public class ActionBarConfigurator {
    private static final String TAG = "ActionBarConfigurator";

    public static final String PREF_TOOLBAR_COLOR = "com.quavaren.wallaby.TOOLBAR_COLOR";
    public static final String PREF_TOOLBAR_TEXT_COLOR = "com.quavaren.wallaby.TOOLBAR_TEXT_COLOR";
    public static final String PREF_TOOLBAR_IMAGE = "com.quavaren.wallaby.TOOLBAR_IMAGE";

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        AppConfig.Settings settings) {
        // apply() writes in the background; a null value removes its key, so a config without a
        // color also clears the color saved from an earlier one.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(PREF_TOOLBAR_COLOR, settings.toolbarColor)
                .putString(PREF_TOOLBAR_TEXT_COLOR, settings.toolbarTextColor)
                .putString(PREF_TOOLBAR_IMAGE, settings.toolbarImage)
                .apply();
        configureToolbar(activity, toolbar, imageLoader, settings.toolbarColor, settings.toolbarTextColor,
                settings.toolbarImage);
    }

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        SharedPreferences preferences) {
        // A missing key reads as null, and that step is then skipped.
        configureToolbar(activity, toolbar, imageLoader, preferences.getString(PREF_TOOLBAR_COLOR, null),
                preferences.getString(PREF_TOOLBAR_TEXT_COLOR, null), preferences.getString(PREF_TOOLBAR_IMAGE, null));
    }

    static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                 String color, String textColor, String image) {
        // A null, empty or invalid color leaves the toolbar's current background as it is.
        Integer background = parseColor(color);
        if (background != null) {
            toolbar.setBackgroundColor(background);
        }
        Integer text = parseColor(textColor);
        if (text != null) {
            toolbar.setTitleTextColor(text);
            toolbar.setSubtitleTextColor(text);
        }
        // Without an image or a loader only the colors change and the title stays.
        if (TextUtils.isEmpty(image) || imageLoader == null) {
            return;
        }
        // Volley's ImageLoader can call onResponse at once with a null bitmap when the image is
        // not cached, and again once it loads, hence the null check below.
        imageLoader.get(image, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // The image can arrive after the activity has started finishing; the toolbar is
                // then left alone.
                if (bitmap == null || activity.isFinishing()) {
                    return;
                }
                toolbar.setLogo(new BitmapDrawable(activity.getResources(), bitmap));
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    // With a support action bar the title is hidden through it; otherwise the
                    // toolbar's own title is cleared.
                    actionBar.setDisplayShowTitleEnabled(false);
                } else {
                    toolbar.setTitle(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Toolbar image " + image + " not loaded: " + error);
            }
        });
    }

    /**
     * Adds the missing '#': "ff0000" becomes "#ff0000", red. A value Color.parseColor rejects,
     * such as "zz", or a name such as "red" that becomes "#red", is logged and gives null.
     */
    static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid color: " + color);
            return null;
        }
    }
}
