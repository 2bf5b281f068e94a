// Stand-in for LibVLC's MediaPlayer (the real engine is native and can't load on the JVM). play()
// opens the media URL with an HTTP GET in the background: a 2xx answer posts Buffering 100, Playing
// and ESAdded to the main looper and reports a 1280x720 video layout; anything else posts
// EncounteredError. The length is the answer's X-Content-Duration (seconds), and the time runs on
// SystemClock while playing. No picture or sound is decoded.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Settings the app passes are only stored or dropped, so picture, sound, track choice, aspect and
 * scale never change, unlike LibVLC, which applies them to playback.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 259, Playing = 260, EncounteredError = 266, ESAdded = 276, ESSelected = 278;
        public final int type;
        final float buffering;

        Event(int type, float buffering) { this.type = type; this.buffering = buffering; }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    Media media;
    EventListener listener;
    IVLCVout.OnNewVideoLayoutListener layout;
    boolean opening, opened, playing, released;
    int volume = 100, audioTrack = -1, spuTrack = -1;
    long length, startedAt, offset;
    String aspect;
    float scale;
    TrackDescription[] audioTracks, spuTracks;
    final IVLCVout vout = new IVLCVout() {
        // The surfaces and window size are dropped because nothing is drawn, while LibVLC renders
        // video and subtitles into them.
        public void setVideoView(SurfaceView view) {}
        public void setSubtitlesView(SurfaceView view) {}
        public void attachViews(OnNewVideoLayoutListener listener) { layout = listener; }
        public void detachViews() { layout = null; }
        public void setWindowSize(int width, int height) {}
    };

    public MediaPlayer(LibVLC vlc) {}

    public IVLCVout getVLCVout() { return vout; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void setMedia(Media media) { this.media = media; opened = false; }

    /**
     * The output module, digital output and device are ignored here, while LibVLC switches its
     * audio output with them.
     */
    public void setAudioOutput(String module) {}

    public void setAudioDigitalOutputEnabled(boolean enabled) {}

    public void setAudioOutputDevice(String device) {}

    public void play() {
        if (media == null || released || opening || playing) return;
        if (opened) { startedAt = SystemClock.uptimeMillis(); playing = true; post(Event.Playing); return; }
        opening = true;
        String url = media.uri.toString();
        new Thread(() -> {
            long duration = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                String header = connection.getHeaderField("X-Content-Duration");
                if (code / 100 == 2) duration = header == null ? 0 : (long) (Double.parseDouble(header) * 1000);
                connection.disconnect();
            } catch (Exception ignored) {
            }
            long found = duration;
            main.post(() -> {
                opening = false;
                if (released) return;
                if (found < 0) { deliver(new Event(Event.EncounteredError, 0)); return; }
                opened = true; length = found; offset = 0;
                // These two fixed audio and subtitle lists stand in for the tracks LibVLC reads
                // from the stream.
                audioTracks = new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
                spuTracks = new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(2, "Track 1")};
                deliver(new Event(Event.Buffering, 100));
                startedAt = SystemClock.uptimeMillis(); playing = true;
                deliver(new Event(Event.Playing, 0));
                deliver(new Event(Event.ESAdded, 0));
                if (layout != null) layout.onNewVideoLayout(vout, 1280, 720, 1280, 720, 1, 1);
            });
        }).start();
    }

    void post(int type) { main.post(() -> deliver(new Event(type, 0))); }

    void deliver(Event event) { if (listener != null && !released) listener.onEvent(event); }

    public void pause() { if (playing) { offset = getTime(); playing = false; } }

    public void stop() { playing = false; offset = 0; }

    public void release() { released = true; playing = false; listener = null; }

    public boolean isPlaying() { return playing; }

    public boolean isSeekable() { return length > 0; }

    public long getLength() { return length; }

    public long getTime() {
        long time = playing ? offset + SystemClock.uptimeMillis() - startedAt : offset;
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time) { offset = time; startedAt = SystemClock.uptimeMillis(); }

    public int getVolume() { return volume; }

    public void setVolume(int volume) { this.volume = volume; }

    public TrackDescription[] getAudioTracks() { return audioTracks; }

    public TrackDescription[] getSpuTracks() { return spuTracks; }

    public int getAudioTrack() { return audioTrack; }

    public int getSpuTrack() { return spuTrack; }

    public void setAudioTrack(int id) { audioTrack = id; }

    public void setSpuTrack(int id) { spuTrack = id; }

    public IMedia.VideoTrack getCurrentVideoTrack() { return opened ? new IMedia.VideoTrack(1280, 720, "h264") : null; }

    public void setAspectRatio(String aspect) { this.aspect = aspect; }

    public void setScale(float scale) { this.scale = scale; }
}
