package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * A failed image request that still has the image from the disk cache.
 */
public class CacheImageVolleyError extends VolleyError {

    public final Bitmap _bitmap;

    public CacheImageVolleyError(VolleyError cause, Bitmap bitmap) {
        super(cause);
        _bitmap = bitmap;
    }
}
