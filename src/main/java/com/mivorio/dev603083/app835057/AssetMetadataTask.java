/*
 * Reads the title tag of one bundled asset on MetadataTask's background thread.
 */
package com.mivorio.dev603083.app835057;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of a bundled audio file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its offset and length keep the retriever to this
            // asset's bytes within the packed file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return StreamMetadataTask.titleOf(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.none();
        } finally {
            StreamMetadataTask.release(retriever);
        }
    }
}
