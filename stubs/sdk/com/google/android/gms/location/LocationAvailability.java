// Stand-in for Play services location's LocationAvailability (play-services-location): whether any location provider
// can answer.
package com.google.android.gms.location;

public final class LocationAvailability {
    public final boolean _available;

    LocationAvailability(boolean available) {
        _available = available;
    }

    public boolean isLocationAvailable() {
        return _available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + _available + "]";
    }
}
