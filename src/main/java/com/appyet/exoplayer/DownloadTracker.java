/*
 * Keeps a map from media address to ExoPlayer Download, so screens can read a download's state
 * without querying the download index. The constructor fills the map from the index and registers
 * a listener that puts each changed download and removes deleted ones, keyed by the request's uri.
 * getDownload and getDownloads read this map. download only queues a request, and the map changes
 * once the manager reports on it.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/** The downloads by their media address, kept current from the DownloadManager's listener. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Concurrent, so listener updates and reads need no extra locking.
     */
    private final ConcurrentHashMap<Uri, Download> downloads = new ConcurrentHashMap<Uri, Download>();

    /**
     * Package-private: ExoDownLoadManger builds it and passes in its one manager.
     */
    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public HashMap<Uri, Download> getDownloads() {
        // A copy, so callers can iterate it while downloads change.
        return new HashMap<Uri, Download>(downloads);
    }

    /**
     * Downloads the media at uri under the request id given (the feed item's id), with its title
     * as the request's data. Progressive media needs no track selection, so the fragment manager,
     * extension and renderers factory are not needed for it.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // A null title is stored as empty bytes, so the request's data is never null.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title == null ? "" : title)).build());
    }
}
