/*
 * Player screen that points Player's hooks at its own playlist manager and track resource arrays,
 * and builds the listeners that report back to it. A resolver listener either starts the track or
 * keeps an error message. The tag callbacks fill the info fields, which buildInfoText joins, then
 * pause playback and show dialog 2. A failed tag lookup only closes dialog 3 and shows a toast.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen under the names its own listeners use, with its own playlist manager and
 * tracks.
 */
public class Audioplayer_1593084847_250fe0d365 extends Player {

    // Set by its listeners below
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Becomes true right after the info fields are filled and just before dialog 2 is shown;
     * nothing in this class sets it back to false.
     */
    boolean showingInfo;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1593084847_250fe0d365_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1593084847_250fe0d365_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1593084847_250fe0d365_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1593084847_250fe0d365_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Four resource ids, returned in this order: files, titles, descriptions, track types.
        return new int[] {R.array.audioplayer_1593084847_250fe0d365_files,
                R.array.audioplayer_1593084847_250fe0d365_titles,
                R.array.audioplayer_1593084847_250fe0d365_descriptions,
                R.array.audioplayer_1593084847_250fe0d365_track_types};
    }

    @Override
    TrackResolver.Listener createResolverListener(AudioItem item) {
        return new ResolverListener(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailureRunnable() {
        return new InfoFailureRunnable(this);
    }

    @Override
    String buildInfoText() {
        // Joins the six fields in a fixed order. Before any info callback has run, every field is
        // still null.
        return join(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    // The listeners the screen creates

    static final class ResolverListener implements TrackResolver.Listener {
        final Audioplayer_1593084847_250fe0d365 activity;
        final AudioItem item;

        ResolverListener(Audioplayer_1593084847_250fe0d365 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            activity.trackStarted(item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // TrackResolver sends only these two codes. The message is the item's title for
            // ERROR_NO_URL and the missing raw sound's name for ERROR_NOT_FOUND. Any other code
            // leaves errorMessage as it was.
            if ((code == TrackResolver.ERROR_NOT_FOUND) || (code == TrackResolver.ERROR_NO_URL)) {
                activity.errorMessage = message;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1593084847_250fe0d365 activity;
        final AudioItem item;

        InfoCallback(Audioplayer_1593084847_250fe0d365 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is closed and the pending request cleared before the fields are filled, so
            // the info dialog never appears alongside it.
            activity.removeDialog(3);
            activity.clearPendingInfoRequest();
            // The title always comes from the playlist item, never from the track's tags.
            activity.infoTitle = item.title;
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always empty here, whatever tags were read.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            activity.updateInfoDialog();
            activity.showingInfo = true;
            // Playback is paused before dialog 2 opens.
            activity.pausePlayback();
            activity.showDialog(2);
        }
    }

    static final class NoInfoRunnable implements Runnable {
        final Audioplayer_1593084847_250fe0d365 activity;
        final AudioItem item;

        NoInfoRunnable(Audioplayer_1593084847_250fe0d365 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Ends in the same state as InfoCallback with null info, except that playback is
            // paused before the fields are set.
            activity.removeDialog(3);
            activity.clearPendingInfoRequest();
            activity.pausePlayback();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            activity.updateInfoDialog();
            activity.showingInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast instead.
     */
    static final class InfoFailureRunnable implements Runnable {
        final Audioplayer_1593084847_250fe0d365 activity;

        InfoFailureRunnable(Audioplayer_1593084847_250fe0d365 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Neither the info fields nor showingInfo change, so dialog 2 is not shown.
            activity.removeDialog(3);
            Toast.makeText(activity,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
