/*
 * Records where the sun is at a moment: a daylight flag plus elevation and azimuth values. These
 * are assembled through a Builder that takes the flag at creation and the two values optionally.
 * Equality and hashing use all three fields.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;

public final class SunPosition {
  public final boolean daylight;
  public final DataValue elevation;
  public final DataValue azimuth;

  private SunPosition(final Builder builder) {
    daylight = builder.daylight;
    elevation = builder.elevation;
    azimuth = builder.azimuth;
  }

  public static Builder builder(final boolean daylight) {
    return new Builder(daylight);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SunPosition that = (SunPosition) o;

    // The primitive flag is compared directly, and the two values use null-safe equals.
    if (daylight != that.daylight) return false;
    if (elevation != null ? !elevation.equals(that.elevation) : that.elevation != null) return false;
    return azimuth != null ? azimuth.equals(that.azimuth) : that.azimuth == null;

  }

  @Override
  public int hashCode() {
    // true counts as 1 and false as 0 before the value hashes are folded in with multiplier 31.
    int result = (daylight ? 1 : 0);
    result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
    result = 31 * result + (azimuth != null ? azimuth.hashCode() : 0);
    return result;
  }

  public static final class Builder {
    private final boolean daylight;
    private DataValue elevation;
    private DataValue azimuth;

    /**
     * The daylight flag cannot change after the builder is created, and elevation and azimuth
     * default to null.
     */
    private Builder(final boolean daylight) {
      this.daylight = daylight;
    }

    public Builder elevation(final DataValue elevation) {
      this.elevation = elevation;
      return this;
    }

    public Builder azimuth(final DataValue azimuth) {
      this.azimuth = azimuth;
      return this;
    }

    public SunPosition build() {
      return new SunPosition(this);
    }
  }
}
