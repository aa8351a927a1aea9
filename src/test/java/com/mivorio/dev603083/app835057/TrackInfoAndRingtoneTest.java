/*
 * Drives two pieces of background work under Robolectric and waits for their outcome with
 * ServiceHost.await, which pumps the queued service starts and the main looper. One test points
 * the metadata task at a local server and checks the figures it parses; the other starts the
 * ringtone service on a file it writes and listens for that service's local broadcast.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info lookup and the ringtone service, which the screens' context menus don't offer
 * today but which work when reached.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest
{
    @Test
    public void aLiveStreamsStatusPageGivesItsFiguresAndABadPageNone() throws Exception
    {
        // The host is built even though no service is started here, because its await is what runs
        // the main looper until the task's result arrives.
        ServiceHost host = new ServiceHost();
        // The page body is read as a comma list in this order: current listeners 12, status 1,
        // peak 30, max 100, unique 9, bitrate 128, then the title. The task gets only the base
        // URL, so these figures must come from the page served under it.
        TestServer server = new TestServer().serve("/live/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes())
            .serve("/down/7.html", "text/html", "<html><body>Offline</body></html>".getBytes());
        try
        {
            final List<DownloadResult> results = new ArrayList<>();
            new RemoteMetadataTask(results::add).execute(server.url("/live"));
            // The callback adds to a plain list read on the test thread; await polls its size and
            // fails with an AssertionError after 20 seconds.
            host.await(() -> results.size() == 1);
            DownloadResult result = results.get(0);
            assertEquals("Song A", result.getSongTitle());
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(30, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);

            new RemoteMetadataTask(results::add).execute(server.url("/down"));
            host.await(() -> results.size() == 2);
            // A page without figures must yield the very instance that none() returns, hence ==
            // rather than equals.
            assertTrue(results.get(1) == DownloadResult.none());
        }
        finally
        {
            // Stopping in finally frees the server thread even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void aTrackIsCopiedAndSetAsTheRingtone() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The host clears the local broadcast manager and mounts external storage, which the copy
        // into the public ringtones folder needs.
        ServiceHost host = new ServiceHost();
        File track = new File(app.getFilesDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(track))
        {
            // Only the length matters: the copy is later checked for exactly these 1000 bytes.
            out.write(new byte[1000]);
        }
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev603083.app835057.SetRingtoneService.ERROR");
        // With DEFAULT in the filter, a broadcast that carries that category still matches; one
        // that carries no category matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);

        AudioItem item = new AudioItem(track.getAbsolutePath(), "Tone", null, AudioItem.Type.LOCAL_FILE);
        // startService only queues the intent. Inside await, runStartedServices creates the
        // service and calls onStartCommand, and because the intent has extras it is not skipped as
        // a bind.
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_FOLDER", "Podcast33414")
            .putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // Either action ends the wait, so the next assertion is what tells success from error.
        host.await(() -> !results.isEmpty());

        assertEquals("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET", results.get(0));
        // The copy keeps the track's file name and goes to the public ringtones folder of external
        // storage.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.wav");
        assertEquals(1000, copy.length());
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
    }
}
