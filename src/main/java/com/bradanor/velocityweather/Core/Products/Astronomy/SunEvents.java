/*
 * Holds a day's sun schedule for a place: a classification type, five optional event times and an
 * optional time zone name. Values are collected in a Builder whose type is fixed at creation. Each
 * setter may be called in any order, or not at all, before build copies the values into final
 * fields.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public final class SunEvents {

  public static final String POLAR_DAY = "Polar day";
  public static final String POLAR_NIGHT = "Polar night";
  public static final String POLAR_TWILIGHT = "Polar twilight";
  public static final String NO_DATA = "No data";
  public static final String REGULAR = "Regular";

  /**
   * Lint checks callers against these five labels only at compile time, and type is not validated
   * at runtime.
   */
  @StringDef({NO_DATA, REGULAR, SunEvents.POLAR_DAY, SunEvents.POLAR_NIGHT, SunEvents.POLAR_TWILIGHT})
  @Retention(RetentionPolicy.SOURCE)
  public @interface SunType {
  }

  /**
   * See {@link SunType}
   */
  public final String type;

  /**
   * May be null.
   */
  public final Date setTime;
  /**
   * May be null.
   */
  public final Date riseTime;
  /**
   * May be null.
   */
  public final Date dawnTime;
  /**
   * May be null.
   */
  public final Date duskTime;
  /**
   * May be null.
   */
  public final Date noonTime;
  /**
   * The place's time zone name, e.g. "America/Chicago". May be null.
   */
  public final String timeZone;

  /**
   * Each field is copied from the builder once, so later builder calls do not change a SunEvents
   * already built.
   */
  private SunEvents(final Builder builder) {
    type = builder.type;
    setTime = builder.setTime;
    riseTime = builder.riseTime;
    dawnTime = builder.dawnTime;
    duskTime = builder.duskTime;
    noonTime = builder.noonTime;
    timeZone = builder.timeZone;
  }

  public static Builder builder(@SunEvents.SunType final String type) {
    return new Builder(type);
  }

  /**
   * Equality covers type and the five times but not timeZone, so two schedules that differ only in
   * time zone name are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SunEvents sunEvents = (SunEvents) o;

    if (type != null ? !type.equals(sunEvents.type) : sunEvents.type != null) return false;
    if (setTime != null ? !setTime.equals(sunEvents.setTime) : sunEvents.setTime != null) return false;
    if (riseTime != null ? !riseTime.equals(sunEvents.riseTime) : sunEvents.riseTime != null) return false;
    if (dawnTime != null ? !dawnTime.equals(sunEvents.dawnTime) : sunEvents.dawnTime != null) return false;
    if (duskTime != null ? !duskTime.equals(sunEvents.duskTime) : sunEvents.duskTime != null) return false;
    return noonTime != null ? noonTime.equals(sunEvents.noonTime) : sunEvents.noonTime == null;

  }

  /**
   * Hashes the same six fields that equals compares, leaving timeZone out to stay consistent with
   * it, and a null field contributes 0.
   */
  @Override
  public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (setTime != null ? setTime.hashCode() : 0);
    result = 31 * result + (riseTime != null ? riseTime.hashCode() : 0);
    result = 31 * result + (dawnTime != null ? dawnTime.hashCode() : 0);
    result = 31 * result + (duskTime != null ? duskTime.hashCode() : 0);
    result = 31 * result + (noonTime != null ? noonTime.hashCode() : 0);
    return result;
  }

  public static final class Builder {
    private final String type;
    private Date setTime;
    private Date riseTime;
    private Date dawnTime;
    private Date duskTime;
    private Date noonTime;
    private String timeZone;

    /**
     * Type is required up front, and all times and timeZone start null until set.
     */
    private Builder(@SunEvents.SunType final String type) {
      this.type = type;
    }

    /**
     * Setters return this so calls chain, and passing null clears a value set earlier.
     */
    public Builder setTime(final Date setTime) {
      this.setTime = setTime;
      return this;
    }

    public Builder riseTime(final Date riseTime) {
      this.riseTime = riseTime;
      return this;
    }

    public Builder dawnTime(final Date dawnTime) {
      this.dawnTime = dawnTime;
      return this;
    }

    public Builder duskTime(final Date duskTime) {
      this.duskTime = duskTime;
      return this;
    }

    public Builder noonTime(final Date noonTime) {
      this.noonTime = noonTime;
      return this;
    }

    /**
     * Stored only on the built object, and it plays no part in equals or hashCode.
     */
    public Builder timeZone(final String timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    public SunEvents build() {
      return new SunEvents(this);
    }
  }
}
