/*
 * Stand-in for libVLC's video output interface: the members that the app calls.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
