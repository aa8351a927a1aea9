/*
 * Base class for the podcast screen tests. Before each test it binds the player and cache through
 * a new ServiceHost and keeps the AudioService. After each test it stops whatever TestServer was
 * left in server. The view helpers look up rows of a screen's RecyclerView, text views and toolbar
 * items. The action helpers click, long-press or pick menu items, then call settle so started
 * services run and the main looper drains before the test asserts.
 */
package com.mivorio.dev603083.app835057;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * What the podcast screen tests share: the player and the cache run by the host, and a person's
 * taps on a screen's rows and their context menus.
 */
abstract class PodcastScreenTest
{
    Application app;
    ServiceHost host;
    AudioService audio;
    TestServer server;

    @Before
    public void startHost()
    {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        audio = host.bindPlayerAndCache();
    }

    @After
    public void stopServer()
    {
        // Tests that use no server leave the field null.
        if (server != null)
            server.stop();
    }

    AudioCacheService cache()
    {
        // The cache is looked up by class name in the host's running services, so it is present
        // only once the host has started it.
        return (AudioCacheService)host.running.get(AudioCacheService.class.getName());
    }

    void settle() throws Exception
    {
        // Services run first so any work they post to the main thread is drained by the idle that
        // follows.
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Activity screen)
    {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    static String rowText(Activity screen, int position, int viewId)
    {
        // findViewHolderForAdapterPosition gives no holder for rows that are not laid out, so
        // callers pass positions that are on screen.
        return ((TextView)list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    static String text(Activity screen, int viewId)
    {
        return ((TextView)screen.findViewById(viewId)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title; false if absent. */
    boolean contextItem(Activity screen, int position, int titleRes) throws Exception
    {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's context menu is shown as an AlertDialog, so the latest dialog is the one the
        // long-press opened.
        AlertDialog menu = (AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
        {
            // Entries are matched by their shown text against the resource string, not by id.
            if (entries.getAdapter().getItem(i).toString().equals(screen.getString(titleRes)))
            {
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                settle();
                return true;
            }
        }
        // When no entry matches, the dialog is dismissed so it is not left over for the next
        // long-press.
        menu.dismiss();
        return false;
    }

    void click(Activity screen, int id) throws Exception
    {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Whether the options menu, prepared again as when it opens, shows the item. */
    static boolean shown(Activity screen, int id)
    {
        // Invalidating and idling makes the screen prepare its options menu again, so the
        // visibility reflects the current state.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.support.v7.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    void menu(Activity screen, int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }
}
