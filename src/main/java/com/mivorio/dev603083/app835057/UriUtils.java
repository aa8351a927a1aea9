package com.mivorio.dev603083.app835057;

import android.net.Uri;

/**
 * Checks and display forms of the links that the website screens route.
 */
public class UriUtils
{
    /** True for the app's own scheme, whose links open a screen of the app. */
    public static boolean isInternalUri(Uri uri)
    {
        return "mivorio".equals(uri.getScheme());
    }

    /** True for links that stay in the WebView. */
    public static boolean isWebUri(Uri uri)
    {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text)
    {
        return text.trim();
    }

    /** The number of a tel: link, as the dialer takes it. */
    public static Uri toDialerUri(Uri uri)
    {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
