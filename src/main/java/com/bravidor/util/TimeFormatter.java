/*
 * Holds a time pattern, a date pattern and a locale, and applies them afresh on every format call.
 */
package com.bravidor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time in milliseconds with the patterns of one language.
 */
public class TimeFormatter {

    private final String timePattern;
    private final String datePattern;
    private final Locale locale;

    public TimeFormatter(String timePattern, String datePattern, Locale locale) {
        this.timePattern = timePattern;
        this.datePattern = datePattern;
        this.locale = locale;
    }

    public String formatTime(long time) {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads;
        // the zone is the JVM default.
        return new SimpleDateFormat(timePattern, locale).format(new Date(time));
    }

    public String formatDate(long time) {
        return new SimpleDateFormat(datePattern, locale).format(new Date(time));
    }

}
