/*
 * JUnit rule that starts a Python forum stub server on a free local port for each test. It waits
 * for the server's first output line, then points the forum module's stored URL in the app
 * database at that server. Tests open the module with openForumModule and read the resulting list
 * fragments with list, rows and tap. After each test the main looper settles before the server
 * process is destroyed.
 */
package app.forum.conversation;

import app.core.common.MainLooper;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.history.in.pics.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ListItem;

/** Test rule: the forum stub on a free port for each test, the app pointed at it; and waits. */
public class ForumStub extends ExternalResource {
    static final long FORUM_MODULE = 5;
    private Process process;
    ApplicationContext app;

    @Override
    protected void before() throws Exception {
        int port;
        // Binding port 0 makes the system choose a free port. The socket closes right away so the
        // stub can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Stderr is merged into stdout so one reader sees all of the server's output.
        process = new ProcessBuilder("python3", "stubs/forum/server.py", String.valueOf(port), "stubs/forum/data.json").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so the tests only start sending requests
        // after that.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Writes the stub endpoint into the module's JsonData row, so forum requests for module 5
        // go to this server.
        app.database.getWritableDatabase().execSQL("UPDATE Module SET JsonData = ? WHERE ModuleId = ?",
                new Object[]{"{\"Url\":\"http://127.0.0.1:" + port + "/mobiquo/mobiquo.php\"}", FORUM_MODULE});
    }

    @Override
    protected void after() {
        // Queued main-thread work runs while the server is still up, before the process is killed.
        MainLooper.settle();
        process.destroy();
    }

    /** Stops the stub: later requests fail. */
    void stop() throws InterruptedException {
        // Waiting for the process to exit means every request made afterwards finds no server.
        process.destroyForcibly().waitFor();
    }

    void storeAccount() {
        // Only stores the credentials; signing in happens when a later load uses them.
        app.forumAccounts.save(app.forumService.getForum(FORUM_MODULE), "reader", "secret");
    }

    MainActivity openForumModule() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Opens module 5 as a "Forum" module, and idle commits the fragment transaction before
        // returning.
        activity.openModule("Forum", FORUM_MODULE, "module-forum", false, true);
        MainLooper.idle();
        return activity;
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /** The rows' titles: a forum row's name, a topic row's title. */
    static List<String> rows(Fragment fragment) {
        List<String> titles = new ArrayList<String>();
        ListView list = list(fragment);
        // Ends at once when the list has no adapter, returning an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItem) {
                // Forum-type items give their forum name and all other ListItems give their title;
                // items of other classes are skipped.
                titles.add(((ListItem) item).type == ListItem.ItemType.Forum ? ((ListItem) item).forumName : ((ListItem) item).title);
            } else if (item instanceof app.core.data.forum.ForumInfo) {
                titles.add(((app.core.data.forum.ForumInfo) item).name);
            }
        }
        return titles;
    }

    /** Taps the row with that title. */
    static void tap(Fragment fragment, String title) {
        ListView list = list(fragment);
        // rows leaves out header views, so the header count is added to get the list position.
        int position = rows(fragment).indexOf(title) + list.getHeaderViewsCount();
        // The row view is built fresh from the adapter, so the clicked row does not need to be on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        // idle lets the click's fragment transaction or started activity complete before the
        // caller checks.
        MainLooper.idle();
    }
}
