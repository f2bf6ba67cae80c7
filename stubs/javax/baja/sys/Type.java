// Stand-in for the station host's javax.baja.sys.Type: a component class and its properties.
package javax.baja.sys;

public final class Type
{
  Type(Class<?> cls, Property[] properties)
  {
    this.cls = cls;
    this.properties = properties;
  }

  public String toString() { return cls.getName(); }

  private final Class<?> cls;
  final Property[] properties;
}
