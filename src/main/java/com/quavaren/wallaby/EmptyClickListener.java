package com.quavaren.wallaby;

import android.view.View;

/**
 * Takes no action on click.
 */
public final class EmptyClickListener implements android.view.View.OnClickListener {
    @Override
    public final void onClick(View view) {
        int i = AudioPlayerFragment.initFlag;
        // empty click listener
    }
}
