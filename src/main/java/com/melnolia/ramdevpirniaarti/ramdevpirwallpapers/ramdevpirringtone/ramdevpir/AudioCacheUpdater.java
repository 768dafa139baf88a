/*
 * Records a finished download in an audio cache and saves that cache, as a foreground service on
 * the IntentService worker thread. It uses the registered map when there is one, so that map's
 * status listener hears of the change. Otherwise it works on a map read from the file, or on a new
 * empty map, which is only saved and never registered. The outcome goes back as a local broadcast
 * carrying KEY.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file) and saves that cache. Answers SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.";
    private static final String BROADCAST = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED requests are handled; other actions and null intents get no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A missing file starts a new map, so the first download recorded for a cache
                // creates its file.
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Path and flag are set before the status, so a listener that hears DOWNLOADED already
            // finds the entry cached at its path.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, so this entry and all the others are saved together.
            map.write(file);

            reply = new Intent(BROADCAST + "SAVED");
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            reply = new Intent(BROADCAST + "ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
