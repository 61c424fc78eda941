/*
 * Picks one of two main layouts from the isFullMenu setting, then fills the drawer with feature
 * names in the order of appConfig.getFeatures(), so a drawer position is also an index into
 * _features. showFeature swaps the chosen feature's fragment into the main content area. The
 * activity owns a Volley request queue, which fragments reach through getRequestQueue and which is
 * stopped in onDestroy.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.databinding.ActivityMainBinding;
import com.quavaren.wallaby.databinding.ActivityMainFullMenuBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.ActionBarConfigurator;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the configured features in the drawer and shows the picked one.
 */
public class MainActivity extends AppCompatActivity implements FeatureSupportInterface, EventTrackerInterface {

    public RequestQueue _requestQueue;
    public List<Feature> _features;
    public DrawerLayout _drawerLayout;
    public ListView _leftDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        Toolbar toolbar;
        // Both bindings expose toolbar, drawerLayout and leftDrawer, so the rest of onCreate works
        // with either layout.
        if (appConfig.getSettings().isFullMenu) {
            ActivityMainFullMenuBinding binding = ActivityMainFullMenuBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            toolbar = binding.toolbar;
            _drawerLayout = binding.drawerLayout;
            _leftDrawer = binding.leftDrawer;
        } else {
            ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            toolbar = binding.toolbar;
            _drawerLayout = binding.drawerLayout;
            _leftDrawer = binding.leftDrawer;
        }

        // The queue is created before the toolbar is configured, because the image loader passed
        // in is built on it.
        _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        ActionBarConfigurator.configureToolbar(this, toolbar,
                new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache()), appConfig.getSettings());

        _features = appConfig.getFeatures();
        List<String> names = new ArrayList<>(_features.size());
        for (Feature feature : _features) {
            names.add(feature.getName());
        }
        _leftDrawer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position is the index in names, and therefore in _features, because both lists are built
        // in the same order.
        _leftDrawer.setOnItemClickListener((parent, view, position, id) -> showFeature(position));

        // After recreation the fragment manager restores the shown fragment itself; with no
        // features, nothing is shown.
        if (savedInstanceState == null && !_features.isEmpty()) {
            showFeature(0);
        }
    }

    public void showFeature(int position) {
        Fragment fragment = _features.get(position).fragmentForContainer(this, this, false);
        // The primary navigation fragment gets Back first, so a container pops its own details.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fullscreen_content, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commit();
        // The row is checked to mark the current feature, and the drawer closes after a pick from
        // it.
        _leftDrawer.setItemChecked(position, true);
        _drawerLayout.closeDrawers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's cache and network dispatchers, matching its creation in onCreate.
        _requestQueue.stop();
    }

    @Override
    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    /** No analytics service here: events are logged. */
    @Override
    public void trackEvent(String category, String action, String label) {
        // Logged at info level as category / action / label, for example Podcast / Download /
        // followed by the episode title.
        Log.i("EventTracker", category + " / " + action + " / " + label);
    }
}
