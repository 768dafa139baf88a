package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * Listener for track resolution. A resolved track starts playing for this item.
 */
final class Audioplayer_1593084847_250fe0d365$16 implements TrackResolver.Listener {
    final Audioplayer_1593084847_250fe0d365 activity;
    final AudioItem item;

    Audioplayer_1593084847_250fe0d365$16(
            Audioplayer_1593084847_250fe0d365 paramAudioplayer_1593084847_250fe0d365, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1593084847_250fe0d365;
        item = paramAudioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack paramResolvedTrack) {
        activity.trackStarted(item, paramResolvedTrack);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the message. Other errors are ignored here.
        if ((paramInt == -3) || (paramInt == -1)) {
            activity.errorMessage = paramString;
        }
    }
}
