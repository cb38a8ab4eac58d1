/*
 * Reports scrolling and touches to an ObservableScrollViewCallbacks. A touch's down saves scrollY
 * and sets dragging and firstScroll; each onScrolled passes the running scrollY on; the up or
 * cancel compares scrollY with the saved value to pick the scroll state. scrollY is a sum of dy
 * values, not the adapter position.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * A RecyclerView that tells its callbacks of touches and scrolling: when a touch ends, UP if the
 * list moved on (its content went up), DOWN if it went back, STOP if neither.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Running total of vertical scroll in pixels; it is never reset, even when the adapter's data
     * changes.
     */
    private int scrollY;
    private int scrollYAtDown;
    private boolean dragging;
    /**
     * True only for the first onScrolled after a down.
     */
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared only when callbacks exist, so it stays true while none are set.
            firstScroll = false;
        }
    }

    /** A touch starts here: a row that takes the ACTION_DOWN keeps it from onTouchEvent. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (callbacks != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            // Saves the start so the up can tell which way the list moved.
            scrollYAtDown = scrollY;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Example: a down at scrollY 100 and an up at 160 gives UP, an up at 40 gives
                    // DOWN, and an up at 100 gives STOP. CANCEL is handled the same as UP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > scrollYAtDown ? ScrollState.UP : scrollY < scrollYAtDown ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
