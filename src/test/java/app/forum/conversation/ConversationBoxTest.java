/*
 * Robolectric tests of the forum conversation inbox, run against the stub server that the
 * ForumStub rule starts. openInbox opens the forum module, waits for the Forums tab to load, then
 * selects tab 7 and takes the ConversationBoxFragment from the tab host's child fragment manager.
 * The tests page by firing the list's scroll listener at the end of the list and refresh through
 * the options menu. They check results through the adapter count, the footer view, toasts and the
 * app's navigation state. openInbox sets the activity field, which the last test later uses to
 * deliver an activity result.
 */
package app.forum.conversation;

import app.core.common.MainLooper;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.google.android.material.tabs.TabLayout;
import com.history.in.pics.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.model.forum.ConversationItem;
import app.feed.ui.TabHostFragment;

@RunWith(RobolectricTestRunner.class)
public class ConversationBoxTest {
    @Rule
    public final ForumStub stub = new ForumStub();
    private MainActivity activity;

    private ConversationBoxFragment openInbox() throws InterruptedException {
        activity = stub.openForumModule();
        // The Forums tab's load signs in with a stored account.
        waitFor(() -> stub.app.forumService.getForum(ForumStub.FORUM_MODULE).forums != null);
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(7).select();
        // idle commits the tab's fragment swap, so the lookup below finds the inbox fragment.
        MainLooper.idle();
        TabHostFragment host = (TabHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        return (ConversationBoxFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    private static int count(ConversationBoxFragment inbox) {
        // A missing adapter counts as zero rows, so the waitFor polls can run before the first
        // page arrives.
        return inbox.adapter == null ? 0 : inbox.adapter.getCount();
    }

    @Test
    public void theInboxPagesByScrollingAndATapReachesTheListener() throws Exception {
        stub.storeAccount();
        ConversationBoxFragment inbox = openInbox();
        waitFor(() -> count(inbox) == 20);
        ListView list = inbox.listView;
        // Passing first 0 with visible and total both equal to the row count makes the list look
        // scrolled to its end, and that starts the next page load.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        waitFor(() -> count(inbox) == 25);
        // 20 rows plus a short page of 5 gives 25, and the footer is gone, so paging has stopped.
        assertEquals(0, list.getFooterViewsCount());

        // A refresh loads page 0 again and pages on to the end.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> count(inbox) == 20);
        // The footer is back after the reload, which shows that paging started again from page 0.
        assertEquals(1, list.getFooterViewsCount());
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        waitFor(() -> count(inbox) == 25);

        // The test expects list position 3 to map to adapter item 2, one position lower.
        ConversationItem third = inbox.adapter.getItem(2);
        // The tap has to set the selected conversation and open a dialog; both are checked below.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(third, stub.app.navigationState.selectedConversation);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("503", third.id);
    }

    @Test
    public void aRefusedPageShowsTheEmptyViewAndTheMessageAndAFailedLaterPageKeepsTheRows() throws Exception {
        ConversationBoxFragment inbox = openInbox();
        // Without a stored account the inbox load is refused, and the server's refusal text is
        // shown as a toast.
        waitFor(() -> "You are not signed in".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, inbox.emptyView.getVisibility());
        assertEquals(View.GONE, inbox.listView.getVisibility());

        // Signing in directly on the service and then refreshing loads the first 20 rows.
        stub.app.forumService.login("reader", "secret");
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> count(inbox) == 20);
        // Killing the stub makes the next page request fail while 20 rows are already shown.
        stub.stop();
        // Clearing old toasts means the wait below only succeeds on the failure's message.
        ShadowToast.reset();
        ListView list = inbox.listView;
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, inbox.emptyView.getVisibility());

        // A tap on the loading row, still shown, opens nothing.
        list.setSelection(list.getCount() - 1);
        MainLooper.idle();
        // y is the vertical middle of the footer in list coordinates, and x = 100 falls inside the
        // row.
        int y = inbox.footerView.getTop() + inbox.footerView.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the same point make a tap that ListView
        // handles as an item click on the footer.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, y, 0));
        MainLooper.idle();
        // No conversation was selected, so the loading row did not act as an item.
        assertNull(stub.app.navigationState.selectedConversation);
    }

    @Test
    public void newConversationSignsInOrSendsAndReloadsTheInbox() throws Exception {
        ConversationBoxFragment inbox = openInbox();
        // Clearing first means the next assertion only sees the activity that the menu item
        // started.
        shadowOf(stub.app).clearNextStartedActivities();
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // When signed out, the new-conversation item starts the sign-in screen instead of the
        // form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(stub.app).getNextStartedActivity().getComponent().getClassName());

        stub.app.forumService.login("reader", "secret");
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // When signed in, the form is started for a result from the main activity. The test builds
        // the form from that same intent so it gets the same extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request).setup().get();
        ((EditText) form.findViewById(R.id.form_first)).setText("historian");
        ((EditText) form.findViewById(R.id.form_second)).setText("About the mill photo");
        ((EditText) form.findViewById(R.id.form_third)).setText("May I use it?");
        form.findViewById(R.id.form_submit).performClick();
        waitFor(form::isFinishing);
        // The form finishes with result code 1 after a successful send.
        assertEquals(1, shadowOf(form).getResultCode());

        // Passing that result back to the main activity makes the inbox reload, and the new
        // conversation has to appear as the first row.
        shadowOf(activity).receiveResult(request, 1, null);
        waitFor(() -> count(inbox) > 0 && "About the mill photo".equals(inbox.adapter.getItem(0).title));
    }
}
