package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1593084847_250fe0d365$19 implements Runnable {
    final Audioplayer_1593084847_250fe0d365 activity;

    Audioplayer_1593084847_250fe0d365$19(Audioplayer_1593084847_250fe0d365 paramAudioplayer_1593084847_250fe0d365) {
        activity = paramAudioplayer_1593084847_250fe0d365;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, 1).show();
    }
}
