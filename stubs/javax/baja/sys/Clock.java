// Stand-in for the station host's javax.baja.sys.Clock: the station's clock. It never changes this
// machine's clock: setTime keeps the offset it asks for, and time() is now plus that offset.
package javax.baja.sys;

public final class Clock
{
  public static BAbsTime time() { return BAbsTime.make(System.currentTimeMillis() + offset); }

  public static void setTime(BAbsTime t) { offset = t.getMillis() - System.currentTimeMillis(); }

  private static volatile long offset;
}
