// Stand-in for the station host's javax.baja.control.trigger.BTimeTrigger: while it runs, its
// fireTrigger topic fires once every 'interval'.
package javax.baja.control.trigger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BTimeTrigger
  extends BComponent
{
  public static final Property interval = newProperty(0, BRelTime.make(3600000L), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public static final Topic fireTrigger = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);

  public void started()
  {
    timer = new Thread(this::fireOnSchedule, "TimeTrigger " + toPathString());
    timer.setDaemon(true);
    timer.start();
  }

  public void stopped() { timer.interrupt(); }

  private void fireOnSchedule()
  {
    try
    {
      while (isRunning())
      {
        Thread.sleep(getInterval().getMillis());
        fire(fireTrigger, null, null);
      }
    }
    catch(InterruptedException e)
    {
    }
  }

  private Thread timer;
}
