package com.quavaren.wallaby;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

/**
 * One class serves two callbacks. owner and extra are cast differently in each, so an instance
 * must be built with the types expected by the interface it is registered under.
 */
public final class PlayLimitListener
        implements DefaultTrackSelector.TrackInfo.Factory,
        AlertDialogFragment.AlertDialogFragmentCancelListener {

    public final Object owner;
    public final Object extra;
    public final boolean flag;

    public PlayLimitListener(Object owner, Object extra, boolean flag) {
        this.owner = owner;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public final List create(int i, TrackGroup trackGroup, int[] iArr) {
        // Here owner must be a DefaultTrackSelector and extra its Parameters, or the casts throw
        // ClassCastException.
        return DefaultTrackSelector.$r8$lambda$aK8yyUkU76CirRbWd4rJv5M7pGA(
                (DefaultTrackSelector) this.owner,
                (DefaultTrackSelector.Parameters) this.extra,
                this.flag,
                i,
                trackGroup,
                iArr);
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
