package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Function;

/**
 * Builds the selected_with_stream text, with label as the first format argument and the stream's
 * name as the second.
 */
public final class StreamNameFunction
        implements Function {
    public final AudioPlayerFragment fragment;
    public final String label;

    public StreamNameFunction(AudioPlayerFragment audioPlayerFragment, String str) {
        this.fragment = audioPlayerFragment;
        this.label = str;
    }

    @Override
    public final Object apply(Object obj) {
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        String str = this.label;
        Stream stream = (Stream) obj;
        int i = AudioPlayerFragment.initFlag;
        return audioPlayerFragment.getString(R.string.selected_with_stream, new Object[]{str, stream.getName()});
    }
}
