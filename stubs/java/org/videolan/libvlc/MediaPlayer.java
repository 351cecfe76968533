/*
 * Stand-in for libVLC's MediaPlayer. It decodes nothing: it keeps the media, the playing or
 * paused state and the time, which runs on the main looper's clock while it plays. Its length is
 * what a caller sets (0 until then). Playing and Paused reach the listener on the main thread;
 * each play is logged under the tag MediaPlayer.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private boolean mPlaying;
    private long mTime;
    private long mPlayStart;
    private long mLength;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setMedia(Media media) {
        mMedia = media;
        mTime = 0;
        mPlayStart = SystemClock.uptimeMillis();
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mMedia == null || mPlaying) return;
        mPlaying = true;
        mPlayStart = SystemClock.uptimeMillis();
        Log.i("MediaPlayer", "play " + mMedia.getUri());
        fire(Event.Playing);
    }

    public void pause() {
        if (!mPlaying) return;
        mTime = getTime();
        mPlaying = false;
        fire(Event.Paused);
    }

    /**
     * Fires no event, unlike libVLC, whose stop() reports Stopped to the listener.
     */
    public void stop() {
        mPlaying = false;
        mTime = 0;
    }

    /** Stops and fires no more events. */
    public void release() {
        stop();
        mListener = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isSeekable() {
        return mMedia != null && mLength > 0;
    }

    public long getTime() {
        long time = mPlaying ? mTime + SystemClock.uptimeMillis() - mPlayStart : mTime;
        return mLength > 0 ? Math.min(time, mLength) : time;
    }

    public void setTime(long time) {
        mTime = time;
        mPlayStart = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    private void fire(int type) {
        final EventListener listener = mListener;
        if (listener != null) {
            mHandler.post(() -> listener.onEvent(new Event(type)));
        }
    }

    private static class Vout implements IVLCVout {
        private SurfaceView mView;
        private boolean mAttached;

        @Override
        public void setVideoView(SurfaceView view) {
            mView = view;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            // The listener is ignored and never called, whereas libVLC calls it when the video
            // layout changes.
            mAttached = mView != null;
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        /**
         * Ignores the size, which libVLC passes on to its video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
