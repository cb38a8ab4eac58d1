/*
 * Each filled slot is kept until a refresh finds it detached; placeholder labels carry the refresh
 * count current when filled.
 */
package com.appyet.stub;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the ad service: each ad slot gets a plain placeholder, and a refresh redraws the
 * placeholders of the slots still shown, counting the refreshes.
 */
public class AdHelper {
    private final List<FrameLayout> slots = new ArrayList<FrameLayout>();
    private int refreshes;

    public void fill(FrameLayout slot) {
        if (!slots.contains(slot)) {
            slots.add(slot);
        }
        slot.removeAllViews();
        TextView placeholder = new TextView(slot.getContext());
        placeholder.setText("Ad placeholder #" + refreshes);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setMinHeight(120);
        slot.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void refresh() {
        refreshes++;
        for (Iterator<FrameLayout> i = slots.iterator(); i.hasNext(); ) {
            FrameLayout slot = i.next();
            if (slot.isAttachedToWindow()) {
                fill(slot);
            } else {
                i.remove();
            }
        }
    }
}
