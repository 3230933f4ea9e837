/*
 * Defines three fixed status values, NONE, LOADING and ERROR, as the only instances of a final
 * class with a private constructor. equals is not overridden, so comparison is by identity, which
 * holds because no other instance can exist.
 */
package com.quavaren.push.model;

import androidx.annotation.NonNull;

public final class Status {
    public static final Status NONE = new Status(0);
    public static final Status LOADING = new Status(1);
    public static final Status ERROR = new Status(2);

    private final int value;

    private Status(int value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "NONE";
            case 1:
                return "LOADING";
            case 2:
                return "ERROR";
            default:
                throw new IllegalStateException("Invalid status");
        }
    }
}
