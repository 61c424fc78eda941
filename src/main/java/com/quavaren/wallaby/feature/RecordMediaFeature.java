/*
 * Adds the "upload_url" key to the common feature config and shows the feature through
 * RecordMediaFragment, which receives this object.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

/**
 * Records audio messages for the station and sends them to its "upload_url".
 */
public class RecordMediaFeature extends Feature {

    public final String _uploadUrl;

    public RecordMediaFeature(JsonObject json) {
        super(json);
        JsonElement jUpload = json.get("upload_url");
        // Null when the config has no "upload_url".
        _uploadUrl = (jUpload == null ? null : jUpload.getAsString());
    }

    @Override
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScroller) {
        // inScroller is ignored, so the same fragment is used inside a scroller and outside one.
        return RecordMediaFragment.newInstance(this);
    }

    public String getUploadUrl() {
        return _uploadUrl;
    }
}
