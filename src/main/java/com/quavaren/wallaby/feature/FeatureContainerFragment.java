package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A fragment that holds feature fragments and shows their details within itself; Back pops them.
 */
public abstract class FeatureContainerFragment extends Fragment {

    /** How each detail on the child back stack is shown, the newest first. */
    protected final Deque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            while (_displayDeque.size() > getChildFragmentManager().getBackStackEntryCount()) {
                _displayDeque.pollFirst();
            }
        });
    }

    /** Shows a child feature's detail as that feature asks. */
    public void showFeatureDetail(@NonNull Fragment fragment, @NonNull Feature feature) {
        showFeatureContentFragment(fragment, feature.getDetailDisplayType());
    }

    protected abstract int getContentAreaHeight();

    protected abstract void showFeatureContentFragment(@NonNull Fragment fragment, Feature.DetailDisplayType type);
}
