// Stand-in for LibVLC's engine object (org.videolan.android:libvlc-all is native and can't load on
// the JVM). It only keeps what PlayerController hands it; MediaPlayer does the work.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    String userAgent = "";

    public LibVLC(Context context, List<String> options) { this.options = new ArrayList<>(options); }

    public void setUserAgent(String name, String http) { userAgent = http; }

    public void release() {}
}
