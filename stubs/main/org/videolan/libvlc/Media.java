// Stand-in for LibVLC's Media: the stream URL and the options set on it.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final LibVLC vlc;
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardware = true;

    public Media(LibVLC vlc, Uri uri) { this.vlc = vlc; this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }

    public void addOption(String option) { options.add(option); }

    public void release() {}
}
