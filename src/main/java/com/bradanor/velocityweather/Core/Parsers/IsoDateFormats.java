package com.bradanor.velocityweather.Core.Parsers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date format of the products, "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, one instance per thread.
 */
final class IsoDateFormats {
  private static final ThreadLocal<DateFormat> format = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return sdf;
    }
  };

  private IsoDateFormats() {
  }

  static DateFormat get() {
    return format.get();
  }
}
