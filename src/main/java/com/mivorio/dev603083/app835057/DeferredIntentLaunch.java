package com.mivorio.dev603083.app835057;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for launches that wait for something else first.
 */
public class DeferredIntentLaunch implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public DeferredIntentLaunch(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
