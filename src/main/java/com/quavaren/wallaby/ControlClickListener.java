/*
 * Forwards clicks from the video screen's control buttons to VideoActivity. The kind fixed at
 * construction picks the handler, and the activity registers one instance per button.
 */
package com.quavaren.wallaby;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
    private final VideoActivity activity;
    private final int kind;

    public ControlClickListener(VideoActivity videoActivity, int kind) {
        this.kind = kind;
        activity = videoActivity;
    }

    public final void onClick(View view) {
        // Kinds 0 to 4 select play, previous, next, auto-play and favorite. Any other kind, such
        // as the 5 used for the share button, falls through to share.
        switch (kind) {
            case 0:
                activity.onPlayClick();
                return;
            case 1:
                activity.onPreviousClick();
                return;
            case 2:
                activity.onNextClick();
                return;
            case 3:
                activity.onAutoPlayClick();
                return;
            case 4:
                activity.onFavoriteClick(view);
                return;
            default:
                activity.onShareClick();
                return;
        }
    }
}
