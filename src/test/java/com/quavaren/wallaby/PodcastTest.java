/*
 * Runs a podcast feature end to end. Episodes are listed from a served feed, one is played, and
 * another is downloaded to a file and then deleted. A slow download is cancelled from its progress
 * ring, a download attempt with no network shows an alert, and a download whose episode is no
 * longer in the feed is listed after the feed's items. The MockWebServer dispatcher serves the
 * feed for any .xml path and 50000 zero bytes for anything else. DownloadService is created
 * directly, bound through the shadow application, and handed start intents by runStartedDownload,
 * so downloads run inside the test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.quavaren.volley.Await;
import com.quavaren.wallaby.data.FeedItem;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Idles the looper so the dialog fragment tagged alert is shown, clicks the given button, then
     * idles again so the work triggered by the click runs.
     */
    static void clickAlert(AudioRssFeedFragment fragment, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) alert.requireDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the app's next download start to the service. Binding is recorded as a start too. */
    static void runStartedDownload(DownloadService service) {
        // Loops past recorded starts that lack EXTRA_URL until it reaches the download start.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.hasExtra(DownloadService.EXTRA_URL));
        // The framework doesn't deliver starts here, so onStartCommand is called directly with
        // start id 1, and idling then runs whatever the service posted.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsDownloadsDeletesAndListsLeftovers() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String e1 = server.url("/e1.mp3").toString();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Requests ending in .xml get a two-episode feed. /e2.mp3 is throttled to 1000
                    // bytes per second, so its 50000 bytes take about 50 s and it stays active
                    // long enough to be cancelled. Any other file arrives as 50000 bytes in a
                    // single one-second period.
                    return request.getPath().endsWith(".xml")
                            ? new MockResponse().setBody("<rss><channel><item><title>Ep1</title><enclosure url=\"" + e1
                            + "\"/></item><item><title>Ep2</title><enclosure url=\"" + server.url("/e2.mp3") + "\"/></item></channel></rss>")
                            : new MockResponse().setBody(new Buffer().write(new byte[50000]))
                            .throttleBody(request.getPath().equals("/e2.mp3") ? 1000 : 50000, 1, TimeUnit.SECONDS);
                }
            });
            // Only episode 1 gets media info, with a length of 5000 ms, because only it is played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e1), new ShadowMediaPlayer.MediaInfo(5000, 0));
            MainActivityTest.useConfig("{\"features\":[{\"type\":\"podcast\",\"id\":8,\"name\":\"Pod\",\"download\":true,"
                    + "\"url\":\"" + server.url("/pod.xml") + "\",\"title\":{\"tag\":\"title\"}}]}");
            // The host's storage is mounted, and it binds and runs the app's service.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            DownloadService service = Robolectric.setupService(DownloadService.class);
            Context app = RuntimeEnvironment.getApplication();
            // Registering the service's binder for DownloadService makes the fragment's bind reach
            // this same instance.
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, DownloadService.class), service.onBind(null));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            AudioRssFeedFragment fragment = (AudioRssFeedFragment) MainActivityTest.shown(controller.get());
            ListView list = Await.value(() -> fragment.getListView().getCount() == 2 ? fragment.getListView() : null);

            // After both rows are clicked, episode 1, which was clicked last, is playing.
            list.performItemClick(null, 1, 1);
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragment._playerFragment._mediaPlayer.isPlaying());

            // Passing false starts a download of position 0; passing true, as below, leads to an
            // alert whose confirmation deletes the file.
            fragment.onDownloadClick(0, false);
            runStartedDownload(service);
            File file = new File(fragment._downloadManager.getFolder(), fragment._downloadsByPosition.get(0).fileName);
            // Waits until no download is active and the file exists, then expects 100 percent for
            // position 0; the file length must then be the full 50000 bytes.
            assertEquals(Integer.valueOf(100), Await.value(() -> fragment._activeDownloads.isEmpty() && file.exists()
                    ? fragment._downloadsByPosition.get(0).percent : null));
            assertEquals(50000, file.length());

            fragment.onDownloadClick(0, true);
            clickAlert(fragment, AlertDialog.BUTTON_POSITIVE);
            // Confirming the alert removes the file and the download record for the episode.
            assertFalse(file.exists());
            assertNull(fragment._downloadManager.getDownload(fragment._items.get(0)));

            // A slow download is cancelled from its ring.
            fragment.onDownloadClick(1, false);
            runStartedDownload(service);
            String name = fragment._downloadsByPosition.get(1).fileName;
            // Waits until the download's progress view is registered, so the ring in row 1 belongs
            // to a live download.
            Await.value(() -> fragment._activeDownloadViews.get(name));
            list.getChildAt(1).findViewById(R.id.feed_row_progress).performClick();
            clickAlert(fragment, AlertDialog.BUTTON_POSITIVE);
            // After the cancel is confirmed, the service has no active downloads, and both the
            // position entry and the record are cleared.
            assertTrue(service.getActiveDownloads().isEmpty());
            assertNull(fragment._downloadsByPosition.get(1));
            assertNull(fragment._downloadManager.getDownload(fragment._items.get(1)));

            // With a null active network, the next download click shows an alert; its message is
            // compared with a string resource looked up by id.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            fragment.onDownloadClick(1, false);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("alert");
            assertEquals(app.getString(2131951672), shadowOf((AlertDialog) alert.requireDialog()).getMessage().toString());

            // A download whose episode has left the feed is listed after it.
            fragment._downloadManager.newDownload(fragment._podcast, new FeedItem("Old", null, null, null, null, null,
                    server.url("/old.mp3").toString()), controller.get());
            // Pausing, stopping, restarting and resuming the activity makes the fragment reload,
            // after which the leftover download is the third entry.
            controller.pause().stop().restart().resume();
            assertEquals("Old", Await.value(() -> fragment._items.size() == 3 ? fragment._items.get(2).getTitle() : null));
        }
    }
}
