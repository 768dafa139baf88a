package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * Used when no track info is available. It shows dialog 2 with only the item's title and URL, and
 * playback paused.
 */
final class Audioplayer_1593084847_250fe0d365$18 implements Runnable {
    final Audioplayer_1593084847_250fe0d365 activity;
    final AudioItem item;

    Audioplayer_1593084847_250fe0d365$18(
            Audioplayer_1593084847_250fe0d365 paramAudioplayer_1593084847_250fe0d365, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1593084847_250fe0d365;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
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
