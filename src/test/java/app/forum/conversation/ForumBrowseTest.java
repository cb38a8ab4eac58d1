/*
 * Robolectric tests of the forum browse tree: root loading, going down into child forums, topic
 * lists and link rows, going back up, refresh and search. root and level pass through three nested
 * fragment managers. The activity's main frame holds a TabHostFragment, its topic root frame holds
 * the ForumBrowseRootFragment, and that fragment's browse frame holds the current level. Tests tap
 * rows by title through ForumStub, go back with onBackPressed, and check rows, started intents and
 * the forum list cached on the forum service.
 */
package app.forum.conversation;

import app.core.common.MainLooper;
import static app.forum.conversation.ForumStub.FORUM_MODULE;
import static app.forum.conversation.ForumStub.rows;
import static app.forum.conversation.ForumStub.tap;
import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.history.in.pics.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumInfo;
import app.feed.ui.TabHostFragment;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {
    @Rule
    public final ForumStub stub = new ForumStub();

    /**
     * Looked up on every call because moving between levels replaces fragments.
     */
    private static ForumBrowseRootFragment root(MainActivity activity) {
        TabHostFragment host = (TabHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        return (ForumBrowseRootFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    private static Fragment level(MainActivity activity) {
        // Returns the current level, which can be either a browse level or a topic list.
        return root(activity).getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    @Test
    public void theRootLevelLoadsSigningInWithTheStoredAccount() throws Exception {
        // Storing the account before opening lets the root load sign in with it.
        stub.storeAccount();
        MainActivity activity = stub.openForumModule();
        // The stub's root level has 4 rows.
        waitFor(() -> rows(level(activity)).size() == 4);
        assertEquals(Arrays.asList("Photo history", "Archive", "Museum links", "General chat"), rows(level(activity)));
        assertTrue(stub.app.forumService.getForum(FORUM_MODULE).isLoggedIn());
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rowsOpenDeeperLevelsTopicListsAndLinksAndBackGoesUp() throws Exception {
        MainActivity activity = stub.openForumModule();
        waitFor(() -> rows(level(activity)).size() == 4);

        // A forum with children opens a level that lists the forum itself first.
        tap(level(activity), "Photo history");
        // The wait checks both type and row count, because the new fragment is attached before its
        // load finishes.
        waitFor(() -> level(activity) instanceof ForumBrowseFragment && rows(level(activity)).size() == 3);
        assertEquals(Arrays.asList("Photo history", "Old photographs", "Colour restorations"), rows(level(activity)));

        // A forum without children opens its topics.
        tap(level(activity), "Old photographs");
        waitFor(() -> level(activity) instanceof ForumTopicFragment && rows(level(activity)).size() > 0);

        // Each back press pops one level: first the topic list, then the Photo history level.
        activity.onBackPressed();
        MainLooper.idle();
        assertEquals(Arrays.asList("Photo history", "Old photographs", "Colour restorations"), rows(level(activity)));
        activity.onBackPressed();
        MainLooper.idle();
        // After two back presses the root level with its 4 rows is shown again.
        assertEquals(4, rows(level(activity)).size());

        // A sub-only forum opens a level of its children only.
        tap(level(activity), "Archive");
        // A sub-only forum's level lists its one child and not the forum itself.
        waitFor(() -> rows(level(activity)).equals(Arrays.asList("Archive 1900s")));
        activity.onBackPressed();
        MainLooper.idle();

        // A link row opens its address.
        shadowOf(stub.app).clearNextStartedActivities();
        tap(level(activity), "Museum links");
        // A link row leaves the level unchanged and starts a view intent instead.
        Intent view = shadowOf(stub.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/link-forum", view.getDataString());
    }

    @Test
    public void withoutForumsUnderTheRootIdTheFirstParentOutsideTheListIsTheRoot() throws Exception {
        // Parents are "0" and "10". "10" is one of the listed ids and "0" is not, so "0" becomes
        // the root. Top A and Top B are shown, and Below A only appears under Top A. The test
        // expects these preset forums to be shown, not the stub's four.
        stub.app.forumService.getForum(FORUM_MODULE).forums = Arrays.asList(forum("10", "0", "Top A"), forum("11", "10", "Below A"), forum("12", "0", "Top B"));
        MainActivity activity = stub.openForumModule();
        waitFor(() -> rows(level(activity)).size() == 2);
        assertEquals(Arrays.asList("Top A", "Top B"), rows(level(activity)));
    }

    @Test
    public void refreshFetchesTheForumListAgain() throws Exception {
        MainActivity activity = stub.openForumModule();
        waitFor(() -> rows(level(activity)).size() == 4);
        // The reference is kept so the new load can be detected by object identity, since the stub
        // returns the same content each time.
        List<ForumInfo> before = stub.app.forumService.getForum(FORUM_MODULE).forums;

        level(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // A pull while that load runs (its list fetched, its rows not yet shown) loads again.
        for (int i = 0; i < 300 && stub.app.forumService.getForum(FORUM_MODULE).forums == null; i++) {
            Thread.sleep(20);
        }
        // A different list object shows the refresh fetched again.
        assertNotSame(before, stub.app.forumService.getForum(FORUM_MODULE).forums);

        // This is the refresh's list. The pull below has to replace it with a third object.
        List<ForumInfo> second = stub.app.forumService.getForum(FORUM_MODULE).forums;
        ((ForumBrowseFragment) level(activity)).onRefresh();
        // Requires a list that differs from the second one and 4 rows, which shows the pull ran
        // its own load instead of being dropped.
        waitFor(() -> stub.app.forumService.getForum(FORUM_MODULE).forums != null && stub.app.forumService.getForum(FORUM_MODULE).forums != second && rows(level(activity)).size() == 4);
        // After the repeated load the list, not the empty view, is shown.
        assertEquals(View.VISIBLE, ForumStub.list(level(activity)).getVisibility());
    }

    @Test
    public void aSubmittedSearchOpensTheResults() throws Exception {
        MainActivity activity = stub.openForumModule();
        waitFor(() -> rows(level(activity)).size() == 4);
        shadowOf(stub.app).clearNextStartedActivities();
        ((ForumBrowseFragment) level(activity)).onQueryTextSubmit("postcards");
        Intent search = shadowOf(stub.app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());

        // The results screen is built from the started intent, so it gets the query through that
        // intent's extras.
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        Fragment list = results.getSupportFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        waitFor(() -> rows(list).size() > 0);
        for (String title : rows(list)) {
            // The stem "postcard" matches singular and plural titles, compared in lower case.
            assertTrue(title, title.toLowerCase().contains("postcard"));
        }
    }

    /**
     * Builds a bare forum with only id, parent and name set. All other fields keep their default
     * values.
     */
    private static ForumInfo forum(String id, String parentId, String name) {
        ForumInfo info = new ForumInfo();
        info.id = id;
        info.parentId = parentId;
        info.name = name;
        return info;
    }
}
