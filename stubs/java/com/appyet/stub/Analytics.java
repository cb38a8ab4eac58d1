package com.appyet.stub;

import android.util.Log;

import app.core.common.enums.TrackedFeature;

/** Stand-in for the analytics service: each call only writes a log line. */
public class Analytics {
    public void trackFeature(TrackedFeature feature) {
        Log.i("Analytics", "feature " + feature);
    }
}
