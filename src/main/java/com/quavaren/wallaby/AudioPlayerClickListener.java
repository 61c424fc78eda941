package com.quavaren.wallaby;

import android.media.AudioManager;
import android.view.View;

/**
 * kind selects the button: 0 is mute, 1 is overflow, 2 is play, 3 is favorite, and any other
 * value is share.
 */
public final class AudioPlayerClickListener
        implements View.OnClickListener {
    public final int kind;
    public final AudioPlayerFragment fragment;

    public AudioPlayerClickListener(AudioPlayerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The selected state mirrors mute, so selected means muted. Flag 0 shows no
                // volume UI.
                if (view.isSelected()) {
                    fragment._systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    view.setSelected(false);
                } else {
                    fragment._systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    view.setSelected(true);
                }
                return;
            case 1:
                AudioPlayerFragment.onOverflowClick(fragment);
                return;
            case 2:
                fragment.onPlayClick();
                return;
            case 3:
                fragment.onFavoriteClick(view);
                return;
            default:
                fragment.onShareClick();
                return;
        }
    }
}
