package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.registration.RegistrationClient;

/**
 * classId picks the action. 0 plays after the splash ad; any other value ends a preroll, or shows
 * stopped when no preroll is running.
 */
public final class AudioPlayerRunnable
        implements Runnable {
    public final int classId;
    public final AudioPlayerFragment fragment;

    public AudioPlayerRunnable(AudioPlayerFragment fragment, int classId) {
        this.classId = classId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int i = this.classId;
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        switch (i) {
            case 0:
                int i2 = AudioPlayerFragment.initFlag;
                Log.d("AudioPlayerFragment", "playStream after splash ad: " + audioPlayerFragment.isResumed());
                // Playback starts only while the fragment is resumed. Otherwise _playOnResume
                // defers it until the fragment resumes.
                if (audioPlayerFragment.isResumed()) {
                    audioPlayerFragment.playStream(true);
                } else {
                    audioPlayerFragment._playOnResume = true;
                }
                return;
            default:
                if (audioPlayerFragment._isInPreroll) {
                    RegistrationClient registrationClient = audioPlayerFragment.registrationClient;
                    // The link goes through the registration client when one exists and is used
                    // raw otherwise. It is cleared afterwards so the same link is not confirmed
                    // twice.
                    PrerollManager.confirm(registrationClient != null ? registrationClient.processWebLink(audioPlayerFragment._confirmationLink) : audioPlayerFragment._confirmationLink, audioPlayerFragment._volleyProvider.getRequestQueue());
                    audioPlayerFragment._confirmationLink = null;
                    if (audioPlayerFragment._prerollDialogFragment != null) {
                        audioPlayerFragment._prerollDialogFragment = null;
                    }
                    audioPlayerFragment.playStream(false);
                    audioPlayerFragment.showPlaying(true);
                    return;
                }
                audioPlayerFragment.showStopped();
                return;
        }
    }
}
