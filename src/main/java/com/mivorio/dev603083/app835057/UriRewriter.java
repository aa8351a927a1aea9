package com.mivorio.dev603083.app835057;

import android.net.Uri;

/**
 * Turns a routed link into the form that is handed to another app.
 */
public class UriRewriter
{
    /** The code names the kind of link; the link is handed on unchanged. */
    public static Uri rewrite(Uri uri, int code)
    {
        return uri;
    }

    public static Uri toHttpUri(Uri uri)
    {
        return uri.buildUpon().scheme("http").build();
    }
}
