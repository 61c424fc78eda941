/*
 * Seeks the YouTube player to a saved position and shows the controls. It is posted about half a
 * second after the simulated tap that starts playback.
 */
package com.quavaren.wallaby;

final class PositionTask implements Runnable {
    private final VideoActivity activity;
    private final int position;

    public PositionTask(int position, VideoActivity activity) {
        this.activity = activity;
        this.position = position;
    }

    public final void run() {
        activity.binding.videoYTPlayer.seekTo(position, true);
        activity.showControls();
    }
}
