/*
 * Runs the same scenarios against three playlist manager services that differ only in naming. The
 * scenarios are saving and loading a playlist, every reason a load fails, expanding tracks from
 * string array resources, missing input, and cancelling queued work. The Manager table maps each
 * service's class, action prefix, stored-status reader and static current-playlist accessors, so
 * each test loops over all three. Requests are started through a Host; the local await then waits
 * for a matching broadcast, drops it along with everything before it, and can check the stored
 * status.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All three managers read and write extras under this one key prefix.
     */
    private static final String EXTRA = Host.P + "PlaylistManager.extra.";

    /** What the three managers name differently. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends Service> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            this.prefix = prefix;
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    private final Manager[] managers = {
        new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::readStatus, AudioplayerPlaylistManager::setCurrentPlaylist,
                AudioplayerPlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1593084305_0b7a9c7cd8_PlaylistManager.class,
                Audioplayer_1593084305_0b7a9c7cd8_PlaylistManager.getActionPrefix(),
                Audioplayer_1593084305_0b7a9c7cd8_PlaylistManager::readStatus,
                Audioplayer_1593084305_0b7a9c7cd8_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1593084305_0b7a9c7cd8_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1593084847_250fe0d365_PlaylistManager.class,
                Audioplayer_1593084847_250fe0d365_PlaylistManager.getPrefix(),
                Audioplayer_1593084847_250fe0d365_PlaylistManager::getStatus,
                Audioplayer_1593084847_250fe0d365_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1593084847_250fe0d365_PlaylistManager::getLoadedPlaylist),
    };

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (Manager manager : managers) {
            // Clears each static playlist so that nothing leaks from an earlier test.
            manager.setCurrent.accept(null);
            // Five events for each of the three managers make fifteen recorded actions.
            for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(manager.prefix + "broadcast." + event);
            }
        }
        host = new Host(actions.toArray(new String[0]));
    }

    private Intent intent(Manager manager, String action, String filename) {
        // The class is set explicitly so Host can build the service; FILENAME is put even when it
        // is null.
        return new Intent(manager.prefix + "action." + action).setClass(app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void start(Manager manager, String action, String filename) {
        host.start(intent(manager, action, filename));
    }

    /**
     * Waits for the manager's broadcast whose status, if it carries one, is the given one, and
     * drops it and those before it. Where the manager has no more work queued, the stored status
     * is the given one too.
     */
    private Intent await(Manager manager, String event, PlaylistStatus status, boolean lastWork) {
        String action = manager.prefix + "broadcast." + event;
        // An array, so that the lambda can store the index it found.
        int[] found = {-1};
        host.await(() -> {
            for (int i = 0; i < host.broadcasts.size(); i++) {
                Intent intent = host.broadcasts.get(i);
                // A broadcast with no STATUS extra matches on its action alone.
                if (intent.getAction().equals(action) && (!intent.hasExtra(EXTRA + "STATUS")
                        || status.name().equals(intent.getStringExtra(EXTRA + "STATUS")))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        Intent intent = host.broadcasts.get(found[0]);
        // Dropping the match and everything before it keeps the next wait for the same action from
        // finding this one.
        host.broadcasts.subList(0, found[0] + 1).clear();
        if (lastWork) {
            // Compares against what the manager's status reader returns for the app.
            assertEquals(status, manager.status.apply(app));
        }
        return intent;
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "tones";
        playlist.title = "Tones";
        AudioItem item = new AudioItem();
        item.title = "Low";
        item.url = "tone_low";
        playlist.tracks.add(item);
        return playlist;
    }

    private void save(Manager manager, Playlist playlist, String filename) {
        manager.setCurrent.accept(playlist);
        start(manager, "SAVE", filename);
        await(manager, "PLAYLIST_SAVED", PlaylistStatus.SAVED, true);
        // Cleared so that a following LOAD must fill the playlist itself.
        manager.setCurrent.accept(null);
    }

    @Test
    public void loadReadsASavedPlaylist() {
        for (Manager manager : managers) {
            save(manager, playlist(), "saved");

            start(manager, "LOAD", "saved");

            assertEquals("tones", await(manager, "PLAYLIST_LOADED", PlaylistStatus.FRESH, true)
                    .getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("Low", manager.current.get().tracks.get(0).title);
            // Loading also sets the static title on AudioService.
            assertEquals("Tones", AudioService.playlistTitle);
        }
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        for (Manager manager : managers) {
            // An empty file name gives an ERROR broadcast, not a not-loaded one.
            start(manager, "LOAD", "");
            await(manager, "ERROR", PlaylistStatus.ERROR_LOADING, true);

            start(manager, "LOAD", "absent");
            await(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, true);

            // A file that exists but holds plain text fails to load, rather than being reported as
            // not found.
            Files.write(app.getFileStreamPath("notes").toPath(), "Not a playlist\n".getBytes());
            start(manager, "LOAD", "notes");
            await(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, true);

            save(manager, playlist(), "old");
            // Sleeping 20 ms against a 10 ms limit leaves the saved file at least 10 ms over age.
            Thread.sleep(20);
            host.start(intent(manager, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            await(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, true);

            // Saved in the future: also stale.
            try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old"), "rw")) {
                // Overwrites bytes 4 to 11 with a time one hour (3600000 ms) ahead; this test
                // treats that spot as the saved time.
                file.seek(4);
                file.writeLong(System.currentTimeMillis() + 3600000);
            }
            // There is no MAX_AGE extra this time, so the future time alone makes the file STALE.
            start(manager, "LOAD", "old");
            await(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, true);
        }
    }

    @Test
    public void expandBuildsTracksFromStringArraysAndSavesThem() {
        String[] titles = app.getResources().getStringArray(R.array.player_titles);
        for (Manager manager : managers) {
            manager.setCurrent.accept(playlist());
            // Four string arrays give each track's file, title, description and type, and the save
            // afterwards goes to the same file name.
            host.start(intent(manager, "EXPAND", "expanded")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.player_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.player_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.player_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.player_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // This is not the last work, because the save queued after it still changes the
            // status.
            await(manager, "PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED, false);
            await(manager, "PLAYLIST_SAVED", PlaylistStatus.SAVED, true);
            manager.setCurrent.accept(null);

            start(manager, "LOAD", "expanded");

            await(manager, "PLAYLIST_LOADED", PlaylistStatus.FRESH, true);
            List<String> loaded = new ArrayList<>();
            for (AudioItem item : manager.current.get().tracks) {
                loaded.add(item.title);
            }
            // The loaded titles match the titles array one for one, in order.
            assertArrayEquals(titles, loaded.toArray());
            assertEquals("tone_mid", manager.current.get().tracks.get(1).url);
        }
    }

    @Test
    public void expandOrSaveWithoutAPlaylistIsAnError() {
        for (Manager manager : managers) {
            // With no current playlist, EXPAND and SAVE each fail with their own status.
            start(manager, "EXPAND", "none");
            await(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING, true);

            start(manager, "SAVE", "none");
            await(manager, "ERROR", PlaylistStatus.ERROR_SAVING, true);

            manager.setCurrent.accept(playlist());
            // Having a playlist but an empty file name still fails to save.
            start(manager, "SAVE", "");
            await(manager, "ERROR", PlaylistStatus.ERROR_SAVING, true);
        }
    }

    @Test
    public void cancelEndsTheLoadAndExpansionQueuedBehindIt() throws InterruptedException {
        for (Manager manager : managers) {
            save(manager, playlist(), "queued");
            // An intent with no action, used only to get hold of the service instance.
            Service service = host.start(new Intent(app, manager.type));
            CountDownLatch release = new CountDownLatch(1);
            // Blocks the service's own looper until release counts down, so LOAD and EXPAND queue
            // up behind it.
            new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            start(manager, "LOAD", "queued");
            // Gives EXPAND a playlist, so that only the cancel can stop it.
            manager.setCurrent.accept(playlist());
            start(manager, "EXPAND", "queued");

            // Sent while both requests are still queued behind the blocked task.
            start(manager, "CANCEL", null);
            release.countDown();

            // Each queued request ends with its own cancelled status.
            await(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING, false);
            await(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, false);
            // The expansion ends there, once.
            CountDownLatch done = new CountDownLatch(1);
            // A task posted after the queued work; once it runs, everything posted before it has
            // run.
            new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
            done.await();
            // Delivers any broadcast still pending on the main thread before the list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new ArrayList<String>(), host.actions());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        }
    }
}
