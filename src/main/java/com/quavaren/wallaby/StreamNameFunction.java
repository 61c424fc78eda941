/*
 * Maps each Stream to a localized string from the selected_with_stream resource, with the fixed
 * label as the first argument and the stream's name as the second.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Function;

public final class StreamNameFunction
        implements Function<Stream, String> {
    public final AudioPlayerFragment fragment;
    public final String label;

    public StreamNameFunction(AudioPlayerFragment fragment, String label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public final String apply(Stream stream) {
        return fragment.getString(R.string.selected_with_stream, label, stream.getName());
    }
}
