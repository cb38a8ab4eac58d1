/*
 * Records nothing; each method just logs at info level.
 */
package com.appyet.stub;

import android.util.Log;

import app.core.common.enums.TrackedFeature;
import app.feed.core.type.ScreenType;

/** Stand-in for the analytics and screen-tracking service: each call only writes a log line. */
public class Analytics {
    public void trackScreen(String screen) {
        Log.i("Analytics", "screen " + screen);
    }

    public void setCurrentScreen(ScreenType screen) {
        Log.i("Analytics", "current screen " + screen);
    }

    public void trackFeature(TrackedFeature feature) {
        Log.i("Analytics", "feature " + feature);
    }
}
