/*
 * An activity that lists a playlist's tracks and plays them with one MediaPlayer; its subclasses
 * override only the hooks naming their playlist manager, string arrays and listener classes. On
 * create it listens for the manager's playlist broadcasts and asks the manager to load this
 * screen's playlist file. NOT_LOADED makes it build a parent playlist and ask for it to be
 * expanded from the arrays and saved, while LOADED or EXPANDED fills the list. Taps resolve a
 * track and start it; long taps read track info on a background thread and post one of three
 * results to the UI thread.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of its playlist, played by a MediaPlayer. Tapping a track plays
 * it; a long tap shows its info, in dialog 3 while it is read and then in dialog 2. The playlist
 * is its saved playlist file, else its parent playlist expanded from its string arrays and saved,
 * through its PlaylistManager.
 */
public class Player extends Activity {

    /**
     * The prefix of the extras the playlist manager reads, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.";

    // Set by the listeners below
    String trackId;
    /**
     * Filled by InfoCallback or NoInfoRunnable and read by buildInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackPath;
    /**
     * Read and cleared by takeResolveError.
     */
    String errorMessage;
    boolean hasTrackInfo;

    /**
     * One player for the screen's lifetime, reset for each track and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /** The item whose info is being read, or null. */
    AudioItem pendingInfoItem;
    /**
     * Kept in the same order as the adapter's titles, so a list position indexes this list
     * directly.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Built by updateInfoDialog and shown in dialog 2.
     */
    private String infoText = "";
    private ArrayAdapter<String> adapter;
    private TextView status;
    private BroadcastReceiver playlistReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(tracks.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.get(position));
                return true;
            }
        });
        mediaPlayer = new MediaPlayer();

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LOADED and EXPANDED are both answered by showing the manager's current playlist;
                // only NOT_LOADED starts an expansion.
                if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                    expandParentPlaylist();
                } else {
                    showPlaylist(currentPlaylist());
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so an answer sent right away is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps a late playlist broadcast from reaching a destroyed screen.
        // After release the player must not be used again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        mediaPlayer.release();
        super.onDestroy();
    }

    /** The file in the app's files that keeps this screen's playlist. */
    final String playlistFile() {
        // The base class gives "Player.playlist" and Audioplayer_1593084847_250fe0d365 gives
        // "Audioplayer_1593084847_250fe0d365.playlist", so each screen keeps its own file.
        return getClass().getSimpleName() + ".playlist";
    }

    // What the screens name differently

    Intent createLoadIntent() {
        // Subclasses override this and the hooks below to use their own manager, arrays and
        // listeners; the rest of the screen is shared.
        return AudioplayerPlaylistManager.loadIntent(this, playlistFile());
    }

    String managerPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Playlist currentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /** Files, titles, descriptions and track types. */
    int[] trackArrays() {
        return new int[] {R.array.player_files, R.array.player_titles,
                R.array.player_descriptions, R.array.player_track_types};
    }

    TrackResolver.Listener createResolverListener(AudioItem item) {
        return new ResolverListener(this, item);
    }

    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new InfoCallback(this, item);
    }

    Runnable createNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    Runnable createInfoFailureRunnable() {
        return new InfoFailureRunnable(this);
    }

    /** The string kept by the resolver listener's onError, or null. */
    String takeResolveError() {
        // Clearing it keeps an error from an earlier tap from being shown again for the next one.
        String error = errorMessage;
        errorMessage = null;
        return error;
    }

    /** Without a title from the track, the title of the item in the list. */
    String buildInfoText() {
        String title = trackTitle;
        // Example: trackTitle "" and trackId "7", with a list item of id "7" titled "Intro", give
        // "Intro". Once a title is found, later matches don't replace it.
        for (AudioItem item : tracks) {
            if (item.id.equals(trackId) && (title == null || title.length() == 0)) {
                title = item.title;
            }
        }
        return join(title, trackArtist, trackAlbum, trackGenre, trackPath);
    }

    // The playlist

    private void expandParentPlaylist() {
        Playlist parent = new Playlist();
        // The id is the class name, the same as the playlist file name without ".playlist".
        parent.id = getClass().getSimpleName();
        parent.title = getTitle().toString();
        setCurrentPlaylist(parent);

        int[] arrays = trackArrays();
        Intent intent = new Intent(managerPrefix() + "action.EXPAND");
        // Addressed to the same service class as the load intent, with an action built from the
        // same prefix.
        intent.setComponent(createLoadIntent().getComponent());
        // The order of trackArrays() matters: files, titles, descriptions and track types sit at
        // indexes 0 to 3.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", playlistFile());
        // Asks the manager to save the result to playlistFile(), the file that the load request
        // names.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Both lists are cleared and refilled together to keep positions aligned; a null playlist
        // leaves the list empty.
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : playlist.tracks) {
                adapter.add(item.title);
            }
        }
        // The title comes from AudioService, which the playlist managers set on load or expand,
        // not from the playlist passed in.
        setTitle(AudioService.playlistTitle);
    }

    // Playing

    void play(AudioItem item) {
        TrackResolver.resolve(this, item, createResolverListener(item));
        // Only an error that the listener records before resolve returns is shown here; a resolved
        // track starts through ResolverListener and trackStarted.
        String error = takeResolveError();
        if (error != null) {
            status.setText(error);
        }
    }

    void trackStarted(AudioItem item, ResolvedTrack track) {
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed, whatever the previous track left it in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, track.uri);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            status.setText(item.title);
        } catch (IOException e) {
            // Only IOException is caught, and the status line shows its message in place of the
            // title.
            status.setText(e.getMessage());
        }
    }

    void pausePlayback() {
        // pause() is only valid while a track is started or paused, so a screen with nothing
        // playing skips the call.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    // Track info

    /**
     * Shows dialog 3 and reads the item's info off the UI thread. An item that can't be resolved
     * has no info to read, and shows its own fields.
     */
    void showTrackInfo(AudioItem item) {
        // Cleared by InfoCallback and NoInfoRunnable; after a failure it stays set.
        pendingInfoItem = item;
        showDialog(3);
        final TrackInfoCallback callback = createInfoCallback(item);
        final Runnable noInfo = createNoInfoRunnable(item);
        final Runnable failure = createInfoFailureRunnable();
        TrackResolver.resolve(this, item, new TrackResolver.Listener() {
            @Override
            public void onResolved(final ResolvedTrack track) {
                // TrackInfo.read runs on a new thread, and each result is posted back with
                // runOnUiThread because the results touch dialogs and views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final TrackInfo info = TrackInfo.read(Player.this, track.uri);
                            // A null info goes to noInfo, so callback.onTrackInfo is only called
                            // from here with non-null info.
                            runOnUiThread(info == null ? noInfo : new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTrackInfo(info);
                                }
                            });
                        } catch (RuntimeException e) {
                            // Only a RuntimeException leads to the toast, and dialog 2 is not
                            // shown then.
                            runOnUiThread(failure);
                        }
                    }
                }).start();
            }

            @Override
            public void onError(String message, int code) {
                runOnUiThread(noInfo);
            }
        });
    }

    void clearPendingInfoRequest() {
        pendingInfoItem = null;
    }

    void updateInfoDialog() {
        // Must run before showDialog(2), because onPrepareDialog copies infoText into the dialog.
        infoText = buildInfoText();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so this message only applies to the
        // first showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sets the text each time dialog 2 is shown, because the reused dialog keeps its first
        // message.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoText);
        }
    }

    /**
     * Null and empty fields are skipped and the rest are joined by newlines: join("A", "", null,
     * "B") gives "A\nB".
     */
    static String join(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    // The listeners the screen creates

    static final class ResolverListener implements TrackResolver.Listener {

        /**
         * The screen whose errorMessage and trackStarted this listener drives.
         */
        final Player player;
        final AudioItem item;

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the string as errorMessage. Other codes are ignored.
            if (code == TrackResolver.ERROR_NOT_FOUND || code == TrackResolver.ERROR_NO_URL)
                player.errorMessage = message;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            // Passes the resolved track on together with the item this listener was made for.
            player.trackStarted(item, track);
        }

        ResolverListener(Player player, AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Runs on the UI thread, posted from showTrackInfo's worker after a successful read.
     */
    static final class InfoCallback implements TrackInfoCallback {

        final Player player;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            player.removeDialog(3);
            player.clearPendingInfoRequest();
            // buildInfoText uses the id to find the list title when the track has none.
            player.trackId = item.id;
            // A null info still completes. Title, artist and album become empty strings, and dialog 2
            // is shown anyway.
            if (info != null) {
                player.trackTitle = info.title;
                player.trackArtist = info.artist;
                player.trackAlbum = info.album;
            } else {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }
            // Genre is always cleared, whatever the info holds.
            player.trackGenre = "";
            player.trackPath = item.path;
            player.updateInfoDialog();
            // Set before pausePlayback and showDialog run, which is the reverse of the order in
            // NoInfoRunnable.
            player.hasTrackInfo = true;
            player.pausePlayback();
            player.showDialog(2);
        }

        InfoCallback(Player player, AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Used when the item can't be resolved or its info reads as null. With trackTitle empty,
     * dialog 2 then shows the list title (found by id) and the item's path.
     */
    static final class NoInfoRunnable implements Runnable {

        final Player player;
        final AudioItem item;

        @Override
        public final void run() {
            // Same end state as a null track info: text fields are cleared, id and path come from the
            // item, and dialog 2 is shown.
            player.removeDialog(3);
            player.clearPendingInfoRequest();
            // Runs before the track fields are set here.
            player.pausePlayback();
            player.trackId = item.id;
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
            player.trackPath = item.path;
            player.updateInfoDialog();
            player.hasTrackInfo = true;
            player.showDialog(2);
        }

        NoInfoRunnable(Player player, AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Used when reading info throws; playback and the pending item stay as they were.
     */
    static final class InfoFailureRunnable implements Runnable {

        final Player player;

        @Override
        public final void run() {
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoFailureRunnable(Player player) {
            this.player = player;
        }
    }
}
