package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class BrowserTest extends Harness {
    static ArrayList<String> names(List<JSONObject> items) { ArrayList<String> out = new ArrayList<>(); for (JSONObject o : items) out.add(o.optString("name")); return out; }

    static ListView channels(MainActivity app) { return first(app.ui.content, ListView.class); }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsItsTilesExpiryClockAndDateAndExits() throws Exception {
        MainActivity app = home();
        for (String tile : new String[] {"Live", "Movies", "Series", "Settings", "Playlist", "Reload", "Sports", "Exit"}) assertTrue(tile, shows(app, tile));
        assertTrue(shows(app, "Expiry: 2031-12-31 23:59:59"));
        assertTrue(shows(app, "Family TV  ·  "));
        assertEquals("HH:mm", first(app.root, TextClock.class).getFormat24Hour().toString());
        ImageView icon = first(app.root, ImageView.class);
        icon.setImageAlpha(0x40);
        int[] alpha = {-1};
        icon.getDrawable().draw(new Canvas() { @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) { alpha[0] = paint.getAlpha(); } });
        assertEquals(0x40, alpha[0]);
        click(app, "Exit");
        assertEquals("Exit Ray Streaming?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
    }

    @Test
    public void liveBrowserFiltersByCategorySearchRecentSportsAndHiddenCategories() throws Exception {
        MainActivity app = home();
        open(app, "Live");
        ReferenceUi ui = app.ui;
        assertEquals(5, channels(app).getCount());
        click(app, "Sports");
        assertEquals(Arrays.asList("Football Live", "Tennis Today"), names(ui.visible()));
        ui.search.setText("TENNIS");
        assertEquals(1, channels(app).getCount());
        click(app, "All (5)");
        assertEquals(Arrays.asList("Tennis Today"), names(ui.visible()));
        ui.search.setText("");
        channels(app).performItemClick(null, 1, 0);
        click(app, "Recently Viewed");
        assertEquals(Arrays.asList("World Report"), names(ui.visible()));
        click(app, "Lock");
        assertEquals("Set a parental password first.", shadowOf(dialog()).getMessage().toString());
        ui.saveSet("hidden_live", new HashSet<>(Arrays.asList("1")));
        click(app, "Home");
        click(app, "Sports");
        settle(() -> ui.content != null);
        assertTrue(ui.sports);
        assertNull(find(ui.side, "News"));
        assertNull(find(ui.side, "Kids"));
        assertEquals(Arrays.asList("Football Live", "Tennis Today"), names(ui.visible()));
        ui.sports = false;
        ui.filter("All", "");
        assertEquals(Arrays.asList("Football Live", "Tennis Today", "Cartoon Time"), names(ui.visible()));
    }

    @Test
    public void aDisabledServiceIsNotBrowsed() throws Exception {
        MainActivity app = home();
        app.ui.connect(new JSONObject().put("type", "xtream").put("service_id", "retired").put("username", "alice").put("password", "alice-pass").put("base_url", dashboard.base), false);
        click(app, "Live");
        assertEquals("This service has been disabled. Contact your administrator.", app.status.getText().toString());
        assertEquals(View.VISIBLE, app.status.getVisibility());
        assertNull(app.ui.content);
    }

    @Test
    public void visibleFiltersThenSortsByTheChosenOrderButKeepsHistoryOrder() throws Exception {
        MainActivity app = home();
        ReferenceUi ui = app.ui;
        ui.kind = "vod";
        ui.catalog = new JSONArray("[{stream_id:1,name:'beta',category_id:'a',added:'30',rating:'2'},{stream_id:2,name:'Alpha',category_id:'b',last_modified:'50',rating:'9'},"
                + "{stream_id:3,name:'gamma',category_id:'a',added:'10',rating:'5'},{stream_id:4,name:'Delta Sport',category_id:'c',added:'20',rating:'1'}]");
        for (String[] order : new String[][] {{"default", "beta Alpha gamma Delta Sport"}, {"az", "Alpha beta Delta Sport gamma"}, {"za", "gamma Delta Sport beta Alpha"}, {"added", "Alpha beta Delta Sport gamma"}, {"rating", "Alpha gamma beta Delta Sport"}}) {
            ui.put("vod_sort", order[0]);
            assertEquals(order[0], order[1], String.join(" ", names(ui.visible())));
        }
        ui.put("vod_sort", "default");
        ui.saveSet("hidden_vod", new HashSet<>(Arrays.asList("b")));
        ui.saveSet("favorite_vod", new HashSet<>(Arrays.asList("1", "2", "4")));
        ui.special = "favorite";
        assertEquals(Arrays.asList("beta", "Delta Sport"), names(ui.visible()));
        ui.category = "a";
        assertEquals(Arrays.asList("beta"), names(ui.visible()));
        ui.category = "All";
        ui.sports = true;
        assertEquals(Arrays.asList("Delta Sport"), names(ui.visible()));
        ui.sports = false;
        ui.query = "ET";
        assertEquals(Arrays.asList("beta"), names(ui.visible()));
        ui.query = "";
        ui.record(ui.catalog.getJSONObject(2));
        ui.record(ui.catalog.getJSONObject(0));
        ui.special = "recent";
        assertEquals(Arrays.asList("beta", "gamma"), names(ui.visible()));
    }

    @Test
    public void moviesShowFortyAPageWithPostersPagingAndOrder() throws Exception {
        MainActivity app = home();
        open(app, "Movies");
        ReferenceUi ui = app.ui;
        assertEquals(45, ui.visible().size());
        assertTrue(shows(app, "Page 1 / 2"));
        assertNull(find(ui.content, "Previous"));
        assertNotNull(find(ui.content, "Harbor 5"));
        assertNull(find(ui.content, "Orbit 5"));
        settle(() -> first(ui.content, ImageView.class).getDrawable() != null);
        click(app, "Next");
        assertTrue(shows(app, "Page 2 / 2"));
        assertNotNull(find(ui.content, "Canyon 5"));
        assertNull(find(ui.content, "Next"));
        click(app, "Previous");
        assertEquals(0, ui.page);
        click(app, "Order");
        assertEquals("Order by", title());
        pick(2);
        assertEquals("za", ui.pref("vod_sort", ""));
        assertTrue(find(ui.content, "Summit").getText().toString().startsWith("Summit 5"));
        ui.search.setText("no such title");
        assertTrue(shows(app, "Page 1 / 1"));
        assertTrue(shows(app, "No matching items."));
    }

    @Test
    public void anM3uPlaylistIsBrowsedBySectionAndGroupAndAManifestPlaysDirectly() throws Exception {
        MainActivity app = home();
        app.ui.connect(new JSONObject().put("id", "m").put("type", "m3u").put("name", "Bob M3U").put("url", dashboard.base + "/get.php?username=bob&password=bob-pass&type=m3u_plus"), false);
        open(app, "Live");
        assertEquals("[News, Sports, Kids]", Arrays.toString(new String[] {app.ui.cats.getJSONObject(0).getString("category_name"), app.ui.cats.getJSONObject(1).getString("category_name"), app.ui.cats.getJSONObject(2).getString("category_name")}));
        click(app, "Kids");
        assertEquals(Arrays.asList("Cartoon Time"), names(app.ui.visible()));
        click(app, "Series");
        settle(() -> app.ui.content != null);
        assertEquals(6, app.ui.catalog.length());
        assertEquals("The Coast S01E01", app.ui.visible().get(0).getString("name"));
        app.ui.connect(new JSONObject().put("id", "h").put("type", "m3u").put("name", "Direct").put("url", dashboard.base + "/live/bob/bob-pass/101.m3u8"), false);
        click(app, "Live");
        playing(app);
        assertEquals(dashboard.base + "/live/bob/bob-pass/101.m3u8", app.playback.url);
        app.onBackPressed();
        assertEquals(2, app.screen);
    }

    @Test
    public void aSeriesOpensItsEpisodesAndAnEpisodePlays() throws Exception {
        MainActivity app = home();
        open(app, "Series");
        click(app, "The Coast");
        settle(() -> shows(app, "Arrival"));
        assertTrue(shows(app, "Season 1") && shows(app, "Season 2") && shows(app, "Return"));
        click(app, "Storm");
        playing(app);
        assertEquals(dashboard.base + "/series/alice/alice-pass/501102.mp4", app.playback.url);
        assertEquals(2700000, app.player.getLength());
        app.onBackPressed();
        settle(() -> shows(app, "Arrival"));
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        assertEquals("series", app.ui.kind);
    }

    @Test
    public void catchUpListsPastProgrammesAndPlaysOneFromTheTimeshiftUrl() throws Exception {
        MainActivity app = home();
        open(app, "Live");
        channels(app).performItemClick(null, 1, 0);
        click(app, "Catch Up");
        assertEquals("This channel does not advertise catch-up support.", toast());
        channels(app).performItemClick(null, 0, 0);
        click(app, "Catch Up");
        settle(() -> dialog() != null && title().equals("Catch Up"));
        CharSequence[] items = shadowOf(dialog()).getItems();
        assertEquals(3, items.length);
        assertTrue(items[1].toString().endsWith(" · Business Hour"));
        pick(1);
        playing(app);
        assertTrue(app.playback.url, app.playback.url.matches(dashboard.base + "/timeshift/alice/alice-pass/90/\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d/101\\.ts"));
        assertEquals(5400000, app.player.getLength());
    }

    @Test
    public void catchUpTakesAReadableStartAndClampsTheDuration() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String table = new JSONObject().put("epg_listings", new JSONArray()
                .put(new JSONObject().put("title", "UGFzdA==").put("start", "2026-01-02 03:04:05").put("start_timestamp", now - 7200).put("stop_timestamp", now - 1800))
                .put(new JSONObject().put("title", "TGl2ZQ==").put("start", "yesterday").put("start_timestamp", now - 7200).put("stop_timestamp", now - 1800))
                .put(new JSONObject().put("title", "TG9uZw==").put("start", "2026-01-01 00:00").put("start_timestamp", now - 200000).put("stop_timestamp", now - 10))
                .put(new JSONObject().put("title", "U2hvcnQ=").put("start", "2026-01-01 00:00").put("start_timestamp", now - 20).put("stop_timestamp", now - 10))
                .put(new JSONObject().put("title", "UnVu").put("start", "2026-01-01 00:00").put("start_timestamp", now - 60).put("stop_timestamp", now + 60))).toString();
        dashboard.server.createContext("/fixed/player_api.php", exchange -> { byte[] b = table.getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(200, b.length); exchange.getResponseBody().write(b); exchange.close(); });
        MainActivity app = home();
        open(app, "Live");
        channels(app).performItemClick(null, 0, 0);
        app.ui.base = dashboard.base + "/fixed";
        app.ui.sid = "";
        click(app, "Catch Up");
        settle(() -> dialog() != null && title().equals("Catch Up"));
        assertEquals("[2026-01-02 03:04:05 · Past, yesterday · Live, 2026-01-01 00:00 · Long, 2026-01-01 00:00 · Short]", Arrays.toString(shadowOf(dialog()).getItems()));
        String[] expected = {"/90/2026-01-02-03:04/", null, "/1440/2026-01-01-00:00/", "/1/2026-01-01-00:00/"};
        for (int i = 0; i < expected.length; i++) {
            app.playback.url = "";
            app.ui.catchup();
            settle(() -> dialog() != null && title().equals("Catch Up") && dialog().isShowing());
            pick(i);
            if (expected[i] == null) assertEquals("The provider did not return a supported catch-up time.", toast());
            else assertTrue(app.playback.url, app.playback.url.endsWith(expected[i] + "101.ts"));
        }
    }

    @Test
    public void itemOptionsPlayFavoriteLockGroupAndDetails() throws Exception {
        MainActivity app = home();
        open(app, "Movies");
        ((View) find(app.ui.content, "Harbor 1").getParent()).performLongClick();
        assertEquals("[Play, Add / remove Favorite, Lock / unlock, Add to Group, Details]", Arrays.toString(shadowOf(dialog()).getItems()));
        pick(1);
        assertTrue(shows(app, "Harbor 1  ♥"));
        ((View) find(app.ui.content, "Harbor 1").getParent()).performLongClick();
        pick(2);
        assertEquals("Set a parental password first.", shadowOf(dialog()).getMessage().toString());
        ((View) find(app.ui.content, "Harbor 1").getParent()).performLongClick();
        pick(3);
        assertEquals("Create a group with Add Group first.", toast());
        ((View) find(app.ui.content, "Harbor 1").getParent()).performLongClick();
        AlertDialog options = dialog();
        pick(4);
        settle(() -> dialog() != options);
        String details = shadowOf(dialog()).getMessage().toString();
        assertTrue(details, details.startsWith("Plot: Harbor 1, a action feature.") && details.contains("Genre: Action") && details.contains("Cast: Ada Stone") && details.contains("Duration: 01:35:00"));
        ((View) find(app.ui.content, "Harbor 1").getParent()).performLongClick();
        pick(0);
        playing(app);
        assertEquals(dashboard.base + "/movie/alice/alice-pass/1001.mp4", app.playback.url);
    }

    @Test
    public void addGroupCollectsItemsUnderItsRailButton() throws Exception {
        MainActivity app = home();
        open(app, "Movies");
        click(app, "＋ Add Group");
        field(0).setText("  ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.ui.set("groups").isEmpty());
        click(app, "＋ Add Group");
        field(0).setText("Weekend");
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> app.ui.content != null && shows(app, "▣ Weekend"));
        ((View) find(app.ui.content, "Echo 1").getParent()).performLongClick();
        pick(3);
        assertEquals("Choose Group", title());
        pick(0);
        click(app, "▣ Weekend");
        assertEquals(Arrays.asList("Echo 1"), names(app.ui.visible()));
    }

    @Test
    public void reloadClearsTheCachesAndShowsHome() throws Exception {
        MainActivity app = home();
        app.ui.put("automatic", "daily");
        open(app, "Live");
        assertTrue(app.ui.catCache.containsKey("live"));
        click(app, "Home");
        click(app, "Reload");
        assertTrue(app.ui.catCache.isEmpty() && app.ui.itemCache.isEmpty() && app.ui.cacheTime.isEmpty());
        assertEquals("Playlist cache cleared. The next category selection fetches fresh provider data.", toast());
        assertEquals(2, app.screen);
        assertFalse(app.ui.inSettings);
    }
}
