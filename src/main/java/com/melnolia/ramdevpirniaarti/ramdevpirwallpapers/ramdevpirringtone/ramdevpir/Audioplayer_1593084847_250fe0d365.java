package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Intent;

/**
 * The player screen under the names its own listeners use, with its own playlist manager and
 * tracks.
 */
public class Audioplayer_1593084847_250fe0d365 extends Player {

    // Set by Audioplayer_1593084847_250fe0d365$16 to $18
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    String errorMessage;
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
        return new int[] {R.array.audioplayer_1593084847_250fe0d365_files,
                R.array.audioplayer_1593084847_250fe0d365_titles,
                R.array.audioplayer_1593084847_250fe0d365_descriptions,
                R.array.audioplayer_1593084847_250fe0d365_track_types};
    }

    @Override
    TrackResolver.Listener createResolverListener(AudioItem item) {
        return new Audioplayer_1593084847_250fe0d365$16(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1593084847_250fe0d365$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1593084847_250fe0d365$18(this, item);
    }

    @Override
    Runnable createInfoFailureRunnable() {
        return new Audioplayer_1593084847_250fe0d365$19(this);
    }

    @Override
    String takeResolveError() {
        String error = errorMessage;
        errorMessage = null;
        return error;
    }

    @Override
    String buildInfoText() {
        return join(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }
}
