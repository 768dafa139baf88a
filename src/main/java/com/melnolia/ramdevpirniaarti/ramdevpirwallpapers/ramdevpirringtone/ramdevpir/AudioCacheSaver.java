/*
 * Writes a registered audio cache map to the app's private file of the same name. It runs as a
 * foreground service, with an ongoing sync notification, while it works. Requests are handled one
 * at a time on the IntentService worker thread, and each outcome goes back as a local broadcast
 * tagged with FILENAME.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the registered cache FILENAME to the app's file of that name.
 * Answers SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.";
    private static final String BROADCAST = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache service, on the channel AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // AudioCacheUpdater posts this same notification under its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so the service is in the
        // foreground for every write.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // ERROR is the default, so a FILENAME with no registered map and a failed write both
        // answer ERROR.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
