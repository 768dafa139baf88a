package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

final class Player$18
    implements Runnable
{

    final Player this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Same end state as a null track info: text fields are cleared, id and path come from the
        // item, and dialog 2 is shown.
        this$0.removeDialog(3);
        Player.access$5300(this$0);
        // Runs before the track fields are set here.
        Player.access$5500(this$0);
        this$0.trackId = val$a.id;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackPath = val$a.path;
        Player.access$5100(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }

    Player$18(Player player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }
}
