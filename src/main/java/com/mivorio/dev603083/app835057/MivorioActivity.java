package com.mivorio.dev603083.app835057;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: sets the content view through the no-argument hook, sets up the
 * layout's toolbar and leads Up back to the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells a screen whether the home screen is reachable from it. The home screen is reachable
     * when the screen names the screens that the home screen lists; the style name picks no
     * variant here.
     */
    public static class MivorioActivityHelper
    {
        public boolean isParentReachable(MivorioActivity activity, String style)
        {
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Receives the toolbar colour and its title colour once they are known from the theme; -1
     * means none.
     */
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
    }

    /**
     * Receives notification that the delayed ad load timer expired.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar colours go to the screen once its own onCreate has set up its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null)
        {
            TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse });
            int color = colors.getColor(0, -1);
            int titleColor = colors.getColor(1, -1);
            colors.recycle();
            onToolbarSwatchReady(color, titleColor);
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
