package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

final class Player$17
    implements TrackInfoCallback
{

    final Player this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Player.access$5300(this$0);
        this$0.trackId = val$a.id;
        // A null info still completes. Title, artist and album become empty strings, and dialog 2
        // is shown anyway.
        if (trackinfo != null)
        {
            this$0.trackTitle = trackinfo.title;
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
        } else
        {
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        // Genre is always cleared, whatever the info holds.
        this$0.trackGenre = "";
        this$0.trackPath = val$a.path;
        Player.access$5100(this$0);
        // Set before access$5500 and showDialog run, which is the reverse of the order in
        // Player$18.
        this$0.hasTrackInfo = true;
        Player.access$5500(this$0);
        this$0.showDialog(2);
    }

    Player$17(Player player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }
}
