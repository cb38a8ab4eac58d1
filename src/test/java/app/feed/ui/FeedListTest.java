/*
 * Drives the feed list screen end to end with items synced from FeedServer. It covers counts per
 * module type, the preview of a feed URL, grid spans per layout and screen width, ad slot
 * placement across pages, paging, pull to refresh, search with suggestions, item taps and hiding
 * the toolbar on drag. Screens are started and read through FeedScreens. There, items leaves out
 * the null slots that the adapter's list carries, as the counts 56 and 50 show. Background loads
 * are awaited with waitFor or waitForList, while plain layout changes need only MainLooper.idle.
 */
package app.feed.ui;

import app.core.common.MainLooper;
import static app.feed.ui.FeedScreens.adapter;
import static app.feed.ui.FeedScreens.items;
import static app.feed.ui.FeedScreens.list;
import static app.feed.ui.FeedScreens.open;
import static app.feed.ui.FeedScreens.recycler;
import static app.feed.ui.FeedScreens.spans;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.history.in.pics.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.feed.net.FeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FeedListTest {
    @Rule
    public final FeedServer server = new FeedServer();

    @Test
    public void eachDisplayTypeListsItsItemsAndNoItemsShowTheEmptyView() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        // The first page holds 50 items even though 72 are stored; more are loaded on scrolling.
        assertEquals(50, items(activity).size());
        open(activity, "Feed", 1);
        assertEquals(50, items(activity).size());
        open(activity, "Media", 2);
        // Media is module 2, whose sync stored exactly 2 items.
        assertEquals(2, items(activity).size());
        open(activity, "FeedGroup", 3);
        assertEquals(50, items(activity).size());
        open(activity, "FeedQuery", 4);
        assertEquals(10, items(activity).size());
        open(activity, "Download", 6);
        // The Download module has nothing to list because no download exists, so its empty view
        // shows.
        assertEquals(View.VISIBLE, list(activity).getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aFeedLinkOpensItsPreview() throws Exception {
        // A VIEW intent for a feed URL previews the feed without storing it. Its items have id 0,
        // and the bar shows the URL's host.
        MainActivity activity = FeedScreens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("photos.rdf"))));
        List<FeedItem> items = items(activity);
        assertEquals(5, items.size());
        assertEquals("A photo of the old market", items.get(0).getTitle());
        assertEquals(Long.valueOf(0), items.get(0).getFeedItemId());
        assertEquals("127.0.0.1", activity.getSupportActionBar().getTitle().toString());

        // A page that is no feed shows the empty view.
        MainActivity missing = FeedScreens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("missing.rss"))));
        assertEquals(View.VISIBLE, list(missing).getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void layoutsSetTheColumnsAndSpansAndAdSlotsSpanTheRow() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        assertEquals(1, spans(activity));
        open(activity, "FeedGroup", 3);
        assertEquals(3, spans(activity));
        GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) recycler(activity).getLayoutManager()).getSpanSizeLookup();
        // In FeedGroup, position 0 and the slots fill the whole row of 3 spans, while an item
        // takes 1.
        assertEquals(3, lookup.getSpanSize(0));
        assertEquals(1, lookup.getSpanSize(1));
        List<FeedItem> all = adapter(activity).getItems();
        // indexOf searches from index 1 and then adds 1 back, giving the adapter position of the
        // next slot; with slots at 0, 2 and 13 that is 2.
        assertEquals(3, lookup.getSpanSize(all.subList(1, all.size()).indexOf(null) + 1));
        open(activity, "FeedQuery", 4);
        assertEquals(2, spans(activity));

        // Choosing a layout changes the span count right away.
        list(activity).onLayoutSelected("CARD_MAGAZINE_X3");
        assertEquals(3, spans(activity));
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void aWideScreenTakesTwoColumns() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        // At 1000dp width the default layout uses 2 columns and FeedGroup 6, twice the phone's 1
        // and 3.
        assertEquals(2, spans(activity));
        open(activity, "FeedGroup", 3);
        assertEquals(6, spans(activity));
    }

    @Test
    public void adSlotsComeEveryTenItemsOnTheFirstAndTheNextPage() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        List<FeedItem> all = adapter(activity).getItems();
        // 56 is 50 items plus 6 slots, at 0 and 2 and then every 11th position: 13, 24, 35 and 46.
        // The last 9 items follow the slot at 46.
        assertEquals(56, all.size());
        assertNull(all.get(0));
        assertNull(all.get(2));
        assertNull(all.get(13));
        assertNull(all.get(46));

        // Scrolling to the last row and then by a large pixel offset makes the list fetch the next
        // page; the wait is for all 72 items.
        recycler(activity).scrollToPosition(all.size() - 1);
        recycler(activity).scrollBy(0, 20000);
        waitFor(() -> items(activity).size() == 72);
        all = adapter(activity).getItems();
        int sinceSlot = 0;
        // From index 3 on, every slot must follow exactly 10 items, including across the join
        // between pages. The slots at 0 and 2 and any items after the last slot are not counted.
        for (int i = 3; i < all.size(); i++) {
            if (all.get(i) == null) {
                assertEquals("items before the slot at " + i, 10, sinceSlot);
                sinceSlot = 0;
            } else {
                sinceSlot++;
            }
        }
    }

    @Test
    public void afterALayoutChangeTheNextPageFollowsOnWithoutAGap() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        open(activity, "Feed", 1);
        // The layout is changed before paging, and the wait ends only when all 70 of module 1's
        // items are in the list.
        list(activity).onLayoutSelected("CARD_FLAT");
        recycler(activity).scrollToPosition(adapter(activity).getItemCount() - 1);
        recycler(activity).scrollBy(0, 20000);
        waitFor(() -> items(activity).size() == 70);
    }

    @Test
    public void pullingToRefreshSyncsAndTheBroadcastReloadsTheList() throws Exception {
        MainActivity activity = FeedScreens.start(new Intent());
        // No sync has run yet, so the list starts empty. onRefresh alone must start the sync, and
        // the resulting broadcast must reload the list.
        assertEquals(0, items(activity).size());
        list(activity).onRefresh();
        waitFor(() -> items(activity).size() == 50);
        // The sync stored all 72 items, while the list's first page shows 50.
        assertEquals(72, server.app.database.getAllFeedItems(100, 0).size());
    }

    @Test
    public void aSearchListsMatchesAndIsOfferedAgainAsASuggestion() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        // Submitting a query replaces the list with its 6 matches and puts the query in the bar's
        // title.
        list(activity).onQueryTextSubmit("lighthouse");
        MainLooper.idle();
        FeedScreens.waitForList(activity);
        assertEquals(6, items(activity).size());
        assertEquals("lighthouse", activity.getSupportActionBar().getTitle().toString());

        Uri suggestions = Uri.parse("content://com.history.in.pics.suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Asks the suggestion provider for the prefix light; the query submitted above must come
        // back as the first suggestion.
        try (Cursor cursor = activity.getContentResolver().query(suggestions, null, " ?", new String[]{"light"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("lighthouse", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }

    @Test
    public void tappingAnItemOpensItsPage() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        shadowOf(server.app).clearNextStartedActivities();
        // Position 1 is the first real item after the slot at 0, so its link is that of
        // items(...).get(0).
        View row = recycler(activity).getLayoutManager().findViewByPosition(1);
        row.performClick();
        Intent page = shadowOf(server.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(items(activity).get(0).getLink(), page.getDataString());
    }

    @Test
    public void draggingUpHidesTheBarsAndDraggingDownShowsThem() throws Exception {
        server.syncAll(true);
        MainActivity activity = FeedScreens.start(new Intent());
        // The first drag moves the finger up from y 600 to 100, which must hide the bars; the
        // second moves down from 300 to 500, which must show them.
        drag(recycler(activity), 600, 100);
        assertFalse(activity.isToolbarShown());
        drag(recycler(activity), 300, 500);
        assertTrue(activity.isToolbarShown());
    }

    /** A finger lands on a row and moves from fromY to toY. */
    private static void drag(View view, float fromY, float toY) {
        // All events share the down time. Each of the ten moves comes 10 ms later and covers a
        // tenth of the distance, e.g. 600 to 100 in steps of -50 px.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // The UP at 110 ms ends the gesture after the last move at 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 100, toY, 0));
        MainLooper.idle();
    }
}
