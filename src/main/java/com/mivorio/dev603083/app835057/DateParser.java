package com.mivorio.dev603083.app835057;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 ("Tue, 15 Dec 2026 09:00:00 +0000"), ISO 8601 or a
 * plain date or year.
 */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd", "yyyy"
    };

    /** The date, or null when the text is none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
