/*
 * Captures an error as a Parcelable value: a message, the chain of exception causes flattened into
 * one string per level, and an optional snapshot of the active network, so it can cross a Parcel
 * boundary without carrying the Throwable itself. The public constructors build it from live
 * objects, while each Creator rebuilds it through the constructor that takes already-flattened
 * values. Writes and reads must keep the same order: message, trace, snapshot for the outer class,
 * and connected then networkInfo for the nested snapshot.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simplified Representation of an Exception
 */
public class MediaServiceError implements Parcelable {
    public final String message;
    public final List<String> trace;
    public final NetworkSnapshot networkSnapshot;

    /**
     * Flattens ex at construction so only strings are kept; a null ex gives an empty immutable
     * trace rather than null, which toString and writeToParcel rely on when they iterate or call
     * isEmpty.
     */
    public MediaServiceError(String message, Throwable ex, NetworkSnapshot snapshot) {
        this.message = message;
        this.networkSnapshot = snapshot;

        if (ex == null) {
            this.trace = Collections.emptyList();
        } else {
            // The list is assigned to the final field before it is filled, so the field and the
            // recursion share one list.
            ArrayList<String> trace = new ArrayList<>();
            this.trace = trace;
            recursiveTrace(ex, trace);
        }
    }

    /**
     * Appends one line per Throwable, outermost first, then follows getCause until it returns
     * null; an IOException wrapping a SocketException yields two lines, the IOException line
     * first. A null message leaves the line as just the class name.
     */
    public static void recursiveTrace(Throwable ex, ArrayList<String> trace) {
        String msg = ex.getMessage();

        trace.add(ex.getClass().getName() + (msg != null ? ": " + msg : ""));

        if (ex.getCause() != null) {
            recursiveTrace(ex.getCause(), trace);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public String toString() {
        // Produces the message, then an indented Network line when a snapshot exists, then one
        // indented line per trace entry in cause order.
        StringBuilder str = new StringBuilder(message);

        if (networkSnapshot != null) {
            str.append("\n\tNetwork: ");
            str.append(networkSnapshot);
        }

        for (String e : trace) {
            str.append("\n\t");
            str.append(e);
        }

        return str.toString();
    }

    public static class NetworkSnapshot implements Parcelable {
        public final boolean connected;
        public final String networkInfo;

        /**
         * Reads the currently active network once; with no active network or no capabilities for
         * it, the snapshot records disconnected and the "[no network]" text. connected reflects
         * only whether the network reports the internet capability.
         */
        public NetworkSnapshot(@NonNull ConnectivityManager manager) {
            boolean connected = false;
            String networkInfo = "[no network]";

            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            if (capabilities != null) {
                connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                networkInfo = capabilities.toString();
            }

            this.connected = connected;
            this.networkInfo = networkInfo;
        }

        // DO NOT USE: for Creator only
        public NetworkSnapshot(boolean connected, String networkInfo) {
            this.connected = connected;
            this.networkInfo = networkInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // The boolean is written as an int 1 or 0, matching the == 1 test in the Creator.
            dest.writeInt(connected ? 1 : 0);
            dest.writeString(networkInfo);
        }

        @NonNull
        public String toString() {
            return (connected ? "connected " : "disconnected ") + networkInfo;
        }

        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            public NetworkSnapshot createFromParcel(@NonNull Parcel in) {
                boolean connected = in.readInt() == 1;
                String networkInfo = in.readString();
                // A null string read back is replaced with the same "[no network]" text the live
                // constructor uses, so networkInfo is not null after a round trip.
                return new NetworkSnapshot(connected, networkInfo == null ? "[no network]" : networkInfo);
            }

            public NetworkSnapshot[] newArray(int size) {
                return new NetworkSnapshot[size];
            }
        };
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(message);
        // An empty trace is written as a null list; the Creator maps a null list back to an empty
        // one, so both cases read back as an empty trace.
        dest.writeStringList(trace.isEmpty() ? null : trace);
        // The snapshot may be null; writeParcelable records that and readParcelable then returns
        // null.
        dest.writeParcelable(networkSnapshot, flags);
    }

    // DO NOT USE: for Creator only
    public MediaServiceError(String message, List<String> trace, NetworkSnapshot snapshot) {
        this.message = message;
        this.trace = trace;
        this.networkSnapshot = snapshot;
    }

    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        public MediaServiceError createFromParcel(@NonNull Parcel in) {
            String msg = in.readString();
            List<String> trace = in.createStringArrayList();
            // The nested class's class loader is passed so readParcelable can find
            // NetworkSnapshot's CREATOR.
            NetworkSnapshot snapshot = in.readParcelable(NetworkSnapshot.class.getClassLoader());
            // A missing message is replaced with a fixed text so the rebuilt error still has a
            // message for toString.
            return new MediaServiceError(msg != null ? msg : "Parcel Failed",
                    trace != null ? trace : Collections.emptyList(), snapshot);
        }

        public MediaServiceError[] newArray(int size) {
            return new MediaServiceError[size];
        }
    };
}
