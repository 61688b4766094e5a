/*
 * Holds one moon event as a type label plus the time it occurs, with value-based equals and
 * hashCode over both fields.
 */
package com.bradanor.velocityweather.Core.Products.Astronomy;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public final class MoonEvent {

  public static final String NO_DATA = "No data";
  public static final String RISE = "Rise";
  public static final String TRANSIT = "Transit";
  public static final String SET = "Set";

  /**
   * StringDef with source retention lets lint check callers, but at runtime the type field can
   * hold any string.
   */
  @StringDef({NO_DATA, RISE, MoonEvent.TRANSIT, MoonEvent.SET})
  @Retention(RetentionPolicy.SOURCE)
  public @interface Type {
  }

  /**
   * See {@link Type}
   */
  public final String type;
  /**
   * The time of the event.
   */
  public final Date time;

  /**
   * Both values are stored as passed with no runtime check, and equals and hashCode accept null in
   * either field.
   */
  public MoonEvent(@MoonEvent.Type final String type, @NonNull final Date time) {
    this.type = type;
    this.time = time;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MoonEvent moonEvent = (MoonEvent) o;

    if (type != null ? !type.equals(moonEvent.type) : moonEvent.type != null) return false;
    return time != null ? time.equals(moonEvent.time) : moonEvent.time == null;

  }

  @Override
  public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (time != null ? time.hashCode() : 0);
    return result;
  }
}
