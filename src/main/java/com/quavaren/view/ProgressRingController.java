/*
 * Wraps one ProgressBar used as a percentage ring: the constructor fixes its range at 0 to 100 and
 * routes its clicks to the listener with this controller, and the free tag lets the listener tell
 * which row was clicked.
 */
package com.quavaren.view;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Drives a row's download progress ring (a ProgressBar from 0 to 100) and reports its clicks.
 */
public class ProgressRingController {

    public interface OnProgressRingClickListener {
        void onClick(ProgressRingController controller);
    }

    private final ProgressBar _ring;
    private Object _tag;

    public ProgressRingController(ProgressBar ring, OnProgressRingClickListener listener) {
        _ring = ring;
        _ring.setMax(100);
        _ring.setOnClickListener(v -> listener.onClick(this));
    }

    public void show() {
        _ring.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden ring takes no space in the row.
        _ring.setVisibility(View.GONE);
    }

    public void setProgress(int percent) {
        _ring.setProgress(percent);
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }
}
