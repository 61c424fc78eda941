/*
 * Runnable that drives an AudioPlayerFragment by changing its fields and calling its playback
 * methods. The kind given at construction fixes the branch, but the fragment's state is read only
 * when run fires, so the outcome depends on timing.
 */
package com.quavaren.wallaby;

import android.util.Log;

/**
 * kind picks the action. 0 plays after the splash ad; any other value ends a preroll, or shows
 * stopped when no preroll is running.
 */
public final class AudioPlayerRunnable
        implements Runnable {
    public final int kind;
    public final AudioPlayerFragment fragment;

    public AudioPlayerRunnable(AudioPlayerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Log.d("AudioPlayerFragment", "playStream after splash ad: " + fragment.isResumed());
                if (fragment.isResumed()) {
                    fragment.playStream(true);
                } else {
                    // While the fragment is not resumed, this only records the wish to play
                    // instead of starting the stream now.
                    fragment._playOnResume = true;
                }
                return;
            default:
                if (fragment._isInPreroll) {
                    // The confirmation link goes through registrationClient.processWebLink when a
                    // client exists, otherwise it is sent unchanged, on the fragment's shared
                    // request queue.
                    PrerollManager.confirm(fragment.registrationClient != null ? fragment.registrationClient.processWebLink(fragment._confirmationLink) : fragment._confirmationLink, fragment._volleyProvider.getRequestQueue());
                    // Cleared after confirming so a later run does not send the same link again.
                    fragment._confirmationLink = null;
                    if (fragment._prerollDialogFragment != null) {
                        fragment._prerollDialogFragment = null;
                    }
                    // false is passed as playStream's preroll flag, so this restart asks for no
                    // preroll.
                    fragment.playStream(false);
                    fragment.showPlaying(true);
                    return;
                }
                fragment.showStopped();
                return;
        }
    }
}
