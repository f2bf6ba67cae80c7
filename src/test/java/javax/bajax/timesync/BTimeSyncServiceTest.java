/*
 * Tests the time sync service end to end on a bare BComponent station: its local RFC 868 server,
 * syncing Clock from clients that poll a Responder, fault causes, forced and scheduled syncs,
 * enabling and disabling, and the NTP check. Helpers build one client of a Responder with a given
 * skew, start the station, post a sync and poll for a condition. The AfterEach stops the station,
 * closes the responder and sets Clock back to system time, since syncs move Clock.
 */
package javax.bajax.timesync;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.ntp.BNtpPlatformService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class BTimeSyncServiceTest
{
  BComponent station = new BComponent();
  BTimeSyncService service = new BTimeSyncService();
  Responder server;

  /** Adds a client of the test responder, with the given skew. */
  BTimeSyncClient client(long skew)
    throws Exception
  {
    // The responder is kept in the field so a test can change its skew or reply length, count its
    // requests, and have stop() close it.
    server = new Responder(skew);
    BTimeSyncClient c = new BTimeSyncClient();
    c.setServerPort(server.port());
    c.setRetries(1);
    c.setTimeout(200);
    service.add("client", c);
    return c;
  }

  void start()
    throws Exception
  {
    station.add("TimeSyncService", service);
    station.start();
  }

  /** Posts a sync on the service's thread and waits for the condition. */
  void sync(boolean force, BooleanSupplier done)
    throws Exception
  {
    if (force) service.forceSync(); else service.sync();
    await(done);
  }

  static void await(BooleanSupplier done)
    throws InterruptedException
  {
    // Checks the condition every 20 ms and fails after 5 s.
    for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) fail("timed out");
  }

  /**
   * Zero while Clock follows system time; after a sync it is how far the service moved Clock.
   */
  static long clockOffset() { return Clock.time().getMillis() - System.currentTimeMillis(); }

  static int freePort()
    throws Exception
  {
    // Binding port 0 lets the system pick a free port, which is released again when the socket
    // closes.
    try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
  }

  /** Seconds since 1970 that the RFC 868 server on the port answers, as seen by a plain datagram. */
  static long query(int port)
    throws Exception
  {
    try (DatagramSocket s = new DatagramSocket())
    {
      s.setSoTimeout(1000);
      s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), port));
      DatagramPacket p = new DatagramPacket(new byte[8], 8);
      s.receive(p);
      assertEquals(4, p.getLength());
      // The 4 bytes are an unsigned 32-bit count of seconds; masking with 0xffffffffL keeps it
      // from going negative as an int, and subtracting EPOCH_DELTA moves it from the RFC 868 base
      // of 1900 to 1970.
      return (ByteBuffer.wrap(p.getData()).getInt() & 0xffffffffL) - BTimeSyncService.EPOCH_DELTA;
    }
  }

  @AfterEach
  void stop()
    throws Exception
  {
    station.stop();
    if (server != null) server.close();
    Clock.setTime(BAbsTime.make(System.currentTimeMillis()));
  }

//////////////////////////////////////////////////////////////////////////
// Local server
//////////////////////////////////////////////////////////////////////////

  @Test
  void localServerAnswersTimeUntilStopped()
    throws Exception
  {
    int port = freePort();
    service.setServerEnabled(true);
    service.setServerPort(port);
    start();
    // Allows 3 s between the system's second and the server's reply.
    assertEquals(System.currentTimeMillis() / 1000, query(port), 3);
    station.stop();
    // Binding the same port again succeeds only if stopping the station closed the server's
    // socket; otherwise this throws.
    new DatagramSocket(port).close();
  }

  @Test
  void localServerOnTakenPortFaults()
    throws Exception
  {
    try (DatagramSocket taken = new DatagramSocket(0))
    {
      service.setServerEnabled(true);
      service.setServerPort(taken.getLocalPort());
      start();
      assertTrue(service.getStatus().isFault());
      assertTrue(service.getFaultCause().startsWith("Failed to start local server: "), service.getFaultCause());
    }
  }

//////////////////////////////////////////////////////////////////////////
// Client sync
//////////////////////////////////////////////////////////////////////////

  /** Counts the events of a topic that it is linked to. */
  public static class Counter
    extends BComponent
  {
    /**
     * Flags 0 make the action synchronous, so each fired clockModified runs doCount at once on the
     * firing thread.
     */
    public static final Action count = newAction(0, null);
    public void doCount() { ++n; }
    /**
     * Volatile because the sync's thread increments it while the test thread reads it.
     */
    public volatile int n;
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Counter.class);
  }

  @Test
  void syncMovesClockByTheAverageDelta()
    throws Exception
  {
    List<String> audit = new CopyOnWriteArrayList<>();
    Handler h = new Handler()
    {
      public void publish(LogRecord r) { audit.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    Logger.getLogger("audit").addHandler(h);
    Counter clockModified = new Counter();
    clockModified.linkTo("link", service, BTimeSyncService.clockModified, Counter.count);
    client(2000);
    start();
    try
    {
      // A 2 s skew leaves the offset near zero and fires no clockModified, so a delta that small
      // does not move the clock.
      sync(false, () -> !service.getLastSync().equals(BAbsTime.NULL));
      assertEquals(0, clockOffset(), 500);
      assertEquals(0, clockModified.n);

      server.skew = 60000;
      BAbsTime before = service.getLastSync();
      // Compared by reference, so any newly set lastSync instance ends the wait.
      sync(false, () -> service.getLastSync() != before);
      assertEquals(60000, clockOffset(), 1500);
      assertEquals(1, clockModified.n);
      assertEquals(1, audit.size());
      // The service's audit event reaches the "audit" logger, exactly once for the one clock
      // change.
      assertTrue(audit.get(0).matches("Changed /TimeSyncService systemTime .+ -> .+ by admin"), audit.get(0));
      assertFalse(service.getStatus().isFault());
    }
    finally
    {
      Logger.getLogger("audit").removeHandler(h);
    }
  }

  @Test
  void syncFaults()
    throws Exception
  {
    start();
    sync(false, () -> service.getStatus().isFault());
    assertEquals("TimeSyncService has no clients", service.getFaultCause());

    // a sync invoked while one is polling is dropped, and so is the next one
    client(3 * 3600000L + 500).setTimeout(1000);
    server.length = 0;
    service.sync();
    await(() -> server.requests == 1);
    service.sync();
    Thread.sleep(100);
    // This sync is also posted while the first still polls, so it is dropped too; the wait ends
    // when the first sync's timeout yields the "No clients" fault.
    sync(false, () -> service.getFaultCause().startsWith("No clients"));
    assertEquals("No clients received a response", service.getFaultCause());
    assertEquals(1, server.requests);

    server.length = 4;
    // The server's seconds are floor((now + 10800500) / 1000), so against local time the delta
    // comes out as 10799 or 10800 s depending on where in the second the poll lands.
    sync(false, () -> service.getFaultCause().startsWith("Sync delta"));
    assertTrue(service.getFaultCause().matches("Sync delta \\(10(799|800)s\\) exceeds clientMaxDelta"), service.getFaultCause());
    assertEquals(0, clockOffset(), 500);

    // recovery: the clock is before 2000 and lastSync after it, so the delta is taken anyway
    Clock.setTime(BAbsTime.make(1999, BMonth.january, 1));
    sync(false, () -> !service.getStatus().isFault());
    assertEquals(3 * 3600000L, clockOffset(), 1500);
  }

  @Test
  void forceSyncTakesADeltaBeyondMax()
    throws Exception
  {
    // The same 3 h skew that syncFaults rejects without force.
    client(3 * 3600000L);
    start();
    sync(true, () -> !service.getLastSync().equals(BAbsTime.NULL));
    assertEquals(3 * 3600000L, clockOffset(), 1500);
    assertFalse(service.getStatus().isFault());
  }

  @Test
  void scheduleTriggersSync()
    throws Exception
  {
    client(0);
    // The trigger first fires a full interval after start, so two requests take at least about 400
    // ms.
    service.getClientSchedule().setInterval(BRelTime.make(200));
    start();
    await(() -> server.requests >= 2);
    assertNotEquals(BAbsTime.NULL, service.getLastSync());
  }

  @Test
  void disableStopsServerAndSync()
    throws Exception
  {
    int port = freePort();
    service.setServerEnabled(true);
    service.setServerPort(port);
    BTimeSyncClient c = client(60000);
    start();

    service.setEnabled(false);
    assertTrue(c.getStatus().isDisabled());
    assertTrue(service.getStatus().isDisabled());
    // Binding succeeds only if disabling closed the local server's socket.
    new DatagramSocket(port).close();
    service.sync();
    // Gives a sync, had one run, time to reach the responder.
    Thread.sleep(300);
    assertEquals(0, server.requests);
    assertEquals(BAbsTime.NULL, service.getLastSync());

    service.setEnabled(true);
    assertFalse(c.getStatus().isDisabled());
    // Re-enabling opens the local server again on the same port.
    assertEquals(System.currentTimeMillis() / 1000, query(port), 3);
    assertEquals("{ok}", service.getStatus().toString());
  }

  @Test
  void ntpInUseFaultsWithoutPolling()
    throws Exception
  {
    // The NTP service counts as in use while it runs enabled; no request reaching the responder
    // shows the check comes before any poll.
    station.add("NtpPlatformService", new BNtpPlatformService());
    client(60000);
    start();
    sync(false, () -> service.getStatus().isFault());
    assertEquals("NTP is in use, RFC 868 clients ignored", service.getFaultCause());
    assertEquals(0, server.requests);
  }
}
