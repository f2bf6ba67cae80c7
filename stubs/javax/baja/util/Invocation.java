// Stand-in for the station host's javax.baja.util.Invocation: one action invoked on a component,
// which runs its do<Name> method. The module's actions take no argument.
package javax.baja.util;

import java.lang.reflect.InvocationTargetException;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation
  implements Runnable
{
  /**
   * This stub drops arg and cx, so it finds and runs only a public do method that takes no
   * parameters; the station host hands arg to the action.
   */
  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
  }

  public void run()
  {
    String n = action.getName();
    try
    {
      target.getClass().getMethod("do" + Character.toUpperCase(n.charAt(0)) + n.substring(1)).invoke(target);
    }
    catch(InvocationTargetException e)
    {
      throw new RuntimeException(e.getCause());
    }
    catch(ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private final BComponent target;
  private final Action action;
}
