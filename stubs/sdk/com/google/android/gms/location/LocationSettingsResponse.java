// Stand-in for Play services location's LocationSettingsResponse (play-services-location).
package com.google.android.gms.location;

/**
 * Unlike Play services, this stub extends no Response class.
 */
public class LocationSettingsResponse {
    public final LocationSettingsStates _states;

    LocationSettingsResponse(LocationSettingsStates states) {
        _states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return _states;
    }
}
