/*
 * Drives the audio player fragment through one long scenario, with MediaPlayer replaced by its
 * Robolectric shadow and the stream, preroll and confirmation URLs served by a MockWebServer. The
 * injected config defines one stream feature with two streams: the first has a preroll, and the
 * second asks for location. The feature also has a play limit of 1 whose prompt allows play to
 * continue. The main looper's clock is advanced by hand with idleFor, so the test controls the
 * timing of each step, such as the preroll ending and the limit being reached. Player state is
 * read directly from the fragment's _mediaPlayer and _stream fields.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonParser;
import com.quavaren.volley.Await;
import com.quavaren.wallaby.data.PlayLimitPrompt;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Advances the main looper's virtual clock and runs any callbacks due within the span, which
     * is how media completion and timers fire in this test.
     */
    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Reads the data source last given to the shadow player, which tells the preroll apart from
     * the stream.
     */
    static String source(AudioPlayerFragment player) {
        return shadowOf(player._mediaPlayer).getDataSource().toString();
    }

    @Test
    public void playsPrerollThenStreamMutesPicksStopsAndPromptsAtTheLimit() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // This single queued response answers the preroll's confirmation request.
            server.enqueue(new MockResponse().setBody("ok"));
            String stream = server.url("/live").toString();
            String preroll = server.url("/preroll.mp3").toString();
            // The shadow player needs media info for each source. The stream is given 36000000 ms,
            // which is ten hours, so it never completes during the test. The preroll is given 3000
            // ms, so it ends within the 3 s advance below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(36000000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preroll), new ShadowMediaPlayer.MediaInfo(3000, 0));
            MainActivityTest.useConfig("{\"features\":[{\"type\":\"stream\",\"id\":6,\"name\":\"Live\","
                    + "\"play_limit\":{\"limit\":1,\"message\":\"Still there?\",\"allow_play\":true},\"streams\":["
                    + "{\"id\":1,\"name\":\"One\",\"stream_hq\":\"" + stream + "\",\"play_display\":\"On air\",\"preroll\":"
                    + "{\"id\":1,\"type\":1,\"media\":\"" + preroll + "\",\"confirmation\":\"" + server.url("/confirm") + "\"}},"
                    + "{\"id\":2,\"name\":\"Two\",\"stream_hq\":\"" + stream + "\",\"location_pass\":\"prompt\","
                    + "\"location_latitude\":\"lat\",\"location_longitude\":\"lon\"}]}]}");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The only feature is a stream, so the first fragment shown is the audio player.
            AudioPlayerFragment player = (AudioPlayerFragment) MainActivityTest.shown(activity);
            View view = player.requireView();

            view.findViewById(R.id.audio_player_stream_play).performClick();
            idleFor(Duration.ofMillis(100));
            assertEquals(DataSource.toDataSource(preroll).toString(), source(player));
            // Three seconds cover the preroll's 3000 ms length. The preroll completes, its
            // confirmation URL is requested and the live stream starts.
            idleFor(Duration.ofSeconds(3));
            assertEquals("/confirm", server.takeRequest(10, TimeUnit.SECONDS).getPath());
            assertEquals(DataSource.toDataSource(stream).toString(), source(player));
            assertTrue(player._mediaPlayer.isPlaying());
            // While the stream plays, the status shows the stream's play_display text.
            assertEquals("On air", ((TextView) view.findViewById(R.id.audio_player_status)).getText().toString());

            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Mute toggles the system mute of the music stream, and a second click restores it.
            view.findViewById(R.id.audio_player_mute).performClick();
            assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
            view.findViewById(R.id.audio_player_mute).performClick();
            assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

            // At the limit the stream stops with the prompt; cancelling it plays on, as play is allowed.
            idleFor(Duration.ofMinutes(1));
            // Once a minute of virtual time has passed, the player has been released, and the
            // prompt is found under the play_limit tag.
            assertNull(player._mediaPlayer);
            DialogFragment prompt = (DialogFragment) player.getChildFragmentManager().findFragmentByTag("play_limit");
            prompt.requireDialog().cancel();
            idleFor(Duration.ofMillis(100));
            assertTrue(player._mediaPlayer.isPlaying());

            view.findViewById(R.id.audio_player_overflow).performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Chooser entries read as feature name, colon, stream name; index 1 is the second
            // stream.
            assertEquals("Live: Two", chooser.getListView().getAdapter().getItem(1).toString());
            shadowOf(chooser).clickOnItem(1);
            assertEquals("Two", player._stream.getName());
            // Its location can't be had on this host (no Play services): it plays without.
            assertNull(player._mediaPlayer);
            // The supplier returns null until the fragment records a denied location request,
            // which keeps Await polling until then.
            assertEquals(Boolean.TRUE, Await.value(() -> player.wasPermissionDenied ? true : null));
            idleFor(Duration.ofMillis(100));
            assertEquals(DataSource.toDataSource(stream).toString(), source(player));
            assertTrue(player._mediaPlayer.isPlaying());

            // Pressing play while a stream is playing stops it.
            view.findViewById(R.id.audio_player_stream_play).performClick();
            assertNull(player._mediaPlayer);
            // Calling onCancelled directly on a listener built from an empty prompt object with
            // false as its flag leaves the stopped player stopped.
            new PlayLimitListener(player, new PlayLimitPrompt(JsonParser.parseString("{}").getAsJsonObject()), false)
                    .onCancelled(null);
            assertNull(player._mediaPlayer);
        }
    }
}
