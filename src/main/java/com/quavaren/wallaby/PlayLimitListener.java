package com.quavaren.wallaby;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

/**
 * The play-limit prompt's cancel listener: owner is the AudioPlayerFragment and extra its
 * PlayLimitPrompt.
 */
public final class PlayLimitListener
        implements AlertDialogFragment.AlertDialogFragmentCancelListener {

    public final Object owner;
    public final Object extra;
    public final boolean flag;

    public PlayLimitListener(Object owner, Object extra, boolean flag) {
        this.owner = owner;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public final void onCancelled(AlertDialogFragment alertDialogFragment) {
        AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) this.owner;
        PlayLimitPrompt playLimitPrompt = (PlayLimitPrompt) this.extra;
        int i = AudioPlayerFragment.initFlag;

        // Cancelling the prompt restarts playback only when the prompt still allows play. flag is
        // passed straight to playStream.
        if (playLimitPrompt.isPlayAllowed()) {
            audioPlayerFragment.playStream(this.flag);
        }
    }
}
