/*
 * Behaves exactly like BottomSheetBehavior; the (Context, AttributeSet) constructor is what lets a
 * layout name this class as a view's behaviour.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behaviour of MainActivity's bottom sheet frame, where the mini player sits. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
