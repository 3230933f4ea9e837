/*
 * Receives Google Play advertising ID info and reports the advertising ID as a string.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingIdInterface
{
    void setAdvertisingIdInfo(AdvertisingIdClient.Info idInfo);

    String getAdvertisingId();
}
