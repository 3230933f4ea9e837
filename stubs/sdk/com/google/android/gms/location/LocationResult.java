// Stand-in for Play services location's LocationResult (play-services-location): the locations of one update, oldest
// first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Play services class, this stub has no static extractResult or hasResult for reading a
 * result out of an Intent.
 */
public final class LocationResult {
    public final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return _locations;
    }

    public Location getLastLocation() {
        return _locations.isEmpty() ? null : _locations.get(_locations.size() - 1);
    }

    @Override
    public String toString() {
        return "LocationResult" + _locations;
    }
}
