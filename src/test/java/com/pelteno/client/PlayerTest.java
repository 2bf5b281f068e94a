/*
 * Plays live channels and movies from DashboardStandIn through libVLC inside MainActivity,
 * checking screens, saved resume positions, the on-screen overlay, picture sizing, stream errors
 * and audio focus. Tests reach playback through home() and open(), wait with playing() until the
 * player reports it is playing, and move looper time forward with idle to fire the periodic
 * position saves and the overlay's hide timer. Keys go to videoSurface, and options are chosen
 * with pick on the latest dialog.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.videolan.libvlc.MediaPlayer;

public class PlayerTest extends Harness {
    /**
     * Sends a single key-down event to the video surface, with no matching key-up.
     */
    static void key(MainActivity app, int code) { app.videoSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    /**
     * Opens the Movies tile from Home, starts the named title and returns once playback is
     * running.
     */
    MainActivity movie(String name) throws Exception {
        MainActivity app = home();
        open(app, "Movies");
        click(app, name);
        playing(app);
        return app;
    }

    @Test
    public void liveChannelsPreviewInTheBrowserGoFullscreenAndBackShrinksThenLeaves() throws Exception {
        MainActivity app = home();
        open(app, "Live");
        ViewGroup browser = app.root;
        // Position 2 is the third row of the first ListView in the browser, and its stream URL
        // ends in 201.m3u8.
        first(app.ui.content, ListView.class).performItemClick(null, 2, 0);
        playing(app);
        assertEquals(3, app.screen);
        assertFalse(app.playback.fullscreen);
        // Screen 3 with fullscreen off means the video previews inside the browser: the browser
        // root is the first child of the frame's parent.
        assertEquals(browser, ((ViewGroup) app.videoFrame.getParent()).getChildAt(0));
        assertTrue(app.playback.url.endsWith("/live/alice/alice-pass/201.m3u8"));
        click(app, "Fullscreen");
        assertTrue(app.playback.fullscreen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, app.videoFrame.getLayoutParams().width);
        // The first back leaves fullscreen but keeps the player. The second releases the player
        // and returns to the browser on screen 8.
        app.onBackPressed();
        assertFalse(app.playback.fullscreen);
        assertNotNull(app.player);
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        assertNull(app.player);
        assertEquals(8, app.screen);
    }

    @Test
    public void moviesPlaySavePositionsOfferResumeAndCanGoToAnExternalPlayer() throws Exception {
        MainActivity app = launch();
        settle(() -> shows(app, "Family TV"));
        // connect switches to the "dora" login, whose password contains a space, and that password
        // is later checked as percent-encoded in the external URL.
        app.ui.connect(new JSONObject().put("id", "p1").put("type", "xtream").put("name", "Dora").put("service_id", "main").put("username", "dora").put("password", "open sesame"), false);
        open(app, "Movies");
        click(app, "Harbor 1");
        playing(app);
        // The stream reports 5,700,000 ms, which playTime shows as 1:35:00.
        assertEquals(5700000, app.player.getLength());
        // 16 s of looper time passes several save points, so the stored position is over 10 s and
        // the clock reads 0:1x.
        idle(16000);
        long saved = app.prefs.getLong(app.ui.key("resume_vod_1001"), 0);
        assertTrue(String.valueOf(saved), saved > 10000);
        assertTrue(app.playTime.getText().toString().startsWith("0:1"));
        assertTrue(app.playTime.getText().toString().endsWith(" / 1:35:00"));
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        click(app, "Harbor 1");
        // Opening a title that has a saved position asks "Resume to Watch" first, and the positive
        // button starts at no less than the saved time.
        assertEquals("Resume to Watch", title());
        press(AlertDialog.BUTTON_POSITIVE);
        playing(app);
        assertTrue(app.player.getTime() >= saved);
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        app.ui.put("external", "external");
        click(app, "Summit 1");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dashboard.base + "/movie/dora/open%20sesame/1002.mp4", view.getDataString());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void resumeIsOfferedOnlyPastTenSecondsAndPositionsSaveEveryFiveSecondsExceptLive() throws Exception {
        MainActivity app = home();
        open(app, "Movies");
        // A stored 10000 ms gives no prompt and the title goes straight to screen 3, while 10001
        // ms below gives one, so resume is offered only above ten seconds.
        app.prefs.edit().putLong(app.ui.key("resume_vod_1001"), 10000).commit();
        click(app, "Harbor 1");
        assertEquals(3, app.screen);
        playing(app);
        // Polls in one-second steps until the first save overwrites 10000, then takes that value
        // as the baseline.
        for (int i = 0; i < 10 && app.prefs.getLong(app.ui.key("resume_vod_1001"), 0) == 10000; i++) idle(1000);
        long first = app.prefs.getLong(app.ui.key("resume_vod_1001"), 0);
        // Another 4 s leaves the value unchanged and 1.5 s more changes it, which pins the save
        // period at about five seconds.
        idle(4000);
        assertEquals(first, app.prefs.getLong(app.ui.key("resume_vod_1001"), 0));
        idle(1500);
        assertTrue(app.prefs.getLong(app.ui.key("resume_vod_1001"), 0) > first);
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        app.prefs.edit().putLong(app.ui.key("resume_vod_1002"), 10001).commit();
        click(app, "Summit 1");
        assertEquals("Resume from 0:10?", shadowOf(dialog()).getMessage().toString());
        // Declining resume sets pendingResume to 0, so playback starts from the beginning.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, app.ui.pendingResume);
        app.onBackPressed();
        settle(() -> app.ui.content != null);
        click(app, "Live");
        settle(() -> app.ui.content != null);
        first(app.ui.content, ListView.class).performItemClick(null, 0, 0);
        playing(app);
        // Eleven seconds of live playback would cover two save periods, yet no resume_live key is
        // written.
        idle(11000);
        assertFalse(app.prefs.contains(app.ui.key("resume_live_101")));
    }

    @Test
    public void theOverlayPlaysPausesSeeksHidesShowsTracksOptionsFavoriteAndSliders() throws Exception {
        MainActivity app = movie("Harbor 1");
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(app.player.isPlaying());
        assertTrue(app.playback.userPaused);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.player.isPlaying());
        long before = app.player.getTime();
        // Right seeks forward by exactly 10000 ms, and two left presses after that bring the time
        // to 0.
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(before + 10000, app.player.getTime());
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, app.player.getTime());
        // Progress 500 gives half of 5,700,000 ms, which is 2,850,000, and the seek happens when
        // tracking stops, not on each change.
        app.playSeek.setProgress(500);
        shadowOf(app.playSeek).getOnSeekBarChangeListener().onStopTrackingTouch(app.playSeek);
        assertEquals(2850000, app.player.getTime());
        assertEquals(View.VISIBLE, app.playback.bottom.getVisibility());
        assertEquals(View.VISIBLE, app.playback.sliders.getVisibility());
        // After 3 s without input both the bottom bar and the sliders hide, and clicking the
        // surface brings the overlay back.
        idle(3000);
        assertEquals(View.GONE, app.playback.bottom.getVisibility());
        assertEquals(View.GONE, app.playback.sliders.getVisibility());
        app.videoSurface.performClick();
        labelled(app.videoFrame, "Audio tracks").performClick();
        // The audio menu lists Disable before the tracks, and choosing item 0 sets the audio track
        // to -1.
        assertEquals("[Disable, Track 1]", Arrays.toString(shadowOf(dialog()).getItems()));
        assertEquals(1, app.player.getAudioTrack());
        pick(0);
        assertEquals(-1, app.player.getAudioTrack());
        // tracks(true) opens the subtitle list, where item 1 selects subtitle track 2.
        app.tracks(true);
        pick(1);
        assertEquals(2, app.player.getSpuTrack());
        labelled(app.videoFrame, "Favorite").performClick();
        assertTrue(app.ui.set("favorite_vod").contains("1001"));
        View brightness = ((ViewGroup) app.playback.sliders).getChildAt(0);
        // DPAD_UP on the first slider sets window brightness to 0.75, and DPAD_DOWN on the second
        // lowers music volume below its maximum.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals(0.75f, app.getWindow().getAttributes().screenBrightness, 0.001f);
        ((ViewGroup) app.playback.sliders).getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        String[] options = {"Audio tracks", "Audio compatibility", "Subtitles", "Picture size", "Source quality", "Video decoder", "Brightness / volume", "Playback information", "Lock channel"};
        labelled(app.videoFrame, "Playback options").performClick();
        assertEquals(Arrays.toString(options), Arrays.toString(shadowOf(dialog()).getItems()));
        MediaPlayer old = app.player;
        // Options item 1 followed by its choice 1 stores "opensles" as audio_output and rebuilds
        // the player, so a new MediaPlayer replaces old.
        pick(1);
        pick(1);
        assertEquals("opensles", app.ui.pref("audio_output", ""));
        playing(app);
        assertTrue(app.player != old);
        // Each pair picks an options row and then choice 1 in its submenu: Source quality gives
        // auto, Video decoder gives software and Picture size gives fill.
        for (int[] choice : new int[][] {{4, 1}, {5, 1}, {3, 1}}) { app.playback.more(); pick(choice[0]); pick(choice[1]); }
        assertEquals("auto", app.ui.pref("quality", ""));
        assertEquals("software", app.ui.pref("decoder", ""));
        assertEquals("fill", app.ui.pref("aspect", ""));
        app.playback.more();
        pick(6);
        assertEquals("Brightness / volume", title());
        playing(app);
        app.playback.more();
        pick(7);
        // The information dialog begins with the video size and codec, then the audio track ID and
        // the audio output chosen above.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Video: 1280 × 720 · h264\nAudio track ID: 1\nAudio output: opensles"));
        app.playback.more();
        pick(8);
        // Lock channel needs a parental password, and without one it only shows a message.
        assertEquals("Set a parental password first.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void fitLetterboxesToTheChosenRatioAndBadStreamsAreRefusedOrReported() throws Exception {
        MainActivity app = movie("Harbor 1");
        // The frame is 1000x500 and the video 1280x720. fit keeps 16:9 at the frame's height,
        // 500*16/9 = 888.9, rounded to 889, 4:3 gives 666.7, rounded to 667, and fill takes the
        // whole frame.
        app.videoFrame.layout(0, 0, 1000, 500);
        String[][] cases = {{"fit", "889x500"}, {"4:3", "667x500"}, {"fill", "1000x500"}};
        for (String[] c : cases) {
            app.ui.put("aspect", c[0]);
            app.fitVideo();
            ViewGroup.LayoutParams p = app.videoSurface.getLayoutParams();
            assertEquals(c[0], c[1], p.width + "x" + p.height);
        }
        // In a 400x600 portrait frame the width is the limit instead: 400*9/16 = 225.
        app.videoFrame.layout(0, 0, 400, 600);
        app.ui.put("aspect", "16:9");
        app.fitVideo();
        assertEquals(400, app.videoSurface.getLayoutParams().width);
        assertEquals(225, app.videoSurface.getLayoutParams().height);
        // An rtsp URL is refused with a toast before playback starts. The HTTP URL for movie 9
        // fails during playback and leaves "Playback error" with the bottom bar visible.
        app.play("Gone", "rtsp://127.0.0.1/1", () -> {});
        assertEquals("Unsupported stream URL.", toast());
        app.play("Gone", dashboard.base + "/movie/alice/alice-pass/9.mp4", () -> {});
        settle(() -> app.status.getText().toString().startsWith("Playback error"));
        assertEquals(View.VISIBLE, app.playback.bottom.getVisibility());
    }

    @Test
    public void playbackPausesWithTheActivityAndLostFocusAndResumesUnlessTheUserPaused() throws Exception {
        MainActivity app = movie("Harbor 1");
        // Pausing the activity pauses playback, and resuming it restarts playback because the user
        // had not paused.
        controller.pause();
        assertFalse(app.player.isPlaying());
        controller.resume();
        assertTrue(app.player.isPlaying());
        // A duckable transient loss keeps playing, a plain transient loss pauses, and a gain
        // resumes.
        app.playback.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(app.player.isPlaying());
        app.playback.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(app.player.isPlaying());
        app.playback.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(app.player.isPlaying());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Keeps the focus request granted before the permanent loss, because resuming afterwards
        // must send a new request rather than reuse it.
        Object granted = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        app.playback.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(app.player.isPlaying());
        app.playback.pauseToggle();
        assertTrue(app.player.isPlaying());
        assertNotSame(granted, shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest);
        // Once the user has paused, neither resuming the activity nor regaining focus restarts
        // playback.
        app.playback.pauseToggle();
        controller.pause();
        controller.resume();
        app.playback.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(app.player.isPlaying());
    }
}
