/*
 * Adapts a status-page download for one item to a Podcast33414 screen: a result is passed with the
 * screen and item to Podcast33414.loadTrackMetadata, and an error may keep the page in
 * lastBadHtml.
 */
package com.mivorio.dev603083.app835057;

final class Podcast33414_MetadataListener implements RemoteMetadataTask.DownloadListener
{
    final Podcast33414 outer;
    final AudioItem item;

    Podcast33414_MetadataListener(Podcast33414 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Podcast33414.loadTrackMetadata(outer, item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 keep the returned html in lastBadHtml; other errors are ignored.
        if(status == -3 || status == -1)
            outer.lastBadHtml = html;
    }
}
