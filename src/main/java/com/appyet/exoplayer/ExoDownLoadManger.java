/*
 * Builds the app's single ExoPlayer DownloadManager and its DownloadTracker in init, and hands
 * them out through getSingle. The download index and the cache share one database provider, and
 * files go to a downloads folder in the app's private files.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one ExoPlayer DownloadManager, its cache in the app's files, and its tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes files on its own, so downloaded media stays until it is
        // removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Downloads run on a pool of two threads and fetch over HTTP.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // The tracker is built before resumeDownloads, so its listener hears the changes of
        // resumed downloads.
        downloadTracker = new DownloadTracker(downloadManager);
        downloadManager.resumeDownloads();
    }

    /** Set up when the app starts. */
    public static synchronized void init(Context context) {
        // The application context keeps the manager from holding on to an activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        // Null until init has run.
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
