package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

final class Player$16
    implements TrackResolver.Listener
{

    final Player this$0;
    final AudioItem val$a;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the string as fallbackUrl. Other codes are ignored.
        if (i == -3 || i == -1)
            this$0.fallbackUrl = s;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack)
    {
        // Passes the resolved track on together with the item this listener was made for.
        Player.access$3300(this$0, val$a, resolvedtrack);
    }

    Player$16(Player player, AudioItem item)
    {
        this$0 = player;
        val$a = item;
    }
}
