package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;

    /**
     * Blocking. Gives null when the track has none of these tags; throws when it can't be read.
     */
    static TrackInfo read(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.title == null && info.artist == null && info.album == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }
}
