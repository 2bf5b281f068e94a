/*
 * Covers saved playlists: adding an Xtream login or an M3U URL, editing and deleting saved entries
 * while dashboard-managed ones stay read-only, how saveSelf chooses between replacing and
 * appending, and encrypted storage with a one-time migration of an older plain login. Tests drive
 * the Add Playlist screen and its dialogs by text, then read results back through
 * app.ui.accounts() and the latest toast.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlaylistsTest extends Harness {
    @Test
    public void addPlaylistByLoginRefusesEmptyFieldsAndWrongPasswordThenSavesConnectsAndShowsHome() throws Exception {
        MainActivity app = launch();
        // Waits until the dashboard config holds services, so the service spinner is filled when
        // screen 7 opens.
        settle(() -> app.config.has("services"));
        click(app, "＋\nAdd Playlist");
        assertEquals(7, app.screen);
        // The dashboard offers two services. Selecting position 1 sets selectedServiceId to
        // "backup" asynchronously, which is why settle is needed.
        assertEquals(2, app.serviceSpinner.getCount());
        assertEquals("Backup server", app.serviceSpinner.getItemAtPosition(1));
        app.serviceSpinner.setSelection(1);
        settle(() -> app.selectedServiceId.equals("backup"));
        // An empty username and then an empty password are each caught before any login attempt,
        // one error at a time.
        click(app, "ADD PLAYLIST");
        assertEquals("Enter the username", app.username.getError().toString());
        app.username.setText("bob");
        click(app, "ADD PLAYLIST");
        assertEquals("Enter the password", app.password.getError().toString());
        app.password.setText("wrong");
        // A wrong password gets as far as the dashboard and fails with a toast, and the form stays
        // open so the name field can be filled.
        click(app, "ADD PLAYLIST");
        settle(() -> "Login failed. Check the username and password.".equals(toast()));
        // Field 0 of the window is the name box. The saved entry keeps that name together with the
        // chosen service's id and provider name and the expiry returned by the login.
        field(app.getWindow().getDecorView(), 0).setText("Bob's TV");
        app.password.setText("bob-pass");
        click(app, "ADD PLAYLIST");
        settle(() -> app.screen == 2);
        JSONObject saved = app.ui.accounts().getJSONObject(0);
        assertEquals("Bob's TV", saved.getString("name"));
        assertEquals("backup", saved.getString("service_id"));
        assertEquals("Backup server", saved.getString("provider_name"));
        assertEquals("1924992000", saved.getString("expiry"));
        assertEquals("bob", app.ui.user);
    }

    @Test
    public void saveSelfReplacesTheEditedEntryOrTheSameServiceAndUser() throws Exception {
        MainActivity app = launch();
        JSONObject service = new JSONObject().put("base_url", dashboard.base).put("name", "Main");
        // The first two calls differ in service_id, so both are kept. The third matches
        // main/alice, so that entry is removed and the new one appended, leaving backup/alice and
        // then main/alice with password b.
        app.ui.saveSelf(new JSONObject().put("service_id", "main").put("username", "alice").put("password", "a"), service, new JSONObject());
        app.ui.saveSelf(new JSONObject().put("service_id", "backup").put("username", "alice").put("password", "a"), service, new JSONObject());
        app.ui.saveSelf(new JSONObject().put("service_id", "main").put("username", "alice").put("password", "b"), service, new JSONObject());
        JSONArray all = app.ui.accounts();
        assertEquals(2, all.length());
        assertEquals("b", all.getJSONObject(1).getString("password"));
        // With editingId set to the backup entry, saving main/bob removes that entry even though
        // service and user differ, appends bob and clears editingId.
        app.ui.editingId = all.getJSONObject(0).getString("id");
        app.ui.saveSelf(new JSONObject().put("service_id", "main").put("username", "bob").put("password", "c"), service, new JSONObject());
        all = app.ui.accounts();
        assertEquals(2, all.length());
        assertEquals("alice", all.getJSONObject(0).getString("username"));
        assertEquals("bob", all.getJSONObject(1).getString("username"));
        assertEquals("", app.ui.editingId);
    }

    @Test
    public void addM3uRefusesABadUrlAndSavesAGoodOne() throws Exception {
        MainActivity app = launch();
        click(app, "＋\nAdd Playlist");
        click(app, "Add M3U URL instead");
        AlertDialog form = dialog();
        field(0).setText("Family M3U");
        // A file URL is refused for M3U as well, and the dialog stays open with an error on field
        // 1.
        field(1).setText("file:///sdcard/list.m3u");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isShowing());
        assertEquals("Enter a valid HTTP or HTTPS playlist URL", field(1).getError().toString());
        field(1).setText(dashboard.base + "/get.php?username=bob&password=bob-pass&type=m3u_plus");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(form.isShowing());
        // Saving an M3U entry returns to screen 1, where the tile shows the name, the type and
        // "Saved".
        assertEquals(1, app.screen);
        assertTrue(shows(app, "Family M3U\nm3u\nSaved"));
        assertEquals("m3u", app.ui.accounts().getJSONObject(0).getString("type"));
    }

    @Test
    public void tileConnectsEditsAndDeletesSavedPlaylistsButNotManagedOnes() throws Exception {
        MainActivity app = launch();
        settle(() -> shows(app, "Family TV"));
        app.ui.storeAccounts(new JSONArray().put(new JSONObject().put("id", "p1").put("type", "m3u").put("name", "Old").put("url", dashboard.base + "/get.php?username=bob&password=bob-pass")));
        // playlists() redraws the list from storage, so the entry stored just above gets a tile.
        app.ui.playlists();
        click(app, "Old");
        assertEquals("[Connect, Edit, Delete]", Arrays.toString(shadowOf(dialog()).getItems()));
        // Edit keeps the id, so renaming replaces the entry instead of adding a second one.
        pick(1);
        field(0).setText("Renamed");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, app.ui.accounts().length());
        assertEquals("p1", app.ui.accounts().getJSONObject(0).getString("id"));
        click(app, "Renamed");
        pick(0);
        assertEquals(2, app.screen);
        app.ui.playlists();
        click(app, "Renamed");
        pick(2);
        assertEquals("Delete saved playlist?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.ui.accounts().length());
        assertNull(find(app.getWindow().getDecorView(), "Renamed"));
        // Edit (1) and Delete (2) on the managed tile only explain that it is dashboard-managed,
        // and the config still holds its one playlist afterwards.
        for (int action = 1; action <= 2; action++) {
            click(app, "Family TV");
            pick(action);
            assertEquals("Dashboard-managed playlist", title());
        }
        assertEquals(1, app.config.getJSONArray("playlists").length());
    }

    @Test
    public void playlistsAreStoredEncryptedAndALegacyLoginIsMigratedOnce() throws Exception {
        // A plain-text saved_login is written before launch, and startup turns it into a saved
        // entry shown under the username.
        RuntimeEnvironment.getApplication().getSharedPreferences("ray_streaming", 0).edit().putString("saved_login", "{\"service_id\":\"main\",\"username\":\"carol\",\"password\":\"carol-secret\"}").commit();
        MainActivity app = launch();
        assertTrue(shows(app, "carol\nxtream\nSaved"));
        String blob = app.prefs.getString("encrypted_accounts", "");
        // The stored value is two Base64 parts joined by a dot, with no plain username in it.
        assertTrue(blob.matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
        assertFalse(blob.contains("carol"));
        // A second launch reads the same single entry, so the migration did not add a duplicate.
        MainActivity again = launch();
        JSONArray all = again.ui.accounts();
        assertEquals(1, all.length());
        assertEquals("carol-secret", all.getJSONObject(0).getString("password"));
        // Replacing the last four characters corrupts the second part, so decryption fails,
        // accounts() returns an empty list and a toast says why.
        app.prefs.edit().putString("encrypted_accounts", blob.substring(0, blob.length() - 4) + "AAA=").commit();
        assertEquals(0, again.ui.accounts().length());
        assertEquals("Saved playlists could not be decrypted on this installation.", toast());
    }
}
