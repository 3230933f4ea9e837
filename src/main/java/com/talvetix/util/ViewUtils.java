package com.talvetix.util;

import android.view.View;

public class ViewUtils {

    /** A view id unused by the app's resources (for views made in code). */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
