/*
 * Shows one level of a forum tree as a list and lets the user step into it. onCreate stores the
 * application context, and onActivityCreated reads the arguments, adds the list header and starts
 * LoadTopicsTask. That task fetches the forum list when none is loaded yet, then fills the shared
 * topics list with the current forum and its direct children, and binds a TopicAdapter. Tapping a
 * row goes through openItem to navigateForum. That method pushes a topic list or a nested browse
 * list into the parent fragment's frame, or opens the row's URL instead. The refresh menu item and
 * pull-to-refresh both clear the module's cached data and start a new task. Scroll callbacks hide
 * or show the toolbar and mini player.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.history.in.pics.R;

import app.core.common.BaseAsyncTask;
import app.core.common.ThemeUtils;
import app.core.common.TitleFormatter;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumInfo;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    public LoadTopicsTask loadTask;
    public ObservableListView listView;
    public TopicAdapter adapter;
    /**
     * Index into the adapter, already reduced by one for the list header.
     */
    public int selectedPosition;
    /**
     * Created once and then cleared and refilled on each load. The same list object is handed to
     * every TopicAdapter the task builds.
     */
    public List<ForumInfo> topics;
    public Forum forum;
    public com.appyet.data.Module module;

    public final Handler handler = new Handler();

    public MainActivity mainActivity;
    public ApplicationContext app;
    public View headerView;
    public long moduleId;
    /**
     * "-1" marks the top level. LoadTopicsTask may replace it with the root id it finds in the
     * data.
     */
    public String forumId = "-1";
    /**
     * Stays null at the top level, so the title falls back to the module name and no self row is
     * added.
     */
    public ForumInfo forumInfo = null;

    public MenuItem searchItem = null;
    public SearchView searchView = null;

    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    /**
     * Declares no methods. onAttach still throws if the host activity does not implement it.
     */
    public interface BrowseHostListener {
    }

    public void navigateForum(Long moduleId, String forumId, String currentForumId) {
        Forum forum = app.forumService.getForum(moduleId);
        ForumInfo forumInfo = app.forumService.getForumInfo(moduleId, forumId);

        // An unknown id opens nothing.
        if (forumInfo == null) {
            return;
        }

        // Check whether other forums have this forum as parent
        boolean isCategory = false;

        // A forum counts as a category when any loaded forum names it as its parent. For a subOnly
        // forum the scan is skipped, because it is always browsed.
        if (!forumInfo.subOnly) {
            for (ForumInfo fi : forum.forums) {
                if (fi.parentId.equals(forumId)) {
                    isCategory = true;
                    break;
                }
            }
        }

        // && binds tighter than ||. So topics open for a plain forum without children, or for the
        // current forum's own row. Example: while browsing "5", tapping row "5" (the self row)
        // opens its topics. Tapping child "7", which has children, opens a nested browse.
        if (!forumInfo.subOnly && !isCategory || forumId.equals(currentForumId)) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // The topic fragment takes ARG_-prefixed keys, while the browse branch below uses the
            // keys that onActivityCreated reads.
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);
            // The parent fragment's child manager hosts the frame, so the new screen replaces this
            // one in place. The back stack entry lets Back return here.
            FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            fragmentTransaction.addToBackStack("ForumTopicFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        } else {
            // Open Forum Browse
            Fragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            fragmentTransaction.addToBackStack("ForumBrowseFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens the item at specified position
     *
     * @param position Position of item to be opened
     */
    public final void openItem(int position) {
        // position is an adapter index without the header. The item lookup sits outside the try,
        // so an out-of-range index is not caught here.
        final ForumInfo item = adapter.getItem(position);
        try {
            // Rows that carry a non-empty, valid URL are links and open outside the tree. Every
            // other row is navigated with this fragment's forumId as the current id.
            if (item.url != null
                    && item.url.length() > 0
                    && URLUtil.isValidUrl(item.url)) {
                app.openUrl(item.url);
            } else {
                navigateForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class LoadTopicsTask extends BaseAsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // A non-empty forum.forums means data is already loaded, and the task only
                // rebuilds the list. Refresh sets it to null to force the fetch path.
                final boolean needUpdateIncrementalDataSet = !(forum.forums == null || forum.forums.size() == 0);
                if (!needUpdateIncrementalDataSet) {
                    app.forumService.loadCachedForums(moduleId);
                    // The forum configuration is fetched only when none is held, after logging in
                    // with the stored account if there is no session yet.
                    if (forum.config == null) {
                        if (!app.forumService.isLoggedIn()) {
                            String userName = app.forumAccounts.getUserName(forum);
                            String password = app.forumAccounts.getPassword(forum);
                            app.forumService.login(userName, password);
                        }
                        app.forumService.loadConfig(moduleId);
                    }

                    app.forumService.loadForums(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // false makes onPostExecute show the empty view and an error toast.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result != null && result) {
                try {
                    // Create List View Adapter
                    if (topics == null) {
                        // The fields read here are the fragment's, taken at completion time. A
                        // task that outlives a view rebuild therefore binds to the current
                        // listView.
                        topics = new ArrayList<ForumInfo>();
                    } else {
                        topics.clear();
                    }

                    // Show the current forum itself as first item
                    if (forumInfo != null && !forumInfo.subOnly) {
                        topics.add(forumInfo);
                    }

                    for (ForumInfo fi : forum.forums) {
                        if (fi.parentId.equals(forumId)) {
                            topics.add(fi);
                        }
                    }

                    // Nothing below the root id: use the parent id of the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forum.forums.size() > 0 && topics.size() == 0) {
                        for (ForumInfo fi : forum.forums) {
                            boolean parentFound = false;
                            for (ForumInfo fi2 : forum.forums) {
                                if (fi.parentId.equals(fi2.id)) {
                                    parentFound = true;
                                    break;
                                }
                            }
                            if (!parentFound) {
                                forumId = fi.parentId;

                                // Recheck all forum list
                                for (ForumInfo fi2 : forum.forums) {
                                    if (fi2.parentId.equals(forumId)) {
                                        topics.add(fi2);
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // The second argument is the ArrayAdapter base resource. getView is
                    // overridden, so rows are inflated from itemLayout instead.
                    adapter = new TopicAdapter(app, R.layout.forum_browse, topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs on success, on error and on the empty result alike.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
            // Hides the previous empty message while loading, and the progress bar appears.
            emptyView.setVisibility(View.GONE);
            setProgressVisible();
        }
    }

    public class TopicAdapter extends ArrayAdapter<ForumInfo>
    {
        public int itemLayout;
        public List<ForumInfo> topics;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int textViewResourceId,
                            List<ForumInfo> topics, int itemLayout) {
            super(context, textViewResourceId, topics);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                ViewHolder holder;
                if (view == null) {
                    // Inflated with no parent, so the layout params come from the list when the
                    // row is attached.
                    view = inflater.inflate(itemLayout, null, false);
                    holder = new ViewHolder();
                    holder.icon = view.findViewById(R.id.icon);
                    holder.title = view.findViewById(R.id.title);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                final ForumInfo topic = topics.get(position);

                holder.title.setText(topic.name);

                if (appContext.themeManager.isDarkTheme()) {
                    // A row is dimmed to the footer color only when the forum reports permissions,
                    // the user is logged in and this topic is not readable. Otherwise it uses the
                    // title color. The theme picks the dark or light pair.
                    if (forum.hasPermissionInfo() && forum.isLoggedIn() && !topic.canRead) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forum.hasPermissionInfo() && forum.isLoggedIn() && !topic.canRead) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // On error the row is still returned, possibly unfilled or null.
                ErrorLogger.log(ex);
            }
            return view;
        }
    }

    public final void setProgressVisible() {
        try {
            // getView() is null before the view exists or after it is destroyed. The lookup then
            // throws and is only logged.
            View v = getView();
            ProgressBar progress = v.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The animation only changes how the bar is drawn. Setting GONE when it ends removes the bar
     * from layout.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Unlike setProgressVisible, this checks for a missing view, because it runs when the task
     * finishes and the view may be gone.
     */
    public final void fadeOutProgress() {
        try {
            View v = getView();
            if (v != null) {
                final ProgressBar progress = v.findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public int getActionBarHeight() {
        int actionBarHeight;
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        //noinspection ConstantConditions
        TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
        // Returns -1 when the theme does not resolve actionBarSize. The TypedArray is recycled
        // before returning.
        actionBarHeight = values.getDimensionPixelSize(0, -1);
        values.recycle();

        return actionBarHeight;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View v = getView();

            // Retrieve arguments
            Bundle args = getArguments();
            // The arguments must be set. The first screen gets them from the root fragment, later
            // ones from navigateForum.
            moduleId = args.getLong("ModuleId");
            module = app.database.getModule(moduleId);

            forum = app.forumService.getForum(moduleId);
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                forumInfo = app.forumService.getForumInfo(moduleId, forumId);
            } else {
                forumId = "-1";
                forumInfo = null;
            }

            listView = v.findViewById(R.id.list);

            // A blank header as tall as the action bar plus 54dp keeps the first row below the
            // toolbar overlay. It takes list position 0.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(app, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setVisibility(View.GONE);
            // Scroll events drive onUpOrCancelMotionEvent, which hides and shows the toolbar.
            listView.setScrollViewCallbacks(this);

            emptyView = v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView positions count the header, so position 1 is adapter item 0.
                    selectedPosition = position - 1; // take into account header
                    openItem(selectedPosition);
                }
            });

            // Async loading
            if (loadTask == null) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            } else if (loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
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

            setUserVisibleHint(true);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast only checks the host type. The result is not used.
            BrowseHostListener host = (BrowseHostListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // The host must be MainActivity. The toolbar hiding in onUpOrCancelMotionEvent relies on
        // it.
        mainActivity = (MainActivity) getActivity();
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Grab first icon
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            // Search location 1: search shown as action item
            if (app.searchSettings.getSearchMode() == 1) {
                searchItem.setVisible(true);
            }

            // The search field is wired only when guest search is enabled or the user is logged
            // in, so searchView stays null otherwise.
            if (forum.isGuestSearchEnabled() || forum.isLoggedIn()) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();
            } else {
                searchItem.setVisible(false);
            }

            // When white text suits the action bar background, the icons are tinted white;
            // otherwise they are tinted grey.
            if (ColorUtils.getContrastColor(app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);

                ThemeUtils.tintMenuItem(app, refreshItem, R.color.white);
                searchItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(app, searchItem, R.color.white);

            } else {
                refreshItem.setIcon(R.drawable.refresh);

                ThemeUtils.tintMenuItem(app, refreshItem, R.color.grey600);
                searchItem.setIcon(R.drawable.magnify);
                ThemeUtils.tintMenuItem(app, searchItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Clearing the cache and data and nulling forum.forums makes the next load take the
            // full fetch path. A running load is cancelled, since it would read the cleared list,
            // and a new task starts.
            case R.id.menu_refresh:
                // Reload the forum list
                app.forumService.clearCache(moduleId);
                app.forumService.clearData(moduleId);
                forum.forums = null;
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadTopicsTask();
                loadTask.execute();
                break;

            default:
                break;
        }
        // The refresh case also falls through to the base result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateActionBarTitle();

            TextView titleBar = getActivity().findViewById(R.id.app_bar_search);
            // searchItem is read at click time. It is null until the options menu has been
            // created.
            titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchItem.expandActionView();
                }
            });
            // Search location 2: search shown in the title bar
            if (app.searchSettings.getSearchMode() == 2) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * UP hides and DOWN shows the toolbar and mini player. The isToolbarShown checks skip calls
     * when the state already matches.
     */
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                app.mediaController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                app.mediaController.showMiniPlayer();
            }
        }
    }

    public void onDownMotionEvent() {
    }

    public void updateActionBarTitle() {
        SpannableString s = null;
        try {
            if (forumInfo == null) {
                // The top level has no forumInfo, so the module name is the title.
                s = new SpannableString(TitleFormatter.format(app, module.getName()));
            } else {
                s = new SpannableString(TitleFormatter.format(app, forumInfo.name));
            }

            // The span colors the whole title with the text color that ColorUtils picks for the
            // action bar background.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getTextColor(Color.parseColor(app.themeManager.getCurrentTheme().ActionBarBgColor))), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Update action bar title
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped silently.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup refresh listener which triggers new data loading
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int[] activeViewId = {R.id.list, R.id.empty};
        // Both the list and the empty view are swipeable, so pull-to-refresh works whichever one
        // is visible.
        swipeRefresh.setSwipeableChildren(activeViewId);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner starts below the action bar plus 50dp. Example: with a 56px bar and 50dp
        // equal to 150px, topOffset is 206px, and the margins are added to it.
        int topOffset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false, startMargin + topOffset, topOffset + endMargin);

        if (app.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Redirect to search activity
        Intent searchIntent = new Intent(app, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(searchIntent);

        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        // true marks the submit as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // false leaves text changes to the default behavior.
        return false;
    }

    @Override
    public boolean onClose() {
        // false lets the SearchView clear and iconify itself.
        return false;
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Attach the searchable configuration of the activity
            SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Add listeners for submit query and close
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onRefresh() {
        // Stop refresh animation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            app.forumService.clearCache(moduleId);
            app.forumService.clearData(moduleId);
            forum.forums = null;
            // A running load is cancelled, since it would read the cleared list, and a reload
            // starts.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }
}
