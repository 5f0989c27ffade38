/*
 * Formats the current time and parses stored dates with one fixed pattern in UTC and the US
 * locale, so the text is the same on every device.
 */
package com.ixtaren.yelyelpramuka;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed tables store them: UTC "yyyy-MM-dd HH:mm:ss", which sorts as text.
 */
final class DateHelper {
    private DateHelper() {
    }

    /**
     * A fresh formatter on each call, since SimpleDateFormat keeps state while it works and is not
     * thread-safe.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String now() {
        return format().format(new Date());
    }

    /**
     * The date, or null when the text is not one.
     */
    static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
