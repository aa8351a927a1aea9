/*
 * Checks that the home activity's list shows seven screen titles, with the first and last taken
 * from string resources, and that tapping a row starts the matching screen. Robolectric records
 * that start instead of performing it.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped()
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView)home.findViewById(R.id.list);

        assertEquals(7, list.getCount());
        assertEquals(home.getString(R.string.Website620956_activity_title), list.getItemAtPosition(0));
        assertEquals(home.getString(R.string.Podcast33414_activity_title), list.getItemAtPosition(6));

        // This clicks position 1, the second row, with id 1. getNextStartedActivity then returns
        // the intent that the click produced.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Website620957.class.getName(), started.getComponent().getClassName());
    }
}
