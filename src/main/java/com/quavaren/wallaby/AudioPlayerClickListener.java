package com.quavaren.wallaby;

import android.media.AudioManager;
import android.view.View;

/**
 * classId selects the button: 0 is mute, 1 is overflow, 2 is play, 3 is favorite, and any other
 * value is share.
 */
public final class AudioPlayerClickListener
        implements android.view.View.OnClickListener {
    public final int classId;
    public final AudioPlayerFragment fragment;

    public AudioPlayerClickListener(AudioPlayerFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int id = this.classId;
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        switch (id) {
            case 0:
                int i = AudioPlayerFragment.initFlag;
                // The selected state mirrors mute, so selected means muted. Stream 3 is the music
                // stream, and flag 0 shows no volume UI.
                if (view.isSelected()) {
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(3, AudioManager.ADJUST_UNMUTE, 0);
                    view.setSelected(false);
                } else {
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(3, AudioManager.ADJUST_MUTE, 0);
                    view.setSelected(true);
                }
                return;
            case 1:
                AudioPlayerFragment.onOverflowClick(audioPlayerFragment);
                return;
            case 2:
                int i2 = AudioPlayerFragment.initFlag;
                audioPlayerFragment.onPlayClick();
                return;
            case 3:
                audioPlayerFragment.onFavoriteClick(view);
                return;
            default:
                int i3 = AudioPlayerFragment.initFlag;
                audioPlayerFragment.onShareClick();
                return;
        }
    }
}
