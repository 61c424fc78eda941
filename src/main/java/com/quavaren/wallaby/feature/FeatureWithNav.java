package com.quavaren.wallaby.feature;

/**
 * Marks a feature fragment that handles navigation (Back) within itself.
 */
public interface FeatureWithNav {
}
