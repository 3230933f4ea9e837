// Stand-in for Play services location's LocationCallback (play-services-location): told of each location found and
// of whether the location can be had at all.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
