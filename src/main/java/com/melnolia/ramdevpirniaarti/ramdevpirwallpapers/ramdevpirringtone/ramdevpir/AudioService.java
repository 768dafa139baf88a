package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * Hears from the playlist managers which playlist was loaded or expanded last. The player screens
 * show its title.
 */
final class AudioService {

    static volatile String playlistTitle = "";

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        playlistTitle = playlist.title;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlistTitle = playlist.title;
    }
}
