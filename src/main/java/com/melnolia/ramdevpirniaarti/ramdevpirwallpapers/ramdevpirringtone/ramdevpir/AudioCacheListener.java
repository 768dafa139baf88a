package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * What a holder of the audio cache lets others change in it.
 */
public interface AudioCacheListener {

    void setProgress(String key, int progress);

    void setStatus(String key, int retries, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFlag(String key, boolean flag);

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
