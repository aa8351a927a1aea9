package com.mivorio.dev603083.app835057;

import android.widget.Toast;

final class Podcast33414$18
    implements Runnable
{
    final Podcast33414 outer;

    Podcast33414$18(Podcast33414 out)
    {
        outer = out;
    }

    /**
     * Removes dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
