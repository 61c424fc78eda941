/*
 * A container feature that turns its "features" array into child features through Feature.fromJson
 * and drops entries whose type fromJson does not know. The children are sorted by "order", and the
 * fragment gets both the container and that sorted list.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A feature that lays out its child features in one scrolling screen.
 */
public class ScrollingContainer extends Feature {

    public final ArrayList<Feature> _contents = new ArrayList<>();

    public ScrollingContainer(JsonObject json) {
        super(json);
        JsonElement jFeatures = json.get("features");
        if (jFeatures != null) {
            for (JsonElement jFeature : jFeatures.getAsJsonArray()) {
                Feature feature = Feature.fromJson(jFeature.getAsJsonObject());
                if (feature != null) _contents.add(feature);
            }
        }
        // Collections.sort is stable, so children with equal "order" keep their config order.
        Collections.sort(_contents);
    }

    @Override
    public Fragment fragmentForContainer(FragmentActivity activity, FeatureSupportInterface support,
                                         boolean inScroller) {
        // inScroller is ignored; a container is always shown by ScrollingContainerFragment.
        return ScrollingContainerFragment.newInstance(this, _contents);
    }
}
