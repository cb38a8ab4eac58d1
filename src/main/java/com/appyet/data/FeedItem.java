/*
 * Holds one FeedItem row as DatabaseHelper reads and writes it, plus fields for the screens that
 * no column stores: download state and progress, playback state and the New flag. compare and
 * applyChange cover only the four user states the table changes after an item is stored (read,
 * star, deleted and enclosure position). getImageLinks pulls picture addresses out of the
 * description's HTML.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One item of a feed, with its read, star and delete state and its enclosure. */
public class FeedItem {
    public enum FlagEnum {None, New}

    /**
     * Captures an img tag's src value in double or single quotes, stopping at the first quote.
     * Example: <img class="x" src='a.png'> gives a.png.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)");

    /** The download's state as the list's poll last saw it: -2 not looked at yet, -1 no download. */
    public int DownloadState = -2;
    /**
     * Download progress as last seen; not stored in the table.
     */
    public float PercentDownloaded;
    /**
     * Playback state for the screens only; DatabaseHelper neither reads nor writes it.
     */
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String thumbnail;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Null when the duration is unknown; readItems keeps a null column null.
     */
    private Integer enclosureDuration;
    /**
     * readItems always sets this, since the column is NOT NULL with default 0.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Not stored, so every item read from the database starts as None.
     */
    private FlagEnum flag = FlagEnum.None;

    /** True when the stored state (read, star, deleted, enclosure position) is the same. */
    public boolean compare(FeedItem other, Context context) {
        // Objects.equals counts two null positions as equal; title, text and dates are not
        // compared.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes the stored state of another copy of this item. */
    public void applyChange(FeedItem other) {
        // Copies the same four fields that compare checks, so afterwards compare with other
        // returns true.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }

    /** The addresses of the pictures in the item's text, in order. */
    public List<String> getImageLinks() {
        List<String> links = new ArrayList<String>();
        // A null description gives an empty list, not null.
        if (description != null) {
            Matcher matcher = IMAGE.matcher(description);
            while (matcher.find()) {
                links.add(matcher.group(1));
            }
        }
        return links;
    }

    public Uri getMediaUrl() {
        // Null when the item has no enclosure; otherwise the string is parsed as it is.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
