package javax.bajax.timesync;

import com.tridium.platform.ntp.BNtpPlatformService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.security.AuditEvent;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BTimeSyncService is used to synchronize my system time with
 * an external time server.  It also provides a local time server
 * that the other clients can use to synchronize.
 */
public class BTimeSyncService
  extends BAbstractService
  implements BIStatus
{
  
//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Number of seconds between January 1, 1900 and January 1, 1970.
   */
  public static final long EPOCH_DELTA = 2208988800L;

//////////////////////////////////////////////////////////////////////////
// Property: serverEnabled
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'serverEnabled' property. */
  public static final Property serverEnabled = newProperty(0, false, null);
  
  /** Get the 'serverEnabled' property. */
  public boolean getServerEnabled() { return getBoolean(serverEnabled); }
  
  /** Set the 'serverEnabled' property. */
  public void setServerEnabled(boolean v) { setBoolean(serverEnabled, v, null); }

//////////////////////////////////////////////////////////////////////////
// Property: serverPort
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'serverPort' property. */
  public static final Property serverPort = newProperty(0, 37, null);
  
  /** Get the 'serverPort' property. */
  public int getServerPort() { return getInt(serverPort); }
  
  /** Set the 'serverPort' property. */
  public void setServerPort(int v) { setInt(serverPort, v, null); }

//////////////////////////////////////////////////////////////////////////
// Property: clientSchedule
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'clientSchedule' property. */
  public static final Property clientSchedule = newProperty(0, new BTimeTrigger(), null);
  
  /** Get the 'clientSchedule' property. */
  public BTimeTrigger getClientSchedule() { return (BTimeTrigger)get(clientSchedule); }
  
  /** Set the 'clientSchedule' property. */
  public void setClientSchedule(BTimeTrigger v) { set(clientSchedule, v, null); }

//////////////////////////////////////////////////////////////////////////
// Property: clientMaxDelta
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'clientMaxDelta' property. */
  public static final Property clientMaxDelta = newProperty(0, BRelTime.make(7200000L), null);
  
  /** Get the 'clientMaxDelta' property. */
  public BRelTime getClientMaxDelta() { return (BRelTime)get(clientMaxDelta); }
  
  /** Set the 'clientMaxDelta' property. */
  public void setClientMaxDelta(BRelTime v) { set(clientMaxDelta, v, null); }

//////////////////////////////////////////////////////////////////////////
// Property: clientMinDelta
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'clientMinDelta' property. */
  public static final Property clientMinDelta = newProperty(0, BRelTime.make(5000L), null);
  
  /** Get the 'clientMinDelta' property. */
  public BRelTime getClientMinDelta() { return (BRelTime)get(clientMinDelta); }
  
  /** Set the 'clientMinDelta' property. */
  public void setClientMinDelta(BRelTime v) { set(clientMinDelta, v, null); }

//////////////////////////////////////////////////////////////////////////
// Property: lastSync
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'lastSync' property. */
  public static final Property lastSync = newProperty(4, BAbsTime.NULL, null);
  
  /** Get the 'lastSync' property. */
  public BAbsTime getLastSync() { return (BAbsTime)get(lastSync); }
  
  /** Set the 'lastSync' property. */
  public void setLastSync(BAbsTime v) { set(lastSync, v, null); }


//////////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'forceSync' action. */
  public static final Action forceSync = newAction(16, null);
  
  /** Invoke the 'forceSync' action. */
  public void forceSync() { invoke(forceSync, null, null); }

  /** Slot for the 'sync' action. */
  public static final Action sync = newAction(16, null);
  
  /** Invoke the 'sync' action. */
  public void sync() { invoke(sync, null, null); }

//////////////////////////////////////////////////////////////////////////
// Topics
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'clockModified' topic. */
  public static final Topic clockModified = newTopic(0, null);
  
  /** Fire an event for the 'clockModified' topic. */
  public void fireClockModified(BValue event) { fire(clockModified, event, null); }

//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("clock.png");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSyncService.class);

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  @Override
  public void changed(Property p, Context c)
  {
    super.changed(p, c);
    // Property changes applied while decoding do not reach clients or restart the server.
    if (c == Context.decoding) return;

    if (p == enabled)
    {
      boolean disabled = !getEnabled();
      BTimeSyncClient[] ary = clients();
      // Each client's status follows the service's enabled state.
      for(int i=ary.length; --i>=0; ) ary[i].serviceDisabled(disabled);
    }
    
    if (p == serverEnabled || p == serverPort ||
        p == enabled)
    {
      restartServer();
    }
  }

  @Override
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    // Each firing of the client schedule runs a normal, non-forced sync.
    linkTo("clientScheduleLink", getClientSchedule(), BTimeTrigger.fireTrigger, sync);
  }
  
  @Override
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
    stopServer();
  }
  
  /**
   * startServer returns early when the service is disabled, so this restart only stops the server.
   */
  public void enabled()
  {
    restartServer();
  }

  public void disabled()
  {
    restartServer();
  }

  public void doForceSync()
  {
    sync(true);
  }

  public void doSync()
  {
    sync(false);
  }

  public IFuture post(Action a, BValue arg, Context cx) 
  {
    // Each posted action runs on its own new thread so a slow poll does not block the caller. No
    // future is returned.
    new Thread(new Invocation(this, a, arg, cx)).start();
    return null;
  }


//////////////////////////////////////////////////////////////////////////
// Local Server
//////////////////////////////////////////////////////////////////////////

  public void restartServer()
  {
    stopServer();
    startServer();
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    startServer();
  }

//////////////////////////////////////////////////////////////////////////
// Client Sync
//////////////////////////////////////////////////////////////////////////

  protected void sync(boolean force)
  {
    if (isDisabled()) return;
    // do not allow concurrent syncs
    synchronized(this)
    {
      // A sync requested while another is running returns at once and is not queued. The finally
      // block clears the flag on every exit path.
      if (syncing) return;
      syncing = true;
    }
    try
    {
      // if the NTP platform service is enabled, RFC 868 clients are not used
      try
      {
        // If the NTP platform service is installed and enabled, the sync stops with a client
        // fault. If it is not installed, the sync goes on.
        BNtpPlatformService ntpService = (BNtpPlatformService) Sys.getService(BNtpPlatformService.TYPE);
        ntpService.poll();
        if (ntpService.getEnabled())
        {
            clientFault("NTP is in use, RFC 868 clients ignored");
            return;
        }    
      }
      catch(ServiceNotFoundException e)
      {
      }
      
      log.fine("Beginning client sync");

      
      // get time from each client
      BTimeSyncClient[] clients = clients();
      int len = clients.length;
      if (len == 0)
      {
        clientFault("TimeSyncService has no clients");
        return;
      }
      
      BTimeSyncClient.Report[] reports = new BTimeSyncClient.Report[len];
      long rawDelta = 0;
      int rawResponses = 0;
      long saneDelta = 0;
      int saneResponses = 0;
      // Only deltas strictly below this limit count as sane. The default is 7200000 ms, which is
      // two hours.
      long thresh = getClientMaxDelta().getMillis();
      for(int i=0; i<len; ++i)
      {
        reports[i] = executePoll(clients[i]);
        if (reports[i] == null) continue;
        
        // Make sure our change to this time server is within range
        if (Math.abs(reports[i].delta) < thresh)
        {
          saneResponses++;
          saneDelta += reports[i].delta;
        }
        else
        {
          log.fine(clients[i].toPathString() + " exceeded maxClientDelta: " + (reports[i].delta/1000) + "s");
        }
        
        // The raw total includes every response, sane or not, for use by the force and recovery
        // paths.
        rawDelta += reports[i].delta;
        rawResponses++;
      }
      
      // check if we have no responses at all; in this case it is an
      // invalid request regardless of force so set clientFault
      if (rawResponses == 0)
      {
        clientFault("No clients received a response");
        return;
      }
  
      // normal case is valid time sanity checked responses
      if (saneResponses > 0)
      {
        // The average truncates toward zero: sane deltas of 6000 and 7001 ms give 6500 ms. The
        // clock is only moved when the average is strictly above clientMinDelta (default 5000 ms).
        // Otherwise the sync still counts as successful.
        if (saneDelta != 0) saneDelta /= saneResponses;
        clientOk();
        if (Math.abs(saneDelta) > getClientMinDelta().getMillis())
          adjustTime(saneDelta);
      }
  
      // in force mode do whatever the raw average was
      else if (force)
      {
        // A forced sync applies the raw average with no clientMinDelta check.
        if (rawDelta != 0) rawDelta /= rawResponses;
        clientOk();
        adjustTime(rawDelta);
      }
      
      // otherwise fallback where all clients responded, all the delta times
      // are relatively close to each other, the last sync time (lastSync) is
      // after our current time, and our current time is before the year 2000,
      // which indicates we just rebooted with a bad system clock
      else
      {
        // initialize boolean checks for recovery case
        boolean setAnyway = false;
        try
        {
          // get current time and check our conditions
          BAbsTime t = Clock.time();
          // Requiring a response from every client means no report is null in the pairwise check
          // below. A lastSync later than now shows the clock has gone backwards since the last
          // sync.
          if (clients.length > 0 && clients.length == rawResponses &&
              getLastSync().isAfter(t) &&
              t.isBefore(BAbsTime.make(2000, BMonth.january, 1)))
          {
            // check that all clients are relatively close to one another
            long min = getClientMinDelta().getMillis();
            // Every pair of deltas must lie within clientMinDelta of each other. Any wider pair
            // throws, which leaves setAnyway false.
            for (int i=reports.length; --i>0; )
              for (int j=i; --j>=0; )
                if (Math.abs(reports[i].delta-reports[j].delta) > min) throw new Exception();
            setAnyway = true;
          }
        }
        catch(Exception x)
        {
        }
  
        // if we were able to recover given the special
        // case conditions, set the time, else set fault
        if (setAnyway)
        {
          if (rawDelta != 0) rawDelta /= rawResponses;
          clientOk();
          adjustTime(rawDelta);
        }
        else
        {
          // Integer division in seconds: a raw total of -9000000 ms over 2 responses shows -4500s.
          clientFault("Sync delta (" + (rawDelta/rawResponses/1000) + "s) exceeds clientMaxDelta");
        }
        
      }
    
      // Reached only after a sync that got responses, including the fault case above. The early
      // returns leave lastSync unchanged.
      setLastSync(Clock.time());
    }
    finally
    {
      syncing = false;
    }
  }

  private void adjustTime(long delta)
  {
    long myTime = System.currentTimeMillis();
    // The delta is an offset, so it is applied to the current time rather than to the time of the
    // poll.
    long desiredTime = myTime + delta;

    Clock.setTime(BAbsTime.make(desiredTime));

    String old = new Date(myTime).toString();
    String neu = new Date(desiredTime).toString();
    
    AuditEvent e = new AuditEvent("Changed", toPathString(), "systemTime", old, neu, "admin");
    Sys.getAuditor().audit(e);
    
    log.warning("Timesync changed time from " + old + " to " + neu);
    
    // Listeners are notified only after the clock is set and the change is audited.
    fireClockModified(null);
  }

//////////////////////////////////////////////////////////////////////////
// Fault Status
//////////////////////////////////////////////////////////////////////////

  private void clientFault(String msg)
  {
    // A warning is logged only when the fault is new or its message has changed, so repeated
    // scheduled syncs do not flood the log.
    if (!clientFault)
    {
      log.warning(msg);
    }
    else
    {
      if (msg == null || clientFaultString == null)
      {
        log.warning(msg);
      }
      else if (!msg.equals(clientFaultString))
      {
        log.warning(msg);
      }
    }
    
    clientFault = true;
    clientFaultString = msg;
    updateServiceStatus();
  }
  
  private void clientOk()
  {
    clientFault = false;
    clientFaultString = null;
    updateServiceStatus();
  }
  
//////////////////////////////////////////////////////////////////////////
// Private helpers
//////////////////////////////////////////////////////////////////////////

  private BTimeSyncClient[] clients()
  {
    // Only direct children of this class are polled.
    return (BTimeSyncClient[])getChildren(BTimeSyncClient.class);
  }
  
  private BTimeSyncClient.Report executePoll(BTimeSyncClient client)
  {
    try
    {
      return client.poll();
    }
    catch(IOException x)
    {
      // A failed poll counts as no response. The client has already recorded its own fault.
      return null;
    }
  }
  
//////////////////////////////////////////////////////////////////////////
// Server
//////////////////////////////////////////////////////////////////////////

  private void startServer()
  {
    try
    {
      // Clearing the server fault first means each restart drops the previous server error.
      serverFault = false;
      serverFaultString = null;
      // When the server should not run, the finally block still refreshes the status.
      if (isDisabled() || isFatalFault() || !getServerEnabled() || !isRunning()) return;
      // A failure to bind the port lands in the catch block as a server fault.
      server = new Server(getServerPort());
      server.start();
    }
    catch(Exception x)
    {
      serverFault = true;
      serverFaultString = "Failed to start local server: " + x.getMessage();
      log.log(Level.SEVERE, "Failed to start local Server on port " + getServerPort(), x);
    }
    finally
    {
      updateServiceStatus();
    }
  }
  
  private void stopServer()
  {
    // Safe to call repeatedly, since it does nothing once the server is gone.
    if (server == null) return;
    server.kill();
    server = null;
  }
  
//////////////////////////////////////////////////////////////////////////
// Updating
//////////////////////////////////////////////////////////////////////////

  private synchronized void updateServiceStatus()
  {
    // if fatal, leave status alone
    if (isFatalFault()) return;
    
    // get bits
    int bits = 0;
    if (!getEnabled()) bits |= BStatus.DISABLED;
    // Client and server faults are joined with "; " when both are present.
    if (clientFault | serverFault) bits |= BStatus.FAULT;
    setStatus(BStatus.make(bits));

    // get fault cause
    StringBuffer buf = new StringBuffer();
    if (clientFault) buf.append(clientFaultString);
    if (clientFault && serverFault) buf.append("; ");
    if (serverFault) buf.append(serverFaultString);
    setFaultCause(buf.toString());
    
  }

//////////////////////////////////////////////////////////////////////////
// Server
//////////////////////////////////////////////////////////////////////////

  private class Server
    extends Thread
  {
    public Server(int port)
      throws IOException
    {
      super("TimeSync Server");
      socket = new DatagramSocket(port);
      // The 500 ms receive timeout lets the loop check alive at least twice a second.
      socket.setSoTimeout(500);
    }
  
    public void kill()
    {
      // alive is cleared before the socket is closed, so the exception this causes in receive is
      // not reported as a fault.
      alive = false;
      try { socket.close(); join(); } catch(Exception x) {}
    }
  
    public void run()
    {
      log.info("TimeSyncService server started on port " + socket.getLocalPort());
      
      byte[] buf = new byte[4];
      // The same packet is reused. After a receive it holds the sender's address and port, so the
      // reply goes back to the requester whatever the request held.
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      while(alive)
      {
        try
        {
          socket.receive(packet);
  
          // answer with current time in seconds since Jan 1, 1900
          long x = System.currentTimeMillis();
          // Whole seconds only, and only the low 32 bits are sent. For example, 1000000000000 ms
          // becomes 3208988800 seconds since 1900.
          x = x / 1000 + EPOCH_DELTA;
          buf[0] = (byte)((x >>> 24) & 0xff);
          buf[1] = (byte)((x >>> 16) & 0xff);
          buf[2] = (byte)((x >>> 8) & 0xff);
          buf[3] = (byte)((x >>> 0) & 0xff);
          packet.setData(buf);
          // A receive shrinks the packet length to the size of the request. Resetting it to 4
          // keeps the reply and the next receive at four bytes.
          packet.setLength(4);
  
          socket.send(packet);
        }
        catch(InterruptedIOException e) {}
        catch(Exception e)
        {
          if (alive)
          {
            // Any other error stops the server and marks a server fault until the next restart.
            alive = false;
            serverFault = true;
            serverFaultString = "Server - " + e.toString();
            updateServiceStatus();
            log.log(Level.SEVERE, "TimeSyncService server", e);
          }
        }
      }
      log.info("TimeSyncService server stopped on port " + socket.getLocalPort());
    }
  
    private volatile boolean alive = true;
    private DatagramSocket socket;
  }


//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  final static Logger log = Logger.getLogger("timesync");
  private boolean clientFault = false;
  private String clientFaultString;
  /**
   * Guarded by the lock on this object when set. The finally block in sync clears it.
   */
  private boolean syncing = false;
  private Server server;
  private boolean serverFault = false;
  private String serverFaultString;

}
