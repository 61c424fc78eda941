/*
 * Completion callback shared by two flows: locating the listener for an AudioPlayerFragment and
 * deleting a recorded item in a RecordMediaFragment. For location, a kind-0 instance checks the
 * settings task and, on success, chains a kind-1 instance onto getLastLocation. Kind 1 then uses a
 * recent cached fix or falls back to live updates. target and arg are untyped, so each entry point
 * casts them to the types its own flow needs.
 */
package com.quavaren.wallaby;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

/**
 * For onComplete, kind 0 handles the location-settings check and any other value handles
 * getLastLocation. onTaskComplete expects target to be a RecordMediaFragment and arg a
 * RecordMediaItem.
 */
public final class AudioPlayerTaskListener
        implements OnCompleteListener, RecordMediaFragment.TaskCompleteListener {
    public final int kind;
    public final Fragment target;
    public final Object arg;

    public AudioPlayerTaskListener(Fragment fragment, Object arg, int kind) {
        this.kind = kind;
        this.target = fragment;
        this.arg = arg;
    }

    @Override
    public final void onComplete(Task task) {
        // Both casts run before the switch, so every onComplete call needs an AudioPlayerFragment
        // target and a LocationRequest arg, whatever the kind.
        AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) target;
        LocationRequest locationRequest = (LocationRequest) arg;
        switch (kind) {
            case 0:
                try {
                    ((Task<?>) task).getResult(ApiException.class);
                    // The chained listener uses kind 1 and is bound to the activity's
                    // lifecycle. It receives the same request so it can fall back to live updates.
                    audioPlayerFragment.fusedLocationProviderClient.getLastLocation().addOnCompleteListener(audioPlayerFragment.requireActivity(), new AudioPlayerTaskListener(audioPlayerFragment, locationRequest, 1));
                } catch (ApiException e) {
                    Log.d("AudioPlayerFragment", "checkSettingsLocation failed", e);
                    audioPlayerFragment.locationRequestActive = false;
                    audioPlayerFragment.wasPermissionDenied = true;
                    // Playback still goes ahead, without a location, using the preroll choice
                    // stored in locationCheckPreroll.
                    audioPlayerFragment.playStream(audioPlayerFragment.locationCheckPreroll);
                }
                return;
            default:
                // Once the fragment is no longer resumed, neither a fix nor updates are used; the
                // request is only marked inactive below.
                if (audioPlayerFragment.isResumed()) {
                    Location location = null;
                    if (task.isSuccessful()) {
                        location = (Location) task.getResult();
                        Log.d("AudioPlayerFragment", "getLastLocation successful: " + location);
                        // 3600000000000 ns is one hour: a fix taken at elapsed time 10,000 s is
                        // accepted until the clock reaches 13,600 s, after which it counts as
                        // stale.
                        if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L >= SystemClock.elapsedRealtimeNanos()) {
                            audioPlayerFragment.onLocationReceived(location);
                            return;
                        }
                    } else {
                        Log.d("AudioPlayerFragment", "getLastLocation failed", task.getException());
                    }
                    // Reached on a failed task, a null fix or a stale one; updates are delivered
                    // to the fragment's locationCallback.
                    Log.d("AudioPlayerFragment", "requesting location updates");
                    audioPlayerFragment.fusedLocationProviderClient.requestLocationUpdates(locationRequest, audioPlayerFragment.locationCallback, null);
                    return;
                }
                audioPlayerFragment.locationRequestActive = false;
                return;
        }
    }

    @Override
    public final void onTaskComplete(boolean success) {
        RecordMediaFragment recordMediaFragment = (RecordMediaFragment) this.target;
        RecordMediaFragment.RecordMediaItem recordMediaItem = (RecordMediaFragment.RecordMediaItem) this.arg;
        // On failure, loader 0 is restarted with the fragment as its callbacks. On success, a file
        // is deleted only when the item's URI authority equals _contentAuthority, with the URI's
        // last path segment used as the file name under filePath.
        if (!success) {
            LoaderManager.getInstance(recordMediaFragment).restartLoader(0, null, recordMediaFragment);
        } else if (recordMediaItem.uri != null && recordMediaFragment._contentAuthority.equals(recordMediaItem.uri.getAuthority())) {
            String lastPathSegment = recordMediaItem.uri.getLastPathSegment();
            if (lastPathSegment != null) {
                File file = new File(recordMediaFragment.filePath, lastPathSegment);
                Log.d("RecordMediaFragment", "deleteItem: " + file.delete() + " " + file.getPath());
            }
        }
    }
}
