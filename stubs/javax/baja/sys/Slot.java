// Stand-in for the station host's javax.baja.sys.Slot: a flagged member of a component type,
// named after its field by Sys.loadType.
package javax.baja.sys;

public abstract class Slot
{
  Slot(int flags) { this.flags = flags; }

  public String getName() { return name; }

  String name;
  final int flags;
}
