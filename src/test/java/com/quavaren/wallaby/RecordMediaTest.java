/*
 * Drives the record feature from start to finish under Robolectric. A config with one record
 * feature points its upload URL at a MockWebServer, whose queued answers are a 500 and then "ok".
 * The test starts and stops the recorder with the record button and writes bytes into the file the
 * fragment made. It then taps the listed row twice: the failing first send must keep the file and
 * reload the list, and the second must upload and delete it. The queued answers are used in that
 * order, so the two taps must stay in this sequence.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.ListView;

import com.quavaren.volley.Await;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class RecordMediaTest {

    @Test
    public void recordsListsAndSendsAMessage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first row tap uses up this 500 and so takes the failure path; the "ok" body
            // answers the second tap.
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setBody("ok"));
            MainActivityTest.useConfig("{\"features\":[{\"type\":\"record\",\"id\":9,\"name\":\"Talk back\","
                    + "\"upload_url\":\"" + server.url("/upload") + "\"}]}");
            // The microphone permission is granted before the activity is built, so the first
            // click can already start recording.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecordMediaFragment fragment = (RecordMediaFragment) MainActivityTest.shown(activity);
            Button record = fragment.requireView().findViewById(R.id.record_media_button);

            // The first click starts the recorder, which is checked through its shadow state; the
            // next click stops it.
            record.performClick();
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(fragment._recorder).getState());
            record.performClick();
            // The device's recorder fills the file that the fragment opened.
            File file = fragment.filePath.listFiles()[0];
            // Four bytes are written here; the upload body size checked below must be this same 4.
            Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
            // Waits until the adapter lists exactly one recording, then yields the list view used
            // for the taps.
            ListView list = Await.value(() -> fragment._adapter.getCount() == 1 ? fragment.getListView() : null);
            // The name must be message_, eight digits, an underscore, six digits and .m4a.
            assertTrue(file.getName().matches("message_\\d{8}_\\d{6}\\.m4a"));
            assertEquals(file.getName(), fragment._adapter.getItem(0).uri.getLastPathSegment());

            // A failed send keeps the file and reloads the list.
            RecordMediaFragment.RecordMediaItem listed = fragment._adapter.getItem(0);
            // Tapping row 0 sends the file, and the request body must be the four bytes written
            // above.
            list.performItemClick(null, 0, 0);
            assertEquals(4, server.takeRequest(10, TimeUnit.SECONDS).getBodySize());
            // The item must be a different object from the one saved in listed, which proves the
            // list was rebuilt after the failed send rather than left alone.
            Await.value(() -> fragment._adapter.getCount() == 1 && fragment._adapter.getItem(0) != listed ? true : null);
            assertTrue(file.exists());

            list.performItemClick(null, 0, 0);
            assertEquals("/upload", server.takeRequest(10, TimeUnit.SECONDS).getPath());
            // Waits for the file to disappear, because the successful send deletes it; the adapter
            // must then be empty.
            assertEquals(Boolean.TRUE, Await.value(() -> file.exists() ? null : true));
            assertEquals(0, fragment._adapter.getCount());
        }
    }
}
