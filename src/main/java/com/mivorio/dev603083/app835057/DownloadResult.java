package com.mivorio.dev603083.app835057;

/**
 * What a MetadataTask found: the title of the song in play and, for a live stream, its status
 * page's figures.
 */
public class DownloadResult {
    private static final DownloadResult NONE = new DownloadResult();

    /** Not 0 while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The result of a lookup that found nothing. */
    public static DownloadResult none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
