package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Resolves an AudioItem to what the player plays: its local copy if it has one, else its url,
 * which is a URI or the name of a raw sound that ships with the app.
 */
final class TrackResolver {

    /** The item has no url; the string is its title. */
    static final int ERROR_NO_URL = -1;
    /** The item names a raw sound the app does not have; the string is that name. */
    static final int ERROR_NOT_FOUND = -3;

    interface Listener {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    private TrackResolver() {
    }

    static void resolve(Context context, AudioItem item, Listener listener) {
        if (item.path != null && item.path.length() > 0) {
            listener.onResolved(new ResolvedTrack(Uri.fromFile(new File(item.path))));
        } else if (item.url == null || item.url.length() == 0) {
            listener.onError(item.title, ERROR_NO_URL);
        } else if (item.url.contains(":")) {
            listener.onResolved(new ResolvedTrack(Uri.parse(item.url)));
        } else {
            int id = context.getResources().getIdentifier(item.url, "raw", context.getPackageName());
            if (id == 0) {
                listener.onError(item.url, ERROR_NOT_FOUND);
            } else {
                listener.onResolved(new ResolvedTrack(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getPackageName() + "/" + id)));
            }
        }
    }
}
