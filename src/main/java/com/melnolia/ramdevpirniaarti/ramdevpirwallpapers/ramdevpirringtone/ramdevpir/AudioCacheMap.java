/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap with a fixed capacity, and
 * stores that state in a binary file. Setters create a key's entry on first use and, like getItem,
 * make it the most recently used. A put that takes the size past capacity drops the eldest entry,
 * and deletes its file if the entry was marked cached. Status changes are reported to
 * changeListener and those deletions to deleteListener. write() saves the entries eldest first, so
 * read() rebuilds the same order.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by key (the URL), least recently used first. Past its capacity the map drops its
 * least recently used entry and deletes that entry's file, telling deleteListener. Methods are
 * synchronized because the saver and updater read and write maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * With capacity 0, every entry is evicted by the same put that adds it. A setter on EMPTY
     * changes a new CacheItem that never stays in the map, and getItem always answers a fresh
     * empty item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDelete(String file, String path, boolean success);
    }

    /** Told of every status change. */
    AudioCacheListener.StatusListener changeListener;
    /** Told of every file the map deletes itself. */
    DeleteCallback deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, with the new entry already counted, and iteration order is
                // access order. With capacity 2, a third distinct key gives size 3, so the least
                // recently used entry is evicted.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only an entry marked cached with a non-empty path has a file to remove; other entries
        // are dropped without a callback. A file that is already gone counts as deleted.
        if (item.flag && item.path.length() > 0) {
            File file = new File(item.path);
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(key, item.path, success);
            }
        }
    }

    /**
     * Creating the entry here means any setter on an unknown key adds it, and that can evict the
     * eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        item.status = status;
        if (changeListener != null) {
            changeListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, int retries, CacheItem.Status status) {
        CacheItem item = item(key);
        item.retries = retries;
        changeStatus(key, item, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, item(key), status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a fresh empty item, not null, so isCached, getStatus and getFilePath
        // answer false, READY and "" for them.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).flag;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Where FileDownloader writes the file while it is downloading: the file path plus ".tmp".
     */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        // For example, the path /x/audio/abc gives /x/audio/abc.tmp, while an unknown key's empty
        // path gives "" rather than ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public String getDirectory() {
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * The same key always gives the same file name.
     */
    public String createFilePath(String key) {
        // nameUUIDFromBytes builds a name-based (MD5) UUID from the key's bytes in the platform
        // charset, so the file name depends only on the key and needs no lookup.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()).toString()).getPath();
    }

    /**
     * Takes in the entries of another map whose keys are not cached here.
     */
    public synchronized void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            // An entry cached here is kept. Every other key takes the other map's CacheItem object
            // itself, so both maps then share it, and each put can evict this map's eldest entry.
            if (!isCached(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The format is the entry count, then for each entry its key, path, status name,
            // retries, flag and progress; read() must follow the same order. writeUTF throws an
            // IOException for a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.retries);
                out.writeBoolean(item.flag);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write(), least recently used entry first.
     */
    public static AudioCacheMap read(File file) throws IOException {
        // The map that is read has the default capacity and no listeners. A file with more entries
        // than that evicts the oldest ones while it is read, and deletes their files when they are
        // marked cached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant, and the catch below turns it into an IOException; a file that ends
                // early already raises EOFException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.retries = in.readInt();
                item.flag = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
