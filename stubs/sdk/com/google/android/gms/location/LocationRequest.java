// Stand-in for Play services location's LocationRequest (play-services-location): how often, how precisely and how
// many times the fused location client is asked for the location.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_LOW_POWER = Priority.PRIORITY_LOW_POWER;
    public static final int PRIORITY_NO_POWER = Priority.PRIORITY_PASSIVE;

    public int _priority = PRIORITY_BALANCED_POWER_ACCURACY;
    public long _intervalMillis = 3600000L;
    public long _minUpdateIntervalMillis = 600000L;
    /** 0: no limit */
    public int _maxUpdates;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _minUpdateIntervalMillis = millis;
        return this;
    }

    /**
     * Any value is stored here, and zero means no limit. Play services instead rejects zero or
     * less with an IllegalArgumentException.
     */
    public LocationRequest setNumUpdates(int updates) {
        _maxUpdates = updates;
        return this;
    }

    public static final class Builder {
        final LocationRequest _request = new LocationRequest();

        /**
         * The minimum update interval keeps the fixed default here. Play services' builder
         * defaults it to the given interval.
         */
        public Builder(int priority, long intervalMillis) {
            _request._priority = priority;
            _request._intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            _request._minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdates(int updates) {
            _request._maxUpdates = updates;
            return this;
        }

        public LocationRequest build() {
            return _request;
        }
    }
}
