/*
 * Binds a list of FeedItem rows, in which null entries stand for the top spacer and ad slots, to a
 * RecyclerView. getItemViewType picks the type from the entry and its picture count,
 * onCreateViewHolder builds an empty frame or inflates one of the two row layouts, and
 * onBindViewHolder fills it. The adapter works on the list it was handed, so addItems and
 * removeItem change the caller's list too, and callers change rows through these methods so that
 * the matching notify call is made.
 */
package app.feed.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.stub.AdHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.history.in.pics.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateUtils;

/**
 * The feed-item rows. The leading null is a spacer under the bars (view type -2), further nulls
 * are ad slots (-1), items with three pictures use the 3-thumb layout (0) and the others the item
 * layout (1). Types -2, -1 and 0 span the row.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.Holder> {
    private final Context context;
    private List<FeedItem> items;
    /**
     * Looked up by the item's feed id to show the feed's title.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayout;
    private final int itemLayout3thumb;
    private final int spacing;
    private final boolean showSummary;
    private final AdHelper adHelper;
    private final String[] downloadStates;
    private boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int itemLayout, int itemLayout3thumb, int spacing, boolean grid, boolean showSummary, String layout, AdHelper adHelper, int fullSpan) {
        this.context = context;
        // A null list becomes an empty one; setItems takes its list as given.
        this.items = items == null ? new ArrayList<FeedItem>() : items;
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.itemLayout3thumb = itemLayout3thumb;
        this.spacing = spacing;
        this.showSummary = showSummary;
        this.adHelper = adHelper;
        downloadStates = context.getResources().getStringArray(R.array.download_states);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, as spacer and ad slots do.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // With 20 rows and 10 added, rows 20 to 29 are announced as inserted.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, so the first equal item is the one removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** While inactive (the list is paused) ad slots are left as they are. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -2 : -1;
        }
        // An itemLayout3thumb of -1 turns the 3-thumb layout off; only image links are counted,
        // before onBindViewHolder puts a thumbnail in front.
        return itemLayout3thumb != -1 && item.getImageLinks().size() >= 3 ? 0 : 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            int height = RecyclerView.LayoutParams.WRAP_CONTENT;
            if (viewType == -2) {
                // The spacer is one action bar tall plus spacing, so a 168 px bar with spacing 24
                // gives 192 px; ad slots wrap their content.
                TypedArray bar = parent.getContext().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
                height = bar.getDimensionPixelSize(0, 0) + spacing;
                bar.recycle();
            }
            frame.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
            return new Holder(frame);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? itemLayout3thumb : itemLayout, parent, false);
        // Every row gets spacing on all four sides, so the gap between two rows is twice spacing.
        view.setPadding(spacing, spacing, spacing, spacing);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Position 0 is the spacer and is never filled.
            if (position > 0 && active) {
                adHelper.fill((FrameLayout) holder.itemView);
            }
            return;
        }
        View view = holder.itemView;
        // feeditem_title, feeditem_feed, feeditem_date, feeditem_star and feeditem_download are
        // used without null checks, so every row layout must have them; summary and thumbnails are
        // optional.
        TextView title = view.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed == null ? "" : feed.getTitle());
        // Items from today show only the time and older ones the date, both in the device's time
        // zone; with no date the field is left empty.
        Date date = item.getPubDate();
        ((TextView) view.findViewById(R.id.feeditem_date)).setText(date == null ? "" : DateUtils.isSameDay(date, new Date())
                ? DateUtils.formatTime(context, date, TimeZone.getDefault()) : DateUtils.formatDate(context, date, TimeZone.getDefault()));
        view.findViewById(R.id.feeditem_star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        TextView summary = view.findViewById(R.id.feeditem_summary);
        if (summary != null) {
            summary.setVisibility(showSummary && item.getDescription() != null ? View.VISIBLE : View.GONE);
            // img tags are stripped before the HTML becomes plain text, and the text is set even
            // when the view is hidden.
            summary.setText(item.getDescription() == null ? "" : Html.fromHtml(item.getDescription().replaceAll("<img[^>]*>", "")).toString().trim());
        }

        List<String> pictures = item.getImageLinks();
        // The thumbnail goes first unless it is already among the pictures, so it fills the first
        // image view.
        if (item.getThumbnail() != null && !pictures.contains(item.getThumbnail())) {
            pictures.add(0, item.getThumbnail());
        }
        int[] thumbnails = {R.id.feeditem_thumbnail, R.id.feeditem_thumbnail2, R.id.feeditem_thumbnail3};
        for (int i = 0; i < thumbnails.length; i++) {
            SimpleDraweeView thumbnail = view.findViewById(thumbnails[i]);
            if (thumbnail != null) {
                // Each view shows the picture with its index or is hidden with a null URI, which
                // clears a recycled image; with two pictures the first two views show and the
                // third is hidden.
                thumbnail.setVisibility(i < pictures.size() ? View.VISIBLE : View.GONE);
                thumbnail.setImageURI(i < pictures.size() ? pictures.get(i) : null);
            }
        }

        TextView download = view.findViewById(R.id.feeditem_download);
        // States outside the download_states array, such as negative values, hide the label; while
        // downloading, the rounded percentage follows, so 42.6 shows as 43%.
        if (item.DownloadState >= 0 && item.DownloadState < downloadStates.length) {
            download.setVisibility(View.VISIBLE);
            download.setText(item.DownloadState == Download.STATE_DOWNLOADING
                    ? downloadStates[item.DownloadState] + " " + Math.round(item.PercentDownloaded) + "%" : downloadStates[item.DownloadState]);
        } else {
            download.setVisibility(View.GONE);
        }
    }
}
