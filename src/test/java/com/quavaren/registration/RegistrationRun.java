package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.api.ApiType;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.StandInServer;

/** Starts the stand-ins for one sign-in provider and drives its screens as a person would. */
final class RegistrationRun {

    /**
     * Static helpers only.
     */
    private RegistrationRun() {}

    /**
     * The stand-ins on a copy of their data whose config keeps only the registration api of that type, as a station
     * that signs in with that provider; edit, when given, changes the copy's config further.
     */
    static StandInServer serverWith(ApiType type, Consumer<JsonObject> edit) throws IOException {
        // Relative to the working directory the tests run in.
        Path source = Paths.get("stubs/server/data");
        Path data = Files.createTempDirectory("standin-data");
        // Files.walk lists each directory before its contents, so directories are created before
        // files are copied into them.
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = data.resolve(source.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
            }
        }
        Path configFile = data.resolve("wallaby/com.radio.station.WAVA.FM.json");
        JsonObject config = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        JsonArray apis = new JsonArray();
        for (JsonElement api : config.getAsJsonArray("apis")) {
            // Compared by the config's numeric api_type.
            if (api.getAsJsonObject().get("api_type").getAsInt() == type._value) {
                apis.add(api);
            }
        }
        config.add("apis", apis);
        if (edit != null) {
            edit.accept(config);
        }
        Files.writeString(configFile, config.toString());
        // Always the default port, so only one server can run at a time.
        return new StandInServer(StandInServer.DEFAULT_PORT, data.toFile());
    }

    /** Stops the stand-ins and deletes their copy of the data. */
    static void stop(StandInServer server) throws IOException {
        server.stop();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(server._dataDir.toPath())) {
            // Reverse order puts each file before its directory; Files.delete fails on a directory
            // that isn't empty.
            files = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path file : files) {
            Files.delete(file);
        }
    }

    /** The settings of the config's feature with that id. */
    static JsonObject featureSettings(JsonObject config, int id) {
        for (JsonElement feature : config.getAsJsonArray("features")) {
            if (feature.getAsJsonObject().get("feature_id").getAsInt() == id) {
                return feature.getAsJsonObject().getAsJsonObject("settings");
            }
        }
        // Fails the test rather than returning null for a missing feature.
        throw new AssertionError("no feature " + id);
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void tap(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        // Runs the work the click posted before the next step looks at the screen.
        AppRun.idle();
    }

    /** Runs the action and waits for the message it shows (progress dialogs aside); gives the message. */
    static String dialogAfter(Runnable action) {
        // Remembered so a dialog already on screen isn't taken as the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Progress dialogs show no text in android.R.id.message, so only a new, showing dialog
        // with a message ends the wait.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).length() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = message(dialog);
        // Dismissed so the next call starts with no message on screen.
        dialog.dismiss();
        AppRun.idle();
        return text;
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : "";
    }

    /** Opens the link as the browser would: the page, or where it redirects to. */
    static String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Not following redirects keeps the Location the app would get, often a custom scheme
        // plain HTTP can't open.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        if (location != null) {
            return location;
        }
        // Error pages are read too, so their text can be checked.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Brings the browser's redirect back as Android would: its VIEW intent resolves to MainActivity, which gets it. */
    static void redirect(MainActivity activity, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route this intent to MainActivity; only then is it handed to the
        // activity directly.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        activity.onNewIntent(intent);
    }
}
