package com.mivorio.dev603083.app835057;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links that leave the WebView.
 */
public class IntentUtils
{
    /** Opens the URL in another app; throws ActivityNotFoundException when none answers. */
    public static void openExternalUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens an app link, mivorio://ScreenName/page, on that screen of the app with the page as its
     * navigation page. Returns false when the app has no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri)
    {
        String packageName = activity.getPackageName();
        Intent intent = new Intent().setClassName(activity, packageName + "." + uri.getHost());
        intent.putExtra(packageName + ".NAVIGATION_PAGE", uri.getPath());
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /** An smsto: link goes to a messaging app to send; an sms: link is viewed. */
    public static Intent createIntentForScheme(Uri uri, String scheme)
    {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
