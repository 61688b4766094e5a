package com.bradanor.webapi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Util {
    private Util() {
    }

    /** A date format for one pattern and time zone that threads can share. */
    public static final class EvenSimplerDateFormat {
        private final SimpleDateFormat format;

        public EvenSimplerDateFormat(String pattern, TimeZone timeZone) {
            format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(timeZone);
        }

        public synchronized String format(Date date) {
            return format.format(date);
        }
    }
}
