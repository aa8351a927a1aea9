/*
 * A Runnable tied to one Podcast33414 screen and one AudioItem that swaps the loading dialog for
 * the track-info dialog.
 */
package com.mivorio.dev603083.app835057;

final class Podcast33414_ShowItemInfo
    implements Runnable
{
    final Podcast33414 outer;
    final AudioItem item;

    Podcast33414_ShowItemInfo(Podcast33414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Used when no lookup result exists: shows the item's own title and description with every
     * other field blank.
     */
    @Override
    public final void run()
    {
        // removeDialog, unlike dismissing, drops the dialog, so the next showDialog for that id
        // builds it afresh.
        outer.removeDialog(Podcast33414.DIALOG_LOADING_TRACKINFO);
        Podcast33414.clearPreviousTrack(outer);
        Podcast33414.hideTrackInfoLayout(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Podcast33414.refreshTrackViews(outer);
        // The track fields and trackInfoShowing are all set before showDialog, which is the last
        // step.
        outer.trackInfoShowing = true;
        outer.showDialog(Podcast33414.DIALOG_TRACKINFO);
    }
}
