/*
 * Handles one saved-cache load per request on the IntentService worker thread, with requests taken
 * one after another in arrival order. The outcome becomes the action suffix of a local broadcast,
 * so a receiver can filter on just the result it wants.
 */
package com.mivorio.dev603083.app835057;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a map, registers it with AudioCacheService.putCache and reports
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
        String result = "LOADED";
        // putCache is reached only if read returns. After any caught failure, nothing is
        // registered under the name.
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is false when the request lacks it.
        broadcast.putExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
