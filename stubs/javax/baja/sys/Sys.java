// Stand-in for the station host's javax.baja.sys.Sys: types, the running services and the auditor.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.security.Auditor;

public final class Sys
{
  /** Names each public static slot of the class (inherited ones too) after its field. */
  public static Type loadType(Class<?> cls)
  {
    List<Property> properties = new ArrayList<>();
    for (Field f : cls.getFields())
    {
      if (!Modifier.isStatic(f.getModifiers())) continue;
      try
      {
        Object slot = f.get(null);
        if (slot instanceof Slot) ((Slot)slot).name = f.getName();
        if (slot instanceof Property) properties.add((Property)slot);
      }
      catch(IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return new Type(cls, properties.toArray(new Property[0]));
  }

  /** The running service that serves the type. */
  public static BAbstractService getService(Type type)
  {
    for (BAbstractService s : services)
      for (Type t : s.getServiceTypes())
        if (t == type) return s;
    throw new ServiceNotFoundException(type.toString());
  }

  public static Auditor getAuditor() { return auditor; }

  static final List<BAbstractService> services = new CopyOnWriteArrayList<>();
  private static final Auditor auditor = new Auditor();
}
