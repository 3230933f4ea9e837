package com.quavaren.wallaby;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.radio.station.WAVA.FM.R;
import com.talvetix.app.ListWithProgressFragment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric as a person would: launch, wait for the network, read and tap the screen. */
public final class AppRun {

    private AppRun() {}

    /** Starts MainActivity from the launcher and waits until its config arrived or failed. */
    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity._appConfig != null || shadowOf(activity.getApplication()).getShownToasts().size() > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds (the app's network work runs on Volley's own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Runs what the main thread has to do, frames included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Draws the window once, as the screen would: animations that scroll (a drawer opening) move on a draw. */
    public static boolean draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Asserts that each view is laid out with a height, so that the screen shows it. */
    public static void assertHigh(View... views) {
        for (View view : views) {
            assertTrue(view + " has no height", view.getHeight() > 0);
        }
    }

    /** Taps the menu item of that name. */
    public static void tapMenu(MainActivity activity, String name) {
        ListView menu = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.equals(activity._menuAdapter.getItem(i)._name)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** Waits until the list screen shown in the main content has loaded and shows its list or its empty text. */
    public static ListWithProgressFragment waitForList(MainActivity activity) {
        ListWithProgressFragment list = (ListWithProgressFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFullscreenContent);
        waitFor(() -> list.getListAdapter() != null && list.mListShown);
        return list;
    }

    /** The names in the side menu. */
    public static List<String> menu(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity._menuAdapter.getCount(); i++) {
            names.add(activity._menuAdapter.getItem(i)._name);
        }
        return names;
    }

    /** The texts shown under the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the shown text: its list row, or its nearest clickable view. */
    public static void tap(Activity activity, View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " on screen", view);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
