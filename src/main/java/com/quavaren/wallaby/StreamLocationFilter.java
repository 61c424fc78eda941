package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Predicate;

/**
 * Keeps only streams whose isLocationEnabled() is true. Any non-Stream element throws
 * ClassCastException.
 */
public final class StreamLocationFilter
        implements Predicate {

    @Override
    public final boolean test(Object obj) {
        return ((Stream) obj).isLocationEnabled();
    }
}
