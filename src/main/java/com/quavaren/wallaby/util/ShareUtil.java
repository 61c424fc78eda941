package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Intent;

import com.quavaren.wallaby.ShareProvider;
import com.quavaren.wallaby.data.Shareable;

/**
 * Shares an item's message and link through the system's chooser.
 */
public class ShareUtil {

    private final Activity _activity;

    public ShareUtil(Activity activity) {
        _activity = activity;
    }

    /** Sends the message with the item's link, or the store link when the item has none. */
    public void shareItem(Shareable item) {
        String link = item.getLink();
        if (link == null && _activity instanceof ShareProvider) {
            link = ((ShareProvider) _activity).getStoreUrl();
        }
        String message = item.getFullMessage();
        String text = (message == null ? "" : message) + (link == null ? "" : (message == null ? "" : " ") + link);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (item.getSubject() != null) send.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());
        _activity.startActivity(Intent.createChooser(send, null));
    }
}
