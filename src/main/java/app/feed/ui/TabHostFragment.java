/*
 * Shows the tab strip for one forum module and swaps in a section fragment per tab. The strip
 * belongs to the activity, so onViewCreated clears what earlier owners left and onDestroyView
 * unhooks this fragment. TITLES and MODES are read by the same tab position, which section turns
 * into a fragment with the arguments its class expects.
 */
package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.history.in.pics.R;

import app.callback.FragmentCallback;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.Forum;
import app.core.util.DisplayUtils;
import app.forum.conversation.ConversationBoxFragment;
import app.forum.conversation.ForumBrowseRootFragment;
import app.forum.conversation.ForumTopicFragment;

/**
 * One forum module's sections as tabs in the activity's tab strip. The chosen section fills
 * forum_topic_root_frame; a forum opened from a list goes into forum_topic_root_frame or, when it
 * has sub-forums, into forum_browse_root_frame above it, on this fragment's back stack.
 */
public class TabHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    /**
     * The messages title is recognised by being last in onTabSelected and section, so it must stay
     * last.
     */
    private static final int[] TITLES = {R.string.forums, R.string.subscribed, R.string.unread, R.string.timeline, R.string.participated, R.string.started, R.string.replied, R.string.messages};
    /**
     * A null mode marks a tab that is not a topic list: position 0 browses forums and the last
     * opens messages.
     */
    private static final DisplayMode[] MODES = {null, DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy, null};
    private long moduleId;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.tab_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        // Listeners and tabs left by a previous owner of the shared strip are dropped first.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (int title : TITLES) {
            // Tabs are added unselected and the listener is hooked up afterwards, so the explicit
            // select of tab 0 is what fires onTabSelected and loads the first section.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        ((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
        tabLayout.getTabAt(0).select();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, later tab taps would reach a fragment with no view, and getView in
        // onTabSelected would be null.
        tabLayout.removeOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        FragmentManager manager = getChildFragmentManager();
        // Popping inclusively clears any forums opened from the previous section, so each tab
        // starts at its own root.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.forum_topic_root_frame, section(tab.getPosition())).commit();
        // The inbox's spacer covers the action bar alone, so its frame starts below the tab strip.
        int top = tab.getPosition() == TITLES.length - 1 ? DisplayUtils.dpToPx(getContext(), 50) : 0;
        // The padding is set on every selection, so other tabs get 0 back after the messages tab.
        getView().findViewById(R.id.forum_topic_root_frame).setPadding(0, top, 0, 0);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setTopFragmentCallback(new FragmentCallback(mainActivity, this));
    }

    private Fragment section(int position) {
        Bundle args = new Bundle();
        // The messages box and the topic lists read ARG_MODULE_ID, while ForumBrowseRootFragment
        // reads ModuleId.
        if (position == TITLES.length - 1) {
            args.putLong("ARG_MODULE_ID", moduleId);
            Fragment fragment = new ConversationBoxFragment();
            fragment.setArguments(args);
            return fragment;
        }
        if (MODES[position] == null) {
            args.putLong("ModuleId", moduleId);
            Fragment fragment = new ForumBrowseRootFragment();
            fragment.setArguments(args);
            return fragment;
        }
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
        // Positions 4 to 6 filter by user, so they also get the forum's stored user name and id;
        // position 7 has already returned.
        if (position >= 4) {
            Forum forum = ((ApplicationContext) getActivity().getApplicationContext()).forumService.getForum(moduleId);
            args.putString("ARG_USER_NAME", forum.userName);
            args.putString("ARG_USER_ID", forum.userId);
        }
        Fragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
