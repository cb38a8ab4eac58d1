/*
 * JUnit rule that serves the files under stubs/feeds over HTTP, from a python3 http.server child
 * process on a free local port. It rewrites the stored feed links from localhost:8765 to that
 * port, so the app's sync fetches from the server. before must run ahead of any sync. sync
 * registers a broadcast receiver, starts the app's sync, polls the main looper until a broadcast
 * arrives, and then rewrites enclosure links the same way. after settles the background tasks
 * first and only then stops the server process.
 */
package app.feed.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.core.common.MainLooper;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.DownloadManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** Test rule: stubs/feeds served by python3 -m http.server on a free port, and the feeds pointed at it. */
public class FeedServer extends ExternalResource {
    private Process process;
    private int port;
    public ApplicationContext app;

    @Override
    protected void before() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the python
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("python3", "-u", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1", "-d", "stubs/feeds").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which is taken as the sign that it is
        // listening. stderr is merged into that stream, and -u keeps the output unbuffered so the
        // line is not held back.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'localhost:8765', ?)", new Object[]{"127.0.0.1:" + port});
    }

    @Override
    protected void after() {
        MainLooper.settle();
        process.destroy();
    }

    public String url(String file) {
        return "http://127.0.0.1:" + port + "/" + file;
    }

    /** Runs a full sync and waits for its broadcast; returns how many broadcasts came. */
    public int syncAll(boolean force) throws InterruptedException {
        return sync(null, force);
    }

    /** Runs a sync of one module (or, with null, of all) and waits for its broadcast. */
    public int sync(Long moduleId, boolean force) throws InterruptedException {
        final AtomicInteger broadcasts = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        };
        // Registered before the sync starts, so a broadcast sent quickly is not missed.
        app.registerReceiver(receiver, new IntentFilter(app.broadcastAction));
        if (moduleId == null) {
            app.feedSyncService.syncAll(force);
        } else {
            app.feedSyncService.syncModule(moduleId, force);
        }
        // Waits at most 500 rounds of 20 ms, idling the main looper each round because the
        // receiver's onReceive runs there.
        for (int i = 0; i < 500 && broadcasts.get() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.unregisterReceiver(receiver);
        // Fails the test when no broadcast came within the wait.
        assertTrue(broadcasts.get() > 0);
        // Items saved by this sync keep the enclosure host written in the feed files, so they can
        // only be rewritten after each sync.
        app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = replace(EnclosureLink, 'localhost:8765', ?)", new Object[]{"127.0.0.1:" + port});
        // May be above 1 if more broadcasts arrived before the receiver was unregistered.
        return broadcasts.get();
    }

    /** The emulated network counts as connected once validated; the download manager looks again. */
    public void allowDownloads() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Only a network whose capabilities include VALIDATED passes the connectivity check
        // described above.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
        // Passing the manager its own current requirements changes nothing but the check. It must
        // come after the capability change so the check sees the new state.
        manager.setRequirements(manager.getRequirements());
    }
}
