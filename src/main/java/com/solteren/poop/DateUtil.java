package com.solteren.poop;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formatting helpers shared by the pages.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * A formatter for the locale's preferred arrangement of the fields in skeleton, for example
     * "December 2026" for "MMMMy" in the US. A new formatter is returned on every call, because
     * SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getBestDateTimePattern(Locale locale, String skeleton) {
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
        return new SimpleDateFormat(pattern, locale);
    }
}
