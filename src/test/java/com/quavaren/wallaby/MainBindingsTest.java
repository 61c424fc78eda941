/*
 * Checks the generated view bindings for both main layouts. Inflating each layout yields fields
 * for the expected views, and binding a view that lacks a required child throws a
 * NullPointerException whose message names the missing id. Inflation uses the application wrapped
 * in AppTheme.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quavaren.wallaby.databinding.ActivityMainBinding;
import com.quavaren.wallaby.databinding.ActivityMainFullMenuBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainBindingsTest {
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void bothMainLayoutsBind() {
        ActivityMainBinding main = ActivityMainBinding.inflate(LayoutInflater.from(context));
        // The leftDrawer field is the same view that is found under the drawer layout.
        assertSame(main.leftDrawer, main.drawerLayout.findViewById(R.id.left_drawer));
        assertEquals(R.id.main_fullscreen_content, main.mainFullscreenContent.getId());

        ActivityMainFullMenuBinding full = ActivityMainFullMenuBinding.inflate(LayoutInflater.from(context));
        // In the full-menu layout, the drawer layout is itself the root.
        assertSame(full.getRoot(), full.drawerLayout);
        assertEquals(R.id.toolbar, full.toolbar.getId());
    }

    @Test
    public void missingViewIsNamed() {
        // A bare LinearLayout has none of the required children, and the message names
        // drawer_layout.
        assertEquals("Missing required view with ID: com.quavaren.wallaby:id/drawer_layout",
                message(() -> ActivityMainBinding.bind(new LinearLayout(context))));
        // An empty DrawerLayout fails on appBarLayout2 instead.
        assertEquals("Missing required view with ID: com.quavaren.wallaby:id/appBarLayout2",
                message(() -> ActivityMainFullMenuBinding.bind(new DrawerLayout(context))));
    }

    /**
     * Returns the message of the thrown NullPointerException, or null if binding succeeds, so an
     * unexpected success fails the equality check.
     */
    static String message(Runnable bind) {
        try {
            bind.run();
            return null;
        } catch (NullPointerException e) {
            return e.getMessage();
        }
    }
}
