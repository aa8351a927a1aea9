package com.mivorio.dev603083.app835057;

final class Podcast33414$16 implements TrackInfoCallback
{
    final Podcast33414 outer;
    final AudioItem item;
    Podcast33414$16(Podcast33414 out, AudioItem it)
    {
        outer = out;
        item = it;
    }

    /**
     * Without track info, artist, album and year are blanked rather than kept from the previous
     * track. The title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(AudioItem trackinfo)
    {
        outer.removeDialog(3);
        Podcast33414.clearPreviousTrack(outer);
        outer.trackTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.date;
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
        outer.showDialog(2);
    }
}
