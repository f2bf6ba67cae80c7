// The start: does the station's and the workbench's part for the time sync module, through the
// host's stand-in in stubs/. Builds a station holding a BTimeSyncService with one BTimeSyncClient
// per host:port argument, starts it, syncs and shows the service and its client table.
//
//   java -cp target/classes TimeSyncStation [-server PORT] [-force] [-schedule SECONDS] [-ntp] [-disable] [host:port ...]

import com.norderio.timesync.ui.BTimeSyncManager;
import com.tridium.platform.ntp.BNtpPlatformService;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.bajax.timesync.BTimeSyncClient;
import javax.bajax.timesync.BTimeSyncService;

public class TimeSyncStation
  extends BComponent
{
  /** Waits for the sync that has just begun, then shows the service and its client table. */
  public static final Action show = newAction(16, null);

  /** Like the service, runs its async action on a thread of its own, so the schedule keeps time. */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    // Returns at once with no future, so a timer thread that fires this action is not held while
    // doShow sleeps.
    new Thread(new Invocation(this, a, arg, cx)).start();
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(TimeSyncStation.class);

  public static void main(String[] args)
    throws Exception
  {
    TimeSyncStation station = new TimeSyncStation();
    BTimeSyncService service = station.service;
    boolean force = false, disable = false;
    int schedule = 0, clients = 0;
    for (int i = 0; i < args.length; ++i)
    {
      switch (args[i])
      {
        // Reads the next argument as the port; a missing or non-numeric one throws before anything
        // starts.
        case "-server": service.setServerEnabled(true); service.setServerPort(Integer.parseInt(args[++i])); break;
        case "-force": force = true; break;
        case "-schedule": schedule = Integer.parseInt(args[++i]); break;
        case "-ntp": station.add("NtpPlatformService", new BNtpPlatformService()); break;
        case "-disable": disable = true; break;
        default:
          // Splits at the last colon, so only the part after it is the port; an argument without a
          // colon throws StringIndexOutOfBoundsException.
          int colon = args[i].lastIndexOf(':');
          BTimeSyncClient client = new BTimeSyncClient();
          client.setServerName(args[i].substring(0, colon));
          client.setServerPort(Integer.parseInt(args[i].substring(colon + 1)));
          // Clients are named client1, client2, and so on, in argument order.
          service.add("client" + (++clients), client);
      }
    }
    // Seconds to milliseconds as a long, for example 30 gives 30000 ms.
    if (schedule > 0) service.getClientSchedule().setInterval(BRelTime.make(schedule * 1000L));
    station.add("TimeSyncService", service);
    station.start();
    // This comes after start because BAbstractService.changed ignores 'enabled' until the service
    // runs, so disabled() would not be called before.
    if (disable) service.setEnabled(false);

    if (schedule > 0)
    {
      // after the service's own link, so that each firing begins the sync before it is shown
      station.linkTo("showLink", service.getClientSchedule(), BTimeTrigger.fireTrigger, show);
      // Joining its own thread never returns, so the program runs until it is killed.
      Thread.currentThread().join();
    }
    if (clients == 0 && service.getServerEnabled())
    {
      // the local server's thread keeps serving until the program is stopped
      station.print();
      return;
    }
    if (force) service.forceSync(); else service.sync();
    station.doShow();
    station.stop();
  }

  /** A sync takes at most each client's retries times its timeout. */
  public void doShow()
    throws InterruptedException
  {
    long bound = 500;
    // For example, two clients with 2 retries of 100 ms each wait 500 + 200 + 200 = 900 ms.
    for (BTimeSyncClient c : service.getChildren(BTimeSyncClient.class)) bound += c.getRetries() * c.getTimeout();
    Thread.sleep(bound);
    print();
  }

  private void print()
  {
    System.out.println(service.toPathString() + " status=" + service.getStatus() + " faultCause=" + service.getFaultCause() +
                       " lastSync=" + service.getLastSync() + " clock=" + Clock.time());
    // Prints the header and one row per client to System.out.
    new BTimeSyncManager().loadValue(service);
  }

  private final BTimeSyncService service = new BTimeSyncService();
}
