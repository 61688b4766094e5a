package com.bradanor.velocityweather.Core.Products;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents a single instance of a Product.
 */
public final class ProductInstance {
  /**
   * Time of the product's validity in the following format: "yyyy-MM-dd'T'HH:mm:ss'Z'" and in UTC
   */
  public final String time;
  /**
   * The created (accessed) time in the following format: "yyyy-MM-dd'T'HH:mm:ss'Z'" and in UTC
   */
  public final String created;

  /**
   * Same as {@link #time} but a Date object.
   */
  public final Date date;

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own. US locale and GMT make
   * parsing independent of device settings.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return sdf;
    }
  };

  /**
   * Creates a Product Instance
   *
   * @param time In the following format: "yyyy-MM-dd'T'HH:mm:ss'Z'" and in UTC
   */
  public ProductInstance(final String time, final String created) {
    this.time = time;
    this.created = created;

    // A time that fails to parse leaves date null and keeps the raw string. Passing a null time
    // throws instead.
    Date date = null;
    try {
      date = dateFormat.get().parse(time);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    this.date = date;
  }

  /**
   * Alternative constructor for Product Instance.
   */
  public ProductInstance(final Date date, final Date created) {
    // Both dates must be non-null. Formatting drops milliseconds: 12:00:00.500 gives
    // "…T12:00:00Z", but date keeps the 500 ms, so equals can fail between instances with the same
    // time string.
    this.time = dateFormat.get().format(date);
    this.created = dateFormat.get().format(created);
    // Cloned so later changes to the caller's Date don't alter this instance.
    this.date = (Date) date.clone();
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ProductInstance that = (ProductInstance) o;

    if (time != null ? !time.equals(that.time) : that.time != null) return false;
    if (created != null ? !created.equals(that.created) : that.created != null) return false;
    return date != null ? date.equals(that.date) : that.date == null;
  }

  @Override
  public int hashCode() {
    int result = time != null ? time.hashCode() : 0;
    result = 31 * result + (created != null ? created.hashCode() : 0);
    result = 31 * result + (date != null ? date.hashCode() : 0);
    return result;
  }
}
