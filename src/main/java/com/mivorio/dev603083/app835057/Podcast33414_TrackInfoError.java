package com.mivorio.dev603083.app835057;

import android.widget.Toast;

final class Podcast33414_TrackInfoError
    implements Runnable
{
    final Podcast33414 outer;

    Podcast33414_TrackInfoError(Podcast33414 outer)
    {
        this.outer = outer;
    }

    /**
     * Removes the loading dialog and tells the user the track info could not be fetched.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(Podcast33414.DIALOG_LOADING_TRACKINFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
