/*
 * Displays feed items read from the app database (or, in preview mode, parsed from a remote feed)
 * in a RecyclerView whose grid, list or card arrangement follows the current module's layout
 * string. RefreshTask rebuilds the module and feed lookup tables, loads a page of items for the
 * display type taken from the fragment arguments, inserts null ad slots and a leading null header,
 * and hands the list to applyLayout, which creates the adapter and GridLayoutManager. The
 * EndlessScrollListener then appends further 50-row pages through LoadMoreTask. Per-item actions
 * from the bottom-sheet or context menu run as BaseAsyncTask subclasses that write to the database
 * and refresh single rows, and showRefreshing and stopRefreshing share a counter that drives the
 * swipe spinner. Between onResume and onPause, a broadcast receiver and a bottom-sheet callback
 * reload the list, and a one-second loop re-binds visible rows whose download or playback state
 * changed.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.history.in.pics.R;

import app.core.common.BaseAsyncTask;
import app.core.common.ThemeUtils;
import app.core.common.TitleFormatter;
import app.feed.core.type.DisplayType;
import app.feed.core.type.ScreenType;
import app.feed.dialog.BottomSheetMenuView;
import app.feed.dialog.DialogCallbacks;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.helper.LocaleHelper;
import app.feed.model.FeedGroupData;
import app.feed.net.parser.AtomParser;
import app.feed.net.parser.FeedResult;
import app.feed.net.parser.RdfParser;
import app.feed.net.parser.RssParser;
import app.feed.receiver.BroadcastCallback;
import app.feed.receiver.UpdateBroadcastReceiver;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedArticleListFragment extends Fragment implements BroadcastCallback, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, DialogCallbacks, LayoutPickerDialog.OnLayoutSelectedListener {
    private static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Main-thread handler, bound to the looper of the thread that creates the fragment. Only
     * onRefresh uses it, to clear the swipe spinner one second after a pull.
     */
    private final Handler handler = new Handler();
    private AppBarLayout appBarLayout;
    private ApplicationContext appContext;
    private MainActivity mainActivity;
    private FeedItemAdapter adapter;
    private OnFeedItemSelectedListener listener;
    private EndlessScrollListener scrollListener;
    private ObservableRecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Taken from the ModuleId argument and left null when that key is absent. Each RefreshTask run
     * resolves it against modulesById into module, and onPrepareOptionsMenu offers the layout
     * entry only when it is set.
     */
    private Long moduleId = null;
    /**
     * Feed item id to bring back into view after a configuration change. onConfigurationChanged
     * records it, and scrollToFeedItem clears it in its finally block, so it is consumed at most
     * once.
     */
    private Long scrollToFeedItemId;
    private TabLayout tabLayout;
    private RelativeLayout tabFrame;
    private MenuItem searchMenuItem = null;
    /**
     * pauseOnScroll and pauseOnFling are written under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING in onSaveInstanceState and read back in onActivityCreated, with
     * defaults of false and true.
     */
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Count of tasks that asked for the spinner. showRefreshing increments it and shows the
     * spinner only if it is still positive 500 ms later. stopRefreshing sets it straight back to
     * zero instead of decrementing, so the first task to finish ends the spinner for all of them.
     */
    private int pendingRefreshes = 0;
    /**
     * Holds -1 until onActivityCreated stores the current Configuration orientation.
     * onConfigurationChanged and onResume compare against it to decide whether to rebuild the
     * layout manager, and getToolbarOffset uses it to pick the landscape or portrait offset.
     */
    private int orientation = -1;
    /**
     * The page-loading task in use. onLoadMore starts a new one only when this is null, pending or
     * finished, so at most one page load runs at a time.
     */
    private LoadMoreTask loadMoreTask = null;
    /**
     * Read from the HideTabStrip argument, and true when that key is absent. When it is true,
     * onActivityCreated hides the activity's tab strip.
     */
    private boolean hideTabStrip = true;
    private DisplayType displayType;
    private SearchView searchView;
    private String searchTerm;
    private String previewLink;
    private String previewTitle;
    private List<String> previewImages;
    /**
     * Loaded item count. RefreshTask stores the list size before ad slots and the header are
     * added, and LoadMoreTask stores the adapter count after appending.
     */
    private int itemCount;
    /**
     * Paging state shared by RefreshTask, LoadMoreTask, setupScrollListener and openItem. A page
     * request reads 50 rows at offset pageSize + (pageIndex - 1) * 50. With pageSize 120, the
     * first LoadMoreTask (pageIndex 1) reads rows 120 to 169 and the second reads rows 170 to 219.
     */
    private int pageIndex = 0;
    private long pageSize;
    /**
     * Starts as true, but onCreate sets it to false. LoadMoreTask sets it when a page comes back
     * empty or shorter than 50, and after that no further page query runs until RefreshTask resets
     * it.
     */
    private boolean endReached = true;
    /**
     * Each of these fields holds the single instance of its task. refreshList and updateItemStates
     * start a new task only when the field is null or the task has finished.
     */
    private SyncItemStatesTask syncStatusTask;
    private RefreshTask refreshTask;
    /**
     * Pixel value fixed at 0 dp in onCreate. applyLayout and insertAdSlots both add spacingPx * 2
     * + 20 to their 640 and 960 dp width thresholds, so with 0 the thresholds are 660 and 980 dp.
     */
    private int spacingPx;
    /**
     * The module being shown, looked up again by moduleId on each RefreshTask run. In preview mode
     * RefreshTask replaces it with a new Module, and applyLayout writes the default layout into it
     * when its layout is empty.
     */
    private com.appyet.data.Module module;
    /**
     * Id lookup tables that RefreshTask fills in the background and passes to each new
     * FeedItemAdapter. feedsById is also published as appContext.feedCache.feedsById. Hashtable
     * methods are synchronized; the tables are written on the task's background thread and read by
     * the adapter on the UI thread.
     */
    private Hashtable<Long, Feed> feedsById;
    private Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Set in onPause. The next onResume sees it, runs updateItemStates to pick up changes made
     * while the fragment was hidden, then clears it. onActivityCreated clears it too, so the first
     * resume does not resync.
     */
    private boolean paused = false;
    /**
     * Saved GridLayoutManager state, filled by onPause, onSaveInstanceState, onViewStateRestored
     * and orientation changes. applyLayout restores it into the next layout manager it creates and
     * then sets it back to null, so it is applied only once.
     */
    private Parcelable listState;
    private TextView searchBarView;
    /**
     * Runs refreshVisibleItemsRunnable. onPause removes every callback and message on it, which
     * stops the polling loop.
     */
    private Handler delayHandler = new Handler();
    /**
     * Created anew by each registerUpdateReceiver call in onResume and unregistered in onPause.
     * Its broadcasts arrive through onBroadcast.
     */
    private UpdateBroadcastReceiver receiver;
    /**
     * Polling step. refreshVisibleItems re-posts this runnable on delayHandler one second after
     * each run, so a single post in onResume keeps the loop going until onPause removes it or the
     * view is gone.
     */
    private final Runnable refreshVisibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };
    /**
     * Reloads the list whenever the activity's bottom sheet is hidden or collapsed. onResume adds
     * it to the sheet's behavior and onPause removes it, so it fires only while this fragment is
     * resumed.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            // A failure in the reload is logged here instead of propagating into the bottom sheet
            // behavior.
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshList();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshList();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {

        }
    };


    /**
     * Asks for confirmation, then starts a DeleteAllTask with no item list, which makes the task
     * gather the items itself for the current display type. onlyRead is true for the
     * delete-all-read menu entry and limits the task to items already read. An exception while
     * building the dialog is logged and no dialog appears.
     */
    public void showDeleteAllDialog(final boolean onlyRead) {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            // toUpperCase without a Locale upper-cases the button labels using the device's
            // default locale.
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // deleteLocally is true here. That task's undo snackbar later reruns it on the
                    // same collected list with false.
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sDialog.dismiss();
                }
            });
            alert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            alert.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Hands the module, moduleId and this fragment to the layout picker through public fields
     * before showing it. The chosen layout comes back through onLayoutSelected, and the dismiss
     * listener does nothing.
     */
    private void showLayoutDialog() {
        LayoutPickerDialog layoutDialog = LayoutPickerDialog.newInstance();
        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;
        layoutDialog.listener = this;
        layoutDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * After confirmation, UnsubscribeTask deactivates the module in the database, runs the
     * database clean-up and pops this fragment off the back stack. Cancel only dismisses the
     * dialog.
     */
    public void showUnsubscribeDialog() {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            alert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            alert.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Polled once a second while resumed. For each row between the first and last visible
     * positions, it compares the item's cached download state and percentage with the ExoPlayer
     * download tracker, and its playing flags with appContext.playingFeedItemId and playState. It
     * calls notifyItemChanged, with the item as payload, only for rows that differ, so unchanged
     * rows are not rebound.
     */
    private void refreshVisibleItems() {
        try {
            // A null tracker only skips the download comparison below; the playback checks still
            // run.
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This return leaves the try block before the postDelayed at the end. While the
            // recycler has no layout manager, the polling loop therefore stops until onResume
            // posts it again.
            if (layoutManager == null) {
                return;
            }

            int from = layoutManager.findFirstVisibleItemPosition();
            int until = layoutManager.findLastVisibleItemPosition();
            for (int i = from; i <= until; i++) {
                FeedItem feedItem = adapter.getItem(i);
                // Null entries are the list header and ad slots. Items with no id or a negative id
                // are skipped as well.
                if (feedItem == null) {
                    continue;
                }

                if (feedItem.getFeedItemId() == null) {
                    continue;
                }

                if (feedItem.getFeedItemId() < 0) {
                    continue;
                }

                // Only items with an enclosure have download state. The tracker is keyed by the
                // media URL, the same key that downloadItem and showItemMenu use.
                if (feedItem.getEnclosureLink() != null) {
                    if (downloadTracker != null) {
                        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
                        if (download != null) {
                            // The row is rebound only when the state or the percentage has moved.
                            // For example, going from 40% to 41% while downloading causes one
                            // notify on that polling tick.
                            if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, feedItem);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }

                // The row's isPlaying flag disagrees with the app-wide playing id: the item either
                // became the playing item or stopped being it. The flag itself is not changed
                // here.
                if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // For the row that is still playing, a change of appContext.playState also needs a
                // rebind.
                if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    if (feedItem.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Rescheduling only while the fragment has a view ends the loop once the view is
        // destroyed. This check also runs after a caught exception, so one failing row does not
        // stop polling.
        if(getView()!=null){
            delayHandler.postDelayed(refreshVisibleItemsRunnable, 1000);
        }
    }

    /**
     * Attaches one EndlessScrollListener bound to the current GridLayoutManager. Its onLoadMore
     * ignores the page number it receives and starts a LoadMoreTask, which tracks its own position
     * in pageIndex. The layout manager must already be set, or no new listener is created.
     */
    private void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A RUNNING task makes this a no-op, so repeated scroll callbacks near the
                        // end of the list do not start overlapping page loads.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseAsyncTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseAsyncTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Only when an existing listener is replaced is pageSize recomputed. It becomes
                // the count of items shown (without the leading null and the ad slots) when that
                // exceeds 50, otherwise 50, and LoadMoreTask starts reading at that offset.
                int shown = 0;
                // For a list holding the header, 80 items and 8 ad slots, shown ends at 80.
                // pageSize becomes 80, and the next LoadMoreTask (pageIndex becomes 1) reads 50
                // rows from offset 80. With 30 items, pageSize stays 50.
                for (FeedItem item : adapter != null ? adapter.getItems() : new ArrayList<FeedItem>()) {
                    shown += item != null ? 1 : 0;
                }
                pageIndex = 0;
                if (shown > 50) {
                    pageSize = shown;
                } else {
                    pageSize = 50;
                }
            }
        }

        // Clearing every scroll listener first means repeated layout rebuilds leave exactly one
        // EndlessScrollListener attached instead of stacking them.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes decorations one at a time from index 0 until the count reaches zero. applyLayout
     * calls it after swapping layout managers and adds none back.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks item layouts and span counts from module.getLayout() and the window width.
     * resetAdapter builds a new FeedItemAdapter over feedItems but does not attach it; callers do
     * that. A new GridLayoutManager is made only when the recycler has none or recreate is true,
     * and keepPosition then scrolls to scrollToFeedItemId. With resetAdapter false and a layout
     * manager in place, only the background colour changes.
     */
    private void applyLayout(boolean resetAdapter, List<FeedItem> feedItems, boolean keepPosition, boolean recreate) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Window width in dp. For example, 1080 px at density 2.625 gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        int columns = 1;

        if (activity != null) {
            // Both thresholds yield 2, so columns is 1 or 2. With spacingPx 0, a 411 dp phone gets
            // 1 column and an 800 dp tablet gets 2.
            if (dpWidth >= (640 + ((spacingPx * 2) + 20))) {
                columns = 2;
            }
            if (dpWidth >= (960 + ((spacingPx * 2) + 20))) {
                columns = 2;
            }
        }

        // Span count for the layout manager. The layout branches below may multiply it, and the
        // adapter receives this value plus one.
        int layoutManagerColumns = columns;

        if (module != null) {
            // An empty layout string is replaced by the default-layout preference and written into
            // the module object, so the code below and insertAdSlots see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid-style layouts use three spans per column, or two for TILE. A two-column tablet
            // therefore gets 6 spans for GRID and 4 for TILE, and each regular item takes one
            // span.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                layoutManagerColumns = columns * 3;

                int gridLayout = R.layout.feeditem_grid_item_classic_simple;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    gridLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                }

                if (module.getLayout().equals("TILE")) {
                    gridLayout = R.layout.feeditem_tile_item_classic_simple;
                    layoutManagerColumns = columns * 2;
                }

                // With resetAdapter false, the existing adapter and its item layout are kept even
                // if the layout string changed; onLayoutSelected passes true so that the new
                // layout takes effect.
                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, gridLayout, -1, DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdHelper(), layoutManagerColumns + 1);
                    adapter.setHasStableIds(false);
                }

                // The span lookup reads the adapter field at call time. It keeps working if a
                // later call replaces the adapter without recreating the layout manager.
                if (recyclerView.getLayoutManager() == null || recreate) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);
                    final int fullSpan = layoutManagerColumns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // With no adapter yet, every position counts as a single-span cell.
                            if (adapter == null) {
                                return 1;
                            }
                            int type = adapter.getItemViewType(position);
                            // Special view types span the whole row.
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Restoring the state before setLayoutManager lets the new manager open at the
                    // saved scroll position. Clearing listState keeps a later rebuild from
                    // restoring stale state.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    // The order matters: setupScrollListener binds the new listener to
                    // recyclerView.getLayoutManager(), so the manager must be set first.
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (keepPosition) {
                        // Passing the span count scrolls one row above the remembered item. For
                        // example, an item at position 30 in a 3-span grid scrolls to position 27.
                        scrollToFeedItem(layoutManagerColumns);
                    }
                }
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // List layouts use the card background in the light theme; every other branch uses
                // the main background.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (resetAdapter) {
                    // LIST_RICH swaps in the extended rich row. Both list variants pass the same
                    // three-thumbnail layout as the second layout argument.
                    int listLayout = R.layout.feeditem_list_item_classic_rich;

                    if (module.getLayout().equals("LIST_RICH")) {
                        listLayout = R.layout.feeditem_list_item_classic_rich_ex;
                    }
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, listLayout, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdHelper(), layoutManagerColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || recreate) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);

                    final int fullSpan = layoutManagerColumns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (keepPosition) {
                        // The list branch scrolls straight to the remembered item's position.
                        scrollToFeedItem(0);
                    }
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int listLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                int listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_light;

                if (module.getLayout().contains("FLAT")) {
                    listLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        listLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutManagerColumns = layoutManagerColumns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        listLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutManagerColumns = layoutManagerColumns * 3;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        listLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutManagerColumns = layoutManagerColumns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        listLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        listLayout3thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutManagerColumns = layoutManagerColumns * 3;
                    }
                }

                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, listLayout, listLayout3thumb, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(), layoutManagerColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || recreate) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);
                    final int fullSpan = layoutManagerColumns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (keepPosition) {
                        // This branch and the remaining ones scroll to one position before the
                        // remembered item.
                        scrollToFeedItem(1);
                    }
                }
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(), layoutManagerColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || recreate) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);
                    final int fullSpan = layoutManagerColumns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (keepPosition) {
                        scrollToFeedItem(1);
                    }
                }
            } else {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdHelper(), layoutManagerColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || recreate) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);
                    final int fullSpan = layoutManagerColumns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (keepPosition) {
                        scrollToFeedItem(1);
                    }
                }
            }
        } else {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if (resetAdapter) {
                adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdHelper(), layoutManagerColumns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || recreate) {
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, layoutManagerColumns);
                final int fullSpan = layoutManagerColumns;
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int type = adapter.getItemViewType(position);
                        switch (type) {
                            case -2:
                            case -1:
                            case 0:
                                return fullSpan;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                clearItemDecorations();
                getToolbarOffset();
                setItemListeners();

                if (keepPosition) {
                    scrollToFeedItem(1);
                }
            }
        }

    }

    /**
     * Sets IsDeleted on the in-memory item before the task starts, so a second delete of the same
     * row returns early instead of queuing another task. Positions holding the header or an ad
     * slot do nothing.
     */
    public void deleteItem(final int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) {
            return;
        }
        if (feedItem.getIsDeleted() == true) {
            return;
        }
        feedItem.setIsDeleted(true);
        new DeleteItemTask(feedItem, true).execute();
    }

    /**
     * Starts an ExoPlayer download of the item's media URL only when the tracker has no record for
     * it. The request id is the feed item id as a string, which collectDownloadIds later parses
     * back. A snackbar confirms the download for 6000 ms and the ads are refreshed.
     */
    public void downloadItem(final int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (downloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.applySnackbarStyle(snackbar);
            snackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Vertical offset in pixels below the toolbar: 56 dp in portrait and 48 dp in landscape, or
     * 102 and 94 dp when nested in a parent fragment. At density 3 a stand-alone portrait list
     * gets 168 px, which onResume adds to both swipe-spinner margins.
     */
    public int getToolbarOffset() {
        int offset = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DisplayUtils.dpToPx(appContext, 94);
            } else {
                offset = DisplayUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DisplayUtils.dpToPx(appContext, 102);
            } else {
                offset = DisplayUtils.dpToPx(appContext, 56);
            }
        }
        return offset;
    }

    /**
     * Positions index the adapter list directly, counting the header and ad slots, so a null
     * result means the position is not an item row.
     */
    private FeedItem getItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Builds the id list for the Download display type from every download the tracker holds,
     * parsing each request id with Long.valueOf. An id that is not a number throws
     * NumberFormatException, which the calling task catches and logs.
     */
    private List<Long> collectDownloadIds() {
        List<Long> ids = new ArrayList<>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                ids.add(Long.valueOf(download.request.id));
            }
        }
        return ids;
    }

    /**
     * Saves the query in recent suggestions, then replaces the content frame with a new
     * Search-mode fragment for the same module, if there is one. The transaction goes on the back
     * stack, so Back returns to this list. Returning true tells SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority is the package name plus .suggestion.provider. It must match the
        // SuggestionProvider registration for saveRecentQuery to reach it.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SuggestionProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // The retained instance survives activity recreation, which is why onActivityCreated
        // checks for an existing adapter before loading.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // Collapsing the expanded search action view closes the search UI on this fragment once
        // the new fragment is queued.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * False leaves SearchView's default handling, so the list is not filtered while the user
     * types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Passes the dismissal of a dialog that uses this fragment as its callback on to the activity.
     */
    @Override
    public void onDialogDismissed() {
        mainActivity.handleDialogDismissed();
    }

    /**
     * False lets SearchView clear and iconify itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }


    /**
     * False keeps SearchView's default behaviour when a suggestion is highlighted.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 value of the row at position from the suggestions cursor
     * adapter. getColumnIndex returns -1 when that column is missing, and getString then throws.
     */
    private String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Resolves the item's feed to its owning module in the background and opens that module.
     */
    private void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Puts the suggestion text into the query with submit set to true, which runs
     * onQueryTextSubmit. Returning true stops SearchView from also firing its own suggestion
     * intent.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestionQuery = getSuggestionText(position);
        searchView.setQuery(suggestionQuery, true);
        return true;
    }

    /**
     * Zeroes the counter so the pending check in showRefreshing does nothing, then hides the
     * spinner 500 ms later. For example, a task starts at 0 ms and finishes at 200 ms: the show
     * check at 500 ms sees 0, and the hide check at 700 ms finds nothing spinning.
     */
    private void stopRefreshing() {
        pendingRefreshes = 0;
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Pull-to-refresh. The spinner is cleared after one second regardless, and the list reloads at
     * once from the database. Outside preview a sync also starts: only this module's feeds for a
     * Feed module, otherwise a full sync unless one is already active, in which case only the
     * toast appears.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // Reloads what the database holds now, before any sync has produced new items.
        refreshList();

        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                refreshModuleFeeds();
            } else if (appContext.getActiveSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.feedSyncService.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Syncs only the feeds of moduleId; the second argument is the same flag that syncAll receives
     * in onRefresh.
     */
    private void refreshModuleFeeds() {
        appContext.feedSyncService.syncModule(moduleId, true);
    }

    /**
     * Runs MarkAllReadTask directly, or after an OK/Cancel dialog when the confirm preference is
     * on. The shared listener starts the task only for the positive button.
     */
    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), listener).setNegativeButton(getString(R.string.cancel), listener);
                builder.show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Searches the adapter linearly for scrollToFeedItemId and scrolls to that position minus
     * count. The loop does not stop at the first match, so when an id repeats the last match wins.
     * The id is cleared whether or not it is found.
     */
    private void scrollToFeedItem(int count) {
        try {
            if (scrollToFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    // The header and ad slots are null and are skipped.
                    if (feedItem == null) {
                        continue;
                    }
                    if (feedItem.getFeedItemId().equals(scrollToFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - count);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            scrollToFeedItemId = null;
        }
    }

    /**
     * Binds the activity and fragment views, configures the recycler and swipe layout, and turns
     * the arguments into displayType and its extras. It then loads data: through refreshList the
     * first time, or, for a retained instance that still has an adapter, by rebuilding the layout
     * around that adapter and showing either the list or the empty view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            // The empty-state text colour follows the dark or light theme.
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
            // Recycled view holders come from a pool held by the application context, so other
            // lists can share them.
            recyclerView.setHasFixedSize(true);
            // Scroll gestures come back through onUpOrCancelMotionEvent, which hides or shows the
            // toolbar.
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Lists every child that can start the pull gesture, so swiping down also works over
            // the empty view.
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle bundle = getArguments();
            // With no DisplayType argument the list shows All. Feed maps to Module, and Search and
            // Preview read their extras here. An unrecognised string leaves displayType unchanged,
            // which is null on a new instance.
            if (bundle != null && bundle.containsKey("DisplayType")) {
                String displayTypeString = bundle.getString("DisplayType");
                // ModuleId stays null when absent, instead of getLong's default of 0.
                moduleId = bundle.containsKey("ModuleId") ? bundle.getLong("ModuleId") : null;

                if (displayTypeString.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Fragments hosted in a TabHostFragment keep the host's toolbar; stand-alone ones
            // reset it.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            // Recorded here so later orientation checks have a baseline.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance still has its adapter, so it only needs a new layout manager.
            // The empty check tests for a count of 1 because the adapter list starts with the null
            // header.
            if (adapter == null) {
                refreshList();
            } else {
                applyLayout(false, null, false, false);

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Thin wrapper that starts the matching task and logs, instead of throwing, anything raised
     * while starting it.
     */
    private void toggleRead(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void toggleStar(final int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The hosting activity must implement OnFeedItemSelectedListener, because openItem forwards
     * item taps to it. Any other activity fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFeedItemSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Keeps the list in place across configuration changes the activity handles. It reapplies the
     * locale and remembers the first fully visible item. On an orientation change it also saves
     * the scroll state, drops the layout manager and redistributes the ad slots for the new span
     * count, so applyLayout builds a fresh manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            LocaleHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                // A null here, a header or ad slot at the top, leaves scrollToFeedItemId
                // unchanged.
                FeedItem feedItem = adapter.getItem(firstVisibleItem);

                if (feedItem != null) {
                    scrollToFeedItemId = feedItem.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // With no layout manager, the applyLayout call below creates one even though
                // recreate is false.
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.isAdFree) {
                        // remove=true strips every null, including the header, and re-inserts ad
                        // slots spaced for the new width. The header is then put back at index 0.
                        insertAdSlots(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Dispatches the classic context menu by item id. The position is used as given, and unknown
     * ids fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast is outside the try, so a menu info of another type throws to the caller. A null
        // menu info fails inside the try and falls back to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            final int index = validatePosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(index);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(index);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(index);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(index);
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before the view exists. It caches the application context and the hosting MainActivity
     * (any other activity fails the cast), resets paging, enables the options menu and reloads the
     * preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        scrollToFeedItemId = null;

        setHasOptionsMenu(true);

        appContext.preferences.reload();

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        // spacingPx is 0 pixels, which leaves the width thresholds at 660 and 980 dp.
        spacingPx = DisplayUtils.dpToPx(appContext, 0);
        DisplayUtils.dpToPx(appContext, 2);
    }

    /**
     * Toggles an enclosure item between played and not played, writing the read flag and the
     * playback position to the database. The item is captured on the UI thread in onPreExecute. A
     * null item makes doInBackground throw inside its try, and the failure is only logged.
     */
    private class TogglePlayedTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem feedItem;

        private TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                feedItem = getItemAt(position);

                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Already finished, meaning a positive duration equal to the current position: the
                // item goes back to position 0 and unread.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null
                        && feedItem.getEnclosureDuration().intValue() > 0
                        && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // Otherwise, with a known duration the position jumps to the end and the item
                    // becomes read. For example, duration 300 and position 120 becomes 300.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration().intValue() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition().intValue() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.database.setRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    }
                    // Persists the position chosen by whichever of the three cases above ran.
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The fragment may have been detached while the task ran; in that case the row refresh
            // and the spinner reset are skipped.
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.refreshItem(feedItem);
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Flips the read flag in memory and in the database, then re-binds the row and updates the
     * activity's unread counters.
     */
    private class ToggleReadTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem feedItem;

        private ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                feedItem = getItemAt(position);

                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead() == true) {
                    feedItem.setIsRead(false);
                    appContext.database.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.refreshItem(feedItem);
            mainActivity.refreshUnreadCounts();

        }
    }

    /**
     * Flips the star flag. Starring also marks the item unread when the mark-unread-on-star
     * preference is set; unstarring leaves the read flag alone.
     */
    private class ToggleStarTask extends BaseAsyncTask<Void, Void, Void> {
        private int position;
        private FeedItem feedItem;

        private ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
            try {
                feedItem = getItemAt(position);

                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem == null) {
                    return null;
                }

                if (feedItem.getIsStar() == true) {
                    feedItem.setIsStar(false);
                    appContext.database.setStarred(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.database.setStarred(feedItem.getFeedItemId(), true);

                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.refreshItem(feedItem);
        }
    }


    /**
     * Bulk delete and its undo. Given no list, it gathers up to 50000 items for the current
     * display type, skipping starred items, unread items when onlyRead is set, and items of feeds
     * whose metadata forbids deletion, then passes them to the database with deleteLocally. Given
     * a list, which is the undo path, it passes that list unchanged.
     */
    private class DeleteAllTask extends BaseAsyncTask<Void, Void, Void> {
        private int deletedCount = 0;
        private boolean onlyRead = false;
        private final boolean deleteLocally;
        private List<FeedItem> allItems;
        private boolean hasItems;
        private List<FeedItem> items;

        private DeleteAllTask(List<FeedItem> items, boolean deleteLocally, boolean onlyRead) {

            this.deleteLocally = deleteLocally;

            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Only the gathering mode queries the database. The switch uses the same sources
                // as RefreshTask, with a limit of 50000 from offset 0.
                if (!hasItems) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            allItems = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            // The group's feeds come from the module's JSON data; a group without
                            // feeds leaves allItems null.
                            FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                allItems = appContext.database.getFeedGroupItems(group, 50000, 0);
                            }
                            break;
                        }
                        case All:
                            allItems = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            allItems = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            allItems = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case Download: {
                            // Limited to the ids of downloads the tracker currently holds.
                            allItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);
                            break;
                        }
                    }
                    for (FeedItem feedItem : allItems) {
                        if (onlyRead && !feedItem.getIsRead()) {
                            continue;
                        }
                        // Starred items are kept whether or not onlyRead is set.
                        if (feedItem.getIsStar()) {
                            continue;
                        }

                        // RefreshTask rebuilds metadataFeedsById; a feed with no metadata entry
                        // counts as deletable.
                        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                        if (metadataModuleFeed != null && metadataModuleFeed.IsAllowDelete == false) {
                            continue;
                        }

                        items.add(feedItem);
                    }
                }

                if (items != null) {
                    // deletedCount is the database's result and supplies the number in the
                    // snackbar text.
                    deletedCount = appContext.database.setItemsDeleted(items, deleteLocally);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // After a real delete, the list reloads and a snackbar offers undo for 6000 ms.
                // The undo run, with deleteLocally false, only reloads.
                if (deleteLocally) {
                    refreshList();
                    stopRefreshing();
                    mainActivity.refreshUnreadCounts();
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applySnackbarStyle(snackbar);
                    // The undo closure reruns the task on exactly the list that was just passed to
                    // the database, with deleteLocally false.
                    snackbar.setAction(R.string.undo, view -> new DeleteAllTask(items, false, onlyRead).execute());
                    snackbar.show();
                    mainActivity.refreshAds();
                } else {
                    refreshList();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Deletes one item unless its feed's metadata forbids it, then removes the row right away and
     * offers undo. The undo run uses deleteLocally false and reloads the whole list half a second
     * later.
     */
    private class DeleteItemTask extends BaseAsyncTask<Void, Void, Void> {
        private final boolean deleteLocally;
        private FeedItem feedItem;

        private DeleteItemTask(FeedItem feedItem, boolean deleteLocally) {
            this.feedItem = feedItem;
            this.deleteLocally = deleteLocally;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.setItemDeleted(feedItem, deleteLocally);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            if (deleteLocally) {
                // The row is removed from the adapter directly instead of reloading the whole
                // list.
                adapter.removeItem(feedItem);
                List<FeedItem> feedItems = adapter.getItems();

                if (appContext.feedCache != null && feedItems != null) {
                    feedItems.remove(feedItem);
                }

                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applySnackbarStyle(snackbar);
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(feedItem, false).execute());
                snackbar.show();
                mainActivity.refreshAds();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 500);
            }

            // Both paths end the spinner and refresh the unread counters.
            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Finds the module that owns the item's feed: the feed id is looked up in feedsById, and its
     * module id is loaded from the database. onPostExecute opens that module through the activity
     * when one was found.
     */
    private class OpenChannelTask extends BaseAsyncTask<Void, Void, Void> {
        private com.appyet.data.Module channelModule;
        private final int position;

        private OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                final FeedItem feedItem = adapter.getItem(position);
                if (feedItem == null) {
                    return null;
                }
                final Feed feed = feedItem.getFeed();
                if (feed == null) {
                    return null;

                }
                // A feed missing from feedsById leaves channelModule null, so nothing is opened.
                Feed f = feedsById.get(feed.getFeedId());

                if (f != null) {
                    channelModule = appContext.database.getModule(f.getModuleId());
                    if (channelModule == null) {
                        return null;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (channelModule != null) {
                    mainActivity.openModule(channelModule.getType(), channelModule.getModuleId(), channelModule.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    private void togglePlayed(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Appends the next 50-row page for the current display type. pageIndex is incremented even
     * when endReached skips the query. Preview has no case in the switch, so no page loads for it.
     */
    private class LoadMoreTask extends BaseAsyncTask<Void, Void, Void> {

        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                pageIndex++;
                if (adapter != null) {
                    if (endReached == false) {
                        switch (displayType) {
                            case Module:
                            case Media:
                                // With pageSize 50 after a refresh, pageIndex 1 reads rows 50 to
                                // 99 and pageIndex 2 reads rows 100 to 149.
                                items = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case Download: {
                                items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            }
                            case FeedGroup: {
                                FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                                if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                    items = appContext.database.getFeedGroupItems(group, 50, pageSize + (pageIndex - 1) * 50);
                                }
                                break;
                            }
                            case All:
                                items = appContext.database.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case Search:
                                items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                            case FeedQuery:
                                items = appContext.feedCache.queryFeedItems(module, 50, pageSize + (pageIndex - 1) * 50);
                                break;
                        }
                    }
                }

                // In append mode the ad slots continue the spacing of the rows already in the
                // adapter. A null items list is left as it is.
                if (!appContext.isAdFree) {
                    insertAdSlots(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The short-page test also counts the inserted ad slots. If a page of 45 items
                // gains 4 slots, its size of 49 ends paging; if 48 items gain 4, the size is 52
                // and one more, empty, query is needed to end it.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();

                    if (items.size() < 50) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Builds the classic context menu for the long-pressed item, titled with the item's title.
     * Unlike showItemMenu, the delete entry here depends only on the feed's own metadata.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final int index = validatePosition(info.position);

            final FeedItem article = getItemAt(index);
            if (article == null) {
                return;
            }

            if (article.getTitle() != null) {
                menu.setHeaderTitle(article.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(article.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);

            // With no metadata entry for the feed, the delete entry is shown.
            if (metadataModuleFeed != null) {
                deleteMenu.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Inflates the options menu and wires up the search action view. Search mode 1 shows the
     * toolbar search icon; mode 2 uses the app bar search field set up in onResume instead. The
     * icon is tinted white when the contrast colour of the action bar background is white, and
     * grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means no parent supplies layout params for the root's layout_
        // attributes, and the view is not attached here; the fragment manager attaches it.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter unbinds it from the recycler before the fragment goes away. The
        // view pool set in onActivityCreated belongs to the application context.
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the application-wide memory cache before the default handling runs.
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Handles the options menu, and every case falls through to the superclass result. Hiding or
     * showing read items saves the preference and reloads the list; the other entries open dialogs
     * that act later.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search: {
                getActivity().onSearchRequested();
                break;
            }
            case R.id.menu_hide_read: {
                appContext.preferences.setHideRead(true);
                refreshList();
                break;
            }
            case R.id.menu_show_read: {
                appContext.preferences.setHideRead(false);
                refreshList();
                break;
            }
            case R.id.menu_sortby: {
                showSortDialog();
                break;
            }
            case R.id.menu_layout: {
                showLayoutDialog();
                break;
            }
            case R.id.menu_mark_all_read: {
                confirmMarkAllRead();
                break;
            }
            case R.id.menu_delete_all: {
                showDeleteAllDialog(false);
                break;
            }
            case R.id.menu_deleteallread: {
                showDeleteAllDialog(true);
                break;
            }
            case R.id.menu_unsubscribe: {
                showUnsubscribeDialog();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: it deactivates the adapter, unregisters the update receiver,
     * collapses search, saves the scroll position, stops the one-second polling and removes the
     * bottom-sheet callback. The paused flag tells the next onResume to resync item states.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterUpdateReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        paused = true;
        // Passing null removes every pending callback and message on delayHandler, which ends the
        // refreshVisibleItems loop.
        delayHandler.removeCallbacksAndMessages(null);

        // The bottom sheet belongs to the activity layout. Its behavior is cast to
        // BottomSheetBehaviorEx, so that layout must use that behavior class.
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview hides every entry except layout. Otherwise exactly one of show-read and hide-read is
     * visible, the opposite of the current preference, and metadata flags can remove those two,
     * the delete entries and the layout entry. The unsubscribe entry is hidden in both branches,
     * and the layout entry also needs a moduleId.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markallreadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteallMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteallreadMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            showReadMenu.setVisible(false);
            hideReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markallreadMenu.setVisible(false);
            deleteallMenu.setVisible(false);
            deleteallreadMenu.setVisible(false);
            sortByMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        } else {
            showReadMenu.setEnabled(true);
            hideReadMenu.setEnabled(true);

            if (appContext.preferences.isHideRead()) {
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(false);
            }

            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                deleteallMenu.setVisible(false);
                deleteallreadMenu.setVisible(false);
            }

            unsubscribeMenu.setVisible(false);

            layoutMenu.setVisible(moduleId == null ? false : true);

            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) {
                layoutMenu.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores everything onPause removed and refreshes what may have changed meanwhile: the
     * receiver, the bottom-sheet callback, the polling loop, the title and, after a pause, the
     * item states. If the orientation changed without onConfigurationChanged running, the layout
     * manager is rebuilt with the saved scroll state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Tells the activity that this is its active fragment.
        mainActivity.setActiveFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // While read items are hidden, a hint toast appears on every resume.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        // The app bar is expanded on each resume, so the toolbar is showing when the list returns.
        appBarLayout.setExpanded(true);

        if (mainActivity.isBottomSheetOpen()) {
            // Any open bottom sheet is closed when this list becomes active.
            mainActivity.closeBottomSheet(null, false);
        }

        searchBarView = getActivity().findViewById(R.id.app_bar_search);

        // Tab-hosted lists and previews hide the app bar search field. Elsewhere, tapping it
        // expands the toolbar search action view, and the field is visible only in search mode 2.
        if (getParentFragment() instanceof TabHostFragment || displayType == DisplayType.Preview) {
            searchBarView.setVisibility(View.GONE);
        } else {
            if (searchBarView != null) {
                searchBarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchSettings.getSearchMode() == 2) {
                    searchBarView.setVisibility(View.VISIBLE);
                } else {
                    searchBarView.setVisibility(View.GONE);
                }
            }
        }

        // A new receiver is created on each resume and released by unregisterUpdateReceiver in onPause.
        registerUpdateReceiver();

        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);

        // A rotation found here means onConfigurationChanged did not handle it. The layout manager
        // is recreated with the saved state, and the new orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            applyLayout(false, null, false, true);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a resume that follows onPause resyncs item states; the first resume follows
        // onActivityCreated, which clears paused.
        if (paused) {
            updateItemStates();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the polling loop. onPause removes it, so each resumed period has one loop.
        delayHandler.postDelayed(refreshVisibleItemsRunnable, 1000);

        int swipeStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();

        // Both spinner positions are pushed down by the toolbar offset so the spinner appears
        // below the toolbar instead of behind it.
        swipeRefreshLayout.setProgressViewOffset(false, swipeStartMargin + toolbarOffset, swipeEndMargin + toolbarOffset);

        if (!appContext.isAdFree) {
            mainActivity.refreshAds();
        }
    }

    /**
     * The scroll state is also kept in listState, and onViewStateRestored reads it back from
     * LIST_STATE_KEY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * An UP gesture hides the toolbar and mini player, and a DOWN gesture shows them. Checking
     * isToolbarShown first avoids calling hide or show again when the toolbar is already in that
     * state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaController.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The restored scroll state waits in listState until applyLayout next creates a layout
     * manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Returns the position unchanged, so callers index the adapter list with the header and ad
     * slots counted.
     */
    private int validatePosition(int position) {
        return position;
    }

    /**
     * Opens the bottom-sheet item menu for a long-pressed row. Nothing opens without a module, in
     * preview mode, or on a header or ad slot. Entries are removed by rule: delete when metadata
     * forbids it, go-to-channel outside FeedQuery and FeedGroup modules, and the download entries
     * according to the item's enclosure and ExoPlayer download state.
     */
    private void showItemMenu(final int position) {
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }

        final int index = validatePosition(position);
        final FeedItem feedItem = getItemAt(index);
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        final int theme;

        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }

        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), theme);
        final BottomSheetMenuView menuView = new BottomSheetMenuView(getActivity(), BottomSheetMenuView.Style.LIST, null, new BottomSheetMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet closes before the chosen action runs.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(index);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(index);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(index);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    // Toggle played has no early return and ends at the shared return true below.
                    togglePlayed(index);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(index);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(index);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {

                    // The download controls act through the media controller and then re-bind the
                    // row; the one-second polling picks up later progress.
                    appContext.mediaController.deleteDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaController.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaController.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> itemsToRemove = new ArrayList<Integer>();

        // Either the feed's own metadata or the global setting can forbid deletion.
        if ((metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) || appContext.metadata.MetadataSetting.IsAllowDelete == false) {
            itemsToRemove.add(R.id.feeditem_context_menu_delete);
        }

        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            itemsToRemove.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            // Without a download manager the method returns here, so no menu appears at all for
            // enclosure items.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            // The download state decides the controls. With no record, only the start entry is
            // offered. Downloading offers pause, while failed, stopped or queued offer resume, and
            // completed offers neither. Delete stays for any existing record.
            if (download == null) {
                itemsToRemove.add(R.id.menu_resume);
                itemsToRemove.add(R.id.menu_pause);
                itemsToRemove.add(R.id.menu_delete);
            } else {
                itemsToRemove.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    itemsToRemove.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    itemsToRemove.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    itemsToRemove.add(R.id.menu_resume);
                    itemsToRemove.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure lose every media entry, including toggle played.
            itemsToRemove.add(R.id.menu_resume);
            itemsToRemove.add(R.id.menu_pause);
            itemsToRemove.add(R.id.menu_delete);
            itemsToRemove.add(R.id.menu_media_download);
            itemsToRemove.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is a separate entry from menu_media_download; it stays only for an
        // enclosure item that has no download record.
        boolean hideDownload = true;

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            if (downloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
                hideDownload = false;
            }
        }

        if (hideDownload) {
            itemsToRemove.add(R.id.menu_download);
        }

        // When podcast downloads are disallowed, the download controls are removed whatever the
        // state. An id can then appear twice in the list, for example menu_resume for a completed
        // download.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {
            itemsToRemove.add(R.id.menu_resume);
            itemsToRemove.add(R.id.menu_pause);
            itemsToRemove.add(R.id.menu_delete);
            itemsToRemove.add(R.id.menu_media_download);
        }

        menuView.inflateMenu(R.menu.feeditem_context_menu, itemsToRemove);

        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // On show, the sheet is expanded with skipCollapsed set, so the whole menu opens at once
        // and dragging down dismisses it instead of stopping halfway.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Applies a layout picked in LayoutPickerDialog. The module's layout is updated, the ad slots
     * are redistributed for the new span counts and the header is re-added. The adapter and layout
     * manager are both dropped, so applyLayout builds new ones over the same list. Switching from
     * LIST to GRID on a phone changes the ad pattern from one after the first item and then every
     * 10 items to one after the first 3 and then every 15.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> feedItems = adapter.getItems();

        if (!appContext.isAdFree) {
            insertAdSlots(feedItems, true, false);
            // Ad-free lists are left as they are, header included.
            feedItems.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, feedItems, false, true);

        // A count of 1 is the header alone, so the empty view is shown.
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads on each update broadcast, but only while the fragment is visible.
     */
    @Override
    public void onBroadcast(Intent intent) {
        try {
            if (isVisible()) {
                refreshList();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inserts null entries that the adapter renders as ad slots; remove first strips every
     * existing null. The spacing comes from the layout: adSpan is the row width in spans, and
     * adTiles is the number of items between slots, 10 by default and adSpan * 5 for grids, tiles
     * and the _X2 and _X3 magazines.
     */
    private void insertAdSlots(List<FeedItem> feedItems, boolean remove, boolean append) {
        if (remove) {
            for (Iterator<FeedItem> i = feedItems.iterator(); i.hasNext(); ) {
                FeedItem feedItem = i.next();
                if (feedItem == null) {
                    i.remove();
                }
            }
        }
        int adTiles = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        int columns = 1;
        if (activity != null) {
            // Uses the same column rule as applyLayout, so the ad spacing matches the span count
            // that layout uses.
            if (dpWidth >= (640 + ((spacingPx * 2) + 20))) {
                columns = 2;
            }
            if (dpWidth >= (960 + ((spacingPx * 2) + 20))) {
                columns = 2;
            }
        }
        int adSpan = columns;

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            // Grid layouts get one full row of 3 spans per column (2 for TILE) and five rows
            // between slots, which is 15 items on a one-column phone.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                adSpan = columns * 3;
                adTiles = adSpan * 5;
                if (module.getLayout().equals("TILE")) {
                    adSpan = columns * 2;
                    adTiles = adSpan * 5;

                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Plain magazine layouts keep adTiles at 10. _X2 and _X3 leave five rows of their
                // span between slots, which is 10 and 15 items on a phone.
                if (module.getLayout().contains("FLAT")) {
                    adSpan = columns;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        adSpan = columns * 2;
                        adTiles = adSpan * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        adSpan = columns * 3;
                        adTiles = adSpan * 5;
                    }
                } else {
                    adSpan = columns;
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        adSpan = columns * 2;
                        adTiles = adSpan * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        adSpan = columns * 3;
                        adTiles = adSpan * 5;
                    }
                }
            }
        }

        if (append && !remove) {
            // Append mode continues the spacing of the list already shown. count is the adapter
            // size minus the header, the first adSpan items and one more, and its remainder modulo
            // adTiles + 1 tells how far into the current run the list ends. For LIST on a phone,
            // 50 items have slots at 1, 12, 23, 34 and 45, making 56 entries with the header.
            // count is 53 and position 9, so the first new slot goes at page index 1, which is
            // adapter index 57, exactly 11 after the last slot at 46.
            int count = adapter.getItems().size() - adSpan - 2;
            int position = count % (adTiles + 1);
            if (feedItems != null) {
                // The condition i <= size lets a slot land at the very end of the page.
                for (int i = adTiles - position; i <= feedItems.size(); i++, i += adTiles) {
                    feedItems.add(i, null);
                }
            }
        } else {

            if (feedItems != null) {
                // i steps by adTiles + 1 because each insertion makes the list one longer. With
                // adSpan 1 and adTiles 10, 25 items get slots at 1, 12 and 23 (28 entries in all):
                // one after the first item and then one after every 10 items.
                for (int i = adSpan; i <= feedItems.size(); i++, i += adTiles) {
                    feedItems.add(i, null);
                }
            }
        }
    }

    /**
     * Starts a RefreshTask unless one is still in progress. A call made while a refresh runs is
     * dropped, not queued, and relies on the running task's result.
     */
    public void refreshList() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Applies the same single-instance rule to SyncItemStatesTask, which re-reads the loaded items
     * instead of reloading the list.
     */
    public void updateItemStates() {
        try {
            if (syncStatusTask == null || syncStatusTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                syncStatusTask = new SyncItemStatesTask();
                syncStatusTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Title precedence is the search term, then the preview title, then the formatted module name.
     * Nothing is set until onResume has looked up searchBarView, and exceptions without a message
     * are not logged.
     */
    public void updateTitle() {
        try {
            if (searchBarView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else {
                    if (module != null) {
                        String title = TitleFormatter.format(appContext, module.getName());
                        mainActivity.setToolbarTitle(title);
                    }
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A tap opens the item through the activity listener, and a long press opens the bottom-sheet
     * menu. applyLayout calls this after each new layout manager.
     */
    private void setItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> openItem(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Passes the whole adapter list, header and ad slots included, together with pageIndex,
     * endReached and the query state.
     */
    private void openItem(int position) {
        listener.onFeedItemSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);

    }

    /**
     * Each call creates a new receiver filtered on appContext.broadcastAction and registers it on
     * the activity; its broadcasts reach onBroadcast.
     */
    private void registerUpdateReceiver() {
        receiver = new UpdateBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.broadcastAction);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must stay paired with registerUpdateReceiver: one call per onPause after
     * one onResume.
     */
    private void unregisterUpdateReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Configures the toolbar SearchView with locale-aware text direction, collapsed by default. It
     * gets the activity's searchable configuration from SearchManager, and this fragment listens
     * for queries, closing and suggestions.
     */
    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Delays showing the spinner by 500 ms. If stopRefreshing zeroes the counter first, the
     * spinner never appears, so quick tasks do not flash it.
     */
    private void showRefreshing() {
        pendingRefreshes++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Single-choice dialog preselected with the current sort order. Choosing an order stores it
     * and drops and detaches the adapter, so the following RefreshTask starts from a 50-row page
     * and builds a new adapter through applyLayout.
     */
    private void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, appContext.preferences.getArticleSortOrder(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.preferences.setArticleSortOrder(item);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            refreshList();
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Implemented by the hosting activity. It receives the loaded list, the paging and query
     * state, and the tapped position.
     */
    public interface OnFeedItemSelectedListener {
        void onFeedItemSelected(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * FeedQuery modules are marked read through the query of the metadata module with the same
     * Guid, stopping at the first match. Module types other than Feed, Media, FeedGroup and
     * FeedQuery, and lists without a module, mark only the items currently loaded in the adapter.
     */
    private class MarkAllReadTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read as a whole, by module id.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {

                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId) {
                                if (metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.database.markReadByQuery(metadataModuleFeedSql.Query);
                                    return null;
                                }
                            }
                        }

                    }
                } else {
                    // The list handed over still contains the header and ad-slot nulls.
                    List<FeedItem> feedItems = adapter.getItems();
                    appContext.database.markRead(feedItems);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // Afterwards the list reloads and the unread counters are updated.
            refreshList();
            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Reloads everything the list depends on. onPreExecute resets paging and sizes the request to
     * what is shown. doInBackground rebuilds the module and feed tables, loads items for the
     * display type, clears their flags and adds the ad slots and header. onPostExecute swaps the
     * list into the adapter or builds the layout.
     */
    private class RefreshTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);

            showRefreshing();
            pageIndex = 0;
            endReached = false;

            if (scrollListener != null) {
                scrollListener.reset();
            }

            // A refresh reloads as many rows as are shown, counting the header and ad slots. A
            // list of 1 + 100 + 9 entries gives pageSize 110, and the next LoadMoreTask reads from
            // offset 110.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public Void doInBackground(Void... params) {
            try {
                List<com.appyet.data.Module> modules = appContext.database.getModules();

                // The module table is reused between runs, with entries overwritten by id; it is
                // cleared only when the database returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }

                if (modules != null) {
                    for (com.appyet.data.Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // metadataFeedsById belongs to the shared feed cache and is rebuilt on each run,
                // mapping each feed to the first metadata entry with the same Guid.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(f.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(f.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;

                // pageIndex was reset to 0 in onPreExecute, so pageSize * (1 + pageIndex) requests
                // exactly pageSize rows from offset 0.
                switch (displayType) {
                    case Module:
                    case Media:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (1 + pageIndex), 0);
                        break;
                    case Download: {
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (1 + pageIndex), 0);
                        break;
                    }
                    case All:
                        items = appContext.database.getAllFeedItems(pageSize * (1 + pageIndex), 0);
                        break;
                    case FeedGroup: {
                        FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (group != null && group.feeds != null && group.feeds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(group, pageSize * (1 + pageIndex), 0);
                        }
                        break;
                    }
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (1 + pageIndex), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, pageSize * (1 + pageIndex), 0);
                        break;
                    // Preview parses the link directly. It tries RSS, then Atom, then RDF, moving
                    // on only when the previous parser returned null or failed, and the successful
                    // parser tags the feed type.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        FeedResult feedResult = null;

                        try {
                            RssParser rssFeedParser = new RssParser(appContext);
                            feedResult = rssFeedParser.parse(feed);
                            if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
                                AtomParser atomFeedParser = new AtomParser(appContext);
                                feedResult = atomFeedParser.parse(feed);
                                if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
                                RdfParser rdfFeedParser = new RdfParser(appContext);
                                feedResult = rdfFeedParser.parse(feed);
                                if (feedResult != null && feedResult.getStatus() == FeedResult.Status.Success) {
                                    feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // A failed parse, a missing feed or item list, or a NoChange status
                            // leaves items null, which becomes an empty list below.
                            if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed || feedResult.getFeed() == null || feedResult.getFeed().getFeedItems() == null) {
                                break;
                            } else if (feedResult.getStatus() == FeedResult.Status.NoChange) {
                                break;
                            }

                            items = feedResult.getFeed().getFeedItems();
                            // module becomes a new empty Module, so applyLayout fills its layout
                            // from the default preference.
                            module = new com.appyet.data.Module();
                            feed = new Feed();
                            // Every preview item shares a feed with id -1 and gets ids 0, 1, 2 and
                            // so on in parse order. Being non-negative, these ids pass the checks
                            // in refreshVisibleItems and SyncItemStatesTask.
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);

                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }
                            // feedCache.feedsById was set to this fragment's feedsById above, so
                            // the preview feed is added to both.
                            appContext.feedCache.feedsById.put(feed.getFeedId(), feed);

                            long feedItemId = 0;
                            for (FeedItem item : items) {
                                item.setFeed(feed);
                                item.setFeedItemId(feedItemId);

                                appContext.feedSyncService.prepareItem(feed, item);
                                feedItemId++;
                            }

                            // The filters are applied to the whole parsed list once every item has
                            // been prepared.
                            appContext.feedSyncService.applyFilters(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                        break;
                    }
                }

                // An empty list still gets the header, which is how the empty view is detected
                // later: an adapter count of 1.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // The ad slots are inserted before the header, so their indices are counted from
                // the first item.
                if (!appContext.isAdFree) {
                    insertAdSlots(items, false, false);
                }
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        /**
         * An attached adapter just takes the new list; otherwise applyLayout creates an adapter,
         * which is attached below unless the list is empty. On the early return refreshTask stays
         * set, but its finished status still lets refreshList start a new task.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            refreshTask = null;
        }

        List<FeedItem> items;
    }

    /**
     * Re-reads the items already loaded and copies changed fields into the existing objects
     * instead of replacing the list, so the positions stay the same. One notifyDataSetChanged
     * covers all the changes.
     */
    private class SyncItemStatesTask extends BaseAsyncTask<Void, Void, Void> {
        List<FeedItem> items;
        boolean changed;
        Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                // Only items that changed are updated.
                for (FeedItem feedItem : items) {
                    // Keyed by id. An item the database no longer returns keeps its current state.
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);

                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem cachedFeedItem = itemsById.get(item.getFeedItemId());
                    if (cachedFeedItem != null) {
                        // compare decides whether the reloaded copy differs, and applyChange
                        // copies it into the item the adapter holds.
                        if (!cachedFeedItem.compare(item, appContext)) {
                            item.applyChange(cachedFeedItem);

                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // applyLayout with neither reset nor recreate only refreshes the background,
                // unless the layout manager is missing.
                applyLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            syncStatusTask = null;
        }
    }

    /**
     * Deactivates this fragment's module, runs the database clean-up, and then pops the back stack
     * to leave the list.
     */
    class UnsubscribeTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleActive(moduleId, false);
            appContext.database.cleanUp();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
