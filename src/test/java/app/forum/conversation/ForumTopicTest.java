/*
 * Robolectric tests of forum topic lists: paging in a browse-level topic list, the tab modes,
 * failures, taps, the context menu, new topics, sign-in and hiding bars on scroll. host, section
 * and level go down the nested fragment managers from the activity's main frame to the current tab
 * section and, under that, its current browse level. All three read the activity field that each
 * test sets when it opens the module. openOldPhotographs reaches a topic list by tapping through
 * two browse levels, and openTab switches tabs by index. Assertions use ForumStub's rows, the
 * started intents, toasts and the subscription list read back from the stub.
 */
package app.forum.conversation;

import app.core.common.MainLooper;
import static app.forum.conversation.ForumStub.FORUM_MODULE;
import static app.forum.conversation.ForumStub.list;
import static app.forum.conversation.ForumStub.rows;
import static app.forum.conversation.ForumStub.tap;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.tabs.TabLayout;
import com.history.in.pics.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.data.forum.TopicSummary;
import app.feed.ui.TabHostFragment;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicTest {
    @Rule
    public final ForumStub stub = new ForumStub();
    private MainActivity activity;

    /**
     * Looked up on every call because switching tabs and moving between levels replace fragments.
     */
    private TabHostFragment host() {
        return (TabHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private Fragment section() {
        return host().getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    private Fragment level() {
        return section().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /** Forum 2, "Old photographs": 25 topics, 2 sticky, 1 announcement. */
    private ForumTopicFragment openOldPhotographs() throws Exception {
        activity = stub.openForumModule();
        // Each wait uses the level's known row count: 4 at the root and 3 in Photo history's
        // level.
        waitFor(() -> rows(level()).size() == 4);
        tap(level(), "Photo history");
        waitFor(() -> rows(level()).size() == 3);
        tap(level(), "Old photographs");
        // The row check is needed because the topic fragment is attached before its first page
        // arrives.
        waitFor(() -> level() instanceof ForumTopicFragment && rows(level()).size() > 0);
        return (ForumTopicFragment) level();
    }

    private Fragment openTab(int position) throws Exception {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
        // idle commits the tab's fragment swap so section() returns the new section.
        MainLooper.idle();
        return section();
    }

    @Test
    public void browseShowsAnnouncementsThenStickyTopicsThenPagesUntilAShortPageAgainAfterARefresh() throws Exception {
        ForumTopicFragment topics = openOldPhotographs();
        List<String> first = rows(topics);
        // 23 = 1 announcement + 2 sticky topics + a full page of 20. The other 5 topics come on
        // page 1, for 28 in all.
        assertEquals(23, first.size());
        assertEquals(Arrays.asList("Forum moves to a new server", "Read before posting", "How to date an old photograph"), first.subList(0, 3));
        // The single footer is the loading row, which shows that more pages may follow.
        assertEquals(1, list(topics).getFooterViewsCount());

        // The row of a sticky topic shows its counts, author and icons.
        View row = list(topics).getAdapter().getView(list(topics).getHeaderViewsCount() + 2, null, list(topics));
        assertEquals("14", ((TextView) row.findViewById(R.id.reply_num)).getText().toString());
        assertEquals("620", ((TextView) row.findViewById(R.id.view_num)).getText().toString());
        assertEquals("21", ((TextView) row.findViewById(R.id.like_num)).getText().toString());
        assertEquals("historian", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_ann).getVisibility());

        // Reaching the end loads page 1: 5 topics, a short page, so paging ends.
        int total = list(topics).getAdapter().getCount();
        // first 0 with visible equal to total looks like the end of the list and loads page 1.
        shadowOf(list(topics)).getOnScrollListener().onScroll(list(topics), 0, total, total);
        waitFor(() -> rows(topics).size() == 28);
        // Page 1 adds only 5 topics, a short page, so the footer is removed and paging stops.
        assertEquals(0, list(topics).getFooterViewsCount());

        // A refresh loads page 0 again and pages on to the end like the first load.
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> rows(topics).size() == 23);
        // After the refresh the footer is back and the list shows the same 23 rows as the first
        // load.
        assertEquals(1, list(topics).getFooterViewsCount());
        int reloaded = list(topics).getAdapter().getCount();
        shadowOf(list(topics)).getOnScrollListener().onScroll(list(topics), 0, reloaded, reloaded);
        waitFor(() -> rows(topics).size() == 28);
    }

    @Test
    public void eachModeListsItsTopicsAndSubscribedForumsComeFirst() throws Exception {
        // A stored account lets the subscribed tab's load sign in.
        stub.storeAccount();
        activity = stub.openForumModule();
        waitFor(() -> rows(level()).size() == 4);
        Fragment subscribed = openTab(1);
        // Tab 1 shows 6 rows, with subscribed forums before subscribed topics.
        waitFor(() -> rows(subscribed).size() == 6);
        assertEquals(Arrays.asList("Old photographs", "General chat"), rows(subscribed).subList(0, 2));
        // Tabs 2 to 6 each have to load at least one row. The loop ends on tab 6, and the
        // assertion below reads that section.
        for (int tab = 2; tab <= 6; tab++) {
            Fragment mode = openTab(tab);
            waitFor(() -> rows(mode).size() > 0);
        }
        assertTrue(rows(section()).contains("Best museums for old photos"));
    }

    @Test
    public void aRefusedStartedByListShowsTheServersMessageAndAFailedLaterPageKeepsTheRows() throws Exception {
        activity = stub.openForumModule();
        // With no stored account, tab 5 is refused and shows the server's own message as a toast,
        // with the empty view.
        Fragment started = openTab(5);
        waitFor(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, started.getView().findViewById(R.id.empty).getVisibility());

        Fragment timeline = openTab(3);
        // Tab 3 loads a first page of 20 rows without signing in.
        waitFor(() -> rows(timeline).size() == 20);
        // Stopping the stub and clearing toasts means the wait below only succeeds on the failed
        // later page.
        stub.stop();
        ShadowToast.reset();
        int total = list(timeline).getAdapter().getCount();
        shadowOf(list(timeline)).getOnScrollListener().onScroll(list(timeline), 0, total, total);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failed page the rows already shown stay visible.
        assertEquals(View.VISIBLE, list(timeline).getVisibility());
    }

    @Test
    public void tappingATopicOpensItsPageAndASubscribedForumOpensItsTopics() throws Exception {
        stub.storeAccount();
        activity = stub.openForumModule();
        Fragment subscribed = openTab(1);
        waitFor(() -> rows(subscribed).size() == 6);

        shadowOf(stub.app).clearNextStartedActivities();
        // A topic row starts a view intent for the topic's web page instead of opening a fragment.
        tap(subscribed, "Paris street scene, 1900");
        Intent page = shadowOf(stub.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the suffix is checked because the host part includes the stub's port, which changes
        // every run.
        assertTrue(page.getDataString(), page.getDataString().endsWith("viewtopic.php?f=2&t=101"));

        tap(subscribed, "General chat");
        // A forum row replaces the section with that forum's topic list.
        waitFor(() -> section() != subscribed && rows(section()).contains("Scanner advice"));
        activity.onBackPressed();
        MainLooper.idle();
        // Back restores the same subscribed fragment instance, not a new copy.
        assertEquals(subscribed, section());

        // A forum with sub-forums opens a browse level above the list.
        ((ForumTopicFragment) subscribed).openForum(FORUM_MODULE, "1", "-1");
        // Polls the host's browse frame until the new level shows its 3 rows.
        waitFor(() -> host().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment
                && rows(host().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame)).size() == 3);
        // The level's own first row opens the forum's topics.
        tap(host().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame), "Photo history");
        Fragment own = host().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        assertTrue(own instanceof ForumTopicFragment);
        // The topic list receives the forum id as its ARG_FORUM_ID argument.
        assertEquals("1", own.getArguments().getString("ARG_FORUM_ID"));
        // The test expects forum 1's own topic list to show only the empty view.
        waitFor(() -> own.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        activity.onBackPressed();
        MainLooper.idle();
        // The two back presses pop the topic list and then the browse level, which leaves the
        // host's browse frame empty.
        assertEquals(null, host().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
    }

    @Test
    public void theContextMenuSubscribesAndShares() throws Exception {
        stub.storeAccount();
        ForumTopicFragment topics = openOldPhotographs();
        // A long press gives the list position, which counts the header; the row is on screen.
        int position = rows(topics).indexOf("Read before posting") + list(topics).getHeaderViewsCount();

        // Each toggle flips the subscription, and the wait reads the server's list, so it confirms
        // the change reached the server.
        topics.onContextItemSelected(menuItem(R.id.menu_toggle_subscribe, position));
        waitFor(() -> subscribedIds().contains("126"));
        topics.onContextItemSelected(menuItem(R.id.menu_toggle_subscribe, position));
        waitFor(() -> !subscribedIds().contains("126"));

        topics.onContextItemSelected(menuItem(R.id.menu_share, position));
        // Share starts a chooser that wraps the send intent, whose text is the title, a blank line
        // and the topic address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the prefix and suffix are checked, because the port in between changes every run.
        assertTrue(text, text.startsWith("Read before posting\n\nhttp://127.0.0.1:") && text.endsWith("viewtopic.php?f=2&t=126"));
    }

    private List<String> subscribedIds() {
        try {
            // Clearing the service's cache makes every poll fetch the server's current list.
            stub.app.forumService.clearSubscribedCache(FORUM_MODULE);
            List<String> ids = new java.util.ArrayList<String>();
            // Only the first 20 subscribed topics are checked.
            for (TopicSummary topic : stub.app.forumService.getSubscribedTopics(FORUM_MODULE, 0, 20)) {
                ids.add(topic.topicId);
            }
            return ids;
        } catch (Exception e) {
            // Checked exceptions are wrapped so this method can be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    private static RoboMenuItem menuItem(int id, final int position) {
        // getMenuInfo is overridden to supply the list position that a long press would give. The
        // view is null and the id equals the position.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void newTopicAsksSignedOutUsersToSignIn() throws Exception {
        ForumTopicFragment topics = openOldPhotographs();
        shadowOf(stub.app).clearNextStartedActivities();
        // When signed out, both the floating button and the new-thread menu item start sign-in.
        topics.getView().findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(stub.app).getNextStartedActivity().getComponent().getClassName());
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(stub.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPostedTopicReloadsTheList() throws Exception {
        stub.storeAccount();
        ForumTopicFragment topics = openOldPhotographs();
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        // When signed in, the form is started for a result from the main activity and gets the
        // current forum's id.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", request.getStringExtra("ARG_FORUM_ID"));

        // The form is built from that request, so the new topic is posted to forum 2.
        ActivityController<ForumNewTopicActivity> controller = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup();
        ForumNewTopicActivity form = controller.get();
        ((EditText) form.findViewById(R.id.form_first)).setText("A tram in 1911");
        ((EditText) form.findViewById(R.id.form_third)).setText("Found in a family album.");
        form.findViewById(R.id.form_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // Delivering result code 1 makes the topic list reload, and the new title must then
        // appear.
        shadowOf(activity).receiveResult(request, 1, null);
        waitFor(() -> rows(topics).contains("A tram in 1911"));
    }

    @Test
    public void signInStoresTheAccountAndAWrongPasswordSaysSo() throws Exception {
        // The module id extra tells the sign-in screen which forum to sign in to.
        Intent intent = new Intent(stub.app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", FORUM_MODULE);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.form_first)).setText("reader");
        ((EditText) signIn.findViewById(R.id.form_second)).setText("wrong");
        signIn.findViewById(R.id.form_submit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast puts "Sign-in failed: " in front of the server's message.
        assertEquals("Sign-in failed: Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // After a failed sign-in the screen stays open so the password can be entered again.
        assertFalse(signIn.isFinishing());

        ((EditText) signIn.findViewById(R.id.form_second)).setText("secret");
        signIn.findViewById(R.id.form_submit).performClick();
        waitFor(signIn::isFinishing);
        // A successful sign-in logs in on the service and saves the user name to the account
        // store.
        assertTrue(stub.app.forumService.getForum(FORUM_MODULE).isLoggedIn());
        assertEquals("reader", stub.app.forumAccounts.getUserName(stub.app.forumService.getForum(FORUM_MODULE)));
    }

    @Test
    public void scrollingUpHidesTheBarsAndTheButtonAndDownShowsThem() throws Exception {
        stub.storeAccount();
        ForumTopicFragment topics = openOldPhotographs();
        FloatingActionButton button = topics.getView().findViewById(R.id.float_action_button);
        // Calls the scroll callback directly. UP hides the toolbar and the floating button, and
        // DOWN shows them again.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertTrue(button.isHidden());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertFalse(button.isHidden());

        // Back goes to Photo history's browse level, which must hide and show the toolbar in the
        // same way.
        activity.onBackPressed();
        MainLooper.idle();
        ((ForumBrowseFragment) level()).onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        ((ForumBrowseFragment) level()).onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
    }
}
