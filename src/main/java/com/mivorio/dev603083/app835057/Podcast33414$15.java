package com.mivorio.dev603083.app835057;

final class Podcast33414$15 implements RemoteMetadataTask.DownloadListener
{
    final Podcast33414 outer;
    final AudioItem item;

    Podcast33414$15(Podcast33414 out, AudioItem it)
    {
        outer = out;
        item = it;
    }

    @Override
    public final void onResult(DownloadResult r)
    {
        Podcast33414.loadTrackMetadata(outer, item, r);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 keep the returned html in lastBadHtml; other errors are ignored.
        if(status == -3 || status == -1)
            outer.lastBadHtml = html;
    }
}
