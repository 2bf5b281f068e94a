/*
 * Checks that a fresh launch opens screen 1 with a MAC and device key derived from the device id,
 * then lists the dashboard's playlist with its expiry.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class StartTest extends Harness {
    @Test
    public void startShowsPlaylistScreenWithMacAndDeviceKeyThenTheDashboardsPlaylist() throws Exception {
        MainActivity app = launch();
        assertEquals(1, app.screen);
        // The MAC is the first 12 hex digits of hash(deviceId) in upper case, split into six
        // colon-separated pairs.
        assertEquals(ReferenceUi.hash(app.deviceId).substring(0, 12).toUpperCase(Locale.US), app.mac.replace(":", ""));
        assertTrue(app.mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(shows(app, app.mac) && shows(app, "RAY-" + app.deviceId.substring(0, 8).toUpperCase(Locale.US)));
        settle(() -> shows(app, "Family TV"));
        assertEquals("2031-12-31T23:59:59Z", app.config.optString("expires_at"));
    }
}
