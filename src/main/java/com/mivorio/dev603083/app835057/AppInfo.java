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

    /** The app's name from the id that getId gave. */
    public static String getName(Context context, int id)
    {
        return context.getString(id);
    }

    /** The position of a screen among the home screen's sections, or -1. */
    public static int getSectionId(Context context, String className)
    {
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The title of a home screen section: R.string.<ClassName>_activity_title. */
    public static String getSectionName(Context context, int sectionId)
    {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[sectionId];
        String name = className.substring(className.lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName()));
    }
}
