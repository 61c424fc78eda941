/*
 * Shows a podcast feed's episodes in a list and ties each row to a local audio download, keeping
 * row positions and download file names in step. Two maps, _positionsByFilename and
 * _downloadsByPosition, give lookups in both directions. They are filled in onResponse when the
 * feed loads, and changed by download clicks, the bound DownloadService's callbacks and a local
 * "download deleted" broadcast. initializeDownloadLists turns the service's active file names into
 * a set of row positions and refreshes the adapter. The adapter then calls
 * updateAdapterViewForDownload for each row to show either a download button or a progress ring.
 * Selecting an episode either starts a separate player activity or adds an embedded player
 * fragment into a container that onCreateView inserts.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class AudioRssFeedFragment extends RssFeedFragment implements DownloadService.DownloadServiceListener {
    public AudioRssFeed _podcast;
    public AudioFeedPlayerFragment _playerFragment;
    public DownloadManager _downloadManager;
    public DownloadService _downloadService;
    /** Set once onStart binds the service; onDestroy unbinds it, connected or not. */
    public boolean _isServiceBound;
    /**
     * Row positions whose file the service reports as currently downloading;
     * initializeDownloadLists clears and rebuilds this set on every call.
     */
    public final TreeSet<Integer> _activeDownloads = new TreeSet<>();
    /**
     * Maps a download file name to its row position; every removal path in this class also drops
     * the matching _downloadsByPosition entry, so the two maps stay inverse to each other.
     */
    public final HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * Progress rings currently showing an active download, keyed by file name, so
     * onFileProgressUpdate can move a ring without redrawing the list; values may be null when a
     * row has no ring.
     */
    public final HashMap<String,  ProgressRingController> _activeDownloadViews = new HashMap<>();
    public final HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();
    /**
     * Stores the service, syncs the active-download set and only then registers for callbacks, so
     * the list reflects current state before any callback arrives.
     */
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            DownloadService.LocalBinder localBinder = (DownloadService.LocalBinder)binder;
            _downloadService = localBinder.getService();
            initializeDownloadLists();
            _downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
        }
        @Override
        public void onServiceDisconnected(ComponentName component) {
            _downloadService = null;
        }
    };
    /**
     * Supplied by the host context in onAttach and handed to each new download.
     */
    public EventTrackerInterface _eventTracker;
    /**
     * Makes the automatic first-item selection in AudioFeedAdapter.setData happen for the first
     * data set only.
     */
    public boolean _firstLoad = true;
    public final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the deleted file's row mapping and refreshes; file names not mapped here leave
            // the list untouched.
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                String fileName = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                Integer position = _positionsByFilename.remove(fileName);
                if (position != null) {
                    _downloadsByPosition.remove(position);
                    initializeDownloadLists();
                }
            }
        }
    };

    /**
     * The isSingleViewMode flag is stored under the IS_IN_SCROLLER key.
     */
    public static AudioRssFeedFragment newInstance(AudioRssFeed podcast, boolean isSingleViewMode) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        Bundle b = new Bundle(2);
        b.putParcelable("com.quavaren.wallaby.FEATURE", podcast);
        b.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isSingleViewMode);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds arguments without creating a fragment; the SELECTED_INDEX entry makes onResponse open
     * that episode once the feed has loaded.
     */
    public static Bundle makeFragmentArguments(AudioRssFeed podcast, int index) {
        Bundle b = new Bundle(3);
        b.putParcelable("com.quavaren.wallaby.FEATURE", podcast);
        b.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        b.putInt("com.quavaren.wallaby.SELECTED_INDEX", index);
        return b;
    }

    @Override
    public final FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    public class AudioFeedAdapter extends FeedAdapter {
        public AudioFeedAdapter() {
            super();
        }

        @Override
        public void setData(List<FeedItem> data) {
            // Rings recorded for the previous rows no longer match the rows being rebuilt, so the
            // map is emptied before the superclass takes the new data.
            _activeDownloadViews.clear();
            super.setData(data);
            if (_firstLoad) {
                _firstLoad = false;
                // With startWithPlayer, only the first non-empty load selects item 0, and without
                // autoplay.
                if (_podcast.startWithPlayer() && data != null && !data.isEmpty()) {
                    selectItem(0, false);
                }
            }
        }
    }

    @Override
    public final ArrayList<FeedItem> getDownloads() {
        // Returns the stored episodes of this podcast in the order the manager lists them.
        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        ArrayList<FeedItem> episodes = new ArrayList<>(downloads.size());
        for (DownloadManager.Download d: downloads) {
            episodes.add(d.episode);
        }

        return episodes;
    }

    public final void initializeDownloadLists() {
        // Called from the service connection, service callbacks and deletions, so it can run
        // before the adapter exists or before binding completes; in either case it does nothing.
        if (_adapter == null || _downloadService == null) {
            return;
        }

        _activeDownloads.clear();
        // Only files already mapped to a row count, so active downloads of other podcasts are
        // skipped; copying the service's percent lets a redrawn row start at the current progress.
        for (String fileName: _downloadService.getActiveDownloads()) {
            Integer position = _positionsByFilename.get(fileName);
            if (position != null) {
                _activeDownloads.add(position);
                DownloadManager.Download d = _downloadsByPosition.get(position);
                if (d != null) {
                    d.percent = _downloadService.getPercentForDownload(fileName);
                }
            }
        }

        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement EventTrackerInterface; otherwise attaching fails at once
            // with a ClassCastException naming the context.
            _eventTracker = (EventTrackerInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement EventTrackerInterface");
        }

        _downloadManager = DownloadManager.getInstance(context);
        // The superclass's _feature must be an AudioRssFeed, or this cast throws.
        _podcast = (AudioRssFeed)_feature;
    }

    @Override
    @TargetApi(16)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }

        // FULLSCREEN needs no container because selectItem starts a separate activity for that
        // type.
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            // Container for the embedded player fragment
            View playerContainer = new FrameLayout(requireContext());
            playerContainer.setId(R.id.feed_player);

            // Inside a SwipeRefreshLayout the player goes into its first ViewGroup child
            ViewGroup parent = null;
            if (root instanceof SwipeRefreshLayout) {
                for (int i = 0; i < root.getChildCount(); i++) {
                    if (root.getChildAt(i) instanceof ViewGroup) {
                        parent = (ViewGroup)root.getChildAt(i);
                        break;
                    }
                }
            }
            if (parent == null) {
                parent = root;
            }

            // BOTTOM appends after all children; other types insert before the last child. With
            // two children, BOTTOM gives index 2 and the others give 1. With no children, the
            // others give -1, which addView treats as appending.
            int index = _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM
                    ? parent.getChildCount() : parent.getChildCount() - 1;
            parent.addView(playerContainer, index,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding so the service stops calling back into a
        // destroyed fragment.
        _downloadManager.close();
        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            _downloadService = null;
        }
        // Unbinding depends on the flag rather than _downloadService because a bind may still be
        // pending with no connection yet.
        if (_isServiceBound) {
            Context context = requireContext();
            context.unbindService(_downloadServiceConnection);
            _isServiceBound = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding and the receiver apply only to podcasts with downloads. The receiver is
        // registered on every start and unregistered in onStop under the same condition, so the
        // two calls stay paired.
        if (_podcast.hasDownload()) {
            Context context = requireContext();
            if (_downloadService == null) {
                Intent intent = new Intent(context, DownloadService.class);
                context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
                _isServiceBound = true;
            }

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(_downloadDeletedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_podcast.hasDownload()) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
            localBroadcastManager.unregisterReceiver(_downloadDeletedReceiver);
        }
    }

    public final void selectItem(int position, boolean autoplay) {
        // FULLSCREEN or in-scroller mode passes the full item list and position to
        // AudioFeedActivity. Otherwise the first call adds a child player into R.id.feed_player,
        // created in onCreateView. Later calls only call setItems, so autoplay affects creation
        // only.
        if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || _isInScroller) {
            Context context = requireContext();
            Intent intent = AudioFeedActivity.createIntent(context, _podcast, _items, position);
            startActivity(intent);
        } else {
            if (_playerFragment == null) {
                _playerFragment = AudioFeedPlayerFragment.newInstance(_podcast, _items, position, false, autoplay);
                FragmentManager childFragmentManager = getChildFragmentManager();
                childFragmentManager.beginTransaction().add(R.id.feed_player, _playerFragment).commit();
            } else {
                _playerFragment.setItems(_items, position);
            }
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long itemId) {
        // In single-view mode the superclass handles the click; otherwise the tapped episode
        // starts playing.
        if (_isSingleViewMode) {
            super.onListItemClick(list, view, position, itemId);
        } else {
            selectItem(position, true);
        }
    }

    @Override
    public final void updateAdapterViewForDownload(int position, RssFeedFragment.Holder cb) {
        DownloadManager.Download d = _downloadsByPosition.get(position);
        // The button's selected state marks rows that have a stored download, active or finished.
        cb.downloadButton.setSelected(d != null);
        // A ring replaces the button only when the row is both active and mapped; a negative
        // percent is shown as 0.
        if (_activeDownloads.contains(position) && d != null) {
            cb.downloadButton.setVisibility(View.INVISIBLE);
            if (cb.downloadProgressController != null) {
                cb.downloadProgressController.show();
                cb.downloadProgressController.setProgress(Math.max(d.percent, 0));
            }
            // Recorded even when the ring is null; onFileProgressUpdate checks for null before
            // using it.
            _activeDownloadViews.put(d.fileName, cb.downloadProgressController);
        } else {
            cb.downloadButton.setVisibility(View.VISIBLE);
            if (cb.downloadProgressController != null) {
                cb.downloadProgressController.hide();
            }
        }
    }

    @Override
    public final void onDownloadClick(final int position, boolean alreadyDownloaded) {
        // A stored download asks for confirmation; confirming deletes the file and both map
        // entries, then refreshes the rows.
        if (alreadyDownloaded) {
            final DownloadManager.Download d = _downloadsByPosition.get(position);
            if (d != null) {
                String title = getString(2131951671);
                AlertDialogFragment f = AlertDialogFragment.newInstance(d.episodeName, title, true);
                f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                        _downloadManager.deleteDownload(d.fileName);
                        _positionsByFilename.remove(d.fileName);
                        _downloadsByPosition.remove(position);
                        initializeDownloadLists();
                    }
                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

                    }
                });
                f.show(getChildFragmentManager(), "alert");
            }
        } else {
            DialogFragment alert = null;
            // Network is checked before storage, and only the first failure is shown.
            if (!_downloadManager.isNetworkConnected()) {
                alert = AlertDialogFragment.newInstance(2131951672, false);
            } else if (!_downloadManager.isStorageAvailable()) {
                alert = AlertDialogFragment.newInstance(2131951673, false);
            } else {
                FeedItem item = (FeedItem)_adapter.getItem(position);
                // A missing item and a failed newDownload both lead to the same error alert.
                DownloadManager.Download d = item != null ? _downloadManager.newDownload(_podcast, item, _eventTracker) : null;
                if (d == null) {
                    alert = AlertDialogFragment.newInstance(2131951668, false);
                } else {
                    // The mapping is recorded at once so service callbacks for this file can find
                    // its row.
                    _positionsByFilename.put(d.fileName, position);
                    _downloadsByPosition.put(position, d);
                }
            }
            if (alert != null) {
                alert.show(getChildFragmentManager(), "alert");
            }
        }
    }

    @Override
    public void onClick(final ProgressRingController controller) {
        // The ring's tag holds its row position as an Integer.
        final Integer position = (Integer)controller.getTag();
        final DownloadManager.Download d = _downloadsByPosition.get(position);
        if (d != null) {
            String title = getString(2131951670);
            AlertDialogFragment f = AlertDialogFragment.newInstance(d.episodeName, title, true);
            f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                    // Cancels in the service only if it is connected, but deletes the stored
                    // download and its mappings either way.
                    if (_downloadService != null) {
                        _downloadService.cancelDownload(d.fileName);
                    }
                    _downloadManager.deleteDownload(d.fileName);
                    _positionsByFilename.remove(d.fileName);
                    _downloadsByPosition.remove(position);
                    initializeDownloadLists();
                }
                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {

                }
            });
            f.show(getChildFragmentManager(), "alert");
        }
    }

    //DownloadService listener

    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d("AudioRssFeedFragment", "onFileDownloadStarted: " + fileName);

        // If the download was started by this fragment, _positionsByFilename will already have information.
        // Otherwise, look for the feed item that belongs to the file.
        if (!_positionsByFilename.containsKey(fileName)) {
            for (int i = 0; i < _items.size(); i++) {
                if (!_downloadsByPosition.containsKey(i)) {
                    DownloadManager.Download d = _downloadManager.getDownload(_items.get(i));
                    if (d != null && d.fileName != null && d.fileName.equals(fileName)) {
                        _downloadsByPosition.put(i, d);
                        _positionsByFilename.put(fileName, i);
                        break;
                    }
                }
            }
        }
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d("AudioRssFeedFragment", "onFileDownloadComplete: " + fileName);

        // The mappings are kept so the row stays marked as downloaded; only the active state and
        // its ring are dropped.
        Integer position = _positionsByFilename.get(fileName);
        if (position != null) {
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(fileName);
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d("AudioRssFeedFragment", "onFileDownloadCanceled: " + fileName);

        // Canceling removes the mapping and the stored download entirely; unknown file names are
        // ignored.
        Integer position = _positionsByFilename.remove(fileName);
        if (position != null) {
            _downloadsByPosition.remove(position);
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(fileName);
            _downloadManager.deleteDownload(fileName);
            initializeDownloadLists();
        }
    }

    @Override
    public void onFileProgressUpdate(String fileName, int percent) {
        Log.d("AudioRssFeedFragment", "onFileProgressUpdate: " + fileName + " " + percent + "%");

        Integer position = _positionsByFilename.get(fileName);
        if (position != null) {
            // Storing the percent on the download lets a later redraw show it; the ring, if
            // recorded, is moved directly without a list refresh.
            DownloadManager.Download d = _downloadsByPosition.get(position);
            if (d != null) {
                d.percent = percent;
            }

            ProgressRingController view = _activeDownloadViews.get(fileName);
            if (view != null) {
                view.setProgress(percent);
            }
        }
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        // Mappings are rebuilt from scratch, and each position equals the item's index in
        // response.
        _positionsByFilename.clear();
        _downloadsByPosition.clear();

        for (int i = 0; i < response.size(); i++) {
            FeedItem item = response.get(i);
            DownloadManager.Download d = _downloadManager.getDownload(item);
            if (d != null) {
                _positionsByFilename.put(d.fileName, i);
                _downloadsByPosition.put(i, d);
            }
        }

        // Downloads of this podcast that no longer appear in the feed are appended after the feed items.
        List<DownloadManager.Download> activeDownloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // Keeps only downloads that no feed item matched.
        Iterator<DownloadManager.Download> iter = activeDownloads.iterator();
        while (iter.hasNext()) {
            DownloadManager.Download d = iter.next();
            if (_positionsByFilename.containsKey(d.fileName)) {
                iter.remove();
            }
        }

        // Appended rows continue after the feed. With 10 feed items and 2 unmatched downloads,
        // those become positions 10 and 11. The response list itself is extended before the
        // superclass receives it.
        int pos = response.size();
        for (DownloadManager.Download d: activeDownloads) {
            response.add(d.episode);
            _positionsByFilename.put(d.fileName, pos);
            _downloadsByPosition.put(pos, d);
            pos++;
        }

        // The superclass takes the list before the download state is synced against it.
        super.onResponse(response);
        initializeDownloadLists();

        Bundle args = getArguments();
        if (args != null && args.containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            int position = args.getInt("com.quavaren.wallaby.SELECTED_INDEX");
            selectItem(position, true);
            // The key is removed after use so later reloads do not select the item again.
            args.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }
}
