package javax.bajax.timesync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BTimeSyncClient represents a client-side connection to a single
 * time server.  By default we poll the time from port 37 of localhost.
 */
public class BTimeSyncClient
  extends BComponent
  implements BIStatus
{ 

//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  /** Slot for the 'serverName' property. */
  public static final Property serverName = newProperty(8, "localhost", null);
  
  /** Get the 'serverName' property. */
  public String getServerName() { return getString(serverName); }
  
  /** Set the 'serverName' property. */
  public void setServerName(String v) { setString(serverName, v, null); }

  /** Slot for the 'serverPort' property. */
  public static final Property serverPort = newProperty(0, 37, null);
  
  /** Get the 'serverPort' property. */
  public int getServerPort() { return getInt(serverPort); }
  
  /** Set the 'serverPort' property. */
  public void setServerPort(int v) { setInt(serverPort, v, null); }

  /** Slot for the 'retries' property. */
  public static final Property retries = newProperty(0, 5, null);
  
  /** Get the 'retries' property. */
  public int getRetries() { return getInt(retries); }
  
  /** Set the 'retries' property. */
  public void setRetries(int v) { setInt(retries, v, null); }

  /** Slot for the 'timeout' property. */
  public static final Property timeout = newProperty(0, 
                                           250, 
                                           BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond")));
  
  /** Get the 'timeout' property. */
  public int getTimeout() { return getInt(timeout); }
  
  /** Set the 'timeout' property. */
  public void setTimeout(int v) { setInt(timeout, v, null); }

  /** Slot for the 'status' property. */
  public static final Property status = newProperty(11, BStatus.ok, null);
  
  /** Get the 'status' property. */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /** Set the 'status' property. */
  public void setStatus(BStatus v) { set(status, v, null); }

  /** Slot for the 'faultCause' property. */
  public static final Property faultCause = newProperty(11, "", null);
  
  /** Get the 'faultCause' property. */
  public String getFaultCause() { return getString(faultCause); }
  
  /** Set the 'faultCause' property. */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** Slot for the 'pollDelta' property. */
  public static final Property pollDelta = newProperty(11, BRelTime.DEFAULT, null);
  
  /** Get the 'pollDelta' property. */
  public BRelTime getPollDelta() { return (BRelTime)get(pollDelta); }
  
  /** Set the 'pollDelta' property. */
  public void setPollDelta(BRelTime v) { set(pollDelta, v, null); }

  /** Slot for the 'pollLocalTime' property. */
  public static final Property pollLocalTime = newProperty(11, BAbsTime.NULL, null);
  
  /** Get the 'pollLocalTime' property. */
  public BAbsTime getPollLocalTime() { return (BAbsTime)get(pollLocalTime); }
  
  /** Set the 'pollLocalTime' property. */
  public void setPollLocalTime(BAbsTime v) { set(pollLocalTime, v, null); }

  /** Slot for the 'pollServerTime' property. */
  public static final Property pollServerTime = newProperty(11, BAbsTime.NULL, null);
  
  /** Get the 'pollServerTime' property. */
  public BAbsTime getPollServerTime() { return (BAbsTime)get(pollServerTime); }
  
  /** Set the 'pollServerTime' property. */
  public void setPollServerTime(BAbsTime v) { set(pollServerTime, v, null); }

  /** Slot for the 'pollRoundtrip' property. */
  public static final Property pollRoundtrip = newProperty(11, BRelTime.DEFAULT, null);
  
  /** Get the 'pollRoundtrip' property. */
  public BRelTime getPollRoundtrip() { return (BRelTime)get(pollRoundtrip); }
  
  /** Set the 'pollRoundtrip' property. */
  public void setPollRoundtrip(BRelTime v) { set(pollRoundtrip, v, null); }

  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSyncClient.class);
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("connection.png");

  /**
   * Clients may only live under the service, which polls its direct BTimeSyncClient children.
   */
  public boolean isParentLegal(BComponent parent) { return (parent instanceof BTimeSyncService); }
  

  /**
   * Poll the time server.  If no response is received return null,
   * otherwise return a report instance.  If an IOException
   * occurs the status is set to fault and the exception is rethrown.
   */
  public Report poll()
    throws IOException
  {
    // Status is read once here. The fault bit is later set or cleared on this snapshot, so the
    // other bits keep the values they had when the poll began.
    BStatus s = getStatus();
    DatagramSocket socket = null;
    try
    {
      // create UDP socket which sends a single zero byte packet
      byte[] data = new byte[1];
      InetAddress addr = InetAddress.getByName(getServerName());
      DatagramPacket req = new DatagramPacket(data, data.length, addr, getServerPort());
      socket = new DatagramSocket();
      // Connecting limits the socket to this server's address and port.
      socket.connect(addr, getServerPort());
      // The timeout applies to each receive. With the defaults of 5 attempts at 250 ms, the poll
      // gives up after about 1250 ms and returns null.
      socket.setSoTimeout(getTimeout());
      int num = getRetries();
      // Each attempt resends the request. With retries of zero or less nothing is sent, and the
      // poll reports "No response from server."
      for(int i=0; i<num; ++i)
      {
        try
        {
          byte[] buf = new byte[4];
          DatagramPacket resp = new DatagramPacket(buf, buf.length);

          long t1 = System.currentTimeMillis();
          socket.send(req);
          socket.receive(resp);
          long t2 = System.currentTimeMillis();

          // A reply shorter than four bytes, or one from another address or port, is skipped and
          // uses up one attempt.
          if (resp.getLength() != buf.length ||
              !addr.equals(resp.getAddress()) ||
              resp.getPort() != getServerPort())
          {
            log.log(Level.INFO, toPathString() + " ignored malformed response");
            continue;
          }
          
          int b0 = 0xff & buf[0];
          int b1 = 0xff & buf[1];
          int b2 = 0xff & buf[2];
          int b3 = 0xff & buf[3];
          // The mask keeps the four bytes as an unsigned 32-bit count, because a first byte of
          // 0x80 or more makes the int shift negative. For example, E0 00 00 00 gives 3758096384
          // seconds since 1900, and subtracting EPOCH_DELTA leaves 1549107584 seconds, which is
          // 1549107584000 ms since 1970.
          long x = 0xffffffffL & ((b0 << 24) + (b1 << 16) + (b2 << 8) + b3);
          x = (x - BTimeSyncService.EPOCH_DELTA) * 1000L;
          
          Report report = new Report();
          report.roundTrip = t2-t1;
          setPollRoundtrip(BRelTime.make(report.roundTrip));
          
          report.oneWayTrip = report.roundTrip/2;
          
          // The server's time is estimated for the moment of receipt by adding half the round
          // trip. With a 40 ms round trip, 20 ms is added. The server sends whole seconds, so the
          // result can lag the server's real clock by up to just under a second.
          report.serverTime = x + report.oneWayTrip;
          setPollServerTime(BAbsTime.make(report.serverTime));
          
          report.myTime = t2;
          setPollLocalTime(BAbsTime.make(t2));
          
          // A positive delta means the local clock is behind the server.
          report.delta = report.serverTime - report.myTime;
          setPollDelta(BRelTime.make(report.delta));
          
          setStatus(BStatus.makeFault(s, false));
          setFaultCause("");
          socket.close();
          return report;
        }
        catch(InterruptedIOException x)
        {
          log.log(Level.INFO, toPathString(), x);
        }
      }

      setStatus(BStatus.makeFault(s, true));
      setFaultCause("No response from server.");
      socket.close();
      return null;
    }
    catch(IOException x)
    {
      log.log(Level.SEVERE, toPathString(), x);
      setStatus(BStatus.makeFault(s, true));
      setFaultCause(x.toString());
      if (socket != null) socket.close();
      throw x;
    }
  }

  /**
   * Called by the service when its enabled state changes. It does nothing if the disabled bit
   * already matches.
   */
  protected void serviceDisabled(boolean b)
  {
    BStatus s = getStatus();
    if (s.isDisabled() == b) return;
    setStatus(BStatus.makeDisabled(s, b));
  }
  
//////////////////////////////////////////////////////////////////////////
// Report
//////////////////////////////////////////////////////////////////////////

  /**
   * Result of a single time server poll.
   */
  public static class Report
  {                                                         
    /**
     * All times are in milliseconds. myTime and serverTime count from 1970, and delta is
     * serverTime minus myTime.
     */
    public long roundTrip;
    public long oneWayTrip;
    public long myTime;
    public long serverTime;
    public long delta;
    
    public void dump()
    {
      System.out.println("TimeReport");
      System.out.println("  roundTrip:  " + roundTrip + "ms");
      System.out.println("  oneWayTrip: " + oneWayTrip + "ms");
      System.out.println("  myTime:     " + new Date(myTime));
      System.out.println("  serverTime: " + new Date(serverTime));
      System.out.println("  delta:      " + delta + "ms");
    }
                                    
  }     // Report
  
//////////////////////////////////////////////////////////////////////////
// Class Members
//////////////////////////////////////////////////////////////////////////

  private static Logger log = BTimeSyncService.log;


}
