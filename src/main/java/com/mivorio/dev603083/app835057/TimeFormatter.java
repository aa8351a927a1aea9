package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on; "0:00" for zero or less. */
    public static String formatMillis(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    public static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills a format with two sizes, such as "Downloading %1$s of %2$s". */
    public static String formatBytesOf(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count as a progress value: whole KiB, so that file sizes fit an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
