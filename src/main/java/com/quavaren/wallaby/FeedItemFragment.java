/*
 * Builds the detail view from a Feature and a FeedItem passed as parcelable arguments, so the
 * system can recreate the fragment from its arguments alone. onCreateView colours the background
 * from the feature, sets the title and renders the item's content as HTML.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;

/**
 * The detail of a feed item: its title and content.
 */
public class FeedItemFragment extends Fragment {

    public static FeedItemFragment newInstance(Feature feature, FeedItem item) {
        FeedItemFragment fragment = new FeedItemFragment();
        // The capacity is 2 for the two entries; their keys must match the ones read in
        // onCreateView.
        Bundle b = new Bundle(2);
        b.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        b.putParcelable("com.quavaren.wallaby.ITEM", item);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_item, container, false);
        Feature feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        FeedItem item = requireArguments().getParcelable("com.quavaren.wallaby.ITEM");
        // The default -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(feature.getColors().getBackground(), -1));
        ((TextView) view.findViewById(R.id.feed_item_title)).setText(item.getTitle());
        String content = item.getContent();
        ((TextView) view.findViewById(R.id.feed_item_content))
                .setText(content == null ? "" : Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        return view;
    }
}
