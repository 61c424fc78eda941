/*
 * Runs MainActivity under Robolectric, using either the bundled configuration or one injected
 * through useConfig. The tests check the drawer, the fragment shown in the main content area, the
 * full-menu layout, and the RSS feature's list, detail and reload. shown() idles the main looper
 * so that pending fragment transactions commit before the content fragment is read. Steps that
 * depend on the network wait through Await against a MockWebServer. useConfig writes the
 * application's configuration field directly, and every test that uses it does so before building
 * the activity.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.quavaren.volley.Await;
import com.quavaren.wallaby.data.AppConfig;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Makes the app use this configuration instead of config.json. */
    public static void useConfig(String json) {
        ((WallabyCommonApplication) RuntimeEnvironment.getApplication())._appConfig =
                new AppConfig(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Idling first lets pending fragment transactions run, so the lookup finds the fragment now in
     * the content container.
     */
    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fullscreen_content);
    }

    @Test
    public void startsFromConfigAndShowsThePickedFeature() {
        // With no injected config, the bundled one supplies the title and seven drawer entries,
        // with Sports at position 1 and News shown at start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Wallaby Radio", activity.getSupportActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(7, drawer.getCount());
        assertEquals("Sports", drawer.getItemAtPosition(1));
        assertEquals("News", ((RssFeedFragment) shown(activity))._feature.getName());

        // Clicking drawer row 1 replaces the content with that feature and leaves the drawer
        // closed.
        drawer.performItemClick(null, 1, 1);
        assertEquals("Sports", ((RssFeedFragment) shown(activity))._feature.getName());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.left_drawer_container)));
    }

    @Test
    public void fullMenuSettingUsesTheFullMenuLayout() {
        // full_menu set to true with an empty feature list selects the full-menu layout, whose
        // root is a DrawerLayout containing appBarLayout2.
        useConfig("{\"settings\":{\"full_menu\":true},\"features\":[]}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof DrawerLayout);
        assertNotNull(root.findViewById(R.id.appBarLayout2));
    }

    /**
     * Builds an rss feature with the given display mode. Titles come from title, authors from
     * dc:creator, and dates from dc:date, parsed as yyyy-MM-dd and shown as d/M/yyyy.
     */
    static String rssFeature(MockWebServer server, String display) {
        return "{\"type\":\"rss\",\"id\":7,\"name\":\"Feed\",\"display\":\"" + display + "\",\"url\":\"" + server.url("/feed.xml")
                + "\",\"title\":{\"tag\":\"title\"},\"date\":{\"tag\":\"dc:date\",\"format\":\"yyyy-MM-dd\",\"output_format\":\"d/M/yyyy\"},"
                + "\"author\":{\"tag\":\"dc:creator\"}}";
    }

    /**
     * Arguments alternate between title and date, so they must come in pairs. Each item also gets
     * an About description and the same creator.
     */
    static String rss(String... titlesAndDates) {
        StringBuilder rss = new StringBuilder("<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>");
        for (int i = 0; i < titlesAndDates.length; i += 2) {
            rss.append("<item><title>").append(titlesAndDates[i]).append("</title><description>About ")
                    .append(titlesAndDates[i]).append("</description><dc:date>").append(titlesAndDates[i + 1])
                    .append("</dc:date><dc:creator>Ann</dc:creator></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    @Test
    public void rssFeatureListsItemsRefreshesAndOpensDetail() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first load returns two items, and the next load gets a 500; that second load is
            // triggered by going back.
            server.enqueue(new MockResponse().setBody(rss("First", "2026-03-04", "Second", "2026-03-05")));
            server.enqueue(new MockResponse().setResponseCode(500));
            useConfig("{\"features\":[" + rssFeature(server, "MAIN") + "]}");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RssFeedFragment fragment = (RssFeedFragment) shown(activity);
            // Polls until the list reports both items, returning null until then.
            ListView list = Await.value(() -> fragment.getListView().getCount() == 2 ? fragment.getListView() : null);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("First", ((TextView) row.findViewById(R.id.feed_row_title)).getText().toString());
            // The d/M/yyyy output format drops leading zeros, so a day of 04 and a month of 03
            // appear as 4 and 3.
            assertEquals("4/3/2026", ((TextView) row.findViewById(R.id.feed_row_date)).getText().toString());
            assertEquals("Ann", ((TextView) row.findViewById(R.id.feed_row_author)).getText().toString());
            // The feature configures no subtitle tag, so the subtitle view is hidden.
            assertEquals(View.GONE, row.findViewById(R.id.feed_row_subtitle).getVisibility());

            // Clicking position 1 opens the detail for the second item, with its description as
            // the content.
            list.performItemClick(row, 1, 1);
            Fragment detail = shown(activity);
            assertEquals("Second", ((TextView) detail.requireView().findViewById(R.id.feed_item_title)).getText().toString());
            assertEquals("About Second", ((TextView) detail.requireView().findViewById(R.id.feed_item_content)).getText().toString());
            // Back shows the list again, which reloads; a failed load lists the fragment's downloads
            // (none for a plain feed).
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(fragment, shown(activity));
            // Await returns the row count only once _items is empty, so this confirms that the
            // failed reload cleared the items and left zero rows.
            assertEquals(Integer.valueOf(0), Await.value(() -> fragment._items.isEmpty() ? fragment.getListView().getCount() : null));
        }
    }
}
