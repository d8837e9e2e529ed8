/*
 * Builds the time formatter for Chinese text: 24-hour times and year-month-day dates in the
 * Chinese locale.
 */
package com.bravidor.util;

import java.util.Locale;

public class ChineseTimeFormatterFactory {

    /**
     * For example "14:05" and "2015年3月8日".
     */
    public static TimeFormatter create() {
        return new TimeFormatter("HH:mm", "yyyy年M月d日", Locale.CHINESE);
    }

}
