/*
 * Plays the selected stream of a stream feature with a fresh MediaPlayer per start. playStream
 * releases any current player, diverts to requestLocation when the stream wants a location it
 * lacks, then plays either the preroll or the stream URL, with coordinates appended when a
 * location is known. The permission result and the location callback both come back into
 * playStream with the preroll choice saved in locationCheckPreroll. onPrepared starts playback
 * and, for the stream itself, arms the play-limit timer, which stopPlayer always cancels; the show
 * methods do nothing once the view is gone.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StreamFeature;
import com.quavaren.wallaby.util.ShareUtil;

import java.io.IOException;

/**
 * Plays a stream feature's selected stream through MediaPlayer, after its preroll when it has one,
 * and stops at the feature's play limit with its prompt. A location-enabled stream gets the
 * listener's location first, and plays without it when that can't be had.
 */
public class AudioPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public StreamFeature _feature;
    public Stream _stream;
    public AudioManager _systemAudioManager;
    /**
     * Non-null from playStream until stopPlayer, including while preparing; onPlayClick and
     * selectStream treat that as playing.
     */
    public MediaPlayer _mediaPlayer;
    public FeatureSupportInterface _volleyProvider;
    public RegistrationClient registrationClient;
    public FavoriteManager _favoriteManager;
    public ShareUtil _shareUtil;
    public boolean _playOnResume;
    /**
     * True while the player holds the preroll, which keeps the play-limit timer off and the status
     * text empty.
     */
    public boolean _isInPreroll;
    public String _confirmationLink;
    public DialogFragment _prerollDialogFragment;
    public FusedLocationProviderClient fusedLocationProviderClient;
    public LocationCallback locationCallback;
    /**
     * Set while a permission or location request is outstanding, so repeated playStream calls do
     * not start a second request.
     */
    public boolean locationRequestActive;
    /**
     * Once set, playStream skips the location step for location-enabled streams.
     */
    public boolean wasPermissionDenied;
    /**
     * The preroll choice saved across the asynchronous location steps.
     */
    public boolean locationCheckPreroll;
    public Location _location;
    /**
     * Registered at construction, as the activity result API requires; a grant replays playStream,
     * which returns to requestLocation and now reaches the settings check, while a denial plays
     * without a location.
     */
    private final ActivityResultLauncher<String> _locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                locationRequestActive = false;
                wasPermissionDenied = !granted;
                playStream(locationCheckPreroll);
            });
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so stopPlayer can cancel the pending limit.
     */
    private final Runnable _playLimitReached = this::onPlayLimitReached;
    private TextView _nameView;
    private TextView _statusView;
    private ColorableImageButton _playButton;
    private ColorableImageButton _favoriteButton;

    public static AudioPlayerFragment newInstance(StreamFeature feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle b = new Bundle(1);
        b.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FeatureSupportInterface, or this cast throws.
        _volleyProvider = (FeatureSupportInterface) context;
        // Likewise the application object must be a WallabyCommonApplication.
        registrationClient = ((WallabyCommonApplication) context.getApplicationContext()).getRegistrationClient();
        _systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _favoriteManager = FavoriteManager.getInstance(requireContext(), _feature.getId());
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        view.setOnClickListener(new EmptyClickListener());
        _nameView = view.findViewById(R.id.audio_player_stream_name);
        _statusView = view.findViewById(R.id.audio_player_status);
        int[] buttons = {R.id.audio_player_mute, R.id.audio_player_overflow, R.id.audio_player_stream_play,
                R.id.audio_player_favorite, R.id.audio_player_share};
        for (int i = 0; i < buttons.length; i++) {
            ColorableImageButton button = view.findViewById(buttons[i]);
            button.setColors(_feature.getColors());
            // The listener gets the button's index in the array above, so reordering the array
            // changes which index each button reports.
            button.setOnClickListener(new AudioPlayerClickListener(this, i));
        }
        // Reflects whether the music stream is muted at the system level when the view is built.
        view.findViewById(R.id.audio_player_mute).setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        _playButton = view.findViewById(R.id.audio_player_stream_play);
        _favoriteButton = view.findViewById(R.id.audio_player_favorite);
        // The location client is made only when some stream could need one.
        if (_feature.getStreams().stream().anyMatch(new StreamLocationFilter())) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult result) {
                    // Removing the callback after the first result makes it a one-shot request
                    // before playing.
                    fusedLocationProviderClient.removeLocationUpdates(this);
                    onLocationReceived(result.getLastLocation());
                }
            };
        }
        // No player exists yet, so selecting index 0 only fills in the name and favorite state.
        selectStream(0);
        showStopped();
        // No ad service here: the splash ad is over at once.
        if (_feature.isAutoplay() && savedInstanceState == null) {
            // Only on first creation, so recreating the view after a configuration change does not
            // start playback again.
            new AudioPlayerRunnable(this, 0).run();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_playOnResume) {
            // Cleared first so a later resume does not replay it.
            _playOnResume = false;
            playStream(true);
        }
    }

    /** Shows the stream at index; a playing stream switches to it. */
    public void selectStream(int index) {
        // An index past the list is ignored and the current stream stays.
        if (index >= _feature.getStreams().size()) return;
        _stream = _feature.getStreams().get(index);
        _nameView.setText(_stream.getName());
        _favoriteButton.setSelected(_favoriteManager.isFavorite(getTimeItem()));
        // A player means playing or preparing, and then the new stream starts at once, with its
        // preroll.
        if (_mediaPlayer != null) {
            playStream(true);
        }
    }

    /** Lists the streams, each labelled with the feature's name; a pick selects it. */
    public static void onOverflowClick(AudioPlayerFragment fragment) {
        // One label per stream in list order, so the picked index matches selectStream's index.
        CharSequence[] items = fragment._feature.getStreams().stream()
                .map(new StreamNameFunction(fragment, fragment._feature.getName())).toArray(CharSequence[]::new);
        new AlertDialog.Builder(fragment.requireContext())
                .setItems(items, (dialog, which) -> fragment.selectStream(which))
                .show();
    }

    public void onPlayClick() {
        if (_mediaPlayer != null) {
            // Stops whether the player is playing or still preparing; while a location request is
            // pending there is no player, and a click goes to playStream, which waits on that
            // request.
            stopPlayer();
            showStopped();
        } else if (_stream != null) {
            playStream(true);
        }
    }

    public void onFavoriteClick(View view) {
        if (_stream == null) return;
        // The button's selected state stands for the favorite state, which selectStream sets.
        if (view.isSelected()) {
            _favoriteManager.removeFavorite(getTimeItem());
            view.setSelected(false);
        } else {
            _favoriteManager.addFavorite(getTimeItem());
            view.setSelected(true);
        }
    }

    public void onShareClick() {
        if (_stream == null) return;
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(requireActivity());
        }
        _shareUtil.shareItem(getTimeItem());
    }

    /** The selected stream as an item to mark or share. */
    public TimeItem getTimeItem() {
        // Built fresh on each call from the current stream, with its id as text.
        return new TimeItem(String.valueOf(_stream.getId()), _stream.getName(), _stream.getPlayingDisplayText(), null,
                _stream.getImageLink(), _stream.getAlternateShareLink(), null, null);
    }

    /** Plays the selected stream, after its preroll when withPreroll and the stream has one. */
    public void playStream(boolean withPreroll) {
        // Released first so a switch or replay never leaves two players running, and a location
        // wait leaves nothing playing.
        stopPlayer();
        if (_stream.isLocationEnabled() && _location == null && !wasPermissionDenied) {
            if (!locationRequestActive) requestLocation(withPreroll);
            return;
        }
        Preroll preroll = _stream.getPreroll();
        // A stream with a preroll but no preroll media link plays directly.
        _isInPreroll = withPreroll && preroll != null && preroll._mediaLink != null;
        String link;
        if (_isInPreroll) {
            _confirmationLink = preroll._confirmationLink;
            link = preroll._mediaLink;
        } else {
            link = _stream.getUrl();
            if (_stream.isLocationEnabled() && _location != null) {
                // Adds two query parameters, named by getLatParam and getLonParam, holding the
                // coordinates as decimal text.
                link = Uri.parse(link).buildUpon()
                        .appendQueryParameter(_stream.getLatParam(), String.valueOf(_location.getLatitude()))
                        .appendQueryParameter(_stream.getLonParam(), String.valueOf(_location.getLongitude()))
                        .build().toString();
            }
        }
        _mediaPlayer = new MediaPlayer();
        // The music stream, the same one the mute button reads.
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        try {
            _mediaPlayer.setDataSource(link);
            _mediaPlayer.prepareAsync();
            // Shown as playing while still preparing; the status text stays empty during a
            // preroll.
            showPlaying(!_isInPreroll);
        } catch (IOException | RuntimeException e) {
            Log.e("AudioPlayerFragment", "cannot play " + link, e);
            // A bad link releases the half-set player and resets the controls.
            stopPlayer();
            showStopped();
        }
    }

    /**
     * Asks for the permission when the stream prompts for it (a passive stream plays without), then
     * checks the location settings; AudioPlayerTaskListener goes on from there.
     */
    private void requestLocation(boolean withPreroll) {
        locationCheckPreroll = withPreroll;
        locationRequestActive = true;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (_stream.isPromptForLocation()) {
                _locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                // Treated as a denial, so the replay below skips the location step instead of
                // coming back here.
                locationRequestActive = false;
                wasPermissionDenied = true;
                playStream(withPreroll);
            }
            return;
        }
        // A single balanced-accuracy fix is enough, since one location is appended to the URL.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setNumUpdates(1);
        LocationServices.getSettingsClient(requireActivity())
                .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build())
                .addOnCompleteListener(new AudioPlayerTaskListener(this, request, 0));
    }

    public void onLocationReceived(Location location) {
        _location = location;
        locationRequestActive = false;
        playStream(locationCheckPreroll);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        PlayLimitPrompt prompt = _feature.getPlayLimitPrompt();
        // The timer runs only for the stream, not the preroll; a limit of 30 gives 1800000 ms, the
        // long literal keeping large limits from overflowing.
        if (!_isInPreroll && prompt != null) {
            _handler.postDelayed(_playLimitReached, prompt.getLimit() * 60000L);
        }
    }

    /** A preroll's end plays the stream; a stream's end shows it stopped. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // After a preroll the player is not released here; playStream releases any player before
        // starting another.
        if (!_isInPreroll) stopPlayer();
        // Posted rather than run, so it runs after MediaPlayer's callback has returned.
        _handler.post(new AudioPlayerRunnable(this, 1));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("AudioPlayerFragment", "player error " + what + " " + extra);
        stopPlayer();
        showStopped();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void onPlayLimitReached() {
        stopPlayer();
        showStopped();
        PlayLimitPrompt prompt = _feature.getPlayLimitPrompt();
        // Built with OK only, and only a cancel listener is set, so PlayLimitListener hears back
        // presses and outside touches but not the OK button.
        AlertDialogFragment alert = AlertDialogFragment.newInstance(prompt.getMessage(), null, false);
        alert.setAlertDialogFragmentCancelListener(new PlayLimitListener(this, prompt, false));
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        alert.show(getChildFragmentManager(), "play_limit");
    }

    /** Shows the stop button, with the stream's playing text once the stream itself plays. */
    public void showPlaying(boolean isStream) {
        // A player callback can arrive after the view is gone, and onDestroyView clears
        // _playButton for that case.
        if (_playButton == null) return;
        _playButton.setSelected(true);
        _statusView.setText(isStream ? _stream.getPlayingDisplayText() : "");
    }

    public void showStopped() {
        if (_playButton == null) return;
        _playButton.setSelected(false);
        // With no stream selected yet, the status is blank.
        _statusView.setText(_stream != null ? _stream.getStoppedDisplayText() : "");
    }

    private void stopPlayer() {
        // Cancelled even when there is no player, so a stopped stream never reaches its limit
        // later.
        _handler.removeCallbacks(_playLimitReached);
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPlayer();
        // Marks the view as gone for the show methods.
        _playButton = null;
    }
}
