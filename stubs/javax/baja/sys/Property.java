// Stand-in for the station host's javax.baja.sys.Property: a slot that holds a value, starting from its default.
package javax.baja.sys;

public final class Property
  extends Slot
{
  Property(int flags, Object defaultValue)
  {
    super(flags);
    this.defaultValue = defaultValue;
  }

  final Object defaultValue;
}
