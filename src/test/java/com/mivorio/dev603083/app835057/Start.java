package com.mivorio.dev603083.app835057;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): Robolectric is the host that starts the launcher activity; this
 * prints the texts that are visible on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        print(home.getWindow().getDecorView());
    }

    static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println(((TextView)view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}
