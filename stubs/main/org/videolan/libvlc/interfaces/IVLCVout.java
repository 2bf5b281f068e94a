// Stand-in for LibVLC's video output: the views and the layout listener that MediaPlayer reports to.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);

    void setSubtitlesView(SurfaceView view);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    void setWindowSize(int width, int height);
}
