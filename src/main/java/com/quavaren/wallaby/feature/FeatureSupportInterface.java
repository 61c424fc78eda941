package com.quavaren.wallaby.feature;

import com.android.volley.RequestQueue;

/**
 * What a feature's fragments get from their activity.
 */
public interface FeatureSupportInterface {

    /** The activity's one request queue. */
    RequestQueue getRequestQueue();
}
