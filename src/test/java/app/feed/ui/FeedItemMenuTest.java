/*
 * Tests the per-item actions of the feed list: the bottom-sheet menu shown on a long press, the
 * platform context menu, and how each choice lands in the database. Every test starts from a
 * forced full sync and a fresh MainActivity, opens a module by type and id through FeedScreens,
 * and finds rows by title. Menu entries are read and clicked as TextViews inside the latest
 * dialog's bottom sheet. Results are checked by reading the item back with stored inside waitFor,
 * since the actions finish on background tasks.
 */
package app.feed.ui;

import app.core.common.MainLooper;
import static app.feed.ui.FeedScreens.adapter;
import static app.feed.ui.FeedScreens.items;
import static app.feed.ui.FeedScreens.list;
import static app.feed.ui.FeedScreens.open;
import static app.feed.ui.FeedScreens.position;
import static app.feed.ui.FeedScreens.recycler;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.material.navigation.NavigationView;
import com.google.android.exoplayer2.offline.Download;
import com.history.in.pics.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.dialog.BottomSheetMenuView;
import app.feed.net.FeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FeedItemMenuTest {
    @Rule
    public final FeedServer server = new FeedServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.syncAll(true);
        activity = FeedScreens.start(new Intent());
    }

    /**
     * Takes the item from the adapter's own list, so a later contains check compares the object
     * the list holds.
     */
    private FeedItem item(String title) {
        return adapter(activity).getItems().get(position(activity, title));
    }

    /** Long-presses the row and returns the entries of the menu it shows. */
    private List<String> longPress(String title) {
        // Scrolls and idles first so the row is laid out, because findViewByPosition returns null
        // for rows that are not attached.
        recycler(activity).scrollToPosition(position(activity, title));
        MainLooper.idle();
        recycler(activity).getLayoutManager().findViewByPosition(position(activity, title)).performLongClick();
        List<String> entries = new ArrayList<String>();
        // Each child of the menu view is read as one TextView entry, and the order read here is
        // the order the tests assert.
        for (int i = 0; i < menu().getChildCount(); i++) {
            entries.add(((TextView) menu().getChildAt(i)).getText().toString());
        }
        return entries;
    }

    /**
     * Looks up the latest dialog on every call, so after a long press that opens a new sheet it
     * finds the new one.
     */
    private static BottomSheetMenuView menu() {
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        return (BottomSheetMenuView) sheet.getChildAt(0);
    }

    /**
     * choose matches the entry text exactly, clicks it and then idles the looper.
     */
    private void choose(String entry) {
        for (int i = 0; i < menu().getChildCount(); i++) {
            if (((TextView) menu().getChildAt(i)).getText().toString().equals(entry)) {
                menu().getChildAt(i).performClick();
                MainLooper.idle();
                return;
            }
        }
        // Reached only when no entry text matches exactly, which turns a missing option into a
        // test failure.
        throw new AssertionError("no entry " + entry);
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item back through the database, so flags written by the action are seen there
        // rather than on the adapter's object.
        return server.app.database.reloadFeedItems(Arrays.asList(item)).get(0);
    }

    @Test
    public void theItemMenuStarsReadsAndDeletesWithUndo() throws Exception {
        open(activity, "Feed", 1);
        String title = "The first photograph of a city street (1900)";
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Delete"), longPress(title));
        FeedItem item = item(title);
        choose("Star / unstar");
        // waitFor is needed because the toggle is written in the background; a plain assert right
        // after choose could run too early.
        waitFor(() -> stored(item).getIsStar());
        longPress(title);
        choose("Read / unread");
        waitFor(() -> stored(item).getIsRead());

        longPress(title);
        choose("Delete");
        // Delete must both drop the row from the list and flag the stored item deleted. The
        // snackbar's action then clears that flag again.
        waitFor(() -> !items(activity).contains(item) && stored(item).getIsDeleted());
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> !stored(item).getIsDeleted());
    }

    @Test
    public void feedsThatForbidDeletionOfferNoDelete() throws Exception {
        open(activity, "Feed", 1);
        assertFalse(longPress("Letters from the front, 1916").contains("Delete"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the platform context menu by hand at the row's position, to check the same rule
        // on that path: the delete item exists but is hidden.
        list(activity).onCreateContextMenu(menu, recycler(activity), new AdapterView.AdapterContextMenuInfo(null, position(activity, "Letters from the front, 1916"), 0));
        assertFalse(menu.findItem(R.id.feeditem_context_menu_delete).isVisible());

        // Turning the app-wide setting off hides Delete even for an item whose feed allows it.
        server.app.metadata.MetadataSetting.IsAllowDelete = false;
        assertFalse(longPress("The first photograph of a city street (1900)").contains("Delete"));
    }

    @Test
    public void aGroupsItemGoesToItsChannel() throws Exception {
        open(activity, "FeedGroup", 3);
        longPress("A bridge opens to traffic (1901)");
        choose("Go to channel");
        MainLooper.waitFor(() -> "News".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        // Module 1 holds 70 items: the 72 synced items minus module 2's 2.
        assertEquals(70, server.app.database.getModuleFeedItems(1, 100, 0).size());
    }

    @Test
    public void anEnclosureIsPlayedDownloadedShownAndItsDownloadDeleted() throws Exception {
        // Must run before Download is chosen, so the download manager sees a validated network
        // when the download is requested.
        server.allowDownloads();
        open(activity, "Media", 2);
        String episode = "Episode 1: The harbour";
        // Items in Media add Played and Download entries to the three shared ones.
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Download"), longPress(episode));
        FeedItem item = item(episode);
        choose("Played / not played");
        // Marking an episode played stores position 2, the enclosure duration parsed from
        // podcast.rss, and marks it read.
        waitFor(() -> Integer.valueOf(2).equals(stored(item).getEnclosureCurrentPosition()) && stored(item).getIsRead());

        longPress(episode);
        choose("Download");
        // DownloadState is read on the adapter's object, so here it is the in-memory item that
        // must change.
        waitFor(() -> item.DownloadState == Download.STATE_COMPLETED);
        TextView state = recycler(activity).getLayoutManager().findViewByPosition(position(activity, episode)).findViewById(R.id.feeditem_download);
        waitFor(() -> "Downloaded".contentEquals(state.getText()));

        // The drawer's Downloads lists it, and its item menu deletes the download.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Picks the drawer entry by index 6, so a change in the drawer menu's order would break
        // this step.
        activity.onNavigationItemSelected(nav.getMenu().getItem(6));
        MainLooper.idle();
        // The Downloads list loads in the background after navigating, so the test waits for it
        // before reading items.
        FeedScreens.waitForList(activity);
        assertEquals(episode, items(activity).get(0).getTitle());
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Delete download"), longPress(episode));
        choose("Delete download");
        waitFor(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().isEmpty());

        // Media is reopened before the setting is switched off, and the long press that follows
        // builds its menu under the new value.
        open(activity, "Media", 2);
        server.app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertFalse(longPress(episode).contains("Download"));
    }

    @Test
    public void theContextMenuTogglesTheStar() throws Exception {
        FeedItem first = items(activity).get(0);
        // Calls onContextItemSelected directly with a menu item whose info points at adapter
        // position 1, the first real item after the slot at 0.
        list(activity).onContextItemSelected(new RoboMenuItem(R.id.feeditem_context_menu_toggle_star) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        });
        waitFor(() -> stored(first).getIsStar());
    }
}
