/*
 * Runs the main screen: a toolbar coloured from the metadata theme, a drawer listing All and each
 * active module, a main_content_frame holding the current list or forum screen, and a bottom sheet
 * used by the mini player. Launch intents end in showList, and drawer taps end in openModule; both
 * replace whatever fragment sits in main_content_frame. A receiver for the app's broadcastAction
 * re-runs refreshUnreadCounts, so the drawer counters follow the database. Fragments call back in
 * to set the title, slide the toolbar, close the bottom sheet and take over the back key.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.stub.AdHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.history.in.pics.R;

import java.util.List;
import java.util.Map;

import app.callback.FragmentCallback;
import app.core.common.TitleFormatter;
import app.core.model.forum.ConversationItem;
import app.core.util.ColorUtils;
import app.feed.core.type.DisplayType;
import app.feed.receiver.UpdateBroadcastReceiver;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.TabHostFragment;
import app.forum.conversation.ConversationBoxFragment;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumTopicFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ForumBrowseFragment.BrowseHostListener, ForumTopicFragment.OnForumSelectedListener, ConversationBoxFragment.OnConversationSelectedListener, FeedArticleListFragment.OnFeedItemSelectedListener {
    /**
     * Menu id of the All entry. Module ids become menu ids too, so a module with id -1 would clash
     * with All in onNavigationItemSelected.
     */
    private static final int ALL_ITEM_ID = -1;
    private ApplicationContext appContext;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private AppBarLayout appBarLayout;
    /**
     * Set by the fragment now on top through setTopFragmentCallback and cleared by openModule;
     * onBackPressed offers the back key to it first.
     */
    private FragmentCallback topFragmentCallback;
    /**
     * Records the last hide or show request, not the end of the animation: it flips as soon as the
     * animation starts.
     */
    private boolean toolbarShown = true;
    private final AdHelper adHelper = new AdHelper();
    private Fragment activeFragment;
    /**
     * Refreshes the drawer counts on each broadcast it gets; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final UpdateBroadcastReceiver syncReceiver = new UpdateBroadcastReceiver(intent -> refreshUnreadCounts());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The bar colour comes from the metadata theme, and the title and drawer arrow use
        // ColorUtils.getTextColor of it so they stay readable on that background.
        int barColor = ColorUtils.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
        toolbar.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(ColorUtils.getTextColor(barColor));
        setSupportActionBar(toolbar);

        appBarLayout = findViewById(R.id.appBarLayout);
        // Hands the bottom sheet to the shared MediaController, which slides it in and out as the
        // mini player.
        appContext.mediaController.setBottomBar(findViewById(R.id.bottom_sheet_frame));
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        toggle.getDrawerArrowDrawable().setColor(ColorUtils.getTextColor(barColor));
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toggle icon match whether the drawer is open now.
        toggle.syncState();
        // Fills the drawer before the receiver is registered, so the counts are right even if no
        // sync ends while the screen is up.
        refreshUnreadCounts();
        registerReceiver(syncReceiver, new IntentFilter(appContext.broadcastAction));
        // On recreation the fragment manager restores main_content_frame itself; handling the
        // launch intent again would replace that restored screen.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /** A feed link opens its preview, a search its results; anything else the All list. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle args = new Bundle();
        // A VIEW intent needs data to be previewed; one without data falls through to the All list
        // like any other action.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", intent.getDataString());
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            // With no EXTRA_TITLE, the link's host name becomes the preview title.
            args.putString("PreviewTitle", title != null ? title : intent.getData().getHost());
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            args.putString("DisplayType", "Search");
            args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
        } else {
            args = null;
        }
        // Intent-driven screens replace the current list instead of stacking on the back stack.
        showList(args, false);
    }

    /**
     * Every list screen is a FeedArticleListFragment; null args mean no DisplayType at all, which
     * is how the All list is shown.
     */
    private void showList(Bundle args, boolean addToBackStack) {
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        // Only lists get the tag ContentFrameFragment; the forum screen built in openModule is
        // added without a tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /** Lists All, then every active module with its unread count. */
    public void refreshUnreadCounts() {
        Menu menu = navigationView.getMenu();
        // The menu is rebuilt from scratch on each call, so modules that became inactive drop out
        // and any checked state is lost.
        menu.clear();
        menu.add(Menu.NONE, ALL_ITEM_ID, Menu.NONE, R.string.all).setCheckable(true);
        Map<Long, Integer> counts = appContext.database.getUnreadCounts();
        for (Module module : appContext.database.getModules()) {
            if (!module.isActive()) {
                continue;
            }
            // The module id, cut to an int, becomes the menu item id that onNavigationItemSelected
            // passes back to getModule.
            MenuItem item = menu.add(Menu.NONE, module.getModuleId().intValue(), Menu.NONE, module.getName()).setCheckable(true);
            Integer count = counts.get(module.getModuleId());
            // Modules missing from counts or with 0 unread get no counter view; for example,
            // counts {3→5} gives module 3 a counter reading 5 and the others none.
            if (count != null && count > 0) {
                TextView counter = new TextView(this);
                counter.setGravity(Gravity.CENTER_VERTICAL);
                counter.setText(String.valueOf(count));
                item.setActionView(counter);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // All has no database row, so it is opened with a fixed type and id instead of a lookup.
        if (item.getItemId() == ALL_ITEM_ID) {
            openModule("All", ALL_ITEM_ID, null, false, true);
        } else {
            Module module = appContext.database.getModule(item.getItemId());
            // Drawer picks replace the screen without a back stack entry and close the drawer.
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
        }
        return true;
    }

    /** Shows a module's screen in main_content_frame; each area adds its module types. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        // The screen being replaced loses its back handler here; the new screen must register its
        // own.
        topFragmentCallback = null;
        // The tab strip starts hidden for every module; a screen that wants it must call
        // setTabStripVisibility again.
        setTabStripVisibility(View.GONE);
        Module module = appContext.database.getModule(moduleId);
        // The title falls back to the app name when getModule gives null.
        setToolbarTitle(module != null ? module.getName() : getString(R.string.app_name));
        // Brings back a toolbar that an earlier screen may have slid away.
        showToolbar(null);
        Fragment fragment = null;
        if ("All".equals(type)) {
            showList(null, addToBackStack);
        } else if ("Feed".equals(type) || "Media".equals(type) || "FeedGroup".equals(type) || "FeedQuery".equals(type) || "Download".equals(type)) {
            // The five list types share the list screen and differ only in the DisplayType string
            // and ModuleId they pass as arguments.
            Bundle args = new Bundle();
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
            showList(args, addToBackStack);
        } else if ("Forum".equals(type)) {
            // Marks this module as current in moduleService before its tab host is created.
            appContext.moduleService.setCurrentModule(moduleId);
            fragment = new TabHostFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);
        }
        // fragment stays null for All, the list types and any unknown type, so an unknown type
        // changes the title but leaves the old screen in place.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
        if (closeDrawer) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        appContext.openTopic(moduleId, forumId, topicId);
    }

    /** Shows the chosen conversation plainly: its title, author and date. */
    @Override
    public void onConversationSelected(Long moduleId, String messageId) {
        // Reads the conversation from navigationState rather than from the ids passed in, so the
        // list must store it there before calling.
        ConversationItem conversation = appContext.navigationState.selectedConversation;
        // A null date leaves the second line empty; otherwise it uses the device's short date
        // format.
        String date = conversation.date == null ? "" : DateFormat.getDateFormat(this).format(conversation.date);
        new AlertDialog.Builder(this).setTitle(conversation.title).setMessage(conversation.authorName + "\n" + date).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Opens the chosen item's page, or its enclosure when it has no page. */
    @Override
    public void onFeedItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        FeedItem item = items.get(position);
        // The page link wins over the enclosure link; an item with neither does nothing.
        if (item != null && (item.getLink() != null || item.getEnclosureLink() != null)) {
            appContext.openUrl(item.getLink() != null ? item.getLink() : item.getEnclosureLink());
        }
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public void refreshAds() {
        // When the metadata marks the app ad-free, ads are never refreshed.
        if (!appContext.isAdFree) {
            adHelper.refresh();
        }
    }

    /** A dialog over the list has gone: the bars come back. */
    public void handleDialogDismissed() {
        resetToolbar();
    }

    public void resetToolbar() {
        // setExpanded undoes a scroll-collapse of the app bar, and showToolbar undoes a
        // hideToolbar slide, so both are needed.
        appBarLayout.setExpanded(true);
        showToolbar(null);
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public boolean isBottomSheetOpen() {
        // Only the fully expanded state counts; collapsed, hidden, dragging or settling sheets
        // read as closed.
        return BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the bottom sheet, or hides it, then runs after (if any). */
    public void closeBottomSheet(Runnable after, boolean hide) {
        // setState only starts the change, so after runs at once, while the sheet may still be
        // moving.
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(hide ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_COLLAPSED);
        if (after != null) {
            after.run();
        }
    }

    public void setTopFragmentCallback(FragmentCallback callback) {
        topFragmentCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // An open drawer closes first. Otherwise the top fragment may consume the press by
        // returning true, and only then does the default back run.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        } else if (topFragmentCallback == null || !topFragmentCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(TitleFormatter.format(this, title));
    }

    public void setTabStripVisibility(int visibility) {
        // Takes any View visibility constant; openModule passes GONE.
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Slides the bar up by its full height. The listener replaces any listener set earlier on
        // the view's animator, and null clears it.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setListener(listener).start();
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        // A translation of 0 puts the bar back in its layout place.
        appBarLayout.animate().translationY(0).setListener(listener).start();
    }
}
