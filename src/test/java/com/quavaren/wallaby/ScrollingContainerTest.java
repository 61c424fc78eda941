/*
 * Tests the scrolling container, which lays out the rows of several RSS list features in one
 * LinearLayout: rows of a MAIN feature come first in feed order, and INLINE_BY_DATE features are
 * merged by date. A MockWebServer dispatcher answers each feed path from a mutable map, so
 * changing the map and then restarting the activity or calling load changes what the next load
 * returns. feature builds the JSON for one rss feature, and rows reads the row titles back as a
 * comma-joined string, which each assertion compares with an expected order.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.volley.Await;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScrollingContainerTest {

    /**
     * The id also sets the feature's order, its name (F plus the id) and its feed path; dates are
     * read from dc:date as year-month-day.
     */
    static String feature(MockWebServer server, int id, String display, String detail) {
        return "{\"type\":\"rss\",\"id\":" + id + ",\"order\":" + id + ",\"name\":\"F" + id + "\",\"display\":\"" + display
                + "\",\"detail_display\":\"" + detail + "\",\"url\":\"" + server.url("/" + id) + "\",\"title\":{\"tag\":\"title\"},"
                + "\"date\":{\"tag\":\"dc:date\",\"format\":\"yyyy-MM-dd\"}}";
    }

    /**
     * Reads every child's feed_row_title, for example "m1,m2,m3,a1,b1,a2"; a child without that
     * view makes the lookup fail.
     */
    static String rows(LinearLayout container) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.feed_row_title)).getText().toString());
        }
        return String.join(",", titles);
    }

    @Test
    public void laysOutMainAndDateMergedListsAndShowsDetails() throws Exception {
        // A concurrent map, because the dispatcher reads it on server threads while the test
        // thread replaces entries.
        Map<String, String> feeds = new ConcurrentHashMap<>();
        feeds.put("/1", MainActivityTest.rss("a1", "2026-03-05", "a2", "2026-03-01"));
        feeds.put("/2", MainActivityTest.rss("b1", "2026-03-03"));
        // Feature 3 sits inside the container, while feature 4 is a top-level sibling of it, so o1
        // must never appear among the container's rows.
        feeds.put("/3", MainActivityTest.rss("m1", "2026-01-01", "m2", "2026-01-02", "m3", "2026-01-03"));
        feeds.put("/4", MainActivityTest.rss("o1", "2026-01-01"));
        try (MockWebServer server = new MockWebServer()) {
            // The answer is picked from the map at request time, so every reload sees the current
            // feeds instead of a fixed queue.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody(feeds.get(request.getPath()));
                }
            });
            MainActivityTest.useConfig("{\"features\":[{\"type\":\"container\",\"id\":9,\"name\":\"Home\",\"features\":["
                    + feature(server, 1, "INLINE_BY_DATE", "NORMAL") + "," + feature(server, 2, "INLINE_BY_DATE", "FULLSCREEN")
                    + "," + feature(server, 3, "MAIN", "NORMAL") + "]}," + feature(server, 4, "MAIN", "NORMAL") + "]}");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ScrollingContainerFragment container = (ScrollingContainerFragment) MainActivityTest.shown(controller.get());
            LinearLayout scroll = container.requireView().findViewById(R.id.scrollingContainerScrollContainer);
            // m1 to m3 come from the MAIN feature in feed order; then a1, b1 and a2 from the two
            // by-date features are merged newest first.
            String expected = "m1,m2,m3,a1,b1,a2";
            assertEquals(expected, Await.value(() -> expected.equals(rows(scroll)) ? rows(scroll) : null));

            // Coming back to the app reloads the lists; shrunk lists lose their extra rows.
            feeds.put("/1", MainActivityTest.rss("a1", "2026-03-05"));
            feeds.put("/3", MainActivityTest.rss("m1", "2026-01-01"));
            // This lifecycle round trip reloads every list; the expected rows drop m2, m3 and a2,
            // so stale rows must be removed, not kept.
            controller.pause().stop().restart().resume();
            String shrunk = "m1,a1,b1";
            assertEquals(shrunk, Await.value(() -> shrunk.equals(rows(scroll)) ? rows(scroll) : null));

            // b1 belongs to the feature whose details are full screen.
            scroll.getChildAt(2).performClick();
            // Idling the main looper runs the pending fragment transaction before the detail
            // fragment is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment detail = container.getChildFragmentManager().findFragmentById(R.id.alarmScrollingContainerContentFragment);
            assertEquals("b1", ((TextView) detail.requireView().findViewById(R.id.feed_item_title)).getText().toString());
            // Clicking m1 opens a second detail on top of the first, giving two back stack
            // entries.
            scroll.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, container.getChildFragmentManager().getBackStackEntryCount());

            // Two back presses pop both details, after which the content frame must hold no views.
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, container.getChildFragmentManager().getBackStackEntryCount());
            assertEquals(0, ((ViewGroup) container.requireView().findViewById(R.id.alarmScrollingContainerContentFragment)).getChildCount());

            // A list that reports ready again keeps one set of rows, and its adapter is still followed.
            List<RssFeedFragment> lists = new ArrayList<>();
            // With the details popped, every remaining child fragment is a list fragment, so the
            // cast holds.
            for (Fragment f : container.getChildFragmentManager().getFragments()) lists.add((RssFeedFragment) f);
            RssFeedFragment main = lists.stream().filter(f -> f._feature.getId() == 3).findFirst().get();
            // Reporting the same fragment, feature and adapter again must not add a second copy of
            // its rows.
            container.onListFeatureReady(main, main._feature, main._adapter);
            assertEquals(shrunk, rows(scroll));
            feeds.put("/3", MainActivityTest.rss("m1", "2026-01-01", "m2", "2026-01-02"));
            // Reloading only feature 3 must update its rows through the adapter the container
            // already follows, giving m1,m2 ahead of a1,b1.
            main.load();
            assertEquals("m1,m2,a1,b1", Await.value(() -> rows(scroll).startsWith("m1,m2") ? rows(scroll) : null));

            // Another feature is picked while the lists reload: their late answers find no view.
            for (String path : new String[]{"/1", "/2", "/3"}) feeds.put(path, MainActivityTest.rss("new", "2026-04-01"));
            // The restart starts the reloads, and the drawer click switches to another feature
            // before their answers arrive.
            controller.pause().stop().restart().start().resume();
            ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
            // Runs the fragment replacement at once, so the container's views are gone before the
            // late answers come in.
            controller.get().getSupportFragmentManager().executePendingTransactions();
            // Each list must still store the new item although its view is gone, so a late answer
            // is handled without a view.
            assertTrue(Await.value(() -> lists.stream().allMatch(f -> f._items.size() == 1 && f._items.get(0).getTitle().equals("new")) ? true : null));
        }
    }
}
