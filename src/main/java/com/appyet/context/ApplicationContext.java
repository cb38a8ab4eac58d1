package com.appyet.context;

import android.app.Application;

import com.appyet.data.DatabaseHelper;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ApplicationContext extends Application {
    public Metadata metadata;
    public DatabaseHelper database;
    public ThemeManager themeManager;
    public MetadataSetting searchSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("assets/metadata.json can't be read", e);
        }
        database = new DatabaseHelper(this, metadata);
        themeManager = new ThemeManager(metadata.MetadataSetting);
        searchSettings = metadata.MetadataSetting;
    }
}
