/*
 * Runs MainActivity under Robolectric in a 1280x720 landscape setup, beside a DashboardStandIn
 * created fresh for each test, and finds, clicks and fills views by their visible text. host()
 * installs KeyStoreStandIn and starts the dashboard before each test, launch() points the saved
 * endpoint at it and builds the activity, and stopHost() stops it afterwards. Background results
 * arrive on the main looper, so helpers idle that looper after each click, and settle polls until
 * a condition holds.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the host does, beside the dashboard stand-in, and finds what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class Harness {
    /**
     * host() recreates this for each test: base is the URL prefix the app is told to use, and data
     * is the JSON it serves, which tests change in place.
     */
    DashboardStandIn dashboard;
    ActivityController<MainActivity> controller;

    @Before
    public void host() throws Exception {
        KeyStoreStandIn.install();
        // The port comes from the "port" system property, or 0 when that is unset, and the content
        // is loaded from stubs/dashboard.json.
        dashboard = new DashboardStandIn(Integer.getInteger("port", 0), "stubs/dashboard.json");
    }

    @After
    public void stopHost() { dashboard.stop(); }

    MainActivity launch() {
        // The endpoint is written with commit, so it is stored before setup() runs onCreate, which
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ray_streaming", 0).edit().putString("endpoint", dashboard.base + "/api.php").commit();
        // setup() takes the activity through create, start and resume, so the returned activity is
        // already showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until background work has delivered what done waits for. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of idling plus a 10 ms sleep, about four seconds of real time, let
        // other threads post their results, and the loop stops as soon as done is true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        // One last idle runs anything posted after the final check, and a condition that is still
        // false fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Walks the tree depth-first with parents before children, so callers see TextViews in layout
     * order, and out is filled and returned.
     */
    static ArrayList<TextView> texts(View view, ArrayList<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the root itself when it matches, otherwise the first depth-first match among its
     * children in order, or null.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { T found = first(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    /**
     * Matching is by prefix, not equality, so "Harbor 1" would also match "Harbor 10", and the
     * first view in tree order wins.
     */
    static TextView find(View root, String start) {
        for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().startsWith(start)) return t;
        return null;
    }

    static boolean shows(MainActivity app, String start) { return find(app.getWindow().getDecorView(), start) != null; }

    /** Clicks the first view showing text that starts so and that is, or sits in, a clickable view. */
    static void click(MainActivity app, String start) {
        for (TextView t : texts(app.getWindow().getDecorView(), new ArrayList<>())) {
            // Climbs from the TextView to its nearest clickable ancestor, so a label inside a
            // clickable tile clicks the tile.
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            // Only the text has to start with the prefix. The click goes to the clickable
            // ancestor, and idling afterwards runs the click's posted work before returning.
            if (t.getText().toString().startsWith(start) && v.isClickable()) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        // A label with no match fails at once instead of being ignored.
        throw new AssertionError("no view " + start);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title() { return shadowOf(dialog()).getTitle().toString(); }

    static void pick(int item) { shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idling before the click runs any work still pending for the dialog that was just shown.
     */
    static void press(int button) { shadowOf(Looper.getMainLooper()).idle(); dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static EditText field(View root, int index) {
        int n = 0;
        // n counts only EditTexts, so index 0 is the first input field in tree order, whatever
        // text views come before it.
        for (TextView t : texts(root, new ArrayList<>())) if (t instanceof EditText && n++ == index) return (EditText) t;
        return null;
    }

    static EditText field(int index) { return field(dialog().getWindow().getDecorView(), index); }

    /** The first view under root whose text or content description contains label. */
    static View labelled(View root, String label) {
        ArrayList<View> out = new ArrayList<>();
        // The flags include content descriptions, so icon buttons with no text can still be found
        // by their description.
        root.findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view " + label, !out.isEmpty());
        return out.get(0);
    }

    /**
     * Moves the looper clock forward by ms and runs delayed posts that fall due, without waiting
     * in real time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Started, synced with the dashboard and connected to its managed playlist: the Home screen. */
    MainActivity home() throws Exception {
        MainActivity app = launch();
        // "Family TV" is the tile for the dashboard's managed playlist, and item 0 of its menu
        // connects it, which leads to screen 2.
        settle(() -> shows(app, "Family TV"));
        click(app, "Family TV");
        pick(0);
        assertEquals(2, app.screen);
        return app;
    }

    /** Opens a Home tile and waits for the browser. */
    static void open(MainActivity app, String tile) throws Exception { click(app, tile); settle(() -> app.ui.content != null); }

    /** Waits until the player plays, the stand-in having fetched the stream. */
    static void playing(MainActivity app) throws Exception { settle(() -> app.player != null && app.player.isPlaying()); }
}
