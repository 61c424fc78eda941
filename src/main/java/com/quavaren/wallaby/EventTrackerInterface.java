package com.quavaren.wallaby;

/**
 * Receives the app's tracking events (the host activity).
 */
public interface EventTrackerInterface {

    void trackEvent(String category, String action, String label);
}
