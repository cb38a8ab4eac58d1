/*
 * Gives a RecyclerView item-level click callbacks: addTo finds or creates the one instance stored
 * under the view's item_click_support tag, and that instance sets click and long-click listeners
 * on every row as it is attached. The listeners read the fields at click time, so listeners set
 * later apply to rows already shown.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.history.in.pics.R;

/** Item clicks and long clicks for a RecyclerView's rows, kept in the view's tag. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener set on the row view before it was attached.
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        // getChildAdapterPosition can be RecyclerView.NO_POSITION when the row has
                        // no adapter position.
                        onItemClickListener.onItemClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // Without a listener this returns false, so the long press is left unconsumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // The tag keeps one instance per RecyclerView, so calling addTo again does not add a
        // second set of listeners.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
