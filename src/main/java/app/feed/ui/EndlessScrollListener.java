/*
 * Turns scroll events into numbered page requests: onScrolled compares the last visible row with
 * the row count, and the loading flag blocks further requests until the count grows past
 * previousTotal.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled near its end, once per new page of rows. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** How many rows before the end the next page is asked for. */
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A grown count means the asked-for page arrived; once previousTotal holds a count, a page
        // that adds no rows leaves loading set until reset.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With 40 rows, a last visible row of 35 asks for the next page, since 35 + 5 >= 40.
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            page++;
            loading = true;
            onLoadMore(page);
        }
    }

    /** Starts over, for a list loaded anew. */
    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }
}
