package com.mivorio.dev603083.app835057;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app's services under Robolectric, as Android would: starts each
 * service that the app asked for, one instance per class, hands it each start intent, and ends a
 * service that stopped itself.
 */
class ServiceHost
{
    final Map<String, Service> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * A new process on a device with its external storage mounted: local broadcasts start with
     * no receivers, the app's statics empty.
     */
    ServiceHost()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Podcast33413_PlaylistManager.class, "lastPlaylist", null);
        ReflectionHelpers.setStaticField(Podcast33414_PlaylistManager.class, "currentPlaylist", null);
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception
    {
        // An IntentService stops itself on its worker thread once it has handled its last start.
        for (String name : new java.util.ArrayList<>(running.keySet()))
            if (stopped(running.get(name), lastStartIds.getOrDefault(name, -2)))
                stop(name);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // Robolectric lists a bindService intent as started too; the app binds with intents
            // that carry neither an action nor extras, and a bind starts nothing.
            if (intent.getAction() == null && intent.getExtras() == null)
                continue;
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service != null && stopped(service, lastStartIds.getOrDefault(name, -2)))
                stop(name);
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create().get());
            service = running.get(name);
            ShadowService shadow = shadowOf(service);
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            lastStartIds.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
            if (stopped(service, startId))
                stop(name);
        }
    }

    /**
     * Binds a service as Android would for a client: the one running instance, created if
     * needed, answers a bind intent with no action or with one of the actions given.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass, String... actions)
    {
        String name = serviceClass.getName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        if (!running.containsKey(name))
            running.put(name, Robolectric.buildService(serviceClass, intent).create().get());
        IBinder binder = running.get(name).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        for (String action : actions)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(intent).setAction(action), intent.getComponent(), binder);
        return (T)running.get(name);
    }

    /** The player and the audio cache, bound as the podcast screens bind them. */
    AudioService bindPlayerAndCache()
    {
        bind(AudioCacheService.class, "com.mivorio.dev603083.app835057.AudioCache.action.START");
        return bind(AudioService.class, "com.mivorio.dev603083.app835057.audio.action.START",
            "com.mivorio.dev603083.app835057.audio.action.PLAY");
    }

    /** Stopped by stopSelf(), or by stopSelf(id) for the last start. */
    private static boolean stopped(Service service, int lastStartId)
    {
        ShadowService shadow = shadowOf(service);
        return shadow.isStoppedBySelf() && (shadow.getStopSelfId() == -1 || shadow.getStopSelfId() == lastStartId);
    }

    private void stop(String name)
    {
        running.remove(name).onDestroy();
    }

    /** Runs started services and the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out, running " + running.keySet());
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
