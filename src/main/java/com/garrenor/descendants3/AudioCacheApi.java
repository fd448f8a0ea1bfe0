/*
 * Per-uri contract for reading and editing cache items and for starting downloads and deletes of
 * their files; the tests reach it by casting what a LocalBinder hands out.
 */
package com.garrenor.descendants3;

import android.app.PendingIntent;

/**
 * The item and download methods that AudioCacheService hands out to bound clients.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the item's uri as filename, right after storing
         * the new status.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
    CacheItem getItem(String from_uri);
    void setItemState(String from_uri, CacheItem.Status to_state);
    void setItemProgress(String from_uri, int to_progress);
    void setItemPinned(String from_uri, boolean to_pinned);
    boolean hasItem(String from_uri);
    boolean isCached(String from_uri);
    String getFilePath(String from_uri);
    boolean deleteCachedFile(String from_uri);
    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadSimple(String uri);
}
