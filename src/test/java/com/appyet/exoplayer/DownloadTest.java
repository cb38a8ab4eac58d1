/*
 * Walks one enclosure download through queue, pause, resume, completion and deletion, using the
 * shared download manager singleton and the app's media controller against a local FeedServer.
 */
package com.appyet.exoplayer;

import static app.core.common.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.net.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final FeedServer server = new FeedServer();

    @Test
    public void anEnclosureDownloadsPausesResumesAndIsDeleted() throws Exception {
        FeedItem episode = new FeedItem();
        episode.setFeedItemId(42L);
        episode.setEnclosureLink(server.url("episode1.wav"));
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();

        server.allowDownloads();

        // Held in the queue, so the pause comes before any byte.
        manager.pauseDownloads();
        // The request id is the item id and the key is the media URL, which the lookups below use.
        tracker.download(null, "42", "Episode 1", episode.getMediaUrl(), "mp4", null);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()) != null);
        // The per-download stop is set while the whole manager is paused, so after the manager
        // resumes the download settles in the stopped state.
        server.app.mediaController.pauseDownload(episode);
        manager.resumeDownloads();
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_STOPPED);

        server.app.mediaController.resumeDownload(episode);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);
        Download done = tracker.getDownloads().get(episode.getMediaUrl());
        assertEquals("42", done.request.id);
        // Completion is checked by the full byte count.
        assertEquals(176444, done.getBytesDownloaded());

        server.app.mediaController.deleteDownload(episode);
        // Removal is asynchronous, so the test waits for the list to empty.
        waitFor(() -> tracker.getDownloads().isEmpty());
        assertNull(tracker.getDownload(episode.getMediaUrl()));
    }
}
