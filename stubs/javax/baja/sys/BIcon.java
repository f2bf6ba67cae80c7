// Stand-in for the station host's javax.baja.sys.BIcon: the name of a standard icon.
package javax.baja.sys;

public final class BIcon
  extends BValue
{
  public static BIcon std(String name) { return new BIcon(name); }

  private BIcon(String name) { this.name = name; }

  public String toString() { return name; }

  private final String name;
}
