package com.quavaren.wallaby;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

/**
 * Tells the station that a preroll was played.
 */
public final class PrerollManager {

    private PrerollManager() {
    }

    /** A GET of the preroll's confirmation link; nothing when it has none. */
    public static void confirm(String link, RequestQueue queue) {
        if (link != null) {
            queue.add(new StringRequest(Request.Method.GET, link, response -> Log.d("PrerollManager", "confirmed " + link),
                    error -> Log.w("PrerollManager", "confirmation failed: " + link, error)));
        }
    }
}
