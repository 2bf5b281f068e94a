// Stand-in for LibVLC's IMedia: only the video track that the player reports.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public final int width, height;
        public final String codec;

        public VideoTrack(int width, int height, String codec) { this.width = width; this.height = height; this.codec = codec; }
    }
}
