/*
 * A plain mutable record with no synchronization. A new item is READY, with progress 0, unpinned
 * and an empty path; empty() returns such a fresh item on every call.
 */
package com.garrenor.descendants3;

/**
 * State of one cached uri: its status, download progress, pinned flag and file path.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;
    public String filePath = "";
    public static CacheItem empty() {
        return new CacheItem();
    }
}
