// Stand-in for the Pelrorio Adman SDK's DefaultAdmanView (not served by any registry): the module showing an ad's visual part in the
// activity; with no ad loaded there is nothing to show or close.
package com.pelrorio.adman.view.generic;

import android.app.Activity;
import android.util.Log;

public class DefaultAdmanView {
    private static final String TAG = "DefaultAdmanView";

    public final Activity _activity;

    public DefaultAdmanView(Activity activity) {
        _activity = activity;
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
