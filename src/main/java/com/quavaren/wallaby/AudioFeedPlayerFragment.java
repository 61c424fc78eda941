/*
 * Plays one episode from a list through a single MediaPlayer. setItems loads an episode, choosing
 * the downloaded file when its download is complete and the item's media link otherwise, and
 * prepares it asynchronously; onPrepared starts it when autoplay is set. updateProgress refreshes
 * the play button, seek bar and time text and reschedules itself each second while playing, and
 * seek-bar drags seek the player. The DownloadManager is taken in onAttach and closed in onDetach,
 * and the player is released with the view.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jacobsmedia.util.Formats;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a podcast's episode (its downloaded file when there is one) with play/pause, a seek bar
 * and times.
 */
public class AudioFeedPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    public AudioRssFeed _podcast;
    public ArrayList<FeedItem> _items;
    public int _position;
    public boolean _autoplay;
    public MediaPlayer _mediaPlayer;
    public DownloadManager _downloadManager;
    /**
     * False for each new data source until onPrepared; every player query here is guarded by it,
     * since an unprepared MediaPlayer must not be asked for position or duration.
     */
    public boolean _prepared;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so removeCallbacks can cancel the pending refresh.
     */
    private final Runnable _progress = this::updateProgress;
    private TextView _title;
    private TextView _time;
    private SeekBar _seekBar;
    private ColorableImageButton _playButton;

    public static AudioFeedPlayerFragment newInstance(AudioRssFeed podcast, ArrayList<FeedItem> items, int position,
                                                      boolean isFullScreen, boolean autoplay) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        Bundle b = new Bundle(5);
        b.putParcelable("com.quavaren.wallaby.FEATURE", podcast);
        b.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        b.putInt("com.quavaren.wallaby.SELECTED_INDEX", position);
        b.putBoolean("com.quavaren.wallaby.FULLSCREEN", isFullScreen);
        b.putBoolean("com.quavaren.wallaby.AUTOPLAY", autoplay);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _downloadManager = DownloadManager.getInstance(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        _podcast = args.getParcelable("com.quavaren.wallaby.FEATURE");
        View view = inflater.inflate(R.layout.fragment_audio_feed_player, container, false);
        if (args.getBoolean("com.quavaren.wallaby.FULLSCREEN")) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        _title = view.findViewById(R.id.audio_player_title);
        _time = view.findViewById(R.id.audio_player_time);
        _seekBar = view.findViewById(R.id.audio_player_seek);
        // 1000 steps give tenth-of-a-percent resolution for the ratio of position to duration.
        _seekBar.setMax(1000);
        _seekBar.setOnSeekBarChangeListener(this);
        _playButton = view.findViewById(R.id.audio_player_play);
        _playButton.setColors(_podcast.getColors());
        _playButton.setOnClickListener(v -> onPlayClick());
        _autoplay = args.getBoolean("com.quavaren.wallaby.AUTOPLAY");
        ArrayList<FeedItem> items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
        setItems(items, args.getInt("com.quavaren.wallaby.SELECTED_INDEX"));
        return view;
    }

    /** Loads the episode at position; it plays once prepared unless the player was opened without autoplay. */
    public void setItems(ArrayList<FeedItem> items, int position) {
        if (_title == null) {
            // Picked again before the view exists: it loads this one when created.
            requireArguments().putParcelableArrayList("com.quavaren.wallaby.Items", items);
            requireArguments().putInt("com.quavaren.wallaby.SELECTED_INDEX", position);
            return;
        }
        _items = items;
        _position = position;
        FeedItem item = items.get(position);
        _title.setText(item.getTitle());
        // The first load creates and wires the player; later loads reuse it after reset, which
        // returns it to the idle state setDataSource needs.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } else {
            _mediaPlayer.reset();
            // Any later pick plays once prepared, even when the player was opened without
            // autoplay.
            _autoplay = true;
        }
        _prepared = false;
        DownloadManager.Download download = _downloadManager.getDownload(item);
        // A partial download is ignored and the episode streams from its media link.
        File file = (download != null && download.percent == 100)
                ? new File(_downloadManager.getFolder(), download.fileName) : null;
        try {
            _mediaPlayer.setDataSource(file != null ? file.getPath() : item.getMediaLink());
            _mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure _prepared stays false, so play clicks and seeks are ignored for this
            // episode.
            Log.e("AudioFeedPlayerFragment", "cannot play " + item.getMediaLink(), e);
        }
        updateProgress();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _prepared = true;
        if (_autoplay) mp.start();
        updateProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Refreshes once more so the finished episode shows as not playing and no further refresh
        // is scheduled.
        updateProgress();
    }

    public void onPlayClick() {
        // Clicks before preparation are ignored; otherwise it toggles and refreshes so the button
        // follows at once.
        if (!_prepared) return;
        if (_mediaPlayer.isPlaying()) _mediaPlayer.pause();
        else _mediaPlayer.start();
        updateProgress();
    }

    private void updateProgress() {
        // Clearing first keeps at most one refresh pending however often this runs.
        _handler.removeCallbacks(_progress);
        boolean playing = _prepared && _mediaPlayer.isPlaying();
        _playButton.setSelected(playing);
        int position = _prepared ? _mediaPlayer.getCurrentPosition() : 0;
        int duration = _prepared ? _mediaPlayer.getDuration() : 0;
        // The long product avoids int overflow past about 35 minutes; for example 90000 ms of
        // 360000 gives 250.
        _seekBar.setProgress(duration > 0 ? (int) ((long) position * 1000 / duration) : 0);
        // formatTime gives "1:30 / 6:00" for those values.
        _time.setText(Formats.formatTime(position) + " / " + Formats.formatTime(duration));
        if (playing) _handler.postDelayed(_progress, 1000);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && _prepared) {
            // The reverse mapping: progress 250 of a 360000 ms episode seeks to 90000 ms. Only
            // user drags seek, so the refresh setting progress does not feed back.
            _mediaPlayer.seekTo((int) ((long) _mediaPlayer.getDuration() * progress / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _handler.removeCallbacks(_progress);
        _mediaPlayer.release();
        _mediaPlayer = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _downloadManager.close();
    }
}
