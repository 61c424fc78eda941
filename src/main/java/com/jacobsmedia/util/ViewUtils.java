package com.jacobsmedia.util;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    /** A view id that no other generated id has. */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
