/*
 * Click listener whose onClick ignores every click and changes no state.
 */
package com.quavaren.wallaby;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // empty click listener
    }
}
