/*
 * Shows a pageable list of forum topics, plus subscribed forums in the Subscribed mode, in a card
 * layout whose list scrolls under the app's toolbar. A LoadTopicsTask fetches one page from the
 * forum service for the chosen display mode, turns the results into ListItem rows and appends them
 * to a TopicAdapter. Scrolling to the last row starts the next page, while refresh,
 * pull-to-refresh and a posted new topic reset page to -1 and load again. Taps either open a child
 * forum by swapping fragments in the parent fragment's child manager or hand the topic to the host
 * activity through OnForumSelectedListener, and a context menu shares a topic or toggles its
 * subscription through SubscribeTask. onCreate must run before onActivityCreated, because it fills
 * appContext.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.history.in.pics.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.common.enums.DisplayMode;
import app.core.common.enums.TrackedFeature;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ListItem;
import app.core.data.forum.Forum;
import app.core.data.forum.TopicSummary;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.service.response.ServiceResult;
import app.core.common.BaseAsyncTask;
import app.core.helper.ColorAlphaUtils;
import app.core.common.ThemeUtils;

/**
 * Implements the search view, pull-to-refresh and observable-scroll callbacks itself, so each of
 * these listeners is registered as this. Most view fields are only set in onActivityCreated, while
 * the paging fields below live on the instance for as long as the fragment does.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    private ApplicationContext appContext;
    private OnForumSelectedListener listener;
    private long moduleId;
    private Forum forum;
    /**
     * Only read from the arguments when ARG_FORUM_ID is present; otherwise it stays null and is
     * passed on unchanged to Browse loads and to the new-topic screen.
     */
    private String forumId;
    private String userName;
    private String userId;
    private String searchQuery;
    private ObservableListView listView;
    private TextView emptyView;
    private View headerView;
    private View footerView;
    /**
     * Chooses which forum service query LoadTopicsTask runs, and decides whether composing is
     * offered, which is only in Browse.
     */
    private DisplayMode displayMode;
    private FloatingActionButton floatingButton;
    /**
     * Bound to the looper of the thread that constructs the fragment; onRefresh uses it to stop
     * the refresh spinner after a delay.
     */
    private final Handler handler = new Handler();

    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Resolves the theme's actionBarSize attribute in pixels through the hosting activity, so it
     * needs an attached activity; returns -1 when the theme does not define the attribute.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int height = ta.getDimensionPixelSize(0, -1);
        // TypedArray instances are pooled, so this one is returned as soon as the size has been
        // read.
        ta.recycle();
        return height;
    }
    /**
     * Wires the toolbar SearchView taken from the menu in onCreateOptionsMenu, so searchView must
     * be set before this call. A submitted query reaches onQueryTextSubmit, which opens the search
     * screen rather than filtering this list.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Searchable info is only attached when the search service is available; the hint and
            // listeners are set either way.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    private TopicAdapter adapter;
    /**
     * Takes a list position that already counts header rows and returns the matching child view,
     * or null when that row is scrolled off screen and has no child. Example: position 4 with
     * first visible position 2 gives child index 2.
     */
    private View getItemView(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            final int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }
    /**
     * position is an adapter index. The row icon is flipped at once from the item's current flag,
     * before the server call; SubscribeTask then flips the flag itself and flips it back if the
     * call fails. headerCount is added back because getItemView works in list positions.
     */
    private void toggleSubscribe(int position) {
        try {
            ListItem item = adapter.getItem(position);
            if (item.subscribed) {
                getItemView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getItemView(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            new SubscribeTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error error) {
            ErrorLogger.logError(error);
        }
    }
    /**
     * Only topic rows can be shared; forum rows and missing items return without doing anything.
     */
    private void shareTopic(int position) {
        try {
            ListItem item = adapter.getItem(position);
            if(item == null) {
                return;
            }
            if(item.type != ListItem.ItemType.Topic) {
                return;
            }
            // The forum service builds the topic's URL; the shared text is the title, a blank
            // line, then that URL.
            String url = ForumService.buildTopicUrl(forum, item.topicId, item.title, item.forumId, item.announcement);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT,  item.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            // Wrapping the intent in a chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error error) {
            ErrorLogger.logError(error);
        }
    }
    /**
     * Assumes the fragment still has a view; without one the lookup throws and the exception is
     * logged.
     */
    private void showProgress() {
        try {
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    /**
     * Fades the bar out and only sets it to GONE when the animation ends, through
     * ProgressHideListener. Returns quietly when the view is gone, since load and subscribe tasks
     * can finish after the view has been destroyed.
     */
    private void hideProgress() {
        try {
            if (getView() == null) {
                return;
            }
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * True while more pages may exist. It starts true so the loading footer is added on first
     * setup. It turns false when a page brings fewer than pageSize topics or the mode loads
     * everything at once, and LoadTopicsTask.onPreExecute resets it when a load starts again from
     * page -1.
     */
    private boolean hasMore = true;
    /**
     * Set when a load starts and cleared after a successful one; the scroll listener does not
     * start another page while it is true.
     */
    private boolean loading = false;
    /**
     * Index of the last page appended to the adapter; -1 means nothing is loaded, so the next load
     * asks for page 0. It is only advanced in onPostExecute after a page arrives, for example from
     * -1 to 0 after the first page.
     */
    private int page = -1;
    /**
     * Topics requested per page; a shorter page is taken as the last one.
     */
    private int pageSize = 20;
    /**
     * Number of header rows in the list, 0 or 1. List positions from clicks and context menus
     * count the header, so it is subtracted to get adapter indices.
     */
    private int headerCount;

    /**
     * Most recent load, null before the first one. Refresh and paging only start a new task once
     * this one has FINISHED, so loads do not overlap.
     */
    private LoadTopicsTask loadTask;

    private SearchView searchView;
    private MenuItem searchMenuItem = null;
    /**
     * Set in onCreateOptionsMenu to whether the mode is Browse; controls the floating compose
     * button here and in the scroll callbacks.
     */
    private boolean composeEnabled = false;

    private MainActivity mainActivity;

    public ForumTopicFragment() {

    }

    /**
     * Chooses between two screens for a forum. If it has sub-forums, by its own flag or because
     * any forum in the module names it as parent, a ForumBrowseFragment is pushed, unless forumId
     * equals parentForumId. Otherwise another ForumTopicFragment is pushed in Browse mode for that
     * forum. Both replace content in the parent fragment's child fragment manager and go on the
     * back stack, so this fragment must be nested in a parent fragment. Nothing happens when the
     * forum info is unknown.
     */
    public void openForum(Long moduleId, String forumId, String parentForumId) {
        try {
            Forum forum = appContext.forumService.getForum(moduleId);
            ForumInfo forumInfo = appContext.forumService.getForumInfo(moduleId, forumId);
            if (forumInfo == null) {
                return;
            }

            // A forum with children opens in the browse view, otherwise its topics are listed
            boolean hasSub = false;
            if(forumInfo.hasChildren) {
                hasSub = true;
            } else {
                for(ForumInfo t : forum.forums) {
                    if(t.parentId.equals(forumId)) {
                        hasSub = true;
                        break;
                    }
                }
            }

            // Passing the forum itself as parentForumId forces the topic list even for a forum
            // with children; openForumAt passes "-1", so there the choice rests on hasSub alone.
            if(hasSub && !forumId.equals(parentForumId)) {
                Fragment fragment = new ForumBrowseFragment();
                Bundle arguments = new Bundle();
                // The browse fragment reads its own argument keys, which differ from the ARG_ keys
                // this fragment uses.
                arguments.putString("ForumId", forumId);
                arguments.putLong("ModuleId", moduleId);
                fragment.setArguments(arguments);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                Fragment fragment = new ForumTopicFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ARG_FORUM_ID", forumId);
                arguments.putLong("ARG_MODULE_ID", moduleId);
                arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(arguments);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is an adapter index; the row's forum is opened through openForum.
     */
    private void openForumAt(int position) {
        try {
            ListItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is an adapter index. Missing and non-topic rows are ignored.
     */
    private void openTopicAt(int position) {
        try {
            ListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ListItem.ItemType.Topic) {
                return;
            }
            // The item is stored in the shared navigation state before the host is notified, so
            // the screen the listener opens can read it.
            appContext.navigationState.selectedItem = item;

            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflating without a parent means the root's layout parameters are not resolved against the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    /**
     * Reads the arguments, builds the header spacer, footer, compose button and listeners, then
     * either reattaches data from an earlier load on this instance or starts the first load. Any
     * exception is logged and leaves the screen partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Arguments are required. ARG_FORUM_ID is used by Browse mode and new topics,
            // ARG_USER_NAME and ARG_USER_ID by the user-based modes, and ARG_SEARCH_QUERY by
            // Search.
            Bundle bundle = this.getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");

            // The module is made current before its forum is fetched.
            appContext.moduleService.setCurrentModule(moduleId);
            forum = appContext.forumService.getForum(moduleId);
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View rootView = getView();
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            listView = (ObservableListView) rootView.findViewById(R.id.list);

            // The spacer header keeps the first row below the overlaying toolbar. Example: in
            // MainActivity its height is the action bar height plus 54dp (50 + 4), in
            // ForumSearchActivity the action bar height plus 4dp; other hosts get no header and
            // headerCount stays 0.
            headerCount = 0;
            if(getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int extraDp = 0;
                if (getActivity() instanceof MainActivity) {
                    extraDp +=50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, extraDp + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            floatingButton = (FloatingActionButton) rootView.findViewById(R.id.float_action_button);
            // A malformed theme colour only skips the button colouring; the rest of setup
            // continues.
            try {
                floatingButton.setColorNormal(android.graphics.Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                // The pressed colour is the same theme colour with ColorAlphaUtils applying a
                // factor of 0.2.
                floatingButton.setColorPressed(ColorAlphaUtils.applyAlpha(android.graphics.Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // composeEnabled is false until onCreateOptionsMenu has run, and that method then
            // shows or hides the button itself.
            if (composeEnabled) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            // Same behaviour as the new-thread menu item: guests are sent to sign in, and
            // signed-in users open the composer with request code 4, whose result onActivityResult
            // handles.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forum.isLoggedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(signInIntent);
                    } else {
                        Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
                        newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newTopicIntent, 4);
                    }
                }
            });

            // Both the list and the empty view start hidden; the first load's result decides which
            // one shows, while the progress bar covers the wait.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // getItemAtPosition takes the raw list position, but the adapter helpers need
            // headerCount subtracted. Forum rows open a forum, and every other row is treated as a
            // topic.
            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListItem item = (ListItem) parent.getItemAtPosition(position);
                    if(item.type == ListItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });
            // Starts the next page when the last row, which may be the loading footer, becomes
            // visible, no load is marked as running and the previous task has finished. Example: 1
            // header, 20 rows and 1 footer give totalItemCount 22; with first visible item 14 and
            // 8 visible, 14 + 8 = 22 triggers a load.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) { }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!hasMore) {
                        return;
                    }
                    if (visibleItemCount <= 0 || totalItemCount <= 0) {
                        return;
                    }
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // A null loadTask means no load has been started yet, so scrolling does
                        // not start one.
                        if (loadTask != null && loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is added before any adapter is set, and it shows a loading row at the end
            // of the list while hasMore is true.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A task already exists when this runs again on the same instance with a new view. The
            // loaded adapter is then reattached instead of fetching again, and a task still
            // running fills the list in its own onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First setup on this instance, so page 0 is loaded.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Request code 4 is the new-topic screen. A result code of 1 clears the list and reloads from
     * page 0; any other result leaves the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4: {
                if (resultCode == 1) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            }
        }
    }

    /**
     * The host activity must implement OnForumSelectedListener; any other host makes the attach
     * fail with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Context menu selections are offered to every fragment, so a fragment the user cannot see
     * returns false and leaves the item to others. The menu info position counts the header row,
     * so headerCount is subtracted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!this.getUserVisibleHint()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {

            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * appContext is set here and is needed by onActivityCreated and both menus. mainActivity stays
     * null under other hosts, which turns off toolbar hiding in the scroll callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(this.getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) this.getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Uses the long-pressed row's title as the menu header when it has one; the subscribe entry is
     * hidden for users who are not signed in.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forum.isLoggedIn()) {
                subscribeItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The search item is shown only when the user is signed in or guest search is allowed and the
     * host is MainActivity, which is also the only case where its SearchView gets wired. The
     * new-thread item and the floating button follow Browse mode, and the subscribe item is hidden
     * in this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (!forum.isLoggedIn() && !forum.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);

            newThreadItem.setVisible(displayMode == DisplayMode.Browse);
            composeEnabled = displayMode == DisplayMode.Browse;
            if (composeEnabled) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // The tint depends on whether the theme's action bar colour parses to exactly white;
            // any other colour gives grey icons.
            if (ColorUtils.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                ThemeUtils.tintMenuItem(appContext, refreshItem, R.color.white);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                ThemeUtils.tintMenuItem(appContext, newThreadItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                ThemeUtils.tintMenuItem(appContext, refreshItem, R.color.grey600);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                ThemeUtils.tintMenuItem(appContext, newThreadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Refresh is ignored while a load is still running. In the Subscribed mode the service's
     * subscription cache is cleared first, so the reload fetches fresh data. Both branches fall
     * through, so the return value comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_new_thread) {

            if (!forum.isLoggedIn()) {
                Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(signInIntent);
            } else {
                Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
                newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(newTopicIntent, 4);
            }

        } else if (id == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumService.clearSubscribedCache(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refresh is enabled again each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the host has an app bar search field, it is bound to expand this fragment's search
     * item. Search mode 2 shows that field, and any other mode hides it.
     */
    @Override
    public void onResume() {

        super.onResume();
        appContext.analytics.trackFeature(TrackedFeature.FeedArticleView);
        TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.searchSettings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }

        }

        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up pull-to-refresh. The spinner's offsets are moved down by the action bar height plus
     * 50dp so it appears below the toolbar, and swiping works from either the list or the empty
     * view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false, start + actionBarHeight, actionBarHeight + end);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
    /**
     * Hands the query to ForumSearchActivity instead of filtering here, then collapses the search
     * item if it is expanded.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    /**
     * Returning false lets the SearchView clear and iconify itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner is stopped after one second whatever the load does; load progress is shown
     * through the progress bar and footer. While a load is running the swipe does nothing beyond
     * the spinner.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1 * 1000);

        if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscribedCache(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a drag ends, an upward scroll hides the compose button, the host toolbar and the mini
     * player, and a downward scroll brings them back. The checks against the current state keep
     * repeated events from running the show or hide again.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (composeEnabled && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (composeEnabled && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if(mainActivity != null) {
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
    }

    /**
     * Implemented by the host activity to open a topic; it receives the topic's forum id and topic
     * id.
     */
    public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Renders two kinds of row from one list: forum rows, which come first in the Subscribed mode,
     * and topic rows that use the card layout passed as itemLayout. Views are recycled per view
     * type, with a ViewHolder kept in each view's tag.
     */
    private class TopicAdapter extends ArrayAdapter<ListItem> {
        private ApplicationContext appContext;
        private LayoutInflater inflater;
        private int itemLayout;

        public TopicAdapter(Context context, int resource, List<ListItem> topics, int itemLayout) {
            super(context, resource, topics);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses the ItemType ordinal as the view type, so each ordinal must stay below the 2 that
         * getViewTypeCount reports; a recycled view then always belongs to the same kind of row.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A forum row is dimmed to the footer colour only when the forum shows footers, the
            // user is signed in and the forum has no new posts; otherwise it uses the title
            // colour.
            if (getItemViewType(position) == ListItem.ItemType.Forum.ordinal()) {
                try {
                    final ViewHolder holder;
                    if (view == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.icon = (ImageView) view.findViewById(R.id.icon);
                        holder.title = (TextView) view.findViewById(R.id.title);

                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ListItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.isFooterVisible() && forum.isLoggedIn() && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isFooterVisible() && forum.isLoggedIn() && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    final ViewHolder holder;
                    if (view == null) {
                        view = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) view.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) view.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) view.findViewById(R.id.reply_icon);
                        holder.breaker1 = (ImageView) view.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) view.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) view.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) view.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) view.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) view.findViewById(R.id.subscribe_icon);
                        holder.author = (TextView) view.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) view.findViewById(R.id.shortcontent);
                        holder.time = (TextView) view.findViewById(R.id.topictime);
                        holder.avatar = (SimpleDraweeView) view.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) view.findViewById(R.id.topic_sticky);
                        holder.annIcon = (ImageView) view.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) view.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) view.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) view.findViewById(R.id.forumtitle);

                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ListItem item = adapter.getItem(position);

                    // The topic title follows the same dimming rule as forum rows.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.isFooterVisible() && forum.isLoggedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isFooterVisible() && forum.isLoggedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Deleted topics get a strike-through. The flag is also cleared explicitly,
                    // because a recycled view keeps the previous row's paint flags.
                    if (item.deleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back through the three name fields in order. With all three
                    // null the text is cleared, so a recycled view does not show an earlier
                    // author.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.authorNameAlt;
                    }
                    if (author == null) {
                        author = item.authorNameFallback;
                    }

                    if (author == null) {
                        holder.author.setText("");
                    } else {
                        holder.author.setText(author);
                    }

                    // A count of zero hides both the number and its icon; for likes the separator
                    // breaker3 is hidden too.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Falls back to fallbackDate. A date on the current day shows the time, any
                    // other date shows the date, both in the device's default time zone. Without a
                    // date the field stays visible with empty text.
                    Date date = item.date;
                    if (date == null) {
                        date = item.fallbackDate;
                    }
                    if (date != null) {
                        holder.time.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.time.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.time.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        holder.time.setVisibility(View.VISIBLE);
                        holder.time.setText("");
                    }
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }
                    // Rows without an avatar URL get the default avatar for the current theme.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri avatarUri = Uri.parse(item.avatarUrl);
                        holder.avatar.setImageURI(avatarUri);
                    } else if (appContext.themeManager.isDarkTheme()) {
                        holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatar.setImageResource(R.drawable.default_avatar_light);
                    }

                    // The closed, sticky and announcement markers are each set in both directions,
                    // since rows are recycled.
                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.announcement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // breaker1 and breaker2 are reset to GONE, then turned on from how many of
                    // replies, views and time are visible. Example: 5 replies, 0 views and a date
                    // give a count of 2 with views hidden, so breaker1 stays GONE and breaker2
                    // shows; a count of 1 leaves both GONE.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int visibleCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        visibleCount = visibleCount + 1;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        visibleCount = visibleCount + 1;
                    }
                    if (holder.time.getVisibility() == View.VISIBLE) {
                        visibleCount = visibleCount + 1;
                    }

                    if (visibleCount == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.time.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reflects the flag, which SubscribeTask changes while its request runs.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return view;
        }

    }

    /**
     * One holder type serves both kinds of row: a forum row's holder only fills icon and title,
     * and a topic row's holder only fills the topic fields.
     */
    private class ViewHolder {
        // Browse
        ImageView icon;
        TextView title;

        // Topic
        TextView topicTitle;
        TextView author;
        TextView replyCount;
        ImageView replyIcon;
        ImageView breaker1;
        TextView likeCount;
        ImageView likeIcon;
        ImageView breaker3;
        TextView viewCount;
        ImageView viewIcon;
        ImageView breaker2;
        ImageView subscribeIcon;
        TextView shortContent;
        TextView time;
        SimpleDraweeView avatar;
        ImageView stickyIcon;
        ImageView annIcon;
        ImageView closeIcon;
        RelativeLayout forumTitleLayout;
        TextView forumTitle;
    }

    /**
     * Fetches the page after the current one in the background, then merges it into the adapter in
     * onPostExecute. The lists fetched in doInBackground are kept in fields for onPostExecute.
     * success and errorMessage only change in the StartedBy and RepliedBy modes, whose service
     * calls return a ServiceResult.
     */
    private class LoadTopicsTask extends BaseAsyncTask<Void, Void, Boolean> {
        private List<TopicSummary> topics;
        private List<TopicSummary> stickyTopics;
        private List<TopicSummary> announcements;
        private List<ForumInfo> forums;
        private String errorMessage;
        private boolean success = true;

        @Override
        public void onPreExecute() {
            loading = true;
            // A load from page 0 pages on again, with a new loading footer.
            if (page == -1 && !hasMore) {
                hasMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            // The full-screen progress bar only shows while the list is empty; later pages rely on
            // the footer row.
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page itself is not changed here; onPostExecute advances it only after results
                // arrive.
                int nextPage = page + 1;
                // A missing config or session is set up first, so any mode can start from a forum
                // that has not been loaded.
                if(forum.config == null) {
                    appContext.forumService.loadConfig(moduleId);
                }
                if(forum.session == null) {
                    if (!appContext.forumService.isForumReady()) {
                        String forumPath = appContext.urlHelper.getForumPath(forum);
                        String forumName = appContext.urlHelper.getForumName(forum);
                        appContext.forumService.setupForum(forumPath, forumName);
                    }
                    appContext.forumService.markForumLoaded(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    // Browse page 0 also fetches the "TOP" and "ANN" lists, which onPostExecute
                    // marks as sticky and announcement and places above the normal topics.
                    if (nextPage == 0) {
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, nextPage, pageSize);
                    // On page 0 the subscribed forum list is cleared in the service and fetched
                    // again, so forum rows appear on the first page only.
                    if (nextPage == 0) {
                        appContext.forumService.clearSubscribedForums(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    ServiceResult<List<TopicSummary>> result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if(result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // These modes return every result in one call, so paging is turned off.
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ServiceResult<List<TopicSummary>> result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if(result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
                // A mode not matched above leaves topics null, which onPostExecute shows as an
                // empty list.
                return Boolean.TRUE;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return Boolean.FALSE;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have been detached while loading; in that case nothing is
                // touched.
                if (!isAdded()) {
                    return;
                }

                // A failed ServiceResult keeps any rows already shown and shows the server's
                // message when there is one; page is not advanced.
                if(!success) {
                    if(!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgress();
                    return;
                }

                if (result != null && result) {
                    // Nothing came back, so the empty view is shown and page stays where it was.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }

                    page++;

                    // Each sticky and then each announcement is inserted at index 0, which
                    // reverses their order and puts announcements above stickies. Example:
                    // stickies [A, B] and announcements [X] over topics [T] give [X, B, A, T].
                    // Deleted ones are skipped.
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicSummary topic : stickyTopics) {
                                if (topic.deleted) {
                                    continue;
                                }
                                topic.sticky = true;
                                topics.add(0, topic);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicSummary topic : announcements) {
                                if (topic.deleted) {
                                    continue;
                                }
                                topic.announcement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Forum rows are listed before topic rows; forums is only non-null on page 0
                    // of the Subscribed mode.
                    List<ListItem> items = new ArrayList<ListItem>();
                    if (forums != null && forums.size() > 0) {
                        for(ForumInfo forumInfo : forums) {
                            ListItem item = new ListItem();
                            item.type = ListItem.ItemType.Forum;
                            item.forumId = forumInfo.id;
                            item.forumName = forumInfo.name;
                            item.hasNewPost = forumInfo.hasNewPost;
                            items.add(item);
                        }
                    }
                    // Each summary becomes a topic row, copied field by field.
                    for (TopicSummary topic : topics) {
                        ListItem item = new ListItem();
                        item.type = ListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorNameAlt = topic.authorNameAlt;
                        item.authorNameFallback = topic.authorNameFallback;
                        item.likeCount = topic.likeCount;
                        item.date = topic.date;
                        item.fallbackDate = topic.fallbackDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.flags = topic.flags;
                        item.status = topic.status;
                        item.category = topic.category;
                        item.prefix = topic.prefix;
                        item.label = topic.label;
                        item.tag = topic.tag;
                        item.note = topic.note;
                        items.add(item);
                    }

                    // The first successful page creates the adapter with the theme's card layout.
                    // Later pages append to it, and the adapter is set again if the list has none.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }
                    // Example: a page of 13 topics with pageSize 20 marks the end and removes the
                    // loading footer. On page 0 the count includes the stickies and announcements
                    // added above.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }
                    // Visibility depends on the adapter's total rather than on this page, so an
                    // empty later page keeps earlier rows on screen.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page the list jumps to the first row below the header.
                    if(page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;
                    hideProgress();
                } else {
                    // doInBackground threw. Rows already shown stay visible; with none, the empty
                    // view is shown.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Hides the progress bar once its fade-out finishes, so the bar stays visible for the whole
     * animation.
     */
    private class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
            // Ignore.
        }

        public void onAnimationStart(Animation animation) {
            // Ignore.
        }
    }

    /**
     * Toggles the subscription for the topic at an adapter index. The item is looked up in
     * onPreExecute, doInBackground flips its flag before calling the server, and onPostExecute
     * flips it back when the call fails.
     */
    private class SubscribeTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        private int position;
        private ListItem item;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                item = adapter.getItem(position);
                // Missing or non-topic rows request cancellation of the task.
                if (item == null || item.type != ListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... args) {
            try {
                // The flag is flipped before the request, so the row shows the new state while it
                // runs.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Reached only when the service call threw; onPostExecute treats null as a failure.
            return null;
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            // The progress bar shown in onPreExecute is hidden first, on success and failure
            // alike.
            hideProgress();
            // A null result means the request threw. Both null and unsuccessful results turn the
            // item's flag and row icon back and show a toast, using the server's message when it
            // has one.
            if (result == null || !result.success) {
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if(result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
