package com.appyet.context;

import android.view.View;

/** The bottom bar: MainActivity's bottom sheet, where the mini player sits. */
public class MediaController {
    private View bottomBar;

    public void setBottomBar(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void hideMiniPlayer() {
        if (bottomBar != null) {
            bottomBar.animate().translationY(bottomBar.getHeight()).start();
        }
    }

    public void showMiniPlayer() {
        if (bottomBar != null) {
            bottomBar.animate().translationY(0).start();
        }
    }
}
