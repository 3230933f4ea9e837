// Stand-in for the Google Mobile Ads SDK's AdSize (play-services-ads, not served by any registry here): an ad's size in dp.
package com.google.android.gms.ads;

import android.view.ViewGroup;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /** Full width, height set by the ad's content */
    public static final AdSize FLUID = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public final int _width;
    public final int _height;

    public AdSize(int width, int height) {
        _width = width;
        _height = height;
    }
}
