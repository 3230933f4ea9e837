// Stand-in for Play services location's LocationSettingsStates (play-services-location): which of Android's location
// providers are on.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    public final boolean _gpsUsable;
    public final boolean _networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        _gpsUsable = gpsUsable;
        _networkLocationUsable = networkLocationUsable;
    }

    public boolean isGpsUsable() {
        return _gpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return _networkLocationUsable;
    }

    public boolean isLocationUsable() {
        return _gpsUsable || _networkLocationUsable;
    }
}
