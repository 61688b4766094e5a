/*
 * Describes one shear marker at a map coordinate with its tilt, a bti number, shear and width
 * values and a source string, all gathered through a Builder and compared by value. The nested
 * Instance type holds a UTC timestamp string and the Date parsed from it when the instance is
 * built, using a per-thread date formatter.
 */
package com.bradanor.velocityweather.Core.Products;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ShearMarker {

  public final int tilt;

  public final LatLng coordinate;
  public final double bti;
  public final DataValue shear;
  public final DataValue width;

  public final String source;

  /**
   * Copies every builder field, so unset ones stay at 0 for tilt and bti and null for the rest.
   */
  private ShearMarker(final Builder builder) {
    tilt = builder.tilt;
    coordinate = builder.coordinate;
    bti = builder.bti;
    shear = builder.shear;
    width = builder.width;
    this.source = builder.source;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ShearMarker that = (ShearMarker) o;

    if (tilt != that.tilt) return false;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
    // doubleToLongBits bits hashed below.
    if (Double.compare(that.bti, bti) != 0) return false;
    if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null) return false;
    if (shear != null ? !shear.equals(that.shear) : that.shear != null) return false;
    if (width != null ? !width.equals(that.width) : that.width != null) return false;
    return source != null ? source.equals(that.source) : that.source == null;

  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = tilt;
    result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
    // The 64 bits of bti are folded into an int by XOR of the high and low halves, as
    // Double.hashCode does.
    temp = Double.doubleToLongBits(bti);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (shear != null ? shear.hashCode() : 0);
    result = 31 * result + (width != null ? width.hashCode() : 0);
    result = 31 * result + (source != null ? source.hashCode() : 0);
    return result;
  }

  public static final class Builder {
    private int tilt;

    private LatLng coordinate;
    private double bti;
    private DataValue shear;
    private DataValue width;
    private String source;

    private Builder() {

    }

    public Builder tilt(final int tilt) {
      this.tilt = tilt;
      return this;
    }

    public Builder coordinate(final LatLng coordinate) {
      this.coordinate = coordinate;
      return this;
    }

    public Builder bti(final double bti) {
      this.bti = bti;
      return this;
    }

    public Builder shear(final DataValue shear) {
      this.shear = shear;
      return this;
    }

    public Builder width(final DataValue width) {
      this.width = width;
      return this;
    }

    public Builder source(final String source) {
      this.source = source;
      return this;
    }

    public ShearMarker build() {
      return new ShearMarker(this);
    }
  }

  public static final class Instance {
    public final String timestamp;
    public final Date timestampDate;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy. The zone is GMT, so a
     * timestamp ending in T12:30:00Z is read as 12:30 UTC, with the trailing Z matched only as a
     * literal.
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
     * The timestamp is parsed once here. If parsing fails, the stack trace is printed and
     * timestampDate is left null while timestamp keeps the raw string.
     */
    private Instance(final Builder builder) {
      timestamp = builder.timestamp;
      Date date = null;
      try {
        date = dateFormat.get().parse(timestamp);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      timestampDate = date;
    }

    public static Builder builder() {
      return new Builder();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Instance instance = (Instance) o;

      // Both the raw string and the parsed Date must match for two instances to be equal.
      if (timestamp != null ? !timestamp.equals(instance.timestamp) : instance.timestamp != null) return false;
      return timestampDate != null ? timestampDate.equals(instance.timestampDate) : instance.timestampDate == null;

    }

    @Override
    public int hashCode() {
      int result = timestamp != null ? timestamp.hashCode() : 0;
      result = 31 * result + (timestampDate != null ? timestampDate.hashCode() : 0);
      return result;
    }

    public static final class Builder {
      private String timestamp;

      private Builder() {

      }

      /**
       * timestampDate is set on build only when this string parses with the
       * yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
       */
      public Builder timestamp(final String timestamp) {
        this.timestamp = timestamp;
        return this;
      }

      public Instance build() {
        return new Instance(this);
      }
    }
  }

}
