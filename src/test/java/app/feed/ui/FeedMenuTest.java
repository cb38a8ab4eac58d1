/*
 * Tests the list's options menu on module 1, of type Feed, after a forced sync. It covers hiding
 * read items, sorting, the layout choice, mark all read, delete all, delete read and unsubscribe.
 * choose calls the list fragment's onOptionsItemSelected with a RoboMenuItem and idles. The test
 * then answers the dialog that appears and waits until the database or the list shows the result.
 * The counts come from 72 synced items: 70 in module 1 and 2 in module 2.
 */
package app.feed.ui;

import app.core.common.MainLooper;
import static app.feed.ui.FeedScreens.items;
import static app.feed.ui.FeedScreens.list;
import static app.feed.ui.FeedScreens.open;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.history.in.pics.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.feed.net.FeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FeedMenuTest {
    @Rule
    public final FeedServer server = new FeedServer();
    private MainActivity activity;

    @Before
    public void openNews() throws Exception {
        server.syncAll(true);
        activity = FeedScreens.start(new Intent());
        open(activity, "Feed", 1);
    }

    private void choose(int menuItem) {
        list(activity).onOptionsItemSelected(new RoboMenuItem(menuItem));
        MainLooper.idle();
    }

    private static void clickConfirm() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // These confirm dialogs are found by the alert library's own confirm_button id rather than
        // by AlertDialog buttons.
        alert.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    private int unread() {
        // Counts unread items across all modules with a raw where clause, capped at 1000.
        return server.app.database.getFeedItemsWhere("IsRead = 0", null, 1000, 0).size();
    }

    @Test
    public void hideReadThenShowRead() throws Exception {
        // Marks module 1's first five items read so that hiding read items changes the top row.
        server.app.database.markRead(server.app.database.getModuleFeedItems(1, 5, 0));
        choose(R.id.menu_hide_read);
        // The reload keeps as many rows as were shown (56 with the slots).
        waitFor(() -> !items(activity).get(0).getTitle().equals("The first photograph of a city street (1900)"));
        for (FeedItem item : items(activity)) {
            assertFalse(item.getIsRead());
        }
        choose(R.id.menu_show_read);
        waitFor(() -> items(activity).get(0).getTitle().equals("The first photograph of a city street (1900)"));
    }

    @Test
    public void theSortDialogReordersTheList() throws Exception {
        choose(R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second sort option. The wait also checks that an adapter exists, because the
        // list is rebuilt after the choice.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> FeedScreens.adapter(activity) != null && items(activity).size() == 50 && items(activity).get(0).getTitle().equals("The harbour is rebuilt (1959)"));
        // The choice is saved as preference value 1, the same as the clicked index.
        assertEquals(1, server.app.preferences.getArticleSortOrder());
    }

    @Test
    public void theLayoutPickerStoresTheChosenLayout() throws Exception {
        choose(R.id.menu_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 4 stores TILE, which gives 2 columns on this screen.
        dialog.getListView().performItemClick(null, 4, 4);
        MainLooper.idle();
        assertEquals("TILE", server.app.database.getModule(1).getLayout());
        assertEquals(2, FeedScreens.spans(activity));
    }

    @Test
    public void markAllReadAsksFirstWhenThePreferenceSaysSo() throws Exception {
        choose(R.id.menu_mark_all_read);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming marks module 1's 70 items read, which leaves module 2's 2 unread.
        waitFor(() -> unread() == 2);

        open(activity, "FeedQuery", 4);
        server.app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        server.app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        choose(R.id.menu_mark_all_read);
        // With the confirmation turned off the action runs at once. 62 unread are left, 72 minus
        // the 10 items the FeedQuery list shows.
        waitFor(() -> unread() == 62);

        // The All list has no module: the items it shows are marked.
        activity = FeedScreens.start(new Intent());
        server.app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        choose(R.id.menu_mark_all_read);
        // 22 unread are left: 72 minus the 50 the All list shows.
        waitFor(() -> unread() == 22);
    }

    @Test
    public void deleteAllKeepsStarredItemsAndFeedsThatForbidDeletionAndUndoBringsThemBack() throws Exception {
        FeedItem starred = items(activity).get(0);
        server.app.database.setStarred(starred.getFeedItemId(), true);
        choose(R.id.menu_delete_all);
        clickConfirm();
        // 6 items stay: the starred one and those of feed 2, which forbids deletion.
        waitFor(() -> items(activity).size() == 6);
        for (FeedItem item : items(activity)) {
            assertTrue(item.getIsStar() || item.getFeed().getFeedId() == 2);
        }
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo brings back the full first page of 50 items.
        waitFor(() -> items(activity).size() == 50);
    }

    @Test
    public void deleteAllReadLeavesUnreadItems() throws Exception {
        server.app.database.markRead(server.app.database.getModuleFeedItems(1, 3, 0));
        choose(R.id.menu_deleteallread);
        clickConfirm();
        // The newest three: an RSS, an Atom and an RDF item; the Atom feed's may not be deleted.
        waitFor(() -> server.app.database.getModuleFeedItems(1, 100, 0).size() == 68);
    }

    @Test
    public void unsubscribeMakesTheModuleInactiveAndGoesBack() throws Exception {
        open(activity, "Media", 2);
        // Opening Feed over Media gives unsubscribe an earlier screen to go back to.
        activity.openModule("Feed", 1, null, true, true);
        MainLooper.idle();
        FeedScreens.waitForList(activity);
        choose(R.id.menu_unsubscribe);
        clickConfirm();
        waitFor(() -> !server.app.database.getModule(1).isActive());
        // Going back lands on Media with its 2 items, and module 1 no longer has any items.
        waitFor(() -> items(activity).size() == 2);
        assertEquals(0, server.app.database.getModuleFeedItems(1, 100, 0).size());
    }
}
