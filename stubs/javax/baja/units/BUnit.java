// Stand-in for the station host's javax.baja.units.BUnit: a unit, by name.
package javax.baja.units;

import javax.baja.sys.BValue;

public final class BUnit
  extends BValue
{
  public static BUnit getUnit(String name) { return new BUnit(name); }

  private BUnit(String name) { this.name = name; }

  public String toString() { return name; }

  private final String name;
}
