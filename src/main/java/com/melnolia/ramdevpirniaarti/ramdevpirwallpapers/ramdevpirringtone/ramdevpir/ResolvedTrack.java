package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.net.Uri;

/**
 * What the player plays for an AudioItem.
 */
public class ResolvedTrack {
    public final Uri uri;

    public ResolvedTrack(Uri uri) {
        this.uri = uri;
    }
}
