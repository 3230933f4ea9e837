// Stand-in for Play services location's SettingsClient (play-services-location): the location settings hold when
// Android's location is on; else the check fails with SETTINGS_CHANGE_UNAVAILABLE (the stand-in offers no dialog to
// turn it on).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    public final Context _context;

    SettingsClient(Context context) {
        _context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isLocationEnabled()) {
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))));
    }
}
