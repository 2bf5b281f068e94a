/*
 * Runs a libVLC video player inside the activity. start() replaces the activity content with a
 * black shell. In preview mode (a host view is given) the shell holds the browser with the video
 * frame laid over the host; otherwise the frame fills the shell. start() builds the overlay
 * controls, then on a later UI pass creates LibVLC and the MediaPlayer from stored preferences.
 * position() places the frame and fit() sizes the video and subtitle surfaces to the chosen
 * aspect. A generation counter, raised by start() and stop(), makes posted blocks and player
 * callbacks from an older session return early, and separate focus, lifecycle and user pause flags
 * keep automatic resumes from restarting playback the user paused.
 */
package com.pelteno.client;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class PlayerController {
  MainActivity activity;
  AudioManager audio;
  LinearLayout browser;
  FrameLayout shell;
  FrameLayout host;
  boolean fullscreen;
  /**
   * Starts true and is flipped by pause() and resume(); the focus listener only restarts playback
   * while it is true, so regaining audio focus while the activity is paused does not start
   * playing.
   */
  boolean resumed = true;
  /**
   * Each of these three flags records one reason playback stopped: focus loss, lifecycle pause, or
   * the user's own pause. Automatic restarts check all of them.
   */
  boolean pausedByFocus = false;
  boolean pausedByLifecycle = false;
  boolean userPaused = false;
  Runnable back;
  String url = "";
  String name = "";
  AudioFocusRequest focusRequest;
  boolean focusHeld = false;
  /**
   * Incremented by every start() and by stop(); closures capture the value current at start and do
   * nothing once it has moved on.
   */
  int generation = 0;
  LinearLayout top;
  LinearLayout bottom;
  FrameLayout sliders;
  TextView title;
  TextView details;
  /**
   * Decoded buffer size reported by the video output callback; fit() passes it to setFixedSize and
   * records what was applied in fixedW/fixedH so it is set once per change.
   */
  int videoBufferW = 0;
  int videoBufferH = 0;
  /**
   * Last frame size sent to setWindowSize, so the player is only told again when the frame is
   * measured at a different size.
   */
  int windowW = 0;
  int windowH = 0;
  int fixedW = 0;
  int fixedH = 0;
  /**
   * Last aspect string given to the player; start() empties it so the first fit() of a session
   * always sends the aspect.
   */
  String lastAspect = "";
  boolean controlsVisible = false;
  long lastDetail = 0;
  View.OnLayoutChangeListener hostListener;

  PlayerController(MainActivity activity) {
    this.activity = activity;
    // Routes the hardware volume keys to the media stream, the same stream the volume slider and
    // diagnostics read.
    audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  final AudioManager.OnAudioFocusChangeListener focus = change -> {
    // Both permanent and transient loss pause playback. Ducking losses are not matched, so
    // playback continues through them. A permanent loss is not given back, so focus is no longer
    // held and the next play asks for it again.
    if (change == AudioManager.AUDIOFOCUS_LOSS
        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      if (change == AudioManager.AUDIOFOCUS_LOSS) focusHeld = false;
      if (activity.player != null && activity.player.isPlaying()) {
        pausedByFocus = true;
        activity.player.pause();
      }
    } else if (change == AudioManager.AUDIOFOCUS_GAIN
        && pausedByFocus
        && resumed
        && !userPaused) {
      // Cleared before play so a second focus gain does not call play again.
      pausedByFocus = false;
      if (activity.player != null) activity.player.play();
    }
  };

  /**
   * Posted by autoHide(); skipped while the seek bar is being dragged, and onStopTrackingTouch
   * calls autoHide() again so hiding resumes after the drag.
   */
  final Runnable hide =
      () -> {
        if (!activity.draggingSeek) hideControls();
      };

  int dp(int value) {
    return activity.dp(value);
  }

  /**
   * Returns with nothing changed when the activity refuses playback or the scheme is not http or
   * https; a URL with no scheme yields a null scheme, which the list does not contain, so it also
   * gets the toast.
   */
  void start(String name, String url, Runnable back, FrameLayout host) {
    if (!activity.canPlay()) return;
    Uri uri = Uri.parse(url);
    if (!Arrays.asList("https", "http").contains(uri.getScheme())) {
      activity.toast("Unsupported stream URL.");
      return;
    }
    // The old player is stopped before any field of the new session is written.
    activity.stopPlayer();
    this.name = name;
    this.url = url;
    this.back = back;
    this.host = host;
    // Preview mode exists only when a host is given; with no host the player is always
    // full-screen.
    this.fullscreen = host == null;
    this.browser = activity.root;
    // restart() reaches here too, so each restart invalidates the blocks and listeners of the
    // previous session.
    final int session = ++generation;
    activity.screen = 3;
    userPaused = false;
    pausedByFocus = false;
    pausedByLifecycle = false;
    // Zeroing the cached sizes forces fit() to resend window size, fixed size and aspect for the
    // new player.
    fixedW = fixedH = windowW = windowH = videoBufferW = videoBufferH = 0;
    lastAspect = "";
    // A 16:9 default keeps fit() computing a sensible ratio until the video output reports real
    // dimensions.
    activity.videoW = 16;
    activity.videoH = 9;
    shell = new FrameLayout(activity);
    shell.setBackgroundColor(Color.BLACK);
    // In preview the browser is moved under the video frame inside the shell, so it stays usable
    // while the frame sits over the host view.
    if (host != null && browser != null) {
      ViewGroup parent = (ViewGroup) browser.getParent();
      if (parent != null) parent.removeView(browser);
      shell.addView(browser, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    activity.videoFrame = new FrameLayout(activity);
    activity.videoFrame.setBackgroundColor(Color.BLACK);
    activity.videoSurface = new SurfaceView(activity);
    activity.videoSurface.getHolder().setFormat(PixelFormat.OPAQUE);
    activity.subtitleSurface = new SurfaceView(activity);
    // The subtitle surface is drawn above the video surface and is translucent, so subtitles
    // overlay the picture.
    activity.subtitleSurface.setZOrderMediaOverlay(true);
    activity.subtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    activity.videoFrame.addView(activity.videoSurface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    activity.videoFrame.addView(activity.subtitleSurface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    makeControls();
    // In preview the frame starts at 1×1; position() gives it the host's size once the host has
    // been laid out.
    shell.addView(
        activity.videoFrame,
        new FrameLayout.LayoutParams(host == null ? MATCH_PARENT : 1, host == null ? MATCH_PARENT : 1));
    activity.setContentView(shell);
    // Any layout change of the shell or host re-runs position(); stop() removes this same listener
    // from both.
    hostListener = (view, l, t, r, b, ol, ot, or, ob) -> position();
    shell.addOnLayoutChangeListener(hostListener);
    if (this.host != null) this.host.addOnLayoutChangeListener(hostListener);
    // Every resize of the frame re-runs fit(), which also catches the size set by position().
    activity.videoFrame.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> fit());
    activity.backAction = this::handleBack;
    activity.videoSurface.setFocusable(true);
    activity.videoSurface.setFocusableInTouchMode(true);
    activity.videoSurface.setOnClickListener(view -> toggleControls());
    activity.videoSurface.setOnKeyListener(
        (view, keyCode, event) -> {
          if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
          if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            pauseToggle();
            showControls();
            return true;
          }
          // Menu or up shows the controls and focuses the first button of the second row in the
          // bottom bar, the play button; left and right seek back or forward 10 seconds; other
          // keys pass through unhandled.
          if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            showControls();
            ((ViewGroup) bottom.getChildAt(1)).getChildAt(0).requestFocus();
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seek(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000);
            showControls();
            return true;
          }
          return false;
        });
    // Player creation is posted so that it runs after setContentView, once the new views are
    // attached and position() can measure the host.
    shell.post(
        () -> {
          // A newer start() or stop() has replaced this session.
          if (this.generation != session) return;
          position();
          try {
            ArrayList<String> options = new ArrayList<>();
            options.add("--network-caching=1500");
            options.add("--no-video-title-show");
            options.add("--android-display-chroma=RV32");
            // The audio output preference is read here and again for setAudioOutput, both
            // defaulting to android_audiotrack.
            options.add("--aout=" + activity.ui.pref("audio_output", "android_audiotrack"));
            options.add("--audio-replay-gain-mode=none");
            options.add(
                "--freetype-rel-fontsize=" + activity.ui.pref("subtitle_size", "18"));
            options.add(
                "--freetype-color=" + activity.ui.pref("subtitle_color", "16777215"));
            // Subtitle background opacity is 180 when the preference is "on" and 0 otherwise.
            options.add(
                "--freetype-background-opacity="
                    + (activity.ui.pref("subtitle_bg", "off").equals("on") ? "180" : "0"));
            // Only the "highest" setting adds an adaptive-logic option; "auto" leaves the
            // library's default adaptation in place.
            if (activity.ui.pref("quality", "highest").equals("highest")) {
              options.add("--adaptive-logic=highest");
            }
            activity.vlc = new LibVLC(activity, options);
            activity.vlc.setUserAgent("Ray Streaming/1.1.1", "PelteNo/1.1.1 Android");
            activity.player = new MediaPlayer(activity.vlc);
            activity.player.setAudioOutput(activity.ui.pref("audio_output", "android_audiotrack"));
            // With AudioTrack output, digital passthrough is turned off and the stereo device
            // chosen.
            if (activity.ui.pref("audio_output", "android_audiotrack").equals("android_audiotrack")) {
              activity.player.setAudioDigitalOutputEnabled(false);
              activity.player.setAudioOutputDevice("stereo");
            }
            activity.player.setVolume(100);
            activity.player.getVLCVout().setVideoView(activity.videoSurface);
            activity.player.getVLCVout().setSubtitlesView(activity.subtitleSurface);
            // The video output callback stores the buffer size, uses the visible size when
            // reported (else the full buffer), and stretches the width by the sample aspect ratio.
            // Example: 720×576 with sar 16/15 gives videoW 720·16/15 = 768; the long cast keeps
            // the product from overflowing. View work is then run through runOnUiThread.
            activity.player
                .getVLCVout()
                .attachViews(
                    (vout, width, height, visibleWidth, visibleHeight, sar, sarDen) -> {
                      if (generation != session) return;
                      videoBufferW = width;
                      videoBufferH = height;
                      activity.videoW = visibleWidth > 0 ? visibleWidth : width;
                      activity.videoH = visibleHeight > 0 ? visibleHeight : height;
                      if (sar > 0 && sarDen > 0)
                        activity.videoW = (int) ((long) activity.videoW * sar / sarDen);
                      activity.runOnUiThread(
                          () -> {
                            fit();
                            updateDetails();
                          });
                    });
            // Captured so events from a player that has since been replaced or released are
            // ignored even within the same session.
            final MediaPlayer player = activity.player;
            player.setEventListener(
                event -> {
                  if (generation != session || activity.player != player) return;
                  switch (event.type) {
                    case MediaPlayer.Event.Buffering:
                      // Shows the buffering percentage until it reaches 100, then clears the
                      // message.
                      activity.message(
                          event.getBuffering() < 100
                              ? "Buffering " + Math.round(event.getBuffering()) + "%"
                              : "");
                      break;
                    case MediaPlayer.Event.Playing:
                      activity.message("");
                      // On Playing: clear the message, make sure an audio track is on, size the
                      // picture, notify the UI, refresh details and start the auto-hide timer.
                      audioRecovery();
                      fit();
                      activity.ui.onPlaying();
                      updateDetails();
                      autoHide();
                      break;
                    case MediaPlayer.Event.EncounteredError:
                      activity.message(
                          "Playback error \u00b7 open \u22ef for decoder/audio options");
                      showControls();
                      break;
                    // New or newly selected streams may change the audio track or video size, so
                    // audio is rechecked and details refreshed.
                    case MediaPlayer.Event.ESAdded:
                    case MediaPlayer.Event.ESSelected:
                      audioRecovery();
                      updateDetails();
                      break;
                  }
                });
            Media media = new Media(activity.vlc, uri);
            // Hardware decoding is on unless the decoder preference is "software"; the second
            // argument leaves it unforced.
            media.setHWDecoderEnabled(
                !activity.ui.pref("decoder", "auto").equals("software"), false);
            media.addOption(":network-caching=1500");
            media.addOption(":audio");
            media.addOption(":audio-track=0");
            player.setMedia(media);
            // The player holds its own reference once setMedia returns, so the local one is
            // released here.
            media.release();
            // Focus is requested before play so the listener is registered from the first frame of
            // audio.
            requestFocus();
            player.play();
            // Starts the periodic tick that the activity later removes in stop().
            activity.handler.post(activity.playerTick);
            activity.videoSurface.requestFocus();
            // Full-screen sessions open with controls showing; preview sessions start with them
            // hidden.
            if (fullscreen) showControls();
            else hideControls();
          } catch (Throwable problem) {
            // Any failure while building the engine, native errors included, ends in a status
            // message rather than a crash.
            activity.message(
                "Playback engine could not start. Open another channel or switch decoding mode.");
          }
        });
  }

  /**
   * Builds the overlay inside videoFrame so it moves and resizes with the picture: top bar, edge
   * sliders, a centred status label, and the bottom bar added last so it draws on top. The key
   * handler in start() depends on the bottom bar's second child being the button row with play
   * first.
   */
  void makeControls() {
    top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(10), dp(4), dp(8), dp(4));
    top.setBackgroundColor(0x9907070C);
    top.addView(
        icon("back", "Back", () -> activity.onBackPressed()),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    title = label(name, 12);
    title.setMaxLines(1);
    top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    top.addView(
        icon("fullscreen", "Fullscreen / preview", this::toggleFullscreen),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    activity.videoFrame.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, dp(38), Gravity.TOP));
    // Brightness at the left edge and volume at the right, shown and hidden with the other controls.
    sliders = new FrameLayout(activity);
    sliders.addView(activity.ui.levelSlider(true), new FrameLayout.LayoutParams(dp(40), dp(150), Gravity.LEFT | Gravity.CENTER_VERTICAL));
    sliders.addView(activity.ui.levelSlider(false), new FrameLayout.LayoutParams(dp(40), dp(150), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    activity.videoFrame.addView(sliders, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    activity.status = label("Opening stream…", 11);
    activity.status.setGravity(Gravity.CENTER);
    activity.videoFrame.addView(activity.status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

    bottom = new LinearLayout(activity);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setBackgroundColor(0xB007070C);
    bottom.setPadding(dp(8), dp(3), dp(8), dp(3));
    LinearLayout seekRow = new LinearLayout(activity);
    activity.playSeek = new SeekBar(activity);
    // The seek bar works in thousandths of the stream length.
    activity.playSeek.setMax(1000);
    activity.playSeek.setPadding(dp(4), 0, dp(4), 0);
    seekRow.addView(activity.playSeek, new LinearLayout.LayoutParams(0, dp(22), 1));
    // Reads "LIVE" until the periodic tick updates it.
    activity.playTime = label("LIVE", 10);
    seekRow.addView(activity.playTime, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(22)));
    bottom.addView(seekRow);
    LinearLayout controls = new LinearLayout(activity);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    controls.addView(
        icon("play", "Play / Pause", this::pauseToggle),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    details = label("Source video · Stereo", 10);
    details.setMaxLines(1);
    controls.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    controls.addView(
        icon("audio", "Audio tracks", () -> activity.tracks(false)),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    controls.addView(
        icon("favorite", "Favorite", () -> activity.ui.playerFavorite()),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    controls.addView(
        icon("more", "Playback options", this::more),
        new LinearLayout.LayoutParams(dp(34), dp(30)));
    bottom.addView(controls);
    activity.videoFrame.addView(
        bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

    activity.playSeek.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seek, int progress, boolean user) {}

          @Override
          public void onStartTrackingTouch(SeekBar seek) {
            activity.draggingSeek = true;
          }

          // The seek is applied only on release: time = length × progress / 1000. Example: length
          // 3,600,000 ms at progress 250 seeks to 900,000 ms; non-seekable streams such as live
          // ones are left alone.
          @Override
          public void onStopTrackingTouch(SeekBar seek) {
            if (activity.player != null && activity.player.isSeekable()) {
              activity.player.setTime(activity.player.getLength() * seek.getProgress() / 1000);
            }
            activity.draggingSeek = false;
            autoHide();
          }
        });
  }

  /**
   * Builds a white-icon button that highlights when it has D-pad focus; every click also restarts
   * the auto-hide timer.
   */
  View icon(String name, String description, Runnable action) {
    ImageButton button = new ImageButton(activity);
    button.setImageDrawable(new UiIcon(name, dp(19), Color.WHITE));
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(dp(7), dp(5), dp(7), dp(5));
    button.setContentDescription(description);
    button.setFocusable(true);
    button.setOnFocusChangeListener((view, focused) -> view.setBackgroundColor(focused ? 0xff493255 : Color.TRANSPARENT));
    button.setOnClickListener(
        view -> {
          action.run();
          autoHide();
        });
    return button;
  }

  /**
   * Plain white text with font padding removed so labels fit the short bars.
   */
  TextView label(String text, int sp) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextColor(Color.WHITE);
    view.setTextSize(sp);
    view.setIncludeFontPadding(false);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  /**
   * Full-screen fills the shell; preview copies the host's size and its offset from the shell in
   * window coordinates. Example: host at (0, 200), shell at (0, 0) gives topMargin 200. A host
   * under 2 px has not been laid out yet, so it returns and waits for the next layout callback.
   */
  void position() {
    if (shell == null || activity.videoFrame == null) return;
    FrameLayout.LayoutParams target;
    if (fullscreen || host == null) {
      target = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    } else {
      if (host.getWidth() < 2 || host.getHeight() < 2) return;
      int[] hostLocation = new int[2];
      int[] shellLocation = new int[2];
      host.getLocationInWindow(hostLocation);
      shell.getLocationInWindow(shellLocation);
      target = new FrameLayout.LayoutParams(host.getWidth(), host.getHeight());
      target.leftMargin = hostLocation[0] - shellLocation[0];
      target.topMargin = hostLocation[1] - shellLocation[1];
    }
    ViewGroup.LayoutParams currentLayout = activity.videoFrame.getLayoutParams();
    boolean changed =
        currentLayout == null
            || currentLayout.width != target.width
            || currentLayout.height != target.height;
    if (currentLayout instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) currentLayout;
      changed |= current.leftMargin != target.leftMargin || current.topMargin != target.topMargin;
    }
    // Layout params are set only when something differs, since setting them triggers another
    // layout pass and this method runs from layout listeners.
    if (changed) activity.videoFrame.setLayoutParams(target);
    // fit() is always posted so it reads the frame size after any new params take effect.
    activity.videoFrame.post(this::fit);
  }

  /**
   * Returns until the player and views exist and the frame is at least 2×2. The ratio is 16:9, 4:3
   * or the video's own, with Math.max guarding against a zero dimension. Width is tried first,
   * then height if that overflows. Example: 1000×400 at 16:9 gives height 563, which is too tall,
   * so height 400 and width 711.
   */
  void fit() {
    if (activity.player == null || activity.videoFrame == null || activity.videoSurface == null) return;
    int width = activity.videoFrame.getWidth();
    int height = activity.videoFrame.getHeight();
    if (width < 2 || height < 2) return;
    if (width != windowW || height != windowH) {
      activity.player.getVLCVout().setWindowSize(width, height);
      windowW = width;
      windowH = height;
    }
    String aspect = activity.ui.pref("aspect", "fit");
    double ratio = aspect.equals("16:9") ? 16.0 / 9.0 : aspect.equals("4:3") ? 4.0 / 3.0 : (double) Math.max(1, activity.videoW) / Math.max(1, activity.videoH);
    int targetWidth = width;
    int targetHeight = (int) Math.round(targetWidth / ratio);
    if (targetHeight > height) {
      targetHeight = height;
      targetWidth = (int) Math.round(targetHeight * ratio);
    }
    // "fill" ignores the ratio and covers the whole frame, then tells the player the frame's own
    // ratio so it stretches to match.
    if (aspect.equals("fill")) {
      targetWidth = width;
      targetHeight = height;
    }
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.max(1, targetWidth), Math.max(1, targetHeight), Gravity.CENTER);
    ViewGroup.LayoutParams currentLayout = activity.videoSurface.getLayoutParams();
    // Both surfaces receive the same size so subtitles line up with the picture.
    if (currentLayout.width != layout.width || currentLayout.height != layout.height) {
      activity.videoSurface.setLayoutParams(layout);
      activity.subtitleSurface.setLayoutParams(new FrameLayout.LayoutParams(layout));
    }
    String aspectValue = aspect.equals("fill") ? width + ":" + height : "fit";
    if (!aspectValue.equals(lastAspect)) {
      // "fit" passes null, leaving the player's own aspect; scale 0 lets it scale to the window.
      activity.player.setAspectRatio(aspectValue.equals("fit") ? null : aspectValue);
      activity.player.setScale(0);
      lastAspect = aspectValue;
    }
    if (videoBufferW > 0 && videoBufferH > 0 && (fixedW != videoBufferW || fixedH != videoBufferH)) {
      activity.videoSurface.getHolder().setFixedSize(videoBufferW, videoBufferH);
      fixedW = videoBufferW;
      fixedH = videoBufferH;
    }
  }

  /**
   * From full-screen in a preview session, back returns to preview and keeps this handler
   * registered; in any other state it runs the back action passed to start().
   */
  void handleBack() {
    if (fullscreen && host != null) {
      fullscreen = false;
      position();
      hideControls();
      activity.backAction = this::handleBack;
    } else back.run();
  }

  /**
   * With no host, position() fills the shell either way, so only the flag changes.
   */
  void toggleFullscreen() {
    fullscreen = !fullscreen;
    position();
    showControls();
  }

  void pauseToggle() {
    if (activity.player == null) return;
    // userPaused becomes true when this press pauses and false when it resumes, so automatic
    // resumes respect only the latest user choice.
    userPaused = activity.player.isPlaying();
    if (userPaused) activity.player.pause();
    else {
      requestFocus();
      activity.player.play();
    }
  }

  void seek(long delta) {
    // Clamped at zero only; the player handles times past the end.
    if (activity.player != null && activity.player.isSeekable()) activity.player.setTime(Math.max(0, activity.player.getTime() + delta));
  }

  /**
   * Any pending hide is cancelled first, and a new one is posted only while playing, so controls
   * stay up while paused.
   */
  void autoHide() {
    activity.handler.removeCallbacks(hide);
    if (activity.player != null && activity.player.isPlaying()) activity.handler.postDelayed(hide, 2500);
  }

  /**
   * Null-checked because it can run before makeControls; showControls() assumes the bars exist.
   */
  void hideControls() {
    controlsVisible = false;
    if (top != null) top.setVisibility(View.GONE);
    if (bottom != null) bottom.setVisibility(View.GONE);
    if (sliders != null) sliders.setVisibility(View.GONE);
  }

  void showControls() {
    controlsVisible = true;
    top.setVisibility(View.VISIBLE);
    bottom.setVisibility(View.VISIBLE);
    sliders.setVisibility(View.VISIBLE);
    updateDetails();
    autoHide();
  }

  void toggleControls() {
    if (controlsVisible) hideControls();
    else showControls();
  }

  /**
   * Restores volume to 100 if it has dropped to zero, and when no audio track is selected
   * (negative id) picks the first track with a non-negative id. Errors from the player are ignored
   * so a failed check never stops playback.
   */
  void audioRecovery() {
    if (activity.player == null) return;
    try {
      if (activity.player.getVolume() <= 0) activity.player.setVolume(100);
      int current = activity.player.getAudioTrack();
      if (current < 0) {
        MediaPlayer.TrackDescription[] tracks = activity.player.getAudioTracks();
        if (tracks != null) {
          for (MediaPlayer.TrackDescription track : tracks) {
            if (track.id >= 0) {
              activity.player.setAudioTrack(track.id);
              break;
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Does nothing while focus is held. From API 26 it uses an AudioFocusRequest with media/movie
   * attributes, otherwise the stream-based call; focusHeld is true only when granted, so a refused
   * request is retried on the next play.
   */
  void requestFocus() {
    if (focusHeld) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setAudioAttributes(
                  new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_MEDIA)
                      .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                      .build())
              .setOnAudioFocusChangeListener(focus)
              .build();
      focusHeld = audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } else focusHeld = audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  void abandonFocus() {
    if (!focusHeld) return;
    // Releases through the same API family that requested it, then marks focus as no longer held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    else audio.abandonAudioFocus(focus);
    focusHeld = false;
  }

  /**
   * Marks a lifecycle pause only if the player was actually playing, so resume() will not start
   * playback that focus loss or the user had stopped. Focus is released in every case.
   */
  void pause() {
    resumed = false;
    if (activity.player != null && activity.player.isPlaying()) {
      pausedByLifecycle = true;
      activity.player.pause();
    }
    abandonFocus();
  }

  void resume() {
    resumed = true;
    // Resumes only playback this lifecycle paused and the user did not, asking for focus again
    // first.
    if (pausedByLifecycle && !userPaused && activity.player != null) {
      pausedByLifecycle = false;
      requestFocus();
      activity.player.play();
    }
  }

  /**
   * Bumps the generation first so queued blocks and callbacks from this session return early. The
   * position is remembered while the player still exists, then the player and LibVLC are released
   * with errors ignored, so the fields are nulled regardless.
   */
  void stop() {
    generation++;
    activity.handler.removeCallbacks(hide);
    if (host != null && hostListener != null) host.removeOnLayoutChangeListener(hostListener);
    if (shell != null && hostListener != null) shell.removeOnLayoutChangeListener(hostListener);
    if (activity.ui != null) activity.ui.rememberPosition();
    activity.removePlayerTick();
    try {
      if (activity.player != null) {
        activity.player.stop();
        activity.player.getVLCVout().detachViews();
        activity.player.release();
      }
    } catch (Exception ignored) {
    }
    activity.player = null;
    try {
      if (activity.vlc != null) activity.vlc.release();
    } catch (Exception ignored) {
    }
    activity.vlc = null;
    abandonFocus();
    // The frame is detached from whatever parent holds it, and references are cleared so
    // position() and fit() return early afterwards.
    if (activity.videoFrame != null && activity.videoFrame.getParent() != null) ((ViewGroup) activity.videoFrame.getParent()).removeView(activity.videoFrame);
    activity.videoSurface = null;
    activity.subtitleSurface = null;
    activity.videoFrame = null;
    host = null;
    shell = null;
  }

  /**
   * Shows the decoded size when a video track is reported, otherwise "Original source"; the audio
   * part is fixed text.
   */
  void updateDetails() {
    if (details == null || activity.player == null) return;
    try {
      IMedia.VideoTrack video = activity.player.getCurrentVideoTrack();
      String source = video == null ? "Original source" : video.width + "×" + video.height;
      details.setText(source + " · Stereo");
    } catch (Exception ignored) {
    }
  }

  void diagnostics() {
    if (activity.player == null) return;
    String message = "Waiting for playback details.";
    // If reading any value throws, the dialog still opens with the waiting message.
    try {
      IMedia.VideoTrack video = activity.player.getCurrentVideoTrack();
      message =
          "Video: "
              + (video == null ? "not yet reported" : video.width + " × " + video.height + " · " + video.codec)
              + "\nAudio track ID: "
              + activity.player.getAudioTrack()
              + "\nAudio output: "
              + activity.ui.pref("audio_output", "android_audiotrack")
              + " · stereo PCM"
              + "\nPlayer volume: "
              + activity.player.getVolume()
              + "%"
              + "\nDevice media volume: "
              + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
              + " / "
              + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
              + "\nAdaptive quality: "
              + activity.ui.pref("quality", "highest")
              + "\nDecoder: "
              + activity.ui.pref("decoder", "auto")
              + "\nDisplay: "
              + activity.videoFrame.getWidth()
              + " × "
              + activity.videoFrame.getHeight()
              + "\nRay Streaming 1.1.1";
    } catch (Exception ignored) {
    }
    new AlertDialog.Builder(activity)
        .setTitle("Playback information")
        .setMessage(message)
        .setPositiveButton("Close", null)
        .show();
  }

  /**
   * start() sets fullscreen from whether a host exists, so the previous choice is written back
   * afterwards; the player itself is built later in the posted block.
   */
  void restart() {
    boolean rememberFull = fullscreen;
    start(name, url, back, host);
    fullscreen = rememberFull;
  }

  /**
   * The audio output, quality and decoder preferences are only read when start() builds the
   * player, so those choices store the preference and call restart().
   */
  void more() {
    new AlertDialog.Builder(activity)
        .setTitle("Playback options")
        .setItems(
            new String[] {
              "Audio tracks",
              "Audio compatibility",
              "Subtitles",
              "Picture size",
              "Source quality",
              "Video decoder",
              "Brightness / volume",
              "Playback information",
              "Lock channel"
            },
            (dialog, which) -> {
              // Each case index matches the position of its label in the array above.
              switch (which) {
                case 0:
                  activity.tracks(false);
                  break;
                case 1:
                  new AlertDialog.Builder(activity)
                      .setTitle("Audio compatibility")
                      .setSingleChoiceItems(
                          new String[] {
                            "Stereo AudioTrack (recommended)", "OpenSL ES (alternative)"
                          },
                          activity
                                  .ui
                                  .pref("audio_output", "android_audiotrack")
                                  .equals("opensles")
                              ? 1
                              : 0,
                          (innerDialog, choice) -> {
                            activity.ui.put(
                                "audio_output",
                                choice == 0 ? "android_audiotrack" : "opensles");
                            innerDialog.dismiss();
                            restart();
                          })
                      .show();
                  break;
                case 2:
                  activity.tracks(true);
                  break;
                case 3:
                  activity.ui.aspect();
                  break;
                case 4:
                  new AlertDialog.Builder(activity)
                      .setTitle("Source quality")
                      .setItems(
                          new String[] {
                            "Highest available HLS rendition",
                            "Automatic bandwidth adaptation"
                          },
                          (innerDialog, choice) -> {
                            activity.ui.put("quality", choice == 0 ? "highest" : "auto");
                            restart();
                          })
                      .show();
                  break;
                case 5:
                  new AlertDialog.Builder(activity)
                      .setTitle("Video decoder")
                      .setItems(
                          new String[] {
                            "Automatic hardware with fallback", "Software compatibility"
                          },
                          (innerDialog, choice) -> {
                            activity.ui.put(
                                "decoder", choice == 0 ? "auto" : "software");
                            restart();
                          })
                      .show();
                  break;
                case 6:
                  levels();
                  break;
                case 7:
                  diagnostics();
                  break;
                case 8:
                  activity.ui.playerLock();
                  break;
              }
            })
        .setNegativeButton("Close", null)
        .show();
  }

  /**
   * A negative window brightness means the system default, shown here as 65. Writes never go below
   * 0.02, so slider value 1 (0.01) becomes 0.02 and the screen never goes fully dark. The volume
   * slider spans the stream's own range.
   */
  void levels() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.addView(label("Brightness", 13));
    SeekBar brightness = new SeekBar(activity);
    brightness.setMax(100);
    float current = activity.getWindow().getAttributes().screenBrightness;
    brightness.setProgress(current < 0 ? 65 : (int) (current * 100));
    box.addView(brightness);
    brightness.setOnSeekBarChangeListener(
        slider(
            value -> {
              WindowManager.LayoutParams params = activity.getWindow().getAttributes();
              params.screenBrightness = Math.max(0.02f, value / 100f);
              activity.getWindow().setAttributes(params);
            }));
    box.addView(label("Media volume", 13));
    SeekBar volume = new SeekBar(activity);
    volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    box.addView(volume);
    volume.setOnSeekBarChangeListener(
        slider(
            value -> {
              try {
                // Changing the stream volume can be refused with a SecurityException; the user is
                // then pointed to the volume keys.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
              } catch (SecurityException ignored) {
                activity.toast("Use your device volume keys.");
              }
            }));
    new AlertDialog.Builder(activity)
        .setTitle("Brightness / volume")
        .setView(box)
        .setPositiveButton("Close", null)
        .show();
  }

  /**
   * Single-method callback used to hand slider values to the brightness and volume writers.
   */
  interface Value {
    void set(int value);
  }

  /**
   * Only user-driven changes are forwarded, so programmatic setProgress calls never write
   * brightness or volume.
   */
  SeekBar.OnSeekBarChangeListener slider(Value value) {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seek, int progress, boolean user) {
        if (user) value.set(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seek) {}

      @Override
      public void onStopTrackingTouch(SeekBar seek) {}
    };
  }
}
