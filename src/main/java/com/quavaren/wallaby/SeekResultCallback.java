/*
 * Finishes a seek-bar drag on the YouTube player once its duration arrives. It turns the 0 to 1000
 * progress into a position, seeks, refreshes the times, ends dragging and restarts the progress
 * loop.
 */
package com.quavaren.wallaby;

import android.webkit.ValueCallback;

final class SeekResultCallback implements ValueCallback<Integer> {
    private final VideoActivity activity;
    private final int progress;

    public SeekResultCallback(VideoActivity videoActivity, int progress) {
        activity = videoActivity;
        this.progress = progress;
    }

    public final void onReceiveValue(Integer duration) {
        // The loop is stopped first so that only the new message below drives it.
        activity._handler.removeMessages(VideoActivity.MessageHandler.MSG_UPDATE_PROGRESS);
        activity._isDragging = false;
        // For example, progress 250 of duration 200000 gives position 50000.
        int position = (int) ((duration.longValue() * progress) / 1000);
        activity.binding.videoYTPlayer.seekTo(position, true);
        activity.updateTimes(position, duration.intValue());
        activity.showControls(5000);
        activity._handler.sendEmptyMessage(VideoActivity.MessageHandler.MSG_UPDATE_PROGRESS);
    }
}
