// Stand-in for the station host's javax.baja.sys.BAbsTime: a point in time, in milliseconds since 1970.
package javax.baja.sys;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class BAbsTime
  extends BValue
{
  public static final BAbsTime NULL = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  /** Midnight, local time, of the day. */
  public static BAbsTime make(int year, BMonth month, int day)
  {
    return make(LocalDate.of(year, month.ordinal() + 1, day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  public String toString()
  {
    return this == NULL ? "null" : Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
  }

  private final long millis;
}
