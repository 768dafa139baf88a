/*
 * A single-method callback that is handed a track's TrackInfo.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
