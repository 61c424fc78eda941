package com.quavaren.wallaby;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

/**
 * The play-limit prompt's cancel listener for an AudioPlayerFragment and its PlayLimitPrompt.
 */
public final class PlayLimitListener
        implements AlertDialogFragment.AlertDialogFragmentCancelListener {

    public final AudioPlayerFragment fragment;
    public final PlayLimitPrompt prompt;
    public final boolean withPreroll;

    public PlayLimitListener(AudioPlayerFragment fragment, PlayLimitPrompt prompt, boolean withPreroll) {
        this.fragment = fragment;
        this.prompt = prompt;
        this.withPreroll = withPreroll;
    }

    @Override
    public final void onCancelled(AlertDialogFragment alertDialogFragment) {
        // Cancelling the prompt restarts playback only when the prompt still allows play.
        // withPreroll is passed straight to playStream.
        if (prompt.isPlayAllowed()) {
            fragment.playStream(withPreroll);
        }
    }
}
