/*
 * Builds, once per process, the services that screens reach by casting getApplicationContext(). It
 * reads metadata.json, sets up the image pipeline, then creates the database, theme, forum, media,
 * cache and sync helpers in the order they depend on each other. Screens read these public fields
 * directly, so the fields are valid only after onCreate has run. It also sends every activity it
 * starts into a new task, and turns a chosen topic into a URL opened in a viewer.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.appyet.stub.Analytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.core.data.forum.ListItem;
import app.core.service.ForumService;
import app.feed.net.FeedSyncService;

public class ApplicationContext extends Application {
    public Metadata metadata;
    public DatabaseHelper database;
    public ThemeManager themeManager;
    public MetadataSetting searchSettings;
    public ModuleService moduleService;
    public UrlHelper urlHelper;
    public ForumAccounts forumAccounts;
    public ForumService forumService;
    public NavigationState navigationState;
    public MediaController mediaController;
    public Analytics analytics;
    public Preferences preferences;
    public FeedCache feedCache;
    public FeedSyncService feedSyncService;
    /** The broadcast a sync sends when it ends. */
    public String broadcastAction;
    public Analytics screenTracker;
    public boolean isAdFree;
    /**
     * One pool for the whole process, shared by any RecyclerView that is given it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The feed item the player plays, and the player's state; no player is built, so none. */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Metadata is loaded first because the database, theme, search settings and ad flag below
        // all read it.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            // A missing or unreadable asset stops the app from starting rather than leaving
            // metadata null.
            throw new IllegalStateException("assets/metadata.json can't be read", e);
        }
        // Fresco must be initialised before any of its image views is inflated.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        preferences = new Preferences(this);
        // Preferences is created before the database, which takes it as an argument.
        database = new DatabaseHelper(this, metadata, preferences);
        themeManager = new ThemeManager(metadata.MetadataSetting);
        searchSettings = metadata.MetadataSetting;
        moduleService = new ModuleService();
        urlHelper = new UrlHelper(this);
        forumAccounts = new ForumAccounts(this);
        forumService = new ForumService(this);
        navigationState = new NavigationState();
        mediaController = new MediaController();
        analytics = new Analytics();
        feedCache = new FeedCache(this);
        feedSyncService = new FeedSyncService(this);
        // The action MainActivity's receiver listens for, made unique by the package name.
        broadcastAction = getPackageName() + ".UPDATE";
        ExoDownLoadManger.init(this);
        // The same Analytics instance under a second name.
        screenTracker = analytics;
        isAdFree = metadata.MetadataSetting.IsAdFree;
    }

    public void clearMemoryCache() {
        // Only the in-memory image caches are dropped; disk caches stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getActiveSyncCount() {
        return feedSyncService.getActiveSyncCount();
    }

    /** Screens are started from this context too, so they start in a new task. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a topic's page; the tapped row is in navigationState.selectedItem. */
    public void openTopic(long moduleId, String forumId, String topicId) {
        ListItem item = navigationState.selectedItem;
        // forumId and topicId come from the caller, while the title and announcement flag come
        // from the stored row, which must be set first.
        openUrl(ForumService.buildTopicUrl(forumService.getForum(moduleId), topicId, item.title, forumId, item.announcement));
    }
}
