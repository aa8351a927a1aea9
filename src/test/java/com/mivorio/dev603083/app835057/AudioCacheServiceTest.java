/*
 * Robolectric tests that drive AudioCacheService with start-command intents and direct calls
 * against a local TestServer. They check its local broadcasts, the files it writes, the cache
 * states it reports, its foreground notification, and the saved cache across a restart. start()
 * registers one receiver that collects every AudioCache broadcast into received, which broadcast()
 * searches, and host.await waits for work on other threads. Each test builds its own server and
 * service, and stop() puts null under CACHE_FILE, as restart() does, so no cache carries into the
 * next test.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final String P = "com.mivorio.dev603083.app835057.";
    static final String CACHE_FILE = "test_cache.dat";

    /**
     * 3000 zero bytes, served both as audio and as an HTML page.
     */
    final byte[] audio = new byte[3000];
    /**
     * 6 MiB (6 × 1024 × 1024 = 6,291,456 bytes), served through pause(). The cancel tests count
     * server.release down only after cancelling, so this download is still in progress when the
     * cancel comes.
     */
    final byte[] longAudio = new byte[6 * 1024 * 1024];
    TestServer server;
    ServiceHost host;
    /**
     * Every collected broadcast in arrival order; tests clear it when an earlier broadcast with
     * the same action would otherwise be found first.
     */
    final List<Intent> received = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void start() throws Exception
    {
        host = new ServiceHost();
        // The /page endpoint sends the same bytes as text/html, to test the content-type check;
        // /missing.mp3 answers 404.
        server = new TestServer().serve("/ep1.mp3", "audio/mpeg", audio).serve("/page", "text/html", audio)
            .fail("/missing.mp3", 404).pause("/long.mp3", longAudio);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR" })
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // An IntentFilter matches only when it lists every category of the intent, so broadcasts
        // sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentCache(CACHE_FILE);
        // No cache file has been saved yet.
        host.await(() -> broadcast("ERROR") != null);
        // Cleared so that this startup ERROR can't satisfy a later wait for ERROR.
        received.clear();
    }

    @After
    public void stop()
    {
        server.stop();
        AudioCacheService.putCache(CACHE_FILE, null);
    }

    Intent broadcast(String action)
    {
        // Returns only the first match, and never a SAVED broadcast, whose action has another
        // prefix; returns null when none has arrived.
        for (Intent intent : received)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                return intent;
        return null;
    }

    void download(String uri, PendingIntent autoplayIntent)
    {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        // The autoplay flag and the PendingIntent are added together, and only when an intent is
        // given.
        if (autoplayIntent != null)
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void aDownloadLandsInTheCacheWithItsNotificationAndAutoplays() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("test.AUTOPLAY"), 0);
        download(uri, autoplay);
        // Checked right after the start command, before the download finishes, so the service is
        // in the foreground while it downloads.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        host.await(() -> broadcast("DOWNLOADED") != null);
        File file = new File(service.getFilePath(uri));
        assertEquals(file.getAbsolutePath(), broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(audio.length, file.length());
        assertTrue(file.getParent().equals(service.getCacheDirectory()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertNull(shadowOf((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        // LocalBroadcastManager doesn't send through the context, so the one recorded broadcast is
        // the autoplay PendingIntent, fired once.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void aUriAlreadyInTheCacheIsNotFetchedAgain() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        download(uri, null);
        host.await(() -> broadcast("DOWNLOADED") != null);

        download(uri, null);
        // Checked without waiting, because the second request is answered within startCommand; the
        // server still counts one request.
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aServerErrorOrAnHtmlAnswerIsReportedWithItsMessage() throws Exception
    {
        download(server.url("/missing.mp3"), null);
        host.await(() -> broadcast("ERROR") != null);
        assertEquals("HTTP 404 Not Found", broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(server.url("/missing.mp3")));

        // Cleared so that the 404 ERROR isn't found again in the HTML case.
        received.clear();
        download(server.url("/page"), null);
        host.await(() -> broadcast("ERROR") != null);
        assertEquals("Unacceptable content-type.", broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A rejected answer leaves no file at the cache path.
        assertFalse(new File(service.getFilePath(server.url("/page"))).exists());
    }

    @Test
    public void aCancelledDownloadKeepsNoFile() throws Exception
    {
        String uri = server.url("/long.mp3");
        download(uri, null);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is already running.
        host.await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        host.runStartedServices();
        server.release.countDown();

        host.await(() -> broadcast("DOWNLOADED") == null && service.getStatus(uri) == CacheItem.CacheState.CANCELLED
            && !host.running.containsKey(FileDownloader.class.getName()));
        // A short sleep after the state settles gives a late write the chance to show up before
        // the file is checked.
        Thread.sleep(200);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsOnlyTheCurrentDownloadAndTheQueuedOneStillLands() throws Exception
    {
        String current = server.url("/long.mp3"), queued = server.url("/ep1.mp3");
        download(current, null);
        download(queued, null);
        host.await(() -> service.getStatus(current) == CacheItem.CacheState.DOWNLOADING);
        // A cancel for the queued download doesn't match the current one; one with no extras does.
        service.cancelDownload(queued);
        service.startService(new Intent(FileDownloader.ACTION_CANCEL, null, service, FileDownloader.class));
        host.runStartedServices();
        server.release.countDown();

        // Both conditions are awaited, so the queued download has landed and the downloader has
        // stopped before anything is checked.
        host.await(() -> broadcast("DOWNLOADED") != null && !host.running.containsKey(FileDownloader.class.getName()));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(current));
        assertFalse(new File(service.getFilePath(current)).exists());
        assertEquals(queued, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(queued));
        // A cancelled download is not reported as an error.
        assertNull(broadcast("ERROR"));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() throws Exception
    {
        File folder = new File(service.getFilesDir(), "episodes");
        folder.mkdirs();
        // With TO_PATH naming a folder, the file is expected inside it under the URL's last
        // segment, ep1.mp3.
        service.startService(new Intent(service, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/ep1.mp3"))
            .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        host.await(() -> new File(folder, "ep1.mp3").length() == audio.length);
    }

    @Test
    public void deleteRemovesTheFileAndReportsAFileThatIsGone() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        download(uri, null);
        host.await(() -> broadcast("DOWNLOADED") != null);
        String path = service.getFilePath(uri);

        // Both deletes are asked for while the file is there; the second finds it gone.
        List<Runnable> deletes = new ArrayList<>();
        // overrideExecutor stores each AsyncTask's work in deletes instead of running it; the loop
        // below then runs the tasks in request order.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        service.deleteCachedFile(uri);
        for (Runnable delete : deletes)
            delete.run();
        host.await(() -> broadcast("DELETED") != null && broadcast("ERROR") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        // The second delete finds the file gone and reports unable_to_delete_file with the path.
        assertEquals(service.getString(R.string.unable_to_delete_file, path), broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the delete, the URI stays known with state READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    /** Saves the cache and starts a new process's service on the same file, which it loads. */
    void restart() throws Exception
    {
        received.clear();
        // Destroying the service saves the cache. The SAVED action is matched in full because
        // broadcast() looks only at AudioCache actions.
        controller.destroy();
        host.await(() -> received.stream().anyMatch(intent -> intent.getAction().equals(P + "AudioCacheSaver.broadcast.SAVED")));
        // Putting null under CACHE_FILE makes the new service read the saved file instead of
        // reusing the old entry.
        AudioCacheService.putCache(CACHE_FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentCache(CACHE_FILE);
    }

    @Test
    public void theCacheIsSavedAndLoadedAgainAfterARestart() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        download(uri, null);
        host.await(() -> broadcast("DOWNLOADED") != null);
        // A position of 4200 ms, checked after the restart to show it was saved with the entry.
        service.setPosition(uri, 4200);
        restart();
        // Set before LOADED arrives; the check below shows that loading the file doesn't drop it.
        service.setStatus("http://127.0.0.1/other.mp3", CacheItem.CacheState.QUEUED);
        host.await(() -> broadcast("LOADED") != null);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(4200, service.getPosition(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void aPositionStoredBeforeTheSavedCacheLoadsKeepsTheDownload() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        download(uri, null);
        host.await(() -> broadcast("DOWNLOADED") != null);
        String path = service.getFilePath(uri);
        restart();
        // An episode screen stores the shown position before LOADED arrives.
        service.setPosition(uri, 2925);
        host.await(() -> broadcast("LOADED") != null);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        // keepFile and the unchanged path show that the early setPosition didn't replace the saved
        // downloaded entry.
        assertTrue(service.getItem(uri).keepFile);
        assertEquals(path, service.getFilePath(uri));
        assertEquals(2925, service.getPosition(uri));
    }

    @Test
    public void aDownloadForAnotherCacheFileLandsInThatFile() throws Exception
    {
        String uri = server.url("/ep1.mp3");
        download(uri, null);
        // The current cache switches while the download runs; the result must still go to
        // CACHE_FILE, where the download started.
        service.setCurrentCache("other_cache.dat");
        host.await(() -> broadcast("DOWNLOADED") != null);
        // Gives the service time to finish saving and stopping the foreground after DOWNLOADED.
        Thread.sleep(200);

        assertFalse(service.isDownloaded(uri));
        // Reads the saved CACHE_FILE straight from disk, not through the service.
        AudioCacheMap saved = AudioCacheMap.read(service, CACHE_FILE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientReadsStatusAndPositionThroughTheBinder()
    {
        service.setPositionAndStatus("http://127.0.0.1/a.mp3", 1500, CacheItem.CacheState.PAUSED);
        // The binder's serviceReference yields the service, read here through the
        // CacheStatusSource interface that a client uses.
        LocalBinder binder = (LocalBinder)service.onBind(new Intent(service, AudioCacheService.class));
        CacheStatusSource client = (CacheStatusSource)binder.serviceReference.get();
        assertEquals(CacheItem.CacheState.PAUSED, client.getStatus("http://127.0.0.1/a.mp3"));
        assertEquals(1500, client.getPosition("http://127.0.0.1/a.mp3"));
        // A URI that was never set reads as NONE, not null.
        assertEquals(CacheItem.CacheState.NONE, client.getStatus("http://127.0.0.1/b.mp3"));
    }
}
