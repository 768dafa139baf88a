package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * Fills the info fields from the returned TrackInfo. With null info they become empty, while title
 * and URL always come from the item.
 */
final class Audioplayer_1593084847_250fe0d365$17 implements TrackInfoCallback {
    final Audioplayer_1593084847_250fe0d365 activity;
    final AudioItem item;

    Audioplayer_1593084847_250fe0d365$17(
            Audioplayer_1593084847_250fe0d365 paramAudioplayer_1593084847_250fe0d365, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1593084847_250fe0d365;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        activity.removeDialog(3);
        activity.clearPendingInfoRequest();
        activity.infoTitle = item.title;
        if (paramTrackInfo != null) {
            activity.infoArtist = paramTrackInfo.artist;
            activity.infoAlbum = paramTrackInfo.album;
            activity.infoGenre = paramTrackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateInfoDialog();
        activity.showingInfo = true;
        // Playback is paused before dialog 2 is shown.
        activity.pausePlayback();
        activity.showDialog(2);
    }
}
