/*
 * Downloads one URL at a time to a local file on the IntentService worker thread, reporting each
 * step as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, or else ERROR or
 * CANCELLED. Cancel requests are caught on the main thread and marked in a shared set. The worker
 * checks that set before it connects and after each read. Every broadcast repeats FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME, so a receiver can match it to its request.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread. The file is
 * written to TO_PATH plus ".tmp" and renamed when complete. CANCEL acts at once from
 * onStartCommand, on a download under way or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.";
    private static final String BROADCAST = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.action.CANCEL";

    /** URIs whose download is to stop; written on the main thread, read on the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, which runs before any intent is started or handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking the URI here, before the intent is queued, lets a cancel reach a download that
        // is already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // Cancel intents still reach the worker queue, where onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        try {
            // A URI that was marked while this request waited in the queue is answered CANCELLED
            // without connecting.
            if (cancelled.contains(fromUri)) {
                send(reply("CANCELLED", intent));
                return;
            }
            send(reply("DOWNLOADING", intent));
            download(intent, fromUri, new File(toPath));
        } finally {
            // Clearing the mark after each request keeps it from cancelling a later download of
            // the same URI. A mark set for a URI with nothing queued stays until the next request
            // for that URI.
            cancelled.remove(fromUri);
        }
    }

    private void download(Intent intent, String fromUri, File target) {
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status of 400 or above ends as ERROR with a message such as "HTTP 404 Not
            // Found", before any temp file exists.
            if (code >= 400) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // The content type is lowercased and matched by prefix. "text/html;
                    // charset=utf-8" is refused by the entry "text/html", and an entry with
                    // capitals never matches.
                    if (type.toLowerCase().startsWith(refused)) {
                        sendError(intent, type);
                        return;
                    }
                }
            }

            // getContentLength is -1 when the server sends no length, and PROGRESS then carries
            // TOTAL_BYTES -1.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked after each read and before its bytes are written. The partial temp
                    // file is removed and the target is left as it was.
                    if (cancelled.contains(fromUri)) {
                        out.close();
                        temp.delete();
                        send(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast goes out per read of up to 8192 bytes, so a 1 MB body
                    // gives at least 128 of them.
                    Intent progress = reply("PROGRESS", intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            } finally {
                in.close();
                out.close();
            }
            // This reads as (the target exists and is not deleted) or (the rename failed). An old
            // target is deleted first, and a failure in either step throws into the catch, which
            // deletes the temp file and answers ERROR.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }

            Intent downloaded = reply("DOWNLOADED", intent);
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);

        } catch (IOException | RuntimeException e) {
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
