package com.mivorio.dev603083.app835057;

import android.content.Context;

/**
 * Looks up the app's own ids.
 */
public class AppInfo
{
    /** The resource id of the app's name. */
    public static int getId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }
}
