package com.mivorio.dev603083.app835057;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Reads a live stream's status page, the server's "7.html": "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    /** Receives a status page's result, or the page and HTTP status when it can't be read. */
    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String html, int status);
    }

    public RemoteMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = HttpUtils.openConnection(streamUrls[0].replaceAll("/+$", "") + "/7.html", "text/html", "Mozilla/5.0", 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
                DownloadResult result = new DownloadResult();
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.status = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.songTitle = fields.length > 6 ? fields[6].trim() : "";
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return DownloadResult.none();
        }
    }
}
