/*
 * Plays feed items full screen either through a MediaPlayer drawing to a SurfaceView (NORMAL file
 * type) or through an embedded YouTube player view. onCreate reads the feature and items from one
 * intent bundle, styles the controls and calls selectItem. On the MediaPlayer path, surfaceCreated
 * sets the source and prepares asynchronously, and onPrepared starts playback; on the YouTube
 * path, the load is followed by onReady, which starts playback with a simulated tap. The fields
 * _wasPlaying, _lastPosition and _wasRestarted carry play state across pauses, audio focus changes
 * and recreation. A main-thread MessageHandler hides the controls after a timeout, refreshes
 * progress about once per second while playing, and resizes the surface when the layout changes.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.databinding.ActivityVideoBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VideoActivity
        extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener,
        ShareProvider {
    /**
     * Handles messages on the main looper and holds the activity through a WeakReference, so
     * queued messages do not keep a finished activity reachable.
     */
    public static class MessageHandler extends Handler {
        static final int MSG_HIDE_CONTROLS = 1;
        static final int MSG_UPDATE_PROGRESS = 2;
        static final int MSG_MEDIAPLAYER_UPDATE_SIZE = 3;

        public final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            super(Looper.getMainLooper());
            _activity = new WeakReference<>(activity);
        }

        /**
         * Each message re-reads the activity because it may have been collected since the message
         * was queued.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            VideoActivity activity = _activity.get();

            // Drops every message once the activity is gone, and on the NORMAL path before a
            // MediaPlayer exists.
            if (activity == null
                    || (activity._fileType == VideoRssFeed.FileType.NORMAL && activity._mediaPlayer == null)) {
                return;
            }

            switch (inputMessage.what) {
                case MSG_HIDE_CONTROLS: {
                    activity.binding.videoControlsTop.setVisibility(View.INVISIBLE);
                    activity.binding.videoControlsBottom.setVisibility(View.INVISIBLE);

                    // Hiding stops the progress loop, and showControls starts it again.
                    activity._handler.removeMessages(MSG_UPDATE_PROGRESS);
                    activity._isShowing = false;
                    break;
                }

                case MSG_UPDATE_PROGRESS: {
                    // once started, only stop when both seeking is finished and the player is stopped.
                    removeMessages(MSG_UPDATE_PROGRESS);
                    int position = activity.setProgress();

                    // Aligns the next refresh with the next whole second of playback: at position
                    // 12300 the delay is 700 ms. On the YouTube path setProgress returns 0, so the
                    // delay is 1000 ms.
                    int updateDelay = 1000 - (position % 1000);
                    Log.d(TAG, "show progress update in ms: " + updateDelay);
                    // Reschedules only while no drag is in progress, the controls are visible, and
                    // either player is playing or buffering. Otherwise the loop stops until
                    // something sends MSG_UPDATE_PROGRESS again.
                    if (! activity._isDragging && activity._isShowing
                            && ((activity._mediaPlayer != null && activity._mediaPlayer.isPlaying())
                            || activity._playerState == YTPlayerView.PlayerState.PLAYING
                            || activity._playerState == YTPlayerView.PlayerState.BUFFERING)) {
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), updateDelay);
                    }
                    break;
                }

                case MSG_MEDIAPLAYER_UPDATE_SIZE: {
                    activity.updateVideoSize();
                    break;
                }
            }
        }
    }


    private static final String TAG = "VideoActivity";

    /**
     * Player variables sent with every YouTube load: inline playback with the player's own
     * controls, info and related videos turned off, because this activity draws its own controls.
     */
    public static final HashMap<String, String> YT_PLAYER_VARS;
    static {
        YT_PLAYER_VARS = new HashMap<>(5);
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    /**
     * Builds the intent for a list from a video feed, starting at selectedIndex. Every value goes
     * into one Bundle stored under the Items extra key, which onCreate reads back.
     */
    public static Intent createIntent(Context context, @NonNull VideoRssFeed feature,
                                      ArrayList<FeedItem> items, int selectedIndex) {
        Intent intent = new Intent(context, VideoActivity.class);

        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        args.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
        intent.putExtra("com.quavaren.wallaby.Items", args);

        return intent;
    }

    /**
     * Builds the intent for one item of any RssFeed. The MEDIA_MODE flag makes onCreate treat it
     * as a one-item list and hide auto-play and favorite.
     */
    public static Intent createMediaModeIntent(Context context, @NonNull RssFeed feature,
                                               @NonNull FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);

        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        // In media mode the Items key holds a single FeedItem, not a list.
        args.putParcelable("com.quavaren.wallaby.Items", item);
        args.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
        intent.putExtra("com.quavaren.wallaby.Items", args);

        return intent;
    }

    /**
     * Bound to the main looper, so all message handling runs on the UI thread alongside the
     * lifecycle callbacks.
     */
    public final Handler _handler = new MessageHandler(this);

    public VideoRssFeed.FileType _fileType;

    public SharedPreferences _sharedPreferences;

    public MediaPlayer _mediaPlayer;
    /**
     * True only from onPrepared until the next reset in surfaceCreated. MediaPlayer calls that
     * need a prepared player check it first.
     */
    public boolean _mediaPlayerPrepared = false;
    /**
     * Whether playback should be running. selectItem, play actions and key presses set it; user
     * pause, permanent focus loss and the end of the list clear it. Focus regain and restore read
     * it.
     */
    public boolean _wasPlaying = false;
    /**
     * Set after recreation or onRestart, so that onPrepared or onReady restore _lastPosition and
     * _wasPlaying instead of starting fresh. Both of those methods then clear it.
     */
    public boolean _wasRestarted = false;
    /**
     * Position in milliseconds to resume from. It is recorded on pause and reset to 0 after each
     * restore or new selection.
     */
    public int _lastPosition;

    /**
     * Last state reported by the YouTube player. It is UNKNOWN until a loaded video reports, and
     * selectItem resets it.
     */
    public YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;

    public boolean _isShowing;
    /**
     * True while the user drags the seek bar. It makes setProgress return early and keeps the
     * progress loop from rescheduling.
     */
    public boolean _isDragging;

    public ActivityVideoBinding binding;

    /**
     * Lets selectItem reload the MediaPlayer directly once a surface exists. Before that, the
     * surface callback loads the current item itself.
     */
    public boolean _surfaceCreated = false;

    /**
     * Stays null when the feed shows no date, and selectItem then leaves the date text alone.
     */
    public SimpleDateFormat _dateFormat;

    public int _selectedIndex;
    public List<FeedItem> _items;
    public FeedItem _item;
    public boolean _autoPlay;

    public FavoriteManager _favoriteManager;

    public ShareUtil _shareUtil;

    public RequestQueue _requestQueue;
    public CacheImageLoader _imageLoader;

    public AppConfig _appConfig;

    /**
     * Keeps the auto-play toggle in step with changes broadcast elsewhere. It is registered in
     * onResume and unregistered in onPause, and a null value means the broadcast carried no
     * auto-play setting.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoPlay = AppSettingsCommon.getBooleanBroadcastValueForSetting(
                    AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, intent);

            if (autoPlay != null) {
                setAutoPlay(autoPlay);
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        binding = ActivityVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        Intent intent = getIntent();

        Bundle args = intent.getBundleExtra("com.quavaren.wallaby.Items");

        // The bundle written by createIntent or createMediaModeIntent is required. Without it the
        // activity throws instead of showing the error toast.
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        RssFeed feature;

        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            // The class loader is set before unparceling so the feed's own Parcelable classes can
            // be resolved.
            args.setClassLoader(RssFeed.class.getClassLoader());
            feature = args.getParcelable("com.quavaren.wallaby.Feature");
            FeedItem item = args.getParcelable("com.quavaren.wallaby.Items");

            if (feature == null || item == null) {
                finishWithError();
                return;
            }

            // Media type 1 selects the YouTube player, and any other value uses MediaPlayer.
            _fileType = feature.getMediaType() == 1
                    ? VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            args.setClassLoader(VideoRssFeed.class.getClassLoader());
            VideoRssFeed videoFeature = args.getParcelable("com.quavaren.wallaby.Feature");
            feature = videoFeature;

            if (feature == null) {
                finishWithError();
                return;
            }
            _fileType = videoFeature.getFileType();
            args.setClassLoader(FeedItem.class.getClassLoader());
            _items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
            _selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex", 0);

            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }

            // An index past the end is clamped to the last item, so 7 with 5 items becomes 4. A
            // negative index is left for selectItem, which resets it to 0.
            if (_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }

        _favoriteManager = FavoriteManager.getInstance(this, feature.getId());

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);

        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

        // Saved state overrides the intent's index and marks this load as a restart, so playback
        // resumes at the saved position.
        if (savedInstanceState != null) {
            _selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex");
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
            _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
            _wasRestarted = true;
        } else {
            _wasRestarted = false;
        }

        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }

        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }

        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader,
                    _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _sharedPreferences);
        }

        // Landscape hides the action bar and sets the full-screen window flag.
        // onConfigurationChanged repeats this on rotation.
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        FeatureColors colors = feature.getColors();
        final int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        binding.videoMain.setBackgroundColor(background);
        binding.videoTopOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
        binding.videoBottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

        XmlTagSettings tag = feature.getTitleTag();
        if (tag == null || ! tag.isInContent) {
            binding.videoTitle.setVisibility(View.GONE);
        } else {
            binding.videoTitle.setTextColor(foreground);
        }

        tag = feature.getSubtitleTag();
        if (tag == null || ! tag.isInContent) {
            binding.videoSubtitle.setVisibility(View.GONE);
        } else {
            binding.videoSubtitle.setTextColor(foreground);
        }

        tag = feature.getDateTag();
        if (tag == null || ! tag.isInContent) {
            // The date is hidden with INVISIBLE first so the author check below can tell that it
            // was hidden.
            binding.videoDate.setVisibility(View.INVISIBLE);
        } else {
            _dateFormat = new SimpleDateFormat(tag.outputFormat, Locale.getDefault());
            binding.videoDate.setTextColor(foreground);
        }

        tag = feature.getAuthorTag();
        if (tag == null || ! tag.isInContent) {
            // If both date and author are hidden, both collapse to GONE. If only the author is
            // hidden, it stays INVISIBLE so the row keeps its layout next to the date.
            if (binding.videoDate.getVisibility() == View.INVISIBLE) {
                binding.videoDate.setVisibility(View.GONE);
                binding.videoAuthor.setVisibility(View.GONE);
            } else {
                binding.videoAuthor.setVisibility(View.INVISIBLE);
            }
        } else {
            binding.videoAuthor.setTextColor(foreground);
        }

        binding.videoTime.setTextColor(foreground);
        binding.videoTimeRemaining.setTextColor(foreground);

        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            binding.videoAutoPlay.setVisibility(View.INVISIBLE);
        } else {
            binding.videoAutoPlay.setTextColor(foreground);
            setAutoPlay(_autoPlay);
        }

        binding.videoPlayButton.setColors(colors);
        binding.videoPrevButton.setColors(colors);
        binding.videoNextButton.setColors(colors);

        // Favorites are hidden in media mode or when the feature has none.
        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE") || ! feature.hasFavorite()) {
            binding.videoFavoriteButton.setVisibility(View.INVISIBLE);
        } else {
            binding.videoFavoriteButton.setColors(colors);
        }

        if (feature.hasShare()) {
            binding.videoShareButton.setColors(colors);
        } else {
            binding.videoShareButton.setVisibility(View.INVISIBLE);
        }

        binding.videoSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration. setProgress, onProgressChanged,
        // PlayerCallback and SeekResultCallback all scale by 1000.
        binding.videoSeekBar.setMax(1000);

        binding.videoSeekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        binding.videoSeekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        // The MediaPlayer path watches layout size and waits for the surface callback. The YouTube
        // path only needs the player listener.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            ViewTreeObserver observer = binding.videoMain.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int _width = 0;
                private int _height = 0;

                @Override
                public void onGlobalLayout() {
                    if (binding != null) {
                        int height = binding.videoMain.getHeight();
                        int width = binding.videoMain.getWidth();

                        // A resize is sent only when the size really changed, because global
                        // layout callbacks fire often.
                        if (height != _height || width != _width) {
                            _height = height;
                            _width = width;

                            _handler.sendEmptyMessage(MessageHandler.MSG_MEDIAPLAYER_UPDATE_SIZE);
                        }
                    }
                }
            });

            SurfaceView surfaceView = binding.videoSurface;

            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);
        } else {
            binding.videoYTPlayer.setListener(this);
        }

        // Without audio focus the activity closes before any item is loaded.
        if (! hasAudioFocus()) {
            finish();
        } else {
            // selectItem plays from the start; a recreated activity keeps its restored position
            // and play flag.
            boolean wasPlaying = _wasPlaying;
            int lastPosition = _lastPosition;
            // selectItem sets _wasPlaying to true and _lastPosition to 0, which is why both are
            // saved before the call and put back after it.
            selectItem(_selectedIndex);
            if (_wasRestarted) {
                _wasPlaying = wasPlaying;
                _lastPosition = lastPosition;
            }
        }

        // set click handlers for the buttons
        binding.videoPlayButton.setOnClickListener(new ControlClickListener(this, 0));
        binding.videoPrevButton.setOnClickListener(new ControlClickListener(this, 1));
        binding.videoNextButton.setOnClickListener(new ControlClickListener(this, 2));
        binding.videoAutoPlay.setOnClickListener(new ControlClickListener(this, 3));
        binding.videoFavoriteButton.setOnClickListener(new ControlClickListener(this, 4));
        binding.videoShareButton.setOnClickListener(new ControlClickListener(this, 5));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Does nothing when there is no action bar, so the window flag is then left unchanged as well.
     */
    public final void enableFullScreen(boolean fullScreen) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (fullScreen) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public final void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public final void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Returning to the screen only shows the controls; it does not start playback.
        showControls();

        AppSettingsCommon.registerSettingChangeReceiverForSetting(
                this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    /**
     * Pauses playback without clearing _wasPlaying, gives up audio focus and stops listening for
     * setting changes.
     */
    @Override
    public final void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        pauseVideo();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    /**
     * Removes pending messages so none runs after destroy. The YouTube player is stopped only if
     * it ever reported a state.
     */
    @Override
    public final void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        _handler.removeMessages(MessageHandler.MSG_UPDATE_PROGRESS);
        _handler.removeMessages(MessageHandler.MSG_HIDE_CONTROLS);
        _handler.removeMessages(MessageHandler.MSG_MEDIAPLAYER_UPDATE_SIZE);

        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            binding.videoYTPlayer.stopVideo();
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }

        if (_requestQueue != null) {
            _requestQueue.stop();
        }
    }

    /**
     * Marks a restart so the next onPrepared or onReady restores the saved state instead of
     * starting from zero.
     */
    @Override
    public final void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        _wasRestarted = true;
    }

    /**
     * Writes the values onCreate reads back. _lastPosition holds the position recorded at the last
     * pause, not a live reading.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
    }

    /**
     * On the NORMAL path every key is swallowed until a MediaPlayer exists. Media keys act only on
     * the first down event, with no repeats, but are consumed either way. Volume keys pass through
     * without showing the controls, and any other key shows them before the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            return true;
        }

        int keyCode = event.getKeyCode();
        boolean myAction = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE: {
                if (myAction) {
                    doPauseResume();
                    showControls();
                    binding.videoPlayButton.requestFocus();
                }
                return true;
            }

            // Starts playback only if it is not already running and audio focus is granted. For
            // YouTube, the states UNKNOWN, BUFFERING and PLAYING are skipped.
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (myAction) {
                    if (_fileType == VideoRssFeed.FileType.NORMAL) {
                        if (_mediaPlayerPrepared && ! _mediaPlayer.isPlaying() && hasAudioFocus()) {
                            _wasPlaying = true;
                            _mediaPlayer.start();
                            updatePausePlay();
                            showControls();
                        }
                    } else if (_playerState != YTPlayerView.PlayerState.UNKNOWN
                            && _playerState != YTPlayerView.PlayerState.BUFFERING
                            && _playerState != YTPlayerView.PlayerState.PLAYING
                            && hasAudioFocus()) {
                        _wasPlaying = true;
                        binding.videoYTPlayer.playVideo();
                        showControls();
                    }
                }
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (myAction) {
                    _wasPlaying = false;
                    pauseVideo();
                    updatePausePlay();
                    showControls();
                }
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.dispatchKeyEvent(event);
        }

        showControls();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Requests focus on every call instead of checking a stored flag, with this activity as the
     * change listener. Any result other than failed counts as granted.
     */
    public final boolean hasAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
        );

        Log.d(TAG, "Check Audio Focus: " + ((result != AudioManager.AUDIOFOCUS_REQUEST_FAILED) ? "granted" : "failed"));
        return result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    /**
     * On gain, resumes only if _wasPlaying says playback was running: YouTube when paused, and
     * MediaPlayer when prepared and idle. Every loss pauses, but only a permanent loss clears
     * _wasPlaying, so a transient loss resumes on regain.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        binding.videoYTPlayer.playVideo();
                    }

                    if (_mediaPlayer != null && _mediaPlayerPrepared
                            && ! _mediaPlayer.isPlaying()) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: " + ((focusChange == AudioManager.AUDIOFOCUS_LOSS)
                        ? "loss" : ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        ? "loss transient" : "loss can duck")));
                pauseVideo();
                updatePausePlay();
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    _wasPlaying = false;
                break;

            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
        }
    }

    /**
     * Returns the MediaPlayer position in milliseconds so the handler can time its next tick.
     * YouTube values arrive asynchronously through PlayerCallback kind 2, so that path returns 0.
     * While dragging it returns 0 without touching the bar.
     */
    public final int setProgress() {
        if (_isDragging) {
            return 0;
        }

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || ! _mediaPlayerPrepared) {
                return 0;
            }

            int position = _mediaPlayer.getCurrentPosition();
            int duration = _mediaPlayer.getDuration();

            if (duration > 0) {
                // For example, 45000 of 180000 gives progress 250.
                long pos = 1000L * position / duration;
                binding.videoSeekBar.setProgress((int) pos);
            }

            updateTimes(position, duration);

            return position;
        } else {
            binding.videoYTPlayer.getDurationAndPosition(new PlayerCallback(this, 2));

            return 0;
        }
    }

    /**
     * Uses the default five-second auto-hide.
     */
    public final void showControls() {
        showControls(5000);
    }

    /**
     * While the controls are hidden, the first call refreshes progress and reveals the overlays.
     * Every call updates the play button, starts the progress loop and restarts the hide timer. A
     * timeout of 0 schedules no hide, though a hide already queued still runs.
     */
    public final void showControls(int timeout) {
        if (! _isShowing) {
            setProgress();

            binding.videoPlayButton.requestFocus();
            binding.videoControlsTop.setVisibility(View.VISIBLE);
            binding.videoControlsBottom.setVisibility(View.VISIBLE);
        }

        updatePausePlay();

        // cause the progress bar to be updated even if _isShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        _handler.sendEmptyMessage(MessageHandler.MSG_UPDATE_PROGRESS);

        if (timeout != 0) {
            Message msg = _handler.obtainMessage(MessageHandler.MSG_HIDE_CONTROLS);
            // The old hide message is removed so only the newest timeout counts.
            _handler.removeMessages(MessageHandler.MSG_HIDE_CONTROLS);
            _handler.sendMessageDelayed(msg, timeout);
        }

        _isShowing = true;
    }

    /**
     * Returns false so the touch is not consumed after the controls are shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        showControls();
        return false;
    }

    /**
     * A one-hour timeout keeps the controls up for the whole drag, and the progress loop is
     * stopped so it does not move the thumb.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        showControls(60 * 60 * 1000);

        _isDragging = true;
        _handler.removeMessages(MessageHandler.MSG_UPDATE_PROGRESS);
    }

    /**
     * For YouTube the target position depends on a duration that arrives asynchronously, so
     * SeekResultCallback finishes the drag and clears _isDragging. For MediaPlayer the seek
     * already happened in onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            int progress = bar.getProgress();

            binding.videoYTPlayer.getDuration(new SeekResultCallback(this, progress));
        } else {
            _isDragging = false;

            setProgress();
            updatePausePlay();
            showControls();

            _handler.sendEmptyMessage(MessageHandler.MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * Only user moves on a prepared MediaPlayer seek. The progress updates that setProgress makes
     * arrive with fromuser false, so they do not seek again, and the YouTube path has no
     * MediaPlayer and waits for the drag to end.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
        if (_mediaPlayer == null || ! _mediaPlayerPrepared || ! fromuser) {
            return;
        }

        long duration = _mediaPlayer.getDuration();
        // For example, progress 500 of duration 240000 seeks to 120000.
        long newposition = (duration * progress) / 1000;
        _mediaPlayer.seekTo((int) newposition);

        updateTimes((int) newposition, (int) duration);
    }

    /**
     * With auto-play on and items left, the next item loads. Otherwise the play flag and position
     * are cleared, so a later restore does not restart the finished video.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");

        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    /**
     * Fits the surface inside the view while keeping the video's aspect ratio. For example, a
     * 1920x1080 video (ratio 1.78) in a 1080x1920 view (0.5625) gets width 1080 and height 607.
     */
    public final void updateVideoSize() {
        if (_mediaPlayer == null) {
            return;
        }

        int width = _mediaPlayer.getVideoWidth();
        int height = _mediaPlayer.getVideoHeight();
        float aspectRatio = height == 0 ? 0 : (width / (float) height);

        int viewWidth = binding.videoMain.getWidth();
        int viewHeight = binding.videoMain.getHeight();

        float proportion = viewWidth / (float) viewHeight;

        ViewGroup.LayoutParams lp = binding.videoSurface.getLayoutParams();
        if (aspectRatio > proportion) {
            lp.width = viewWidth;
            lp.height = (int) (viewWidth / aspectRatio);
        } else {
            lp.width = (int) (viewHeight * aspectRatio);
            lp.height = viewHeight;
        }

        binding.videoSurface.setLayoutParams(lp);
    }

    public final void updateTimes(int currentPosition, int duration) {
        binding.videoTime.setText(Formats.formatTime(currentPosition));
        // Remaining time is clamped at 0 so it never shows a negative value.
        binding.videoTimeRemaining.setText(Formats.formatTime(Math.max(duration - currentPosition, 0)));
    }

    /**
     * The selected state of the play button marks playing. It is not changed on the NORMAL path
     * before preparation.
     */
    public final void updatePausePlay() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || ! _mediaPlayerPrepared) {
                return;
            }

            ColorableImageButton view = binding.videoPlayButton;
            view.setSelected(_mediaPlayer.isPlaying());
        } else {
            ColorableImageButton view = binding.videoPlayButton;
            view.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    /**
     * Toggles playback and does nothing before the MediaPlayer is prepared or before YouTube
     * reports a state. Pausing records the position; for YouTube, PlayerCallback kind 1 stores it
     * and pauses once it arrives. Resuming requires audio focus.
     */
    public final void doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || ! _mediaPlayerPrepared) {
                return;
            }

            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else if (hasAudioFocus()) {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
        } else {
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) {
                return;
            }

            if (_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false;
                binding.videoYTPlayer.getCurrentPosition(new PlayerCallback(this, 1));
            } else if (hasAudioFocus()) {
                _wasPlaying = true;
                binding.videoYTPlayer.playVideo();
            }
        }

        updatePausePlay();
    }

    /**
     * Pauses whichever player is active and records the position, but leaves _wasPlaying untouched
     * so a focus regain or restore can resume.
     */
    public final void pauseVideo() {
        if (_playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            binding.videoYTPlayer.getCurrentPosition(new PlayerCallback(this, 0));
        }

        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    /**
     * Shows an item and starts it from the beginning. An out-of-range index becomes 0, so previous
     * from the first item reloads it. It updates the labels, favorite state and the previous and
     * next buttons, then loads the media.
     */
    public final void selectItem(int index) {
        int len = _items.size();

        if (len == 0) {
            return;
        }

        if (index >= len || index < 0) {
            index = 0;
        }

        _selectedIndex = index;
        _item = _items.get(index);

        binding.videoTitle.setText(_item.getTitle());
        binding.videoSubtitle.setText(_item.getSubtitle());

        if (_dateFormat != null) {
            binding.videoDate.setText(_item.getDateString(_dateFormat));
        }
        binding.videoAuthor.setText(_item.getAuthor());

        binding.videoFavoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        binding.videoPrevButton.setEnabled(index > 0);
        binding.videoNextButton.setEnabled(index < len - 1);

        _wasPlaying = true;
        _lastPosition = 0;

        // For YouTube, active playback is stopped and the state reset before loading. A link
        // without an http prefix is passed as a video id, and any other link as a URL.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            if (_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                binding.videoYTPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;

            if (! _item.getMediaLink().startsWith("http")) {
                Log.d(TAG, "loadVideoWithId(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                Log.d(TAG, "loadVideoWithUrl(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else if (_surfaceCreated) {
            // Calls the surface callback directly to reset the MediaPlayer and load the new item.
            // Without a surface, the real callback loads the item later.
            surfaceCreated(binding.videoSurface.getHolder());
        }
    }

    public void onPlayClick() {
        doPauseResume();
        showControls();
    }

    public void onPreviousClick() {
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    /**
     * Applies the new value locally and then broadcasts it to other listeners.
     */
    public void onAutoPlayClick() {
        setAutoPlay(! _autoPlay);

        AppSettingsCommon.broadcastSettingChange(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO,
                _autoPlay);
    }

    /**
     * Saves the value under the same preference key onCreate reads. Saving is skipped when
     * preferences are not loaded yet.
     */
    public final void setAutoPlay(boolean enabled) {
        _autoPlay = enabled;
        binding.videoAutoPlay.setText(enabled ? 2131952284 : 2131952283);

        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", enabled).apply();
        }
    }

    /**
     * The button's selected state, set from isFavorite in selectItem, decides whether this click
     * adds or removes the favorite.
     */
    public void onFavoriteClick(View view) {
        if (_item == null) {
            return;
        }

        if (view.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            view.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            view.setSelected(true);
        }
    }

    public void onShareClick() {
        if (_item == null) {
            return;
        }

        shareItem(_item);
    }

    /**
     * The ShareUtil is created on first use and reused after that.
     */
    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    /**
     * Returns null when there is no app config.
     */
    @Override
    @Nullable
    public String getStoreUrl() {
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    /**
     * Shows the error toast, then closes the activity.
     */
    public final void finishWithError() {
        Toast.makeText(this, 2131952286, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    /**
     * Also called by selectItem for each new item. It reuses one MediaPlayer through reset, clears
     * the prepared flag and sets the source and listeners. Any setup failure closes the activity
     * with an error, and success ends in prepareAsync, which leads to onPrepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        _surfaceCreated = true;

        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());

        // create the MediaPlayer
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        }
        else {
            _mediaPlayer.reset();
        }

        _mediaPlayerPrepared = false;

        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch(IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + ex.getMessage(), ex);
            finishWithError();
            return;
        } catch(SecurityException ex) {
            Log.e(TAG, "SecurityException initializing media player: " + ex.getMessage(), ex);
            finishWithError();
            return;
        } catch(IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException initializing media player: " + ex.getMessage(), ex);
            finishWithError();
            return;
        } catch(IOException ex) {
            Log.e(TAG, "IOException initializing media player: " + ex.getMessage(), ex);
            finishWithError();
            return;
        }

        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        _mediaPlayer.prepareAsync();
    }

    /**
     * Seeks after starting, and only when the position is positive. Restore state is cleared
     * afterwards so later items start fresh.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");

        _mediaPlayerPrepared = true;
        updateVideoSize();

        // After a restart playback resumes only if it was playing and focus is granted; a fresh
        // load starts once focus is granted.
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mp.start();
            }
            if (_lastPosition > 0) {
                mp.seekTo(_lastPosition);
            }
        } else if (hasAudioFocus()) {
            mp.start();
        }
        _wasRestarted = false;
        _lastPosition = 0;
        showControls();
    }

    /**
     * The MediaPlayer is not released here; onDestroy releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    // handle playback events in YouTube videos

    @Override
    public void onReady(YTPlayerView ytPlayerView) {
        Log.d(TAG, "onReady");

        // A fresh load, or a restart that was playing, starts playback with focus: the tap runs at
        // 10 ms and the seek at 510 ms. A restart that was paused stays paused. The restore state
        // is cleared in both cases.
        if (! _wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                // start playback with a simulated tap, then restore the last position
                _handler.postDelayed(new DelayedTask(this), 10);

                if (_lastPosition > 0) {
                    _handler.postDelayed(new PositionTask(_lastPosition, this), 510);
                }
            }
        }

        _wasRestarted = false;
        _lastPosition = 0;
    }

    /**
     * Records every state so other methods can read it.
     */
    @Override
    public void onStateChanged(YTPlayerView ytPlayerView, YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());

        _playerState = state;

        // ENDED loads the next item when auto-play is on and items remain; otherwise it clears the
        // play flag. Other states update the play button and start the progress loop so progress
        // follows play or buffering.
        if (state == YTPlayerView.PlayerState.ENDED) {
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            boolean isPlaying = (state == YTPlayerView.PlayerState.PLAYING
                    || state == YTPlayerView.PlayerState.BUFFERING);
            binding.videoPlayButton.setSelected(isPlaying);
            _handler.sendEmptyMessage(MessageHandler.MSG_UPDATE_PROGRESS);
        }
    }

    @Override
    public void onQualityChanged(YTPlayerView ytPlayerView, YTPlayerView.PlaybackQuality quality) {
        Log.d(TAG, "onQualityChanged: " + quality.name());
    }

    @Override
    public void onError(YTPlayerView ytPlayerView, YTPlayerView.PlayerError error) {
        Log.e(TAG, "onError: " + error.name());
    }

    /**
     * A touch on the YouTube view shows the controls just as a touch on the activity does.
     */
    @Override
    public void onTouch(YTPlayerView ytPlayerView) {
        showControls();
    }
}
