/*
 * Turns a menu resource into rows of text. inflateMenu inflates the resource into the Menu of a
 * PopupMenu that is never shown, then adds one padded TextView for each visible item that is not
 * excluded. Row text is coloured for a dark or a light sheet. A click hands that row's original
 * MenuItem to the listener given at construction.
 */
package app.feed.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.core.util.DisplayUtils;

/** A menu resource shown as a list of entries, for a bottom sheet. */
public class BottomSheetMenuView extends LinearLayout {
    public enum Style {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public BottomSheetMenuView(Context context, Style style, AttributeSet attrs, OnMenuItemClickListener listener, boolean dark) {
        super(context, attrs);
        // Rows stack top to bottom. dark gives white text, otherwise the text is black.
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
    }

    /** Shows the menu's visible entries but those whose id is in idsToRemove. */
    public void inflateMenu(int menuRes, List<Integer> idsToRemove) {
        // The PopupMenu serves only to provide a Menu to inflate into.
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        // Clearing first means a repeated call replaces the rows instead of adding to them.
        removeAllViews();
        // 16dp is converted to pixels once and used for all four sides of every row.
        int padding = DisplayUtils.dpToPx(getContext(), 16);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // idsToRemove must not be null. Hidden items are skipped as well as listed ones.
            if (!item.isVisible() || idsToRemove.contains(item.getItemId())) {
                continue;
            }
            TextView entry = new TextView(getContext());
            entry.setText(item.getTitle());
            entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            entry.setTextColor(dark ? Color.WHITE : Color.BLACK);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setPadding(padding, padding, padding, padding);
            // The item is captured per row, so each row reports its own item. The boolean the
            // listener returns is not used here.
            entry.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
