/*
 * Fetches the device's advertising ID info on the loader's background thread, since that client
 * call blocks. It returns null when the lookup fails.
 */
package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * A Loader which asynchronously loads the Google Advertising ID and whether ad tracking is enabled.
 */
public class AdvertisingIdLoader extends CompleteAsyncTaskLoader<AdvertisingIdClient.Info> {

    public AdvertisingIdLoader(Context context) {
        super(context);
    }

    @Override
    public final AdvertisingIdClient.Info loadInBackground() {
        AdvertisingIdClient.Info idInfo = null;
        try {
            // Any of the three caught exceptions is only logged and leaves idInfo null, so the
            // caller must handle a null result.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            Log.w("AdvertisingIdLoader", "Unable to get Google Advertising ID Info: " + e.getMessage());
        }
        return idInfo;
    }
}
