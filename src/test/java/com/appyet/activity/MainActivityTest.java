/*
 * Checks that the drawer lists the seeded modules in order and that choosing an entry swaps the
 * content fragment, sets the title and closes the drawer.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.history.in.pics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.ui.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void drawerListsActiveModulesAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before any selection the content frame already holds the feed list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertEquals(7, menu.size());
        assertEquals("All", menu.getItem(0).getTitle().toString());
        assertEquals("News", menu.getItem(1).getTitle().toString());
        assertEquals("Forum", menu.getItem(5).getTitle().toString());
        assertEquals("Downloads", menu.getItem(6).getTitle().toString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening the drawer first is what lets the later check prove that a selection closes it.
        drawer.openDrawer(nav);
        activity.onNavigationItemSelected(menu.getItem(2));
        // Runs the queued fragment transaction and drawer close before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Podcasts", activity.getSupportActionBar().getTitle().toString());
        assertFalse(drawer.isDrawerOpen(nav));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // The entry at index 2, titled Podcasts, opens a Media list for module id 2.
        assertEquals("Media", shown.getArguments().getString("DisplayType"));
        assertEquals(2, shown.getArguments().getLong("ModuleId"));

        activity.onNavigationItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        // All opens the feed list with no arguments at all, not a module id.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).getArguments());
    }
}
