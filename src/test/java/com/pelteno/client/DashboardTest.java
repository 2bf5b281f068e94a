/*
 * Drives Server setup, playlist refresh and DashboardStandIn through MainActivity under
 * Robolectric, asserting on dialogs, toasts and screen numbers. Each test starts from launch() or
 * home(), changes dashboard.data or preferences, clicks views by their visible text, and then uses
 * settle to wait until background work has landed on the main looper.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;

public class DashboardTest extends Harness {
    @Test
    public void serverSetupRefusesABadUrlAndSavesAGoodOneThenSyncs() throws Exception {
        MainActivity app = launch();
        click(app, "Server setup / About");
        AlertDialog setup = dialog();
        assertEquals("Server setup / About", title());
        // The About text must contain app.mac, so the dialog shows the device identifier next to
        // the version line.
        assertTrue(find(setup.getWindow().getDecorView(), "Version 1.1.1").getText().toString().contains(app.mac));
        // An ftp scheme is refused: the dialog stays open and the field gets an error instead of
        // closing.
        field(0).setText("ftp://127.0.0.1/api.php");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setup.isShowing());
        assertEquals("Enter a valid HTTP or HTTPS dashboard URL", field(0).getError().toString());
        // A URL with the http scheme but no host is refused too, and the dialog keeps showing.
        field(0).setText("http:///api.php");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setup.isShowing());
        // The query string is kept as typed, so endpoint() returns it unchanged, and saving starts
        // a sync that ends with the refresh toast.
        field(0).setText(dashboard.base + "/api.php?v=2");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(setup.isShowing());
        assertEquals(dashboard.base + "/api.php?v=2", app.endpoint());
        settle(() -> "Playlists refreshed from the dashboard.".equals(toast()));
    }

    @Test
    public void refreshShowsNewAssignmentsAndAChangedAssignmentReconnects() throws Exception {
        MainActivity app = home();
        assertEquals("managed-family", app.activeManagedId);
        // Only the credentials of the first playlist assigned to the "default" device change, so
        // its id stays "managed-family".
        JSONObject assigned = dashboard.data.getJSONObject("devices").getJSONObject("default").getJSONArray("playlists").getJSONObject(0);
        assigned.put("username", "bob").put("password", "bob-pass");
        click(app, "Reload");
        // Reload must pick up user bob while the app stays on screen 2 with the same managed id,
        // and assignmentChanged() is false once the new assignment is applied.
        settle(() -> app.ui.user.equals("bob"));
        assertEquals(2, app.screen);
        assertEquals("managed-family", app.activeManagedId);
        assertFalse(app.ui.assignmentChanged());
        // A second playlist appended to the device's list must appear as a new tile after Refresh
        // playlists.
        dashboard.data.getJSONObject("devices").getJSONObject("default").getJSONArray("playlists").put(new JSONObject().put("id", "managed-kids").put("name", "Kids Corner").put("type", "m3u").put("url", dashboard.base + "/get.php?username=bob&password=bob-pass"));
        click(app, "Playlist");
        click(app, "Refresh playlists");
        settle(() -> shows(app, "Kids Corner"));
        assertEquals("Playlists refreshed from the dashboard.", toast());
    }

    @Test
    public void withoutADashboardRefreshOpensServerSetup() throws Exception {
        MainActivity app = launch();
        // With no saved endpoint there is nothing to sync with, so Refresh playlists opens Server
        // setup instead.
        app.prefs.edit().remove("endpoint").commit();
        click(app, "Refresh playlists");
        assertEquals("Server setup / About", title());
    }

    @Test
    public void theStandInStartsFromItsCommandLine() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 gives a port that was free a moment ago, and
        // that port is passed to main as its only argument.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        DashboardStandIn.main(new String[] {String.valueOf(port)});
        // A wrong password for alice must come back as JSON on the first response line, with
        // user_info.auth set to 0.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + port + "/player_api.php?username=alice&password=wrong").openStream())) {
            assertEquals(0, new JSONObject(in.nextLine()).getJSONObject("user_info").getInt("auth"));
        }
    }
}
