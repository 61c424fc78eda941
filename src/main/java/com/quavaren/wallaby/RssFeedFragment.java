/*
 * Loads an RSS feed through Volley and shows its items as list rows. It shows them either in its
 * own pull-to-refresh layout or, inside a scroller, only through the adapter it hands to a
 * container. Arguments set by newInstance are read in onAttach, the adapter is made in onCreate,
 * and each onStart calls load, which queues a FeedRequest. Parsed items arrive in onResponse, and
 * any network or parse failure goes to onErrorResponse, which shows getDownloads instead. After
 * each response _items and the adapter's data are the same list, so a tapped position indexes both
 * and opens a video screen, a media screen or a detail fragment.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the items of an RSS feed. In a scroller it shows no view of its own: it only loads the
 * items and hands its adapter to the container.
 */
public class RssFeedFragment extends ListFragment implements ListFeatureInterface,
        Response.Listener<List<FeedItem>>, Response.ErrorListener,
        ProgressRingController.OnProgressRingClickListener {

    /**
     * Read from the arguments in onAttach. The adapter's date format and row colors read it, so it
     * must be set before the adapter is made.
     */
    public RssFeed _feature;
    public FeedAdapter _adapter;
    /**
     * After each response this is the very list the adapter shows, and onListItemClick indexes it
     * by row position.
     */
    public ArrayList<FeedItem> _items = new ArrayList<>();
    /**
     * When true, onCreateView returns no view and _refreshLayout stays null.
     */
    public boolean _isInScroller;
    public boolean _isSingleViewMode;
    /**
     * The host activity, cast in onAttach; load takes the Volley request queue from it.
     */
    public FeatureSupportInterface _volleyProvider;
    public OnListFeatureReadyListener _onListFeatureReadyListener;
    public SwipeRefreshLayout _refreshLayout;
    /**
     * False until the first response or error arrives. It decides whether load warns the container
     * first and whether onResponse announces the list again.
     */
    public boolean _hasLoaded;

    public static RssFeedFragment newInstance(RssFeed feed, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        // Sized for the two arguments; the keys must match those read in onAttach.
        Bundle b = new Bundle(2);
        b.putParcelable("com.quavaren.wallaby.FEATURE", feed);
        b.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle args = requireArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _isSingleViewMode = _isInScroller;
        // Throws ClassCastException if the host activity does not implement
        // FeatureSupportInterface.
        _volleyProvider = (FeatureSupportInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so _feature is set when FeedAdapter's field initializer reads
        // its date tag.
        _adapter = createAdapter();
        setListAdapter(_adapter);
    }

    /**
     * Public and overridable, so a subclass can return its own FeedAdapter subclass.
     */
    public FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // In a scroller the container draws the rows from the adapter, so nothing is inflated
            // and there is no refresh gesture.
            return null;
        }
        _refreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_rss_feed, container, false);
        // A pull runs load again; onResponse turns the spinner off whether the read succeeds or
        // fails.
        _refreshLayout.setOnRefreshListener(this::load);
        // -1 is the fallback when the feature names no background color.
        _refreshLayout.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), -1));
        return _refreshLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen reads the feed again.
        load();
    }

    /** Reads the feed again; a container is told first once the list has been loaded. */
    public void load() {
        // On the first load there is nothing to replace yet, so the container is only warned on
        // later reloads.
        if (_hasLoaded && _onListFeatureReadyListener != null) {
            _onListFeatureReadyListener.onListFeatureWillReload(this, _feature, _adapter);
        }
        // The fragment is both the success and the error listener, so the request ends in
        // onResponse or in onErrorResponse.
        _volleyProvider.getRequestQueue().add(new FeedRequest(_feature, this, this));
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        // Copies the items so the fragment owns its list, then gives the adapter that same list,
        // which keeps _items and the rows in step.
        _items = new ArrayList<>(response);
        _adapter.setData(_items);
        // Null in a scroller, where no refresh layout exists.
        if (_refreshLayout != null) _refreshLayout.setRefreshing(false);
        // The container lays a list out once and then follows its adapter; merged date lists are
        // laid out again after each reload.
        if (_onListFeatureReadyListener != null
                && (!_hasLoaded || _feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE)) {
            _onListFeatureReadyListener.onListFeatureReady(this, _feature, _adapter);
        }
        // Set only after the listener call, so the first response still counts as the first
        // layout.
        _hasLoaded = true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed read is treated as a response holding the kept items, so the list, the spinner
        // and the container follow the same path as on success.
        onResponse(getDownloads());
    }

    /** Items kept on this device, listed when the feed can't be read. */
    public ArrayList<FeedItem> getDownloads() {
        return new ArrayList<>();
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _onListFeatureReadyListener = listener;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long itemId) {
        // Positions come from the adapter, which shows the same list as _items.
        FeedItem item = _items.get(position);
        // Video feeds open the whole list in VideoActivity, starting at the tapped item: position
        // 3 of 10 starts at the fourth item.
        if (_feature instanceof VideoRssFeed) {
            startActivity(VideoActivity.createIntent(requireContext(), (VideoRssFeed) _feature, _items, position));
            return;
        }
        // Other feeds play an item in media mode only when it has a media link and the feed's
        // media type is nonzero; otherwise a detail fragment is shown.
        if (item.getMediaLink() != null && _feature.getMediaType() != 0) {
            startActivity(VideoActivity.createMediaModeIntent(requireContext(), _feature, item));
            return;
        }
        Fragment detail = FeedItemFragment.newInstance(_feature, item);
        // Inside a feature container, the container shows the detail. Otherwise the detail
        // replaces this fragment in its own slot, and Back returns to the list.
        if (getParentFragment() instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment) getParentFragment()).showFeatureDetail(detail, _feature);
            return;
        }
        getParentFragmentManager().beginTransaction().replace(getId(), detail).addToBackStack(null).commit();
    }

    /** Shows the row's download state; only feeds with downloads do so. */
    public void updateAdapterViewForDownload(int position, Holder holder) {
    }

    public void onDownloadClick(int position, boolean alreadyDownloaded) {
    }

    @Override
    public void onClick(ProgressRingController controller) {
    }

    /** The views of one row. */
    public static class Holder {
        public TextView title;
        public TextView subtitle;
        public TextView date;
        public TextView author;
        public ImageButton downloadButton;
        public ProgressRingController downloadProgressController;
    }

    /**
     * Builds one row per feed item and, through DateAdapterInterface, gives each row's date.
     */
    public class FeedAdapter extends BaseAdapter implements DateAdapterInterface {
        private List<FeedItem> _data = new ArrayList<>();
        /**
         * Uses the date tag's output format if the feature has a date tag, else month, day and
         * year in the device locale.
         */
        private final SimpleDateFormat _dateFormat = new SimpleDateFormat(
                _feature.getDateTag() != null ? _feature.getDateTag().outputFormat : "MMM d, yyyy", Locale.getDefault());

        public void setData(List<FeedItem> data) {
            // Null becomes an empty list, so getCount returns 0 rather than throwing.
            _data = (data != null ? data : new ArrayList<>());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null rather than an exception.
            return (position < _data.size() ? _data.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its position, so ids shift when the list changes.
            return position;
        }

        @Override
        public Date getDateForItem(int position) {
            Date date = _data.get(position).getDate();
            // Items without a date report the epoch, Date(0).
            return (date != null ? date : new Date(0));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row finds its views once and keeps them in a Holder set as its tag; a recycled
            // row reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row, parent, false);
                holder = new Holder();
                holder.title = convertView.findViewById(R.id.feed_row_title);
                holder.subtitle = convertView.findViewById(R.id.feed_row_subtitle);
                holder.date = convertView.findViewById(R.id.feed_row_date);
                holder.author = convertView.findViewById(R.id.feed_row_author);
                holder.downloadButton = convertView.findViewById(R.id.feed_row_download);
                holder.downloadProgressController = new ProgressRingController(
                        convertView.findViewById(R.id.feed_row_progress), RssFeedFragment.this);
                // The position is read from the controller's tag at click time, so a recycled row
                // reports its current item. The button's selected state is passed as whether the
                // item is already downloaded.
                holder.downloadButton.setOnClickListener(v -> onDownloadClick(
                        (Integer) holder.downloadProgressController.getTag(), v.isSelected()));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            FeedItem item = _data.get(position);
            // Text falls back to opaque black when the feature names no foreground color.
            int foreground = FeatureColors.getColorOrDefault(_feature.getColors().getForeground(), 0xFF000000);
            bind(holder.title, _feature.getTitleTag(), item.getTitle(), foreground);
            bind(holder.subtitle, _feature.getSubtitleTag(), item.getSubtitle(), foreground);
            bind(holder.date, _feature.getDateTag(), item.getDateString(_dateFormat), foreground);
            bind(holder.author, _feature.getAuthorTag(), item.getAuthor(), foreground);
            // Set on every bind, so the download click and the progress ring refer to the row's
            // current position.
            holder.downloadProgressController.setTag(position);
            // Only audio feeds that have downloads update the download views.
            if (_feature instanceof AudioRssFeed && ((AudioRssFeed) _feature).hasDownload()) {
                updateAdapterViewForDownload(position, holder);
            }
            return convertView;
        }

        /** A field shows when the feed names a tag for it. */
        private void bind(TextView view, XmlTagSettings tag, String text, int color) {
            // The text is set even when the view is hidden.
            view.setVisibility(tag != null ? View.VISIBLE : View.GONE);
            view.setText(text);
            view.setTextColor(color);
        }
    }

    /** Reads a feed's items with Volley. */
    public static class FeedRequest extends Request<List<FeedItem>> {
        private final RssFeed _feed;
        private final Response.Listener<List<FeedItem>> _listener;

        public FeedRequest(RssFeed feed, Response.Listener<List<FeedItem>> listener,
                           Response.ErrorListener errorListener) {
            // Sends a GET to the feed's URL; errorListener receives both network failures and
            // parse errors.
            super(Method.GET, feed.getFeedUrl(), errorListener);
            _feed = feed;
            _listener = listener;
        }

        @Override
        protected Response<List<FeedItem>> parseNetworkResponse(NetworkResponse response) {
            try {
                // Volley runs this on a worker thread; the parsed items are cached according to
                // the response's HTTP cache headers.
                return Response.success(_feed.parseItems(response.data), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any exception from parsing, checked or unchecked, becomes a ParseError for the
                // error listener.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<FeedItem> response) {
            // Volley calls this on the main thread with the parsed list.
            _listener.onResponse(response);
        }
    }
}
