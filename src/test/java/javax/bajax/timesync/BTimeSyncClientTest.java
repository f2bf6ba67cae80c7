/*
 * Tests one client's poll against a test responder: the delta and times it reports and copies into
 * its properties, and each way a poll fails (no answer, a short answer, an unreachable port, an
 * unknown host). Each test builds its client through started(), and the AfterEach stops the
 * station.
 */
package javax.bajax.timesync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;

import javax.baja.sys.BComponent;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class BTimeSyncClientTest
{
  BComponent station = new BComponent();
  BTimeSyncService service = new BTimeSyncService();
  BTimeSyncClient client = new BTimeSyncClient();

  /**
   * Two retries of 100 ms bound a silent poll; the client is placed under a started service before
   * any test calls poll().
   */
  BTimeSyncClient started(String host, int port)
    throws Exception
  {
    client.setServerName(host);
    client.setServerPort(port);
    client.setRetries(2);
    client.setTimeout(100);
    service.add("client", client);
    station.add("TimeSyncService", service);
    station.start();
    return client;
  }

  @AfterEach
  void stop()
    throws Exception
  {
    station.stop();
  }

  @Test
  void pollReportsTheServersSkew()
    throws Exception
  {
    try (Responder server = new Responder(60000))
    {
      BTimeSyncClient.Report r = started("localhost", server.port()).poll();
      // The responder truncates its time to whole seconds, so the delta can come out up to about a
      // second below 60000; 1500 ms also covers the round trip.
      assertEquals(60000, r.delta, 1500);
      assertEquals(r.delta, client.getPollDelta().getMillis());
      assertEquals(r.serverTime, client.getPollServerTime().getMillis());
      assertEquals(r.myTime, client.getPollLocalTime().getMillis());
      assertEquals(r.roundTrip, client.getPollRoundtrip().getMillis());
      assertFalse(client.getStatus().isFault());
      assertEquals("", client.getFaultCause());
    }
  }

  @Test
  void pollFaults()
    throws Exception
  {
    int freePort = BTimeSyncServiceTest.freePort();
    try (DatagramSocket silent = new DatagramSocket(0); Responder shortReply = new Responder(0))
    {
      assertNull(started("localhost", silent.getLocalPort()).poll());
      assertTrue(client.getStatus().isFault());
      assertEquals("No response from server.", client.getFaultCause());

      // A 2-byte reply is shorter than the 4-byte RFC 868 time; a request count of 2 shows the
      // client discarded it and used both retries.
      shortReply.length = 2;
      client.setServerPort(shortReply.port());
      // Clearing the cause first shows that the message below comes from this poll, not the
      // earlier one.
      client.setFaultCause("");
      assertNull(client.poll());
      assertEquals(2, shortReply.requests);
      assertEquals("No response from server.", client.getFaultCause());

      // a poll that fails with an I/O error closes its socket
      client.setServerPort(freePort);
      // The cast works only on Unix-like JVMs, where the open descriptor count is available.
      UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
      long open = os.getOpenFileDescriptorCount();
      // A send to an unbound local port draws a port-unreachable error, surfaced here as
      // PortUnreachableException; five failing polls must leak fewer than five descriptors.
      for (int i = 0; i < 5; i++) assertThrows(PortUnreachableException.class, client::poll);
      assertTrue(os.getOpenFileDescriptorCount() < open + 5);

      // The .invalid top-level domain never resolves, so the lookup fails with an IOException and
      // the fault cause names the host.
      client.setServerName("no-such-host.invalid");
      assertThrows(IOException.class, client::poll);
      assertTrue(client.getStatus().isFault());
      assertTrue(client.getFaultCause().contains("no-such-host.invalid"));
    }
  }
}
