package com.bravidor.util;

import java.util.Locale;

public class DefaultTimeFormatterFactory {

    /**
     * English patterns, for example "2:05 PM" and "Mar 8, 2015".
     */
    public static TimeFormatter create() {
        return new TimeFormatter("h:mm a", "MMM d, yyyy", Locale.ENGLISH);
    }

}
