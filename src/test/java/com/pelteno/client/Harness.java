package com.pelteno.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as the host does, beside the dashboard stand-in, and finds what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class Harness {
    DashboardStandIn dashboard;

    @Before
    public void host() throws Exception {
        KeyStoreStandIn.install();
        dashboard = new DashboardStandIn(Integer.getInteger("port", 0), "stubs/dashboard.json");
    }

    @After
    public void stopHost() { dashboard.stop(); }

    MainActivity launch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ray_streaming", 0).edit().putString("endpoint", dashboard.base + "/api.php").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until background work has delivered what done waits for. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static ArrayList<TextView> texts(View view, ArrayList<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static TextView find(View root, String start) {
        for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().startsWith(start)) return t;
        return null;
    }

    static boolean shows(MainActivity app, String start) { return find(app.getWindow().getDecorView(), start) != null; }

    static void click(MainActivity app, String start) {
        TextView t = find(app.getWindow().getDecorView(), start);
        assertTrue("no view " + start, t != null);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
}
