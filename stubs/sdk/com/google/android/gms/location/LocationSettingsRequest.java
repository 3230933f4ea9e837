// Stand-in for Play services location's LocationSettingsRequest (play-services-location): the location requests whose
// settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, this builder has only addLocationRequest, with no setAlwaysShow or
 * setNeedBle.
 */
public final class LocationSettingsRequest {
    public final List<LocationRequest> _requests;

    LocationSettingsRequest(List<LocationRequest> requests) {
        _requests = requests;
    }

    public static final class Builder {
        final ArrayList<LocationRequest> _requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            _requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(_requests);
        }
    }
}
