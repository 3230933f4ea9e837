// Stand-in for Play services' fused location client (play-services-location): it asks Android's own LocationManager,
// whose providers and fixes a run or a test sets, and hands each fix (the newest known one first) to the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    public final Context _context;
    public final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        _context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        Looper target = looper != null ? looper : Looper.myLooper();
        LocationListener listener = new LocationListener() {
            int _updates;

            @Override
            public void onLocationChanged(Location location) {
                if (_listeners.get(callback) != this) {
                    return;
                }
                if (request._maxUpdates > 0 && ++_updates >= request._maxUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        _listeners.put(callback, listener);
        List<String> providers = manager.getProviders(true);
        Location newest = null;
        for (String provider : providers) {
            // Each enabled provider is asked at the request's interval with no minimum distance.
            // The priority and fastest interval go unused in this stub, whereas Play services'
            // fused provider takes them into account and merges providers into one stream.
            manager.requestLocationUpdates(provider, request._intervalMillis, 0f, listener, target);
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                newest = known;
            }
        }
        Handler handler = new Handler(target);
        boolean available = !providers.isEmpty();
        handler.post(() -> callback.onLocationAvailability(new LocationAvailability(available)));
        if (newest != null) {
            Location fix = newest;
            handler.post(() -> listener.onLocationChanged(fix));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null) {
            ((LocationManager) _context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
