/*
 * Test helpers that start MainActivity under Robolectric and read the feed list shown in its main
 * content frame. Every accessor looks up the fragment, recycler and adapter again from the
 * activity, so a list replaced by start or open is found without holding old references. start and
 * open both end in waitForList, which polls until rows or the empty view appear. items and
 * position then read the adapter's list and skip its null entries.
 */
package app.feed.ui;

import static app.core.common.MainLooper.idle;
import static app.core.common.MainLooper.waitFor;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.history.in.pics.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.feed.ui.adapter.FeedItemAdapter;

/** Test helper: MainActivity's feed lists, their rows, and waits. */
class FeedScreens {
    static MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() can return before the list has loaded, so without this wait callers could see an
        // empty or missing adapter.
        waitForList(activity);
        return activity;
    }

    static void open(MainActivity activity, String type, long moduleId) throws InterruptedException {
        activity.openModule(type, moduleId, null, false, true);
        // idle commits the queued fragment transaction, so list() returns the newly opened
        // fragment before polling starts.
        idle();
        waitForList(activity);
    }

    static FeedArticleListFragment list(MainActivity activity) {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Waits until the shown list has loaded: rows, or the empty view. */
    static void waitForList(MainActivity activity) throws InterruptedException {
        // The count must be above 1 because the adapter's list begins with a null entry, so 1
        // would mean no real rows yet.
        waitFor(() -> list(activity).getView() != null && (adapter(activity) != null && adapter(activity).getItemCount() > 1
                || list(activity).getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE));
    }

    static RecyclerView recycler(MainActivity activity) {
        return list(activity).getView().findViewById(R.id.feeditem_recycler);
    }

    static FeedItemAdapter adapter(MainActivity activity) {
        return (FeedItemAdapter) recycler(activity).getAdapter();
    }

    static int spans(MainActivity activity) {
        // Assumes the recycler uses a GridLayoutManager; any other layout manager throws
        // ClassCastException here.
        return ((GridLayoutManager) recycler(activity).getLayoutManager()).getSpanCount();
    }

    /** The items shown, without the leading null and the ad slots. */
    static List<FeedItem> items(MainActivity activity) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        if (adapter(activity) != null) {
            // Skipping nulls drops the leading entry and the ad slots. With no adapter yet the
            // result is an empty list.
            for (FeedItem item : adapter(activity).getItems()) {
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Returns the raw adapter index, which counts the leading null and the ad slots, so it can be
     * used directly as a recycler position.
     */
    static int position(MainActivity activity, String title) {
        List<FeedItem> all = adapter(activity).getItems();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) != null && title.equals(all.get(i).getTitle())) {
                return i;
            }
        }
        // Titles must match exactly; with no matching row the test fails here and does not get -1.
        throw new AssertionError("no row " + title);
    }

}
