package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A feature fragment that shows a list, whose adapter a container may lay out itself.
 */
public interface ListFeatureInterface {

    void onListItemClick(ListView list, View view, int position, long itemId);

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    interface OnListFeatureReadyListener {

        /** The adapter holds the loaded items. */
        void onListFeatureReady(ListFeatureInterface feature, Feature f, Adapter adapter);

        /** The adapter's items are about to be loaded again. */
        void onListFeatureWillReload(ListFeatureInterface feature, Feature f, Adapter adapter);
    }
}
