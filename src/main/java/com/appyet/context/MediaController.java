/*
 * Lets the app slide MainActivity's bottom sheet in and out, and control an item's download
 * through the ExoPlayer download manager singleton. Each download action looks the download up by
 * the item's media URL and does nothing when there is none.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * The bottom bar (MainActivity's bottom sheet, where the mini player sits) and the feed items'
 * downloads, paused, resumed and deleted through the download manager.
 */
public class MediaController {
    /** The stop reason of a download the user paused. */
    private static final int STOP_REASON_PAUSED = 1;
    /**
     * Null until MainActivity hands the bar over; the slide methods do nothing before then.
     */
    private View bottomBar;

    public void setBottomBar(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void hideMiniPlayer() {
        if (bottomBar != null) {
            // Slides the bar down by its own height, out of view below its place.
            bottomBar.animate().translationY(bottomBar.getHeight()).start();
        }
    }

    public void showMiniPlayer() {
        if (bottomBar != null) {
            bottomBar.animate().translationY(0).start();
        }
    }

    public void pauseDownload(FeedItem item) {
        setStopReason(item, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        // STOP_REASON_NONE lets the manager run the download again.
        setStopReason(item, Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        Download download = download(item);
        if (download != null) {
            // Removing by request id also discards the data already downloaded.
            ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(download.request.id);
        }
    }

    private void setStopReason(FeedItem item, int stopReason) {
        Download download = download(item);
        if (download != null) {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(download.request.id, stopReason);
        }
    }

    private static Download download(FeedItem item) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }
}
