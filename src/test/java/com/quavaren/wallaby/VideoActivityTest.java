/*
 * Tests VideoActivity in two ways. The first test loads a two-item video feed from a
 * MockWebServer, opens the first item from the list, and works the player's controls: previous and
 * next, play with audio focus granted and refused, favorite, share, and auto play to the next
 * item. It also checks the state kept across a new or restored activity. The second test builds
 * the intent directly for an item with a video id and checks the player page, then checks that an
 * empty item list closes the activity with a toast. Both use start, because playback only begins
 * once a surface is ready.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quavaren.volley.Await;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.VideoRssFeed;

import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Sets up the activity, then calls surfaceCreated itself so the activity sees a ready surface;
     * idling the main looper lets playback begin before the caller asserts.
     */
    static VideoActivity start(Intent intent) {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        video.surfaceCreated(video.binding.videoSurface.getHolder()); // the host's surface is ready
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    @Test
    public void playsAFeedsVideosWithItsControls() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String v1 = server.url("/v1.mp4").toString(), v2 = server.url("/v2.mp4").toString();
            // The first item has a link and an enclosure, while the second has only an enclosure,
            // so the share text is checked on the first.
            server.enqueue(new MockResponse().setBody("<rss><channel><item><title>One</title><link>http://l/1</link>"
                    + "<enclosure url=\"" + v1 + "\"/></item><item><title>Two</title><enclosure url=\"" + v2 + "\"/></item></channel></rss>"));
            for (String url : new String[]{v1, v2}) {
                // Registers each enclosure URL as 1000 ms long with no preparation delay; the 1100
                // ms idle below runs past that length to end item one.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            // Favorite and share are turned on for feature 5, and the settings title is the one
            // expected on the video toolbar.
            MainActivityTest.useConfig("{\"settings\":{\"title\":\"Harbour FM\"},\"features\":[{\"type\":\"video\",\"id\":5,\"name\":\"Videos\",\"favorite\":true,"
                    + "\"share\":true,\"url\":\"" + server.url("/videos.xml") + "\",\"title\":{\"tag\":\"title\",\"in_content\":true}}]}");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            RssFeedFragment feed = (RssFeedFragment) MainActivityTest.shown(main);
            ListView list = Await.value(() -> feed.getListView().getCount() == 2 ? feed.getListView() : null);
            list.performItemClick(null, 0, 0);
            // Clicking row 0 only queues the intent, so the VideoActivity is started from it by
            // hand.
            Intent intent = shadowOf(main).getNextStartedActivity();

            VideoActivity video = start(intent);
            assertEquals("Harbour FM", video.binding.toolbar.getTitle().toString());
            assertTrue(video._mediaPlayer.isPlaying());
            assertEquals("One", video.binding.videoTitle.getText().toString());
            // On the first item previous is disabled; after next the data source is the second
            // enclosure, and next is disabled on the last item.
            assertFalse(video.binding.videoPrevButton.isEnabled());
            video.binding.videoNextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DataSource.toDataSource(v2), shadowOf(video._mediaPlayer).getDataSource());
            assertFalse(video.binding.videoNextButton.isEnabled());
            video.binding.videoPrevButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Play asks for the audio focus again: another app may hold it now.
            video.binding.videoPlayButton.performClick();
            ShadowAudioManager audio = shadowOf((AudioManager) video.getSystemService(Context.AUDIO_SERVICE));
            // The press before this pauses playback; with the next focus request refused, the
            // following press must not start it again.
            audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
            video.binding.videoPlayButton.performClick();
            assertFalse(video._mediaPlayer.isPlaying());
            // Once focus is granted again, this press resumes item one.
            audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            video.binding.videoPlayButton.performClick();

            video.binding.videoFavoriteButton.performClick();
            video.binding.videoShareButton.performClick();
            Intent chooser = shadowOf(video).getNextStartedActivity();
            // The chooser wraps the share intent, whose text is the title and the link joined by a
            // space.
            assertEquals("One http://l/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            // Auto play is switched on while item one is still playing.
            video.binding.videoAutoPlay.performClick();
            assertEquals(video.getString(2131952284), video.binding.videoAutoPlay.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // item one ends
            // With auto play on, the end of item one moves the selection to index 1.
            assertEquals(1, video._selectedIndex);

            // A second activity built from the same intent must still show auto play and the
            // favorite as on.
            VideoActivity again = start(intent);
            assertTrue(again._autoPlay);
            assertTrue(again.binding.videoFavoriteButton.isSelected());

            // Recreated while paused, the video stays paused where it was.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            again.binding.videoPlayButton.performClick();
            int position = again._mediaPlayer.getCurrentPosition();
            assertTrue(position >= 300);
            Bundle state = new Bundle();
            again.onSaveInstanceState(state);
            // setup(state) rebuilds the activity from the saved bundle, and the surface is again
            // handed to it by hand.
            VideoActivity restored = Robolectric.buildActivity(VideoActivity.class, intent).setup(state).get();
            restored.surfaceCreated(restored.binding.videoSurface.getHolder());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(restored._mediaPlayer.isPlaying());
            // The restored player must not be playing and must sit at the saved position.
            assertEquals(position, restored._mediaPlayer.getCurrentPosition());
        }
    }

    @Test
    public void youTubeItemsLoadThePlayerPageAndAnEmptyListFails() {
        VideoRssFeed feed = new VideoRssFeed(JsonParser.parseString(
                "{\"type\":\"video\",\"id\":6,\"url\":\"http://f\",\"file_type\":\"youtube\"}").getAsJsonObject());
        ArrayList<FeedItem> items = new ArrayList<>();
        // The last constructor argument is the value that must reappear as videoId in the player
        // page.
        items.add(new FeedItem("Clip", null, null, null, null, null, "abc123"));
        VideoActivity video = start(VideoActivity.createIntent(RuntimeEnvironment.getApplication(), feed, items, 0));
        // The page is taken from the web view's last loadDataWithBaseURL call; it must carry the
        // video id and controls set to 0.
        String page = shadowOf(video.binding.videoYTPlayer).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("'videoId':\"abc123\"") && page.contains("\"controls\":\"0\""));

        // Only create is run, because an empty item list must make the activity finish during
        // onCreate and show a toast.
        VideoActivity empty = Robolectric.buildActivity(VideoActivity.class, VideoActivity.createIntent(
                RuntimeEnvironment.getApplication(), feed, new ArrayList<>(), 0)).create().get();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(2131952286), ShadowToast.getTextOfLatestToast());
    }
}
