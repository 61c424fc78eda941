package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

/**
 * A screen that shares items, and the app's store link for items without a link of their own.
 */
public interface ShareProvider {

    void shareItem(Shareable item);

    String getStoreUrl();
}
