/*
 * Fills the track fields of an outer Podcast33414 instance when track info for an item arrives,
 * then swaps the loading dialog for the track-info dialog.
 */
package com.mivorio.dev603083.app835057;

final class Podcast33414_TrackInfoCallback implements TrackInfoCallback
{
    final Podcast33414 outer;
    final AudioItem item;
    Podcast33414_TrackInfoCallback(Podcast33414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem trackInfo)
    {
        outer.removeDialog(Podcast33414.DIALOG_LOADING_TRACKINFO);
        Podcast33414.clearPreviousTrack(outer);
        outer.trackTitle = item.title;
        // With no track info, artist, album and year are cleared rather than left from the
        // previous track; title and description always come from the item.
        if(trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.date;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Podcast33414.refreshTrackViews(outer);
        outer.trackInfoShowing = true;
        Podcast33414.hideTrackInfoLayout(outer);
        outer.showDialog(Podcast33414.DIALOG_TRACKINFO);
    }
}
