package com.mivorio.dev603083.app835057;

import android.os.AsyncTask;

/**
 * Looks a track's metadata up off the main thread and hands the result to its listener;
 * DownloadResult.none() when it found nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
    private final OnMetadataListener listener;

    MetadataTask(OnMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onMetadata(result != null ? result : DownloadResult.none());
    }
}
