/*
 * The port comes from the first feature's feed URL, which is cast to RssFeed, so the config's
 * first feature must be an RSS feed. The program waits until the activity's list exists and has a
 * row. It then builds each row from the adapter and prints four of its text fields, with a hidden
 * field shown as a dash. The server is stopped in finally even when setup or waiting throws.
 */
package com.quavaren.wallaby;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.volley.Await;
import com.quavaren.wallaby.feature.RssFeed;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stationserver.StationServer;

/**
 * Not a test: the README's start command. Starts the stub station server on the port that
 * config.json names, launches MainActivity under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        WallabyCommonApplication app = (WallabyCommonApplication) RuntimeEnvironment.getApplication();
        // Takes the port from the first feature's URL; the cast fails if that feature is not an
        // RssFeed.
        int port = Uri.parse(((RssFeed) app.getAppConfig().getFeatures().get(0)).getFeedUrl()).getPort();
        // The folder path is relative to the working directory the program is started from.
        StationServer server = new StationServer(port, new File("stubs/www"));
        server.start();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Waits until android.R.id.list is present and holds at least one row.
            ListView rows = Await.value(() -> {
                ListView list = activity.findViewById(android.R.id.list);
                return (list != null && list.getCount() > 0 ? list : null);
            });
            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < activity._leftDrawer.getCount(); i++) {
                System.out.println("Drawer: " + activity._leftDrawer.getItemAtPosition(i));
            }
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // Each row is built straight from the adapter with no recycled view, so rows
                // outside the visible area are printed too.
                android.view.View row = rows.getAdapter().getView(i, null, rows);
                System.out.println("Row: " + text(row, R.id.feed_row_title) + " | " + text(row, R.id.feed_row_subtitle)
                        + " | " + text(row, R.id.feed_row_date) + " | " + text(row, R.id.feed_row_author));
            }
        } finally {
            // Stopping with no delay in finally frees the port even if the activity fails.
            server.stop();
        }
    }

    /**
     * A field that is not VISIBLE prints as "-", so every row shows all four columns.
     */
    static String text(android.view.View row, int id) {
        TextView view = row.findViewById(id);
        return (view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : "-");
    }
}
