/*
 * Applies asynchronous results from the YouTube player view to VideoActivity, with kind choosing
 * how the value is read. Kinds 0 and 1 store a position as the last position and then pause. Any
 * other kind takes a duration and position pair and refreshes the seek bar and the time labels.
 */
package com.quavaren.wallaby;

import android.webkit.ValueCallback;

final class PlayerCallback implements ValueCallback {
    private final VideoActivity activity;
    private final int kind;

    public PlayerCallback(VideoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onReceiveValue(Object obj) {
        switch (kind) {
            case 0: {
                Integer position = (Integer) obj;
                activity._lastPosition = position;
                activity.binding.videoYTPlayer.pauseVideo();
                return;
            }
            case 1: {
                Integer position = (Integer) obj;
                activity._lastPosition = position;
                activity.binding.videoYTPlayer.pauseVideo();
                return;
            }
            default: {
                // values are duration and position
                Integer[] values = (Integer[]) obj;
                if (values != null) {
                    int position = values[1];
                    int duration = values[0];
                    if (duration > 0) {
                        // Scales to the seek bar's 0 to 1000 range using long arithmetic, so
                        // position times 1000 cannot overflow int. For example, position 30000 of
                        // duration 120000 gives 250.
                        activity.binding.videoSeekBar.setProgress((int) ((((long) position) * 1000) / ((long) duration)));
                    }
                    activity.updateTimes(position, duration);
                }
                return;
            }
        }
    }
}
