/*
 * An IntentService that takes one request at a time on its worker thread. It reads the item, asset
 * folder and sound type from extras under the prefix P, and streams the item's bytes into a file
 * in the matching public folder. It then sets that file as the default and broadcasts P +
 * "RINGTONE_SET", or P + "ERROR" on any IOException or RuntimeException.
 */
package com.mivorio.dev603083.app835057;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder and makes it the default
 * sound of that RINGTONE_TYPE; then RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.mivorio.dev603083.app835057.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE; any type other than alarm or notification also goes
        // to the ringtones folder.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The file is named after the URI's last path segment and overwrites a file of that
            // name. A null item, or a URI without a path segment, throws inside the try and ends
            // as ERROR.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Both streams close before the default is set, so the default points at a complete
            // file.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are checked in this order: an asset under folder, a raw resource by name, a
        // local path, and otherwise a URL. A resource name that isn't found gives id 0, whose open
        // throws and leads to ERROR.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        } else if (item.isResource()) {
            return getResources().openRawResource(getResources().getIdentifier(item.uri, "raw", getPackageName()));
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
