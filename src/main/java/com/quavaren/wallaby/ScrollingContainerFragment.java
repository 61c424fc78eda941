/*
 * Builds one screen from a container feature's child features: banner fragments go into their own
 * frames in the main layout, and the remaining features are shown either as a single fragment or
 * as views stacked in one scrolling container. Content is added once per view, after the
 * scroller's first layout and only while the fragment is resumed. List fragments are added without
 * a view and report through OnListFeatureReadyListener; their adapter views are then inserted at
 * computed child indexes and kept current by a DataSetObserver. Those indexes come from the
 * per-feature sizes in _scrollingFeatures plus _dateItemSize, the date-merged block that sits
 * right after the main features.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.databinding.FragmentScrollingContainerBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.jacobsmedia.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment for a feature that contains multiple sub-features
 */

public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {
    /**
     * Main-thread handler for the date merge; removing pending callbacks before each post turns
     * several ready reports in one loop pass into one merge.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Argument keys written by newInstance: the container feature itself and its list of child
     * features.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_CONTENTS = "com.quavaren.wallaby.CONTENTS";
    /**
     * Read from the arguments once in onCreateView and kept when the view is recreated.
     */
    private ScrollingContainer _feature;

    /**
     * Pairs a child feature with the number of scroll-container children it currently owns;
     * sorting follows the feature's own ordering.
     */
    private static class FeatureWrapper implements Comparable<FeatureWrapper> {
        final Feature feature;
        /**
         * Starts at 1 because a fragment added straight into the scroll container contributes one
         * child view; list features reset it to 0 until their adapter reports, then to the
         * adapter's count.
         */
        int size;
        /** The observer of a plain list feature, once it has reported ready. */
        ListFeatureObserver observer;

        FeatureWrapper(Feature feature) {
            this.feature = feature;
            this.size = 1;
        }

        @Override
        public int compareTo(FeatureWrapper o) {
            return feature.compareTo(o.feature);
        }
    }

    /**
     * Main features, then SCROLL_2, then BOTTOM; the date block is counted in before the entry at
     * _mainScrollWrapperIndex when child indexes are computed.
     */
    private ArrayList<FeatureWrapper> _scrollingFeatures;
    /**
     * Date features are interleaved with each other, so only their combined view count
     * (_dateItemSize) is tracked, not a size per wrapper.
     */
    private ArrayList<FeatureWrapper> _dateFeatures;
    /**
     * One observer per date feature that is currently ready; the merge compares its size with
     * _dateFeatures.
     */
    private ArrayList<ListFeatureObserver> _dateObservers;
    /**
     * Number of scroll-container children held by the date block; used both as the offset for
     * later features and as the count to remove before a rebuild.
     */
    private int _dateItemSize = 0;
    private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
        @Override
        public void run() {
            // Waits until every date feature has reported ready, so a partial merge is never
            // shown. Observers removed by onListFeatureWillReload keep this check failing until
            // that feature is ready again. Nothing is built once the view is gone.
            if (binding == null || _dateObservers.size() != _dateFeatures.size()) {
                return;
            }

            Log.d("ScrollingContainer", "all observers added");

            // The old block size must be saved here because _dateItemSize is overwritten before
            // the old views are removed.
            int numObjects = _dateItemSize;
            int totalNumObjects = 0;

            HashMap<ListFeatureObserver, Integer> indices = new HashMap<>(_dateObservers.size());
            for (ListFeatureObserver o : _dateObservers) {
                totalNumObjects += o._adapter.getCount();
                indices.put(o, 0);
            }

            Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + numObjects + ", newSize = " + totalNumObjects + ", num adapters = " + indices.size());

            // The date block starts after every main feature's views, e.g. main sizes 3 and 1 put
            // the first date item at child 4.
            int idx = 0;
            for (int i = 0; i < _mainScrollWrapperIndex; i++) {
                idx += _scrollingFeatures.get(i).size;
            }

            _dateItemSize = totalNumObjects;

            // Drops the previous date block; with an empty container there is nothing to remove.
            if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
                binding.scrollingContainerScrollContainer.removeViews(idx, numObjects);
            }

            // Merges the adapters newest first: each pass takes the head item with the latest
            // date, e.g. heads A:10 and B:8 yield A's item, then heads A:5 and B:8 yield B's, then
            // A's. Because after() is strict, ties keep whichever observer HashMap iteration
            // reached first.
            while (indices.size() > 0) {
                ListFeatureObserver item = null;
                Date currentDate = null;
                Iterator<ListFeatureObserver> i = indices.keySet().iterator();
                while (i.hasNext()) {
                    ListFeatureObserver o = i.next();
                    Integer pos = indices.get(o);
                    if (pos == null) continue;

                    // An exhausted adapter leaves the map, which is what ends the outer loop.
                    if (pos >= o._adapter.getCount()) {
                        i.remove();
                        continue;
                    }

                    if (item == null) {
                        item = o;
                        currentDate = ((DateAdapterInterface) item._adapter).getDateForItem(pos);
                    } else {
                        DateAdapterInterface dateAdapter = ((DateAdapterInterface) o._adapter);
                        Date d = dateAdapter.getDateForItem(pos);
                        if (d.after(currentDate)) {
                            item = o;
                            currentDate = d;
                        }
                    }
                }

                // Every remaining adapter ran out during this pass.
                if (item == null) break;

                Integer num = indices.get(item);
                if (num == null) continue;

                int pos = num;
                // The id is read before the position advances and captured for the click listener,
                // so a click reports the id from merge time.
                final long id = item._adapter.getItemId(pos);
                indices.put(item, pos + 1);

                int color = FeatureColors.getColorOrDefault(item._wrapper.feature.getColors().getBackground(), -1);

                // A null convert view makes the adapter build a new view for every merged item.
                View itemView = item._adapter.getView(pos, null, binding.scrollingContainerScrollContainer);

                itemView.setBackgroundColor(color);
                final int position = pos;
                final ListFeatureInterface fragment = item._fragment;
                itemView.setOnClickListener(v -> fragment.onListItemClick(null, v, position, id));
                // Post-increment keeps items in merge order from the block start onward.
                binding.scrollingContainerScrollContainer.addView(itemView, idx++);
            }

        }
    };

    /**
     * Maps a banner feature id to its generated frame id and placement; insertion order lets
     * onCreateView rebuild the frames in the same order, and the map outlives onDestroyView.
     */
    private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    /**
     * Next insert position for top banners, so they stack in order at the front of _mainContents
     * while minor banners are appended at the end.
     */
    private int _bannerIndex = 0;
    private static class BannerViewTracker {
        final int viewId;
        final boolean isTopBanner;
        BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    /**
     * Count of MAIN features: the wrapper index at which the date block is counted in.
     */
    private int _mainScrollWrapperIndex = 0;
    /**
     * Set after the scroller's first layout; together with isContentAdded it lets exactly one of
     * the layout callback or onResume add the content, and both reset in onDestroyView.
     */
    private boolean isLayedOut;
    private boolean isContentAdded;
    private FragmentScrollingContainerBinding binding;
    private LinearLayout _mainContents;

    /**
     * The container and its children travel as Parcelable arguments so they can be read again when
     * the fragment is recreated.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
        ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putParcelableArrayList(ARG_CONTENTS, contents);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view in place (_mainContents and binding); called from the posted layout callback
     * or onResume. The flag is set before the null check, so missing contents are not retried on
     * the next resume.
     */
    private void addContentFeatures() {
        isContentAdded = true;

        List<Feature> contents = getArguments().getParcelableArrayList(ARG_CONTENTS);
        if (contents == null) return;

        int csize = contents.size();
        ArrayList<Feature> topBannerFeatures = new ArrayList<>(csize);
        ArrayList<FeatureWrapper> contentFeatures = new ArrayList<>(csize);
        ArrayList<FeatureWrapper> bottomContentFeatures = new ArrayList<>(csize);
        _dateFeatures = new ArrayList<>(csize);
        ArrayList<FeatureWrapper> innerScrollingContentFeatures = new ArrayList<>(csize);

        // Any display type not named here adds nothing to the screen.
        for (Feature feature : contents) {
            switch (feature.getDisplayType()) {
                case TOP_BANNER:
                case MINOR_BANNER:
                    // Add to banner list.
                    topBannerFeatures.add(feature);
                    break;

                case MAIN:
                    // Add to main list.
                    contentFeatures.add(new FeatureWrapper(feature));
                    break;

                case INLINE_BY_DATE:
                    // Save for inlining later.
                    _dateFeatures.add(new FeatureWrapper(feature));
                    break;

                case BOTTOM:
                    // Add to bottom content list.
                    bottomContentFeatures.add(new FeatureWrapper(feature));
                    break;

                case SCROLL_2:
                    // Add to secondary scrolling list.
                    innerScrollingContentFeatures.add(new FeatureWrapper(feature));
                    break;
            }
        }

        // Date features are left unsorted because their order comes from the date merge.
        Collections.sort(topBannerFeatures);
        Collections.sort(contentFeatures);
        Collections.sort(bottomContentFeatures);
        Collections.sort(innerScrollingContentFeatures);

        _mainScrollWrapperIndex = contentFeatures.size();

        int scrollingSize = _mainScrollWrapperIndex +
                bottomContentFeatures.size() + innerScrollingContentFeatures.size();

        // Fragments added to a container take their places in add order, so this list also fixes
        // the order of non-list views in the scroll container.
        _scrollingFeatures = new ArrayList<>(scrollingSize);
        _scrollingFeatures.addAll(contentFeatures);
        _scrollingFeatures.addAll(innerScrollingContentFeatures);
        _scrollingFeatures.addAll(bottomContentFeatures);

        _dateObservers = new ArrayList<>(_dateFeatures.size());

        // Only the first add for this fragment instance creates every banner frame; after a view
        // recreation onCreateView has already rebuilt the known frames, so only new ids get one
        // here.
        boolean reload = false;

        if (_bannerContainerViews == null) {
            reload = true;
            _bannerContainerViews = new LinkedHashMap<>(topBannerFeatures.size());
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for (Feature feature : topBannerFeatures) {
            Integer id = feature.getId();
            int viewId = -1;

            // viewId stays -1 when no frame is found, and that banner gets no fragment.
            if (reload || !_bannerContainerViews.containsKey(id)) {
                // Add banner
                viewId = ViewUtils.generateViewId();
                ViewGroup.LayoutParams params =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                View v = new FrameLayout(getActivity());
                v.setId(viewId);

                // TOP_BANNER goes to the next front slot; MINOR_BANNER is appended after the
                // existing children.
                if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                    _mainContents.addView(v, _bannerIndex++, params);
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, true));
                } else {
                    _mainContents.addView(v, params);
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, false));
                }
            } else {
                BannerViewTracker tracker = _bannerContainerViews.get(id);
                if (tracker != null) viewId = tracker.viewId;
            }

            if (viewId != -1) {
                Fragment fragment = feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
                transaction.add(viewId, fragment);
            }
        }

        // Add the scrolling fragments

        if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
            // With exactly one scrolling feature and no date features, it fills the dedicated
            // single-fragment frame instead of the scroll container.
            FeatureWrapper feature = _scrollingFeatures.get(0);
            addScrollingFeature(transaction, feature, true);

        } else {
            // Each scrolling feature either gets a headless list fragment or a fragment view in
            // the scroll container, depending on what fragmentForContainer returns.
            for (FeatureWrapper feature : _scrollingFeatures) {
                addScrollingFeature(transaction, feature, false);
            }

            // Only list fragments are added for date features, with no view and size 0; any other
            // fragment for a date feature is dropped.
            for (FeatureWrapper feature : _dateFeatures) {
                Fragment fragment = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
                if (fragment instanceof ListFeatureInterface) {
                    feature.size = 0;
                    ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
                    transaction.add(fragment, null);
                }
            }
        }

        // The commit runs later, so ready callbacks arrive after this method returns.
        transaction.commit();
    }

    /**
     * singleIsOk selects the single-fragment frame; otherwise list fragments are added headless
     * and their views are built in onListFeatureReady.
     */
    private void addScrollingFeature(FragmentTransaction transaction, FeatureWrapper feature, boolean singleIsOk) {
        if (singleIsOk) {
            Fragment fragment = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
            transaction.add(R.id.scrollingContainerSingleFragment, fragment);

        } else {
            Fragment fragment = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);

            if (fragment instanceof ListFeatureInterface) {
                feature.size = 0;
                ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
                transaction.add(fragment, null);
            } else {
                transaction.add(R.id.scrollingContainerScrollContainer, fragment);
            }
        }
    }

    /**
     * Requires a live view: binding is null after onDestroyView.
     */
    @Override
    protected int getContentAreaHeight() {
        return binding.scrollingContainerScroller.getHeight();
    }

    /**
     * Passes every result on to each child fragment, whichever request code it carries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // _feature is read from the arguments only once and reused when the view is recreated.
        if (_feature == null) {
            _feature = getArguments().getParcelable(ARG_FEATURE);
        }
        Log.d("ScrollingContainerFragment", "onCreateView " + ((savedInstanceState == null) ? "no state" : "yes state") + " - " + _feature.getName());

        binding = FragmentScrollingContainerBinding.inflate(inflater, container, false);
        final View view = binding.getRoot();
        view.setBackgroundColor(_feature.getColors().getBackground());

        _mainContents = view.findViewById(R.id.scrollingContainerMainLayout);

        // Returning true consumes every touch that reaches the root, so none propagates to the
        // parent.
        view.setOnTouchListener((v, event) -> true);

        // The listener removes itself so content is added only after the first layout; the post
        // defers to after that layout pass, and if the fragment is not resumed onResume adds the
        // content instead.
        binding.scrollingContainerScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout event can arrive after the view was destroyed.
                if (binding == null) return;

                binding.scrollingContainerScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                binding.scrollingContainerScroller.post(() -> {
                    isLayedOut = true;
                    if (isResumed()) addContentFeatures();
                });
            }
        });

        // Rebuilds the banner frames with their saved ids and placement so addContentFeatures
        // finds them by id; _bannerIndex restarts at 0 because the layout is new.
        if (_bannerContainerViews != null) {
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                int viewId = tracker.viewId;
                ViewGroup.LayoutParams params =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                View v = new FrameLayout(getActivity());
                v.setId(viewId);

                if (tracker.isTopBanner) {
                    _mainContents.addView(v, _bannerIndex++, params);
                } else {
                    _mainContents.addView(v, params);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d("ScrollingContainerFragment", "onDestroyView " + ((_feature != null) ? _feature.getName() : "no name"));
        super.onDestroyView();
        // Clearing the flags makes the next view add its content again.
        binding = null;
        isLayedOut = false;
        isContentAdded = false;
        // The next view starts with no date block.
        _dateItemSize = 0;
    }

    /**
     * The head of _displayDeque is the current detail mode; once a fullscreen detail is on top,
     * every further detail is fullscreen too.
     */
    @Override
    protected void showFeatureContentFragment(@NonNull Fragment fragment, Feature.DetailDisplayType type) {
        // peekFirst returns null on an empty deque, which counts as not fullscreen.
        Feature.DetailDisplayType container = _displayDeque.peekFirst();

        int layoutId;
        if (container == Feature.DetailDisplayType.FULLSCREEN || type == Feature.DetailDisplayType.FULLSCREEN) {
            // Detail is fullscreen -- add it to root fragment.
            _displayDeque.addFirst(Feature.DetailDisplayType.FULLSCREEN);
            layoutId = R.id.alarmScrollingContainerContentFragment;

        } else {
            _displayDeque.addFirst(Feature.DetailDisplayType.NORMAL);
            layoutId = R.id.scrollingContainerSingleFragment;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // On the back stack, so Back removes the detail; the matching deque entry is pushed above.
        transaction.addToBackStack(null);
        transaction.replace(layoutId, fragment);

        // A primary navigation fragment gets first chance at back-stack pops in its own child
        // manager.
        if (fragment instanceof FeatureWithNav) transaction.setPrimaryNavigationFragment(fragment);
        transaction.commit();
    }

    @Override
    public void onListFeatureReady(ListFeatureInterface feature, Feature f, Adapter adapter) {
        // A list that loads after onDestroyView has no view to go into.
        if (binding == null) return;

        // The date path needs DateAdapterInterface; any other adapter falls to the plain path,
        // which returns when the feature is not in _scrollingFeatures.
        if (f.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {
            FeatureWrapper wrapper = null;

            for (FeatureWrapper w : _dateFeatures) {
                if (f.getId() == w.feature.getId()) {
                    wrapper = w;
                    break;
                }
            }

            if (wrapper == null) return;

            // A feature reporting ready again replaces its earlier observer; at most one is
            // removed.
            for (Iterator<ListFeatureObserver> it = _dateObservers.iterator(); it.hasNext();) {
                ListFeatureObserver o = it.next();
                if (o._wrapper != wrapper) continue;

                it.remove();
                // The IllegalStateException that unregistering may throw is ignored.
                try {
                    adapter.unregisterDataSetObserver(o);
                } catch (IllegalStateException ignored) {}

                break;
            }

            // The new observer registers itself with the adapter in its constructor.
            _dateObservers.add(new ListFeatureObserver(adapter, wrapper, feature));

            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);

        } else {
            // Plain list path: its views go at an index summed from earlier wrappers.
            int numObjects = adapter.getCount();

            FeatureWrapper wrapper = null;
            int idx = 0;
            // Example: main sizes 2 and 1, _mainScrollWrapperIndex 2 and _dateItemSize 5 place the
            // first SCROLL_2 feature at child 2+1+5 = 8.
            for (int i = 0; i < _scrollingFeatures.size(); i++) {
                if (i == _mainScrollWrapperIndex) {
                    idx += _dateItemSize;
                }
                wrapper = _scrollingFeatures.get(i);

                if (f.getId() == wrapper.feature.getId()) {
                    // A list that reports ready again replaces its earlier views and observer.
                    if (wrapper.observer != null) {
                        wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
                        binding.scrollingContainerScrollContainer.removeViews(idx, wrapper.size);
                    }
                    wrapper.size = numObjects;
                    break;
                }
                idx += wrapper.size;
                // Cleared so an id that matches no wrapper leaves it null.
                wrapper = null;
            }

            if (wrapper == null) return;

            int color = FeatureColors.getColorOrDefault(f.getColors().getBackground(), -1);

            // Each item's id is fetched at click time, unlike the date merge, which captures it up
            // front.
            for (int i = 0; i < numObjects; i++) {
                View itemView = adapter.getView(i, null, binding.scrollingContainerScrollContainer);
                itemView.setBackgroundColor(color);
                final int position = i;
                itemView.setOnClickListener(v -> feature.onListItemClick(null, v, position, adapter.getItemId(position)));
                binding.scrollingContainerScrollContainer.addView(itemView, idx++);
            }

            // The constructor registers the observer with the adapter; the wrapper keeps it so a
            // later report can replace it.
            wrapper.observer = new ListFeatureObserver(adapter, wrapper, feature);
        }
    }

    /**
     * Date features only: dropping the observer stops further merges for that feature, and the
     * block's views stay until the next merge; plain lists are left as they are.
     */
    @Override
    public void onListFeatureWillReload(ListFeatureInterface feature, Feature f, Adapter adapter) {
        if (f.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {

            FeatureWrapper wrapper = null;
            for (FeatureWrapper w : _dateFeatures) {
                if (f.getId() == w.feature.getId()) {
                    wrapper = w;
                    break;
                }
            }

            if (wrapper == null) return;

            Log.d("ScrollingContainer", "onListFeatureWillReload: " + f.getName());

            for (Iterator<ListFeatureObserver> it = _dateObservers.iterator(); it.hasNext();) {
                ListFeatureObserver o = it.next();
                if (o._wrapper != wrapper) continue;

                it.remove();
                try {
                    adapter.unregisterDataSetObserver(o);
                } catch (IllegalStateException ignored) {}

                break;
            }
        }
    }
    /**
     * Keeps one adapter's views in step with its data; plain lists rebind their own range in
     * place, while a change to any date feature rebuilds the whole date block.
     */
    private class ListFeatureObserver extends DataSetObserver {
        private final FeatureWrapper _wrapper;
        private final Adapter _adapter;
        private final ListFeatureInterface _fragment;

        /**
         * Views removed from the screen, queued by view type, for reuse as convert views.
         */
        private final SparseArray<Deque<View>> _viewCaches;
        /**
         * Item position to the view type last bound there; Integer.MIN_VALUE, the default from
         * get(), means no type is known.
         */
        private final SparseIntArray _viewTypeMap;

        ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = fragment;
            _adapter.registerDataSetObserver(this);
            _viewCaches = new SparseArray<>(_adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        @Override
        public void onChanged() {
            // A change after onDestroyView has no views to update.
            if (binding == null) return;

            int numObjects;
            Feature feature;
            Adapter adapter = _adapter;

            // Date path: unlike the runnable, it merges whichever date observers are present
            // without waiting for all of them.
            if (_wrapper.feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) {
                feature = _wrapper.feature;
                Log.d("ScrollingContainer", "onChanged from " + feature.getName());

                // Saved before _dateItemSize is replaced so the old block can be removed.
                int oldSize = _dateItemSize;
                int totalNumObjects = 0;

                HashMap<ListFeatureObserver, Integer> indices = new HashMap<>(_dateObservers.size());
                for (ListFeatureObserver o : _dateObservers) {
                    totalNumObjects += o._adapter.getCount();
                    indices.put(o, 0);
                }

                Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSize + ", newSize = " + totalNumObjects + ", num adapters = " + indices.size());

                int idx = 0;
                for (int i = 0; i < _mainScrollWrapperIndex; i++) {
                    idx += _scrollingFeatures.get(i).size;
                }

                _dateItemSize = totalNumObjects;

                if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
                    binding.scrollingContainerScrollContainer.removeViews(idx, oldSize);
                }

                while (indices.size() > 0) {
                    ListFeatureObserver item = null;
                    Date currentDate = null;
                    Iterator<ListFeatureObserver> i = indices.keySet().iterator();
                    while (i.hasNext()) {
                        ListFeatureObserver o = i.next();
                        Integer pos = indices.get(o);
                        if (pos == null) continue;

                        if (pos >= o._adapter.getCount()) {
                            i.remove();
                            continue;
                        }

                        if (item == null) {
                            item = o;
                            currentDate = ((DateAdapterInterface) item._adapter).getDateForItem(pos);
                        } else {
                            DateAdapterInterface dateAdapter = ((DateAdapterInterface) o._adapter);
                            Date d = dateAdapter.getDateForItem(pos);
                            if (d.after(currentDate)) {
                                item = o;
                                currentDate = d;
                            }
                        }
                    }

                    if (item == null) break;

                    Integer num = indices.get(item);
                    if (num == null) continue;

                    int pos = num;
                    final long id = item._adapter.getItemId(pos);
                    indices.put(item, pos + 1);

                    int color = FeatureColors.getColorOrDefault(item._wrapper.feature.getColors().getBackground(), -1);

                    View itemView = item._adapter.getView(pos, null, binding.scrollingContainerScrollContainer);

                    itemView.setBackgroundColor(color);
                    final int position = pos;
                    final ListFeatureInterface fragment = item._fragment;
                    itemView.setOnClickListener(v -> fragment.onListItemClick(null, v, position, id));
                    binding.scrollingContainerScrollContainer.addView(itemView, idx++);
                }
                // The date path ends here; the rest handles one plain list.
                return;

            } else {
                // The wrapper still holds the count from the last build, which is the number of
                // views to rebind.
                numObjects = _wrapper.size; // Old number of objects
                feature = _wrapper.feature;
            }

            int newSize = adapter.getCount(); // New number of objects

            // Finds this wrapper's first child index the same way as onListFeatureReady and
            // records the new count.
            int idx = 0;
            for (int i = 0; i < _scrollingFeatures.size(); i++) {
                if (i == _mainScrollWrapperIndex) {
                    idx += _dateItemSize;
                }
                FeatureWrapper wrapper = _scrollingFeatures.get(i);

                if (_wrapper == wrapper) {
                    _wrapper.size = newSize;
                    break;
                }
                idx += wrapper.size;
            }

            SparseIntArray viewTypeMap = _viewTypeMap;
            SparseArray<Deque<View>> viewCaches = _viewCaches;

            // Shrink: with 5 old and 3 new items the child at idx+3 is removed twice.
            if (newSize < numObjects) {
                for (int i = newSize; i < numObjects; i++) {
                    // Following views shift down after each removal, so the next extra view is always at the same index.
                    View v = binding.scrollingContainerScrollContainer.getChildAt(idx + newSize);

                    if (v != null) {
                        // Remove the view from the hierarchy and save for possible re-use.
                        binding.scrollingContainerScrollContainer.removeViewAt(idx + newSize);

                        // Views whose type was never recorded are dropped instead of cached.
                        int viewType = viewTypeMap.get(i, Integer.MIN_VALUE);
                        if (viewType > Integer.MIN_VALUE) {
                            Deque<View> viewCache = viewCaches.get(viewType);

                            if (viewCache == null) {
                                viewCache = new ArrayDeque<>();
                                viewCaches.put(viewType, viewCache);
                            }
                            Log.d("ScrollingContainer", "view added to cache for type " + viewType);
                            viewCache.add(v);
                        }
                    }
                }
            }

            int color = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), -1);

            // Each kept view is removed and added back at the same index after rebinding;
            // positions past the old count insert new views.
            for (int i = 0; i < newSize; i++) {
                View v;

                if (i < numObjects) {
                    v = binding.scrollingContainerScrollContainer.getChildAt(idx + i);
                    binding.scrollingContainerScrollContainer.removeViewAt(idx + i);
                } else {
                    v = null;
                }

                int viewType = viewTypeMap.get(i, Integer.MIN_VALUE);
                final int itemViewType = adapter.getItemViewType(i);
                viewTypeMap.put(i, itemViewType);

                // A view of another type cannot be reused here, so it is cached under its old
                // type, e.g. type 1 to 2 caches the old view under 1 and polls a type-2 view.
                if (v != null && viewType != itemViewType) {
                    if (viewType > Integer.MIN_VALUE) {
                        Deque<View> viewCache = viewCaches.get(viewType);
                        if (viewCache == null) {
                            viewCache = new ArrayDeque<>();
                            viewCaches.put(viewType, viewCache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + viewType);
                        viewCache.add(v);
                    }
                    v = null;
                }

                // The cache is checked only when no kept view fits; an empty cache leaves null and
                // the adapter builds a view.
                if (v == null) {
                    Deque<View> viewCache = viewCaches.get(itemViewType);
                    v = (viewCache == null) ? null : viewCache.poll();
                    Log.d("ScrollingContainer", ((v == null) ? "no view in cache for type " : "view retrieved from cache for type ") + itemViewType);
                }

                final int position = i;
                // The adapter gets the view to reuse as convertView.
                v = adapter.getView(position, v, binding.scrollingContainerScrollContainer);

                v.setBackgroundColor(color);
                v.setOnClickListener(view -> _fragment.onListItemClick(null, view, position, _adapter.getItemId(position)));

                binding.scrollingContainerScrollContainer.addView(v, idx + i);
            }
        }
    }

    /**
     * Adds the content when the first layout finished while the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isLayedOut || isContentAdded) return;
        addContentFeatures();
    }

    /**
     * Nothing is written to the state; the call only logs.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("ScrollingContainerFragment", "onSaveInstanceState");
    }

    /**
     * When there is a parent fragment, it starts the activity instead, so the request is made from
     * the parent.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
}
