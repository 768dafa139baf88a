/*
 * Loads a saved audio cache map from the app's private files on the IntentService worker thread
 * and hands it to AudioCacheService.registerCache. It reports the outcome as a local broadcast
 * whose action ends in the result. FILENAME and MERGE_AND_DELETE are copied from the request onto
 * the reply unchanged, so the receiver knows which cache this was and what it asked for.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map it holds with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.";
    private static final String BROADCAST = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        // A missing file is not an error: it answers FILE_NOT_FOUND and registers nothing.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
            } catch (IOException e) {
                // A truncated file, or one with an unknown status name, ends here as ERROR and
                // registers no map.
                result = "ERROR";
            }
        }
        // For example, a missing file gives the action BROADCAST + "FILE_NOT_FOUND".
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
