/*
 * Simulates a single tap on the embedded YouTube player and then shows the playback controls.
 * VideoActivity posts it shortly after the player reports it is ready.
 */
package com.quavaren.wallaby;

import android.os.SystemClock;
import android.view.MotionEvent;

final class DelayedTask implements Runnable {
    private final VideoActivity activity;

    public DelayedTask(VideoActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Both events use one start time and the same point, so the view sees one down and one up
        // at that spot.
        MotionEvent upEvent = MotionEvent.obtain(uptimeMillis, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);
        MotionEvent downEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
        activity.binding.videoYTPlayer.dispatchTouchEvent(downEvent);
        activity.binding.videoYTPlayer.dispatchTouchEvent(upEvent);
        // Events taken from the obtain pool are returned to it once they have been dispatched.
        downEvent.recycle();
        upEvent.recycle();
        activity.showControls();
    }
}
