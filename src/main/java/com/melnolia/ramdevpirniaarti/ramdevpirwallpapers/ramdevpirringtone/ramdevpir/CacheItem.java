package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * One entry of the audio cache. The flag is true while the file is cached.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public int retries;
    public boolean flag;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
