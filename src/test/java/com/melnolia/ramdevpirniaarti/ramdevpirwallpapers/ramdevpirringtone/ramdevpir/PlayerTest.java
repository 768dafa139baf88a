/*
 * Drives the two player screens through Robolectric, with each test looping over both. The tests
 * cover five behaviours: opening shows and saves the expanded playlist, reopening loads it back,
 * tapping plays a raw resource, unresolvable items report on the status line, and a long tap shows
 * track info. A Host records the playlist managers' saved and loaded broadcasts and runs the
 * services the screens start. Media playback and metadata come from Robolectric shadows set up
 * before each case.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Every test runs its steps once per screen class, in this order.
     */
    private static final List<Class<? extends Player>> SCREENS =
            Arrays.asList(Player.class, Audioplayer_1593084847_250fe0d365.class);

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears both managers' static playlists so that a playlist from an earlier test is not
        // reused.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1593084847_250fe0d365_PlaylistManager.setLoadedPlaylist(null);
        host = new Host(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                Audioplayer_1593084847_250fe0d365_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED",
                AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Audioplayer_1593084847_250fe0d365_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        // Every data source reports a 300 ms duration and no preparation delay, so preparing
        // finishes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private Player open(Class<? extends Player> screen) {
        Player player = Robolectric.buildActivity(screen).setup().get();
        // Waits, running started services and the main looper, until the screen holds tracks.
        host.await(() -> !player.tracks.isEmpty());
        return player;
    }

    private static List<String> shownTitles(Player player) {
        ListView list = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the title strings.
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static String[] titleArray(Player player) {
        // Index 1 of trackArrays names the titles array resource.
        return player.getResources().getStringArray(player.trackArrays()[1]);
    }

    private Uri uriOf(int rawId) {
        // Builds the android.resource form that the expected data sources here are compared
        // against.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + rawId);
    }

    private static String status(Player player) {
        return ((TextView) player.findViewById(R.id.status)).getText().toString();
    }

    /** Dialog 2 follows dialog 3 (a ProgressDialog, itself an AlertDialog). */
    private void awaitInfoDialog() {
        // Until then, the progress dialog is still the latest one shown.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private static String infoShown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void screenShowsItsExpandedPlaylistThenTheSavedOne() {
        for (Class<? extends Player> screen : SCREENS) {
            Player first = open(screen);
            assertEquals(Arrays.asList(titleArray(first)), shownTitles(first));
            // Host.last and awaitBroadcast add P themselves, so it is cut from the manager's
            // prefix.
            host.awaitBroadcast(first.managerPrefix().substring(Host.P.length()) + "broadcast.PLAYLIST_SAVED");

            Player second = open(screen);

            // The second screen got a loaded broadcast and shows the same titles as the first.
            assertNotNull(host.last(first.managerPrefix().substring(Host.P.length()) + "broadcast.PLAYLIST_LOADED"));
            assertEquals(shownTitles(first), shownTitles(second));
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        for (Class<? extends Player> screen : SCREENS) {
            Player player = open(screen);
            ListView list = player.findViewById(R.id.tracks);

            // No view is passed; position and id are both 1, which is the second track.
            list.performItemClick(null, 1, 1);

            assertTrue(player.mediaPlayer.isPlaying());
            assertEquals(player.tracks.get(1).title, status(player));
            // A track's url is a raw resource name, which is turned into an id to build the
            // expected source.
            String raw = player.tracks.get(1).url;
            assertEquals(DataSource.toDataSource(player, uriOf(player.getResources().getIdentifier(raw, "raw",
                    player.getPackageName()))), shadowOf(player.mediaPlayer).getDataSource());
        }
    }

    @Test
    public void unresolvableTracksShowWhyOnTheScreen() {
        for (Class<? extends Player> screen : SCREENS) {
            Player player = open(screen);
            AudioItem item = new AudioItem();
            // With no url, the status falls back to the title.
            item.title = "Untitled";

            player.play(item);
            assertEquals("Untitled", status(player));

            // For a name with no raw resource, the status shows the name and nothing plays.
            item.url = "no_such_sound";
            player.play(item);
            assertEquals("no_such_sound", status(player));
            assertFalse(player.mediaPlayer.isPlaying());
        }
    }

    @Test
    public void longTapShowsTheTrackInfoWithPlaybackPaused() {
        // Registered once before the loop, so both screens read this artist for tone_high.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uriOf(R.raw.tone_high)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        for (Class<? extends Player> screen : SCREENS) {
            Player player = open(screen);
            ListView list = player.findViewById(R.id.tracks);
            // The screens order their tracks differently, so tone_high sits at 0 or at 2.
            int high = player.tracks.get(0).url.equals("tone_high") ? 0 : 2;
            // Plays the track first so that the long tap's pause can be seen.
            list.performItemClick(null, high, high);

            list.getOnItemLongClickListener().onItemLongClick(list, null, high, high);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            awaitInfoDialog();

            assertTrue(infoShown().contains("The Oscillators"));
            assertTrue(infoShown().contains(player.tracks.get(high).title));
            assertFalse(player.mediaPlayer.isPlaying());
            assertNull(player.pendingInfoItem);
            // Dialog 3, the progress dialog, has been removed once the info appeared.
            assertNull(shadowOf(player).getDialogById(3));
        }
    }

    @Test
    public void trackInfoFallsBackToTheItemOrSaysItFailed() {
        // Reading the tags of tone_mid throws, which drives the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, uriOf(R.raw.tone_mid)),
                new IllegalArgumentException("unreadable"));
        for (Class<? extends Player> screen : SCREENS) {
            Player player = open(screen);
            AudioItem low = player.tracks.get(player.tracks.get(0).url.equals("tone_low") ? 0 : 1);

            // No tags to read: the item's own fields.
            player.showTrackInfo(low);
            awaitInfoDialog();
            assertTrue(infoShown().startsWith(low.title));

            // No info handed over at all.
            player.createInfoCallback(low).onTrackInfo(null);
            assertTrue(infoShown().startsWith(low.title));

            AudioItem mid = new AudioItem();
            mid.url = "tone_mid";
            // Clears earlier toasts so the wait below sees only this one.
            ShadowToast.reset();
            player.showTrackInfo(mid);
            host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // Robolectric's removeDialog forgets the dialog without dismissing it.
            assertNull(shadowOf(player).getDialogById(3));
        }
    }
}
