package com.obvovia.rss.reader.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.rss.parser.RssHandlerPullGoogleFeed;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;
import com.obvovia.rss.reader.util.NotificationUtils;
import com.news.mma.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One sync: fetches the feeds, stores their new articles, notifies about them and cleans up old
 * ones. Runs on a background thread of RssSyncService or RssSyncJobService.
 */
public class RssSync {

    private static final String LOG_KEY = RssSync.class.getSimpleName();
    /** The broadcast action the screens listen to for a sync's start and end. */
    public static final String NOTIFICATION = RssSyncService.NOTIFICATION;
    private static final int NOTIFICATION_ID = 1;
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /** Shared by every instance, so that one sync runs at a time. */
    private static final Object SYNC_LOCK = new Object();

    /**
     * These are the results of the last updateRss call. They are reset at its start, so a previous
     * run's value never carries over.
     */
    public boolean mNewArticles = false;
    public boolean mSyncAllFeeds = true;

    /**
     * Syncs the feed with that id, or every feed when feedId is null. A feed that can't be fetched
     * or parsed is logged and skipped. A sync started while another runs waits for it to end.
     */
    public void updateRss(Context context, String feedId) {
        synchronized (SYNC_LOCK) {
            updateRssInTurn(context, feedId);
        }
    }

    private void updateRssInTurn(Context context, String feedId) {
        mNewArticles = false;
        mSyncAllFeeds = feedId == null;

        List<RssFeed> feeds = new ArrayList<RssFeed>();
        Uri uri = feedId == null ? MyContentProvider.CONTENT_URI_RSS_FEED
                : Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, feedId);
        // A null cursor leaves the list empty. The run then does nothing but cleanup.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                feeds.add(RssFeedDb.cursorToRssFeed(cursor));
            }
            cursor.close();
        }

        int newArticles = 0;
        for (RssFeed feed : feeds) {
            // Each feed fails on its own, so one bad feed never stops the rest. Articles inserted
            // before a failure stay stored but are not counted, and that feed's latest_pubdate is
            // not moved.
            try {
                newArticles += updateFeed(context, feed);
            } catch (Exception e) {
                Log.w(LOG_KEY, "Sync failed for " + feed.getUrl(), e);
            }
        }
        mNewArticles = newArticles > 0;

        // The notification always uses NOTIFICATION_ID, so a new one replaces the previous one
        // rather than stacking.
        if (mNewArticles && PreferenceHandler.isNotificationSet(null, context)
                && !PreferenceHandler.isAppVisible(null, context)) {
            NotificationUtils notificationUtils = new NotificationUtils(context);
            notificationUtils.getManager().notify(NOTIFICATION_ID, notificationUtils.getNotification(
                    context.getString(R.string.app_name),
                    context.getString(R.string.new_articles_notification, newArticles)).build());
        }

        // Runs even when every feed failed or nothing was new.
        cleanup(context);
    }

    /**
     * Stores the feed's articles that are not stored yet (by guid) and moves its latest_pubdate
     * forward; returns how many were stored.
     */
    private int updateFeed(Context context, RssFeed feed) throws Exception {
        RssHandlerPullGoogleFeed handler = new RssHandlerPullGoogleFeed(feed);
        handler.parseFeed();

        int stored = 0;
        Date latest = feed.getLatestPubDate();
        for (RssItem item : handler.getRssItemList()) {
            // The duplicate check is per feed. The same guid under another feed is stored again.
            Cursor existing = context.getContentResolver().query(
                    MyContentProvider.CONTENT_URI_RSS_ITEM_NO_NOTIFICATION,
                    new String[] { RssItemDb.COLUMN_ID },
                    RssItemDb.COLUMN_FEED_ID + " = ? and " + RssItemDb.COLUMN_GUID + " = ?",
                    new String[] { String.valueOf(feed.getId()), item.getGuid() }, null);
            boolean known = existing != null && existing.getCount() > 0;
            if (existing != null) {
                existing.close();
            }
            if (known) {
                continue;
            }
            context.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM,
                    RssItemDb.toContentValues(item));
            stored++;
            // Starts from the stored date and only moves later, so latest_pubdate never goes
            // backwards.
            if (latest == null || item.getPubDate().after(latest)) {
                latest = item.getPubDate();
            }
        }

        // Skips the write when nothing newer than the stored date was found.
        if (latest != null && !latest.equals(feed.getLatestPubDate())) {
            ContentValues values = new ContentValues();
            values.put(RssFeedDb.COLUMN_LATEST_PUBDATE, RssItemDb.sdf.format(latest));
            context.getContentResolver().update(
                    Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(feed.getId())),
                    values, null, null);
        }
        return stored;
    }

    /**
     * With cleanup on (its value is the age in days; 0 is off), deletes the articles older than
     * that which aren't starred, at most once a day.
     */
    private void cleanup(Context context) {
        int days = PreferenceHandler.getCleanupFromPref(null, context);
        if (days <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The stored cleanup date is the last run's time. This check limits the delete to once per
        // 24 hours.
        if (now - PreferenceHandler.getCleanupDateFromPref(null, context).getTime() < ONE_DAY) {
            return;
        }
        // ONE_DAY is a long, so days * ONE_DAY is computed in long without int overflow. For
        // example, 7 days gives now - 604,800,000 ms, compared as sdf text against the pubdate
        // column.
        String olderThan = RssItemDb.sdf.format(new Date(now - days * ONE_DAY));
        context.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM,
                RssItemDb.COLUMN_STARRED + " = ? and " + RssItemDb.COLUMN_PUBDATE + " < ?",
                new String[] { "0", olderThan });
        // Saved only after the delete returns, so a delete that throws is tried again on the next
        // sync.
        PreferenceHandler.setCleanupDateInPref(null, context, now);
    }
}
