package com.mivorio.dev603083.app835057;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, so the ad layout
 * stays empty and no delayed ad load ever comes to a screen's onDelayedAdLoad.
 */
public class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout layout)
    {
    }

    /** Restarts the wait before the next delayed ad; there is none. */
    public static void resetDelay()
    {
    }

    /** Starts the launch at once, as no interstitial ad is shown first. */
    public static void launchWithInterstitial(Activity activity, DeferredIntentLaunch launch)
    {
        launch.run();
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
