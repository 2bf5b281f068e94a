/*
 * Robolectric tests that drive MainActivity through the Harness helpers. Every test starts the app
 * with home() or launch(), clicks labelled views, types into dialog fields and presses dialog
 * buttons. It then checks stored preferences, the screen number, toasts, dialog titles and started
 * intents. The password helpers fill a three-field password dialog, and many parental checks
 * depend on the order of steps: a password must exist before a gate can accept one, and
 * unlockedUntil is set back to zero wherever the next gated action must ask again. URLs are
 * checked against the dashboard's base address.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends Harness {
    /**
     * Types the current password, the new one and its repeat into fields 0, 1 and 2, then
     * confirms, so a password dialog must already be open; a failed check leaves that dialog
     * showing for another call.
     */
    static void password(MainActivity app, String current, String first, String second) {
        field(0).setText(current);
        field(1).setText(first);
        field(2).setText(second);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * With no password stored yet the current-password field stays empty, and "1234" becomes the
     * password the later dialogs in a test expect.
     */
    static void setPassword(MainActivity app) {
        app.ui.changePin();
        password(app, "", "1234", "1234");
    }

    @Test
    public void everySettingsTileDoesWhatItsTitleSays() throws Exception {
        MainActivity app = home();
        // Sets the password first, so the "1234" typed into the Hide Live Categories dialog below
        // matches.
        setPassword(app);
        app.ui.home();
        click(app, "Settings");
        assertEquals(9, app.screen);
        // Each row holds a tile title, a preference key, the list item to pick and the value
        // expected under that key; for example "Automatic" picks item 2 and must store "2days".
        String[][] choices = {{"Change Layout", "layout", "1", "list"}, {"Live Channel Sort", "live_sort", "1", "az"}, {"Live Stream Format", "stream_format", "1", "ts"},
                {"External players", "external", "1", "external"}, {"Automatic", "automatic", "2", "2days"}, {"Select Device Type", "device", "1", "mobile"}};
        for (String[] c : choices) {
            click(app, c[0]);
            assertEquals(c[0], title());
            pick(Integer.parseInt(c[2]));
            assertEquals(c[3], app.ui.pref(c[1], ""));
            // A choice must leave the app on screen 9 so that the next row's tile can be clicked.
            assertEquals(9, app.screen);
        }
        click(app, "Format & Units");
        // Format & Units opens a dialog whose "Time format" control opens a list; item 0 stores
        // "12" under clock.
        labelled(dialog().getWindow().getDecorView(), "Time format").performClick();
        pick(0);
        assertEquals("12", app.ui.pref("clock", ""));
        click(app, "Subtitle Settings");
        // A subtitle size of 99 is expected to be stored as "48", and this dialog also leaves
        // subtitles "off".
        field(0).setText("99");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("48", app.ui.pref("subtitle_size", ""));
        assertEquals("off", app.ui.pref("subtitles", ""));
        click(app, "Hide Live Categories");
        field(0).setText("1234");
        press(AlertDialog.BUTTON_POSITIVE);
        // The category list opens only after the password is accepted, so the test waits for its
        // title, which is spelled "Hide live Categories".
        settle(() -> title().equals("Hide live Categories"));
        pick(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // Picking list item 1 hides category id "2", stored as a one-element set.
        assertEquals(Collections.singleton("2"), app.ui.set("hidden_live"));
        // Stores a history record and a resume position, so that Clear History has both to remove:
        // the live history must end empty and the resume key must be gone.
        app.ui.record(new JSONObject().put("stream_id", "1001").put("name", "Harbor 1").put("kind", "vod"));
        app.prefs.edit().putLong(app.ui.key("resume_live_1001"), 20000).commit();
        click(app, "Clear History Channels");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.ui.history("live").length());
        assertFalse(app.prefs.contains(app.ui.key("resume_live_1001")));
        assertEquals("History cleared.", toast());
        click(app, "Update Now");
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming Update Now starts an activity whose data is the APK download URL under the
        // dashboard's base.
        assertEquals(dashboard.base + "/downloads/Ray-Streaming.apk", shadowOf(app).getNextStartedActivity().getDataString());
        click(app, "VPN");
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(app, "Parental Control");
        // The fields' parent holds six children, counted as three pairs, one each for the current,
        // new and repeated password.
        assertEquals(3, ((android.view.ViewGroup) field(0).getParent()).getChildCount() / 2);
        dialog().dismiss();
        click(app, "Change Language");
        assertEquals("Change Language", title());
        dialog().dismiss();
        // Parental control is on after setPassword, so this tile is labelled Turn Off and asks for
        // the password in a dialog titled "Parental Control".
        click(app, "Parent Control Turn Off");
        assertEquals("Parental Control", title());
        dialog().dismiss();
        click(app, "Playlist");
        assertEquals(1, app.screen);
        // Playlist leaves settings for screen 1, so settings() reopens them before Add Playlist is
        // clicked.
        app.ui.settings();
        click(app, "Add Playlist");
        assertEquals(7, app.screen);
    }

    @Test
    public void parentalControlSetsAndChangesThePasswordGatesLockedItemsAndCategoriesAndTurnsOff() throws Exception {
        MainActivity app = home();
        click(app, "Settings");
        click(app, "Parental Control");
        // No password exists yet, so the current field stays empty; saving one switches parental
        // to "on".
        password(app, "", "1234", "1234");
        assertEquals("on", app.ui.pref("parental", ""));
        click(app, "Parental Control");
        // A wrong current password puts an error on field 0 and keeps the dialog, so the next call
        // can retry in it.
        password(app, "9999", "5678", "5678");
        assertEquals("Incorrect password", field(0).getError().toString());
        password(app, "1234", "5678", "5678");
        assertFalse(dialog().isShowing());
        // Locking stream 101 makes a click on the first live channel open the gate instead of a
        // player.
        app.ui.saveSet("lock_live", Collections.singleton("101"));
        app.onBackPressed();
        open(app, "Live");
        BrowserTest.channels(app).performItemClick(null, 0, 0);
        assertEquals("Parental Control", title());
        assertNull(app.player);
        field(0).setText("5678");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, app.screen);
        // Clears the unlock window opened by the last correct password; otherwise the next gate
        // would run without asking.
        app.ui.unlockedUntil = 0;
        app.ui.loadCatalog(false);
        settle(() -> app.ui.content != null);
        // A long press on a category, once the password is accepted, answers "Added", and a later
        // plain click on Sports is gated.
        find(app.ui.side, "Sports").performLongClick();
        field(0).setText("5678");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Added", toast());
        app.ui.unlockedUntil = 0;
        click(app, "Sports");
        assertEquals("Parental Control", title());
        field(0).setText("5678");
        press(AlertDialog.BUTTON_POSITIVE);
        // After the password the click on Sports goes through and selects category "2".
        assertEquals("2", app.ui.category);
        click(app, "Home");
        click(app, "Settings");
        click(app, "Parent Control Turn Off");
        field(0).setText("5678");
        press(AlertDialog.BUTTON_POSITIVE);
        // Turning parental control off renames the tile to Turn On, and gate then runs its action
        // at once even with the unlock window cleared.
        assertEquals("off", app.ui.pref("parental", ""));
        assertTrue(shows(app, "Parent Control Turn On"));
        app.ui.unlockedUntil = 0;
        boolean[] ran = {false};
        app.ui.gate(() -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void theGateAsksForAPasswordFirstKeepsItsDialogOnAWrongOneAndUnlocksForTwoMinutes() throws Exception {
        MainActivity app = launch();
        int[] runs = {0};
        app.ui.gate(() -> runs[0]++);
        // Without a stored password the gate only shows a message, and confirming it opens the
        // dialog that sets one.
        assertEquals("Set a parental password first.", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        password(app, "", "1234", "1234");
        app.ui.gate(() -> runs[0]++);
        AlertDialog gate = dialog();
        field(0).setText("4321");
        press(AlertDialog.BUTTON_POSITIVE);
        // A wrong password keeps the same dialog showing with an error, and the action does not
        // run.
        assertTrue(gate.isShowing());
        assertEquals("Incorrect password", field(0).getError().toString());
        field(0).setText("1234");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, runs[0]);
        // Unlocked at time t, the action runs without a dialog at t + 119000 ms; at t + 120000 ms
        // it is gated again by a new dialog.
        idle(119000);
        app.ui.gate(() -> runs[0]++);
        assertEquals(2, runs[0]);
        idle(1000);
        app.ui.gate(() -> runs[0]++);
        assertEquals(2, runs[0]);
        assertTrue(dialog().isShowing() && dialog() != gate);
    }

    @Test
    public void aNewPasswordNeedsTheCurrentOneFourCharactersAndAMatchAndGetsANewSalt() throws Exception {
        MainActivity app = launch();
        setPassword(app);
        // The stored hash must equal ReferenceUi.pinHash of the stored salt and "1234".
        String salt = app.ui.pref("pin_salt", ""), hash = app.ui.pref("pin_hash", "");
        assertEquals(ReferenceUi.pinHash(salt, "1234"), hash);
        // Even inside an open unlock window the change dialog needs the current password, as the
        // empty field below shows.
        app.ui.unlockedUntil = Long.MAX_VALUE;
        app.ui.changePin();
        // A three-character password fails with an error on the confirmation field.
        password(app, "1234", "567", "567");
        assertEquals("Use at least 4 characters and matching confirmation", field(2).getError().toString());
        password(app, "1234", "5678", "5679");
        assertTrue(dialog().isShowing());
        password(app, "", "5678", "5678");
        assertEquals("Incorrect password", field(0).getError().toString());
        // A rejected change keeps the old hash.
        assertEquals(hash, app.ui.pref("pin_hash", ""));
        password(app, "1234", "5678", "5678");
        assertFalse(dialog().isShowing());
        // A successful change draws a new salt, hashes the new password with it and closes the
        // unlock window.
        assertNotEquals(salt, app.ui.pref("pin_salt", ""));
        assertEquals(ReferenceUi.pinHash(app.ui.pref("pin_salt", ""), "5678"), app.ui.pref("pin_hash", ""));
        assertEquals(0, app.ui.unlockedUntil);
    }

    @Test
    public void vpnOpensTheDevicesSettingsAndSupportShowsTheDashboardsText() throws Exception {
        MainActivity app = launch();
        // The support text comes from the dashboard's config, so the test waits until it has a
        // "support" entry.
        settle(() -> app.config.has("support"));
        click(app, "♧  Connect VPN");
        Intent vpn = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_VPN_SETTINGS, vpn.getAction());
        click(app, "Support");
        // The dialog shows the configured support text, a blank line, then the MAC address and the
        // device key on their own lines.
        assertEquals("Call 0800 000 000 or write to help@northwind-tv.example, 9:00-18:00.\n\nMac Address: " + app.mac + "\nDevice Key: " + app.ui.deviceKey(), shadowOf(dialog()).getMessage().toString());
        app.config = new JSONObject();
        app.showSupport();
        // With no support entry the dialog falls back to a generic text, still followed by the
        // device details.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Contact your administrator for support."));
    }

    @Test
    public void changingTheLanguageStoresItAndRedrawsTheScreenInItsDirection() throws Exception {
        MainActivity app = home();
        click(app, "Settings");
        click(app, "Change Language");
        // Languages appear in this order, so item 4 is Arabic and item 0 is English.
        assertEquals("[English, Español, Français, Deutsch, العربية]", Arrays.toString(shadowOf(dialog()).getItems()));
        View before = app.root;
        pick(4);
        assertEquals("ar", app.language());
        assertEquals(9, app.screen);
        // Changing the language rebuilds the root view on the same screen, right-to-left for
        // Arabic and left-to-right again for English.
        assertNotEquals(before, app.root);
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.root.getLayoutDirection());
        assertEquals("ar", app.renderLanguage);
        app.chooseLanguage();
        pick(0);
        assertEquals(View.LAYOUT_DIRECTION_LTR, app.root.getLayoutDirection());
    }

    @Test
    public void anExpiredDeviceCannotConnectBrowseOrPlay() throws Exception {
        // The default device gets a past expiry before launch, so the config the app fetches is
        // already expired.
        dashboard.data.getJSONObject("devices").getJSONObject("default").put("expires_at", "2020-01-01T00:00:00Z");
        MainActivity app = launch();
        settle(() -> shows(app, "Family TV"));
        click(app, "Family TV");
        // Opening the playlist only shows the expiry toast and leaves the app on screen 1.
        pick(0);
        assertEquals("Your subscription has expired. Contact your administrator.", toast());
        assertEquals(1, app.screen);
        app.ui.browse("live", false);
        assertEquals(1, app.screen);
        app.play("x", dashboard.base + "/live/alice/alice-pass/101.ts", () -> {});
        idle(100);
        // play is refused too: no player exists after 100 ms and the screen stays the same.
        assertNull(app.player);
        assertEquals(1, app.screen);
    }

    @Test
    public void theExpiryCheckAcceptsOnlyAReadableFutureDateOrNone() throws Exception {
        MainActivity app = launch();
        // Each row pairs an expires_at value with whether canPlay must allow it: empty and "null"
        // count as no expiry, three date forms are accepted, and past, unreadable or out-of-range
        // dates such as month 13 are refused.
        String[][] cases = {{"", "true"}, {"null", "true"}, {"2099-01-01T00:00:00Z", "true"}, {"2099-01-01 00:00:00", "true"}, {"2099-01-01", "true"},
                {"2001-01-01T00:00:00Z", "false"}, {"soon", "false"}, {"2099-13-45 99:00:00", "false"}};
        for (String[] c : cases) {
            app.config = new JSONObject().put("expires_at", c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), app.canPlay());
        }
        // A config with no expires_at key at all also allows playing.
        app.config = new JSONObject().put("playlists", new JSONArray());
        assertTrue(app.canPlay());
    }
}
