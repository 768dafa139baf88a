/*
 * Runs playlist load, expand and save jobs in the background, with the intent's action choosing
 * the job, and reports each outcome through local broadcasts. A loaded or expanded playlist
 * becomes the static current playlist, which later expand and save jobs read, and AudioService is
 * told of it. Each status change made through setStatus is also written to private shared
 * preferences, so the static helpers can report progress from any context without a service
 * instance. A cancel intent is handled in onStartCommand, which flags the active loader or
 * expander and stops the service, while onHandleIntent ignores it.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. This is why the fields they share are
 * volatile.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ constant below starts with this prefix, which getActionPrefix
     * exposes. The EXTRA_ keys use a different, shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.";
    /**
     * Name of the preferences file that both storeStatus and readStatus open, so the two must stay
     * identical.
     */
    private static final String PREF_TABLE_NAME = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084304_364ea5774b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * These keys serve both directions: they are read from incoming job intents, and the filename,
     * status and playlist id keys are also put on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist file: one day
    private static final long MAX_FILE_AGE_MILLIS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by onStartCommand and never reset. Once a cancel arrives, any later LOAD handled by
     * the same instance reports CANCELLED_LOADING, and any later EXPAND with a current playlist
     * reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status, read when building broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the helper of the latest load or save job, so the main thread can mark it cancelled
     * while the worker is blocked in it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1593084304_364ea5774b_PlaylistManager");
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is whatever setStatus last stored, so every caller sets the failure status
     * before calling this method. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING without writing anything.
     * Otherwise the playlist is wrapped in a new loader, stored in the field so onDestroy can see
     * it, and written out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            // The status becomes SAVED before the broadcast, so a receiver that calls readStatus
            // already sees the final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the in-memory status and the stored one in step, under the key readStatus uses.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Returns null when the load is cancelled, errors, is stale, is missing or throws. Status
     * tells which, except that cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;

        // The loader is assigned to the field before the blocking read, so a cancel arriving
        // mid-read can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before the read, so time spent reading is not counted
                // toward the file's age.
                long startedAt = System.currentTimeMillis();

                // Blocking call
                loader.read(this, filename);

                // On cancel, null is returned without a status change, and onHandleIntent spots
                // the cancel through loader.isCancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = startedAt - loader.savedTimeMillis;
                // A max age of 0 or less turns the check off. A negative age, meaning savedTimeMillis is
                // after startedAt, counts as stale. Example: max 86400000 and age 90000000 gives
                // STALE, and no playlist is created.
                if (maxFileAgeMillis > 0 && (age < 0 || age > maxFileAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after sees the new
     * value. The value is stored as the constant's name.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_TABLE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the stale check, so
     * the file loads however old it is; the one-day default applies only when this extra is
     * absent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, AudioplayerPlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    static boolean isExpanding(ContextWrapper prefContext) {
        return readStatus(prefContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper prefContext) {
        PlaylistStatus status = readStatus(prefContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand job can end by saving the result.
     */
    static boolean isSaving(ContextWrapper prefContext) {
        PlaylistStatus status = readStatus(prefContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored strings come from name() in
     * storeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper prefContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = prefContext.getSharedPreferences(PREF_TABLE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so the write is not marked
        // cancelled as the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled when running or already done, so onHandleIntent's isCancelled
        // check reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading returns true while the blocking read runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
                    // A cancel is detected from any of three sources: the instance flag, the
                    // loader, or an expander left over from an earlier EXPAND job on this
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded: for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the whole job works on the same instance even
                // if another caller replaces currentPlaylist.
                Playlist current = currentPlaylist;
                boolean savePlaylist = false;
                String filename = null;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // A missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set,
                    // savePlaylist is called and reports ERROR_SAVING.
                    savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander receives the current playlist's id and title, then its
                            // name, description, author and version, so the expanded playlist
                            // keeps this metadata.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);

                                expander.name = current.name;
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.version = current.version;

                                // Blocking call
                                playlist = expander.addTracks(
                                        files, titles,
                                        descriptions, trackTypeNames)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after the blocking build, because a cancel from onStartCommand may
                    // have arrived during it.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // EXPANDED is stored before the optional save, which then moves the status
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has received the expanded playlist. A
                        // later SAVE job writes this expanded version.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist to expand, the job fails with a null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. If none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // Do nothing here, but the onStartCommand
                // method calls other cancel methods before reaching this
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach a job that is
        // still blocking the worker. It sets the flag, marks the loader cancelled, cancels the
        // expander and asks the service to stop.
        if (intent != null && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued here, but onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
