package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast33414ScreenTest
{
    @Test
    public void smoke() throws Exception
    {
        ServiceHost host = new ServiceHost();
        host.bindPlayerAndCache();
        Podcast33414 screen = Robolectric.buildActivity(Podcast33414.class).setup().visible().get();
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
