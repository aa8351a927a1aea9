/*
 * Opens the URL with an empty header map and reads METADATA_KEY_TITLE. It returns a DownloadResult
 * holding only that title, or DownloadResult.none() when the source fails to open or has no title.
 * The finally block releases the retriever in every case.
 */
package com.mivorio.dev603083.app835057;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return titleOf(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.none();
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException here; the exception is printed rather than
            // passed on, so a failed release can't replace the task's result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static DownloadResult titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null) {
            return DownloadResult.none();
        }
        DownloadResult result = new DownloadResult();
        result.songTitle = title;
        return result;
    }
}
