package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Predicate;

/**
 * Keeps only streams whose isLocationEnabled() is true.
 */
public final class StreamLocationFilter
        implements Predicate<Stream> {

    @Override
    public final boolean test(Stream stream) {
        return stream.isLocationEnabled();
    }
}
