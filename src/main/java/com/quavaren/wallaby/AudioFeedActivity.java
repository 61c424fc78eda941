/*
 * Starts a full-screen episode player: createIntent packs the feed, the episode list and the
 * chosen index into extras under the same keys the fragment's arguments use, and onCreate passes
 * them on to AudioFeedPlayerFragment with full screen and autoplay both on.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.util.ArrayList;

/**
 * Holds a podcast's episode player full screen.
 */
public class AudioFeedActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, AudioRssFeed podcast, ArrayList<FeedItem> items, int position) {
        return new Intent(context, AudioFeedActivity.class)
                .putExtra("com.quavaren.wallaby.FEATURE", podcast)
                .putParcelableArrayListExtra("com.quavaren.wallaby.Items", items)
                .putExtra("com.quavaren.wallaby.SELECTED_INDEX", position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The container needs an id for the fragment transaction and for the system to restore the
        // fragment into it.
        content.setId(R.id.feed_player);
        setContentView(content);
        // After recreation the fragment manager has already restored the player, so adding again
        // would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            AudioRssFeed podcast = intent.getParcelableExtra("com.quavaren.wallaby.FEATURE");
            setTitle(podcast.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.feed_player, AudioFeedPlayerFragment.newInstance(podcast,
                    intent.getParcelableArrayListExtra("com.quavaren.wallaby.Items"),
                    intent.getIntExtra("com.quavaren.wallaby.SELECTED_INDEX", 0), true, true)).commit();
        }
    }
}
