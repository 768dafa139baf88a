package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.widget.Toast;

final class Player$19
    implements Runnable
{

    final Player this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The flag value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Player$19(Player player)
    {
        this$0 = player;
    }
}
