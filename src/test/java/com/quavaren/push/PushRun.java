package com.quavaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;

/** Runs push messaging under Robolectric as on a device: a validated network, the app's own start, Firebase's delivery. */
public final class PushRun {

    private PushRun() {}

    /**
     * Starts the application as a new process would, on a validated network with notifications allowed: the
     * WorkManager and Jacapush that an earlier test's application left in this JVM are dropped first.
     */
    public static Application startApp() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A Wi-Fi network with internet and validated capabilities makes the device look online to
        // code that checks connectivity.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        WorkManagerImpl earlier = WorkManagerImpl.getInstance();
        // The same Application means the singletons already belong to this test, so nothing is
        // reset.
        if (earlier != null && earlier.getApplicationContext() != app) {
            // Work from the earlier application is cancelled before its WorkManager is dropped, so
            // none of it runs in this test.
            earlier.cancelAllWork();
            clear(WorkManagerImpl.class, "sDefaultInstance");
            clear(WorkManagerImpl.class, "sDelegatedInstance");
            clear(Jacapush.class, "instance");
            // Rerunning the app's own start creates a fresh WorkManager and Jacapush for this
            // Application.
            app.onCreate();
        }
        return app;
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        // The static fields are private, so access is opened before they are nulled.
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Delivers a message as Firebase carries it from the hub: to the service the app declares for messaging events. */
    public static void deliver(Map<String, String> data) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Bundle extras = new Bundle();
        // "from" carries the sender, as in a real delivery. The message data is then added as
        // string extras.
        extras.putString("from", "wava-fm-sender");
        data.forEach(extras::putString);
        intent.putExtras(extras);
        // This resolves the service the manifest declares for the messaging action. If none is
        // declared, resolveService returns null and the next line fails.
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        // The service is created and sent one start command with start id 1, as the system would
        // do.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
    }
}
