/*
 * Describes the moon's phase as a type label together with the date of the last new moon and the
 * illuminated amount. A Builder fixes the type first and lets the other two values be set in any
 * order or left null. Instances compare by value across all three fields.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.StringDef;

import com.bradanor.velocityweather.Core.DataValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public final class MoonPhase {

  public static final String NO_DATA = "No data";
  public static final String NEW = "New";
  public static final String FIRST_QUARTER = "First quarter";
  public static final String WAXING_CRESCENT = "Waxing crescent";
  public static final String WAXING_GIBBOUS = "Waxing gibbous";
  public static final String FULL = "Full";
  public static final String WANING_GIBBOUS = "Waning gibbous";
  public static final String LAST_QUARTER = "Last quarter";
  public static final String WANING_CRESCENT = "Waning crescent";

  /**
   * The lint-only StringDef lists all nine labels, and nothing stops another string at runtime.
   */
  @StringDef({NO_DATA, NEW, FIRST_QUARTER, WAXING_CRESCENT, WAXING_GIBBOUS, FULL, WANING_GIBBOUS, LAST_QUARTER, WANING_CRESCENT})
  @Retention(RetentionPolicy.SOURCE)
  public @interface Type {
  }

  public final String type; // See Type
  public final Date lastNewMoon;
  public final DataValue illuminated;

  /**
   * Copies the builder's current values, so a builder can be reused and later changes to it do not
   * affect phases already built.
   */
  private MoonPhase(final Builder builder) {
    type = builder.type;
    lastNewMoon = builder.lastNewMoon;
    illuminated = builder.illuminated;
  }

  public static Builder builder(@MoonPhase.Type final String type) {
    return new Builder(type);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MoonPhase moonPhase = (MoonPhase) o;

    if (type != null ? !type.equals(moonPhase.type) : moonPhase.type != null) return false;
    if (lastNewMoon != null ? !lastNewMoon.equals(moonPhase.lastNewMoon) : moonPhase.lastNewMoon != null) return false;
    return illuminated != null ? illuminated.equals(moonPhase.illuminated) : moonPhase.illuminated == null;

  }

  @Override
  public int hashCode() {
    // Combines the three fields' hashes with multiplier 31, using 0 for null, over the same fields
    // that equals compares.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (lastNewMoon != null ? lastNewMoon.hashCode() : 0);
    result = 31 * result + (illuminated != null ? illuminated.hashCode() : 0);
    return result;
  }

  public static final class Builder {
    private final String type;
    private Date lastNewMoon;
    private DataValue illuminated;

    /**
     * Type is the one required value, taken at creation and never changed, while lastNewMoon and
     * illuminated start null.
     */
    private Builder(@MoonPhase.Type final String type) {
      this.type = type;
    }

    public Builder lastNewMoon(final Date lastNewMoon) {
      this.lastNewMoon = lastNewMoon;
      return this;
    }

    public Builder illuminated(final DataValue illuminated) {
      this.illuminated = illuminated;
      return this;
    }

    public MoonPhase build() {
      return new MoonPhase(this);
    }
  }
}
