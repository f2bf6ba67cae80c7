/*
 * Checks that the manager's table prints one header line of column names and one row per client of
 * a time sync service. The sync runs against one answering test responder and one socket that
 * never replies. Printed output is captured by swapping System.out around the load. Rows are then
 * compared cell by cell, splitting on runs of two or more spaces.
 */
package com.norderio.timesync.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.bajax.timesync.BTimeSyncClient;
import javax.bajax.timesync.BTimeSyncService;
import javax.bajax.timesync.Responder;

import org.junit.jupiter.api.Test;

public class BTimeSyncManagerTest
{
  /**
   * One retry of 200 ms keeps the silent client's failed poll short, so the sync can end well
   * inside the two-second wait below.
   */
  static BTimeSyncClient client(String host, int port)
  {
    BTimeSyncClient c = new BTimeSyncClient();
    c.setServerName(host);
    c.setServerPort(port);
    c.setRetries(1);
    c.setTimeout(200);
    return c;
  }

  @Test
  void showsEachClientsPoll()
    throws Exception
  {
    BComponent station = new BComponent();
    BTimeSyncService service = new BTimeSyncService();
    // The silent client is given the loopback address as a literal, so its row's first cell can be
    // compared with this same string.
    String silentHost = InetAddress.getLoopbackAddress().getHostAddress();
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // A skew of 60000 gives the answering client a one-minute delta; the silent socket binds a
    // free port but never reads, so polls sent to it go unanswered.
    try (Responder server = new Responder(60000); DatagramSocket silent = new DatagramSocket(0))
    {
      BTimeSyncClient answering = client("localhost", server.port());
      service.add("answering", answering);
      service.add("silent", client(silentHost, silent.getLocalPort()));
      station.add("TimeSyncService", service);
      station.start();
      service.sync();
      // Checks every 20 ms, at most 100 times (about 2 s), until lastSync leaves NULL; the asserts
      // below run whether or not it did.
      for (int i = 0; i < 100 && service.getLastSync().equals(BAbsTime.NULL); ++i) Thread.sleep(20);

      // System.out is restored right after loading, so assert failures print to the console; the
      // finally block restores it again if loadValue throws.
      System.setOut(new PrintStream(shown, true));
      new BTimeSyncManager().loadValue(service);
      System.setOut(out);
      String[] lines = shown.toString().split("\\R");
      assertEquals(3, lines.length);
      // Cells are separated by two or more spaces, so a cell holding single spaces, such as "No
      // response from server.", stays whole after the split.
      assertArrayEquals(new String[]{ "serverName", "serverPort", "status", "faultCause", "pollDelta", "pollServerTime",
                                      "pollLocalTime", "pollRoundtrip" }, lines[0].split("  +"));
      assertArrayEquals(new String[]{ "localhost", "" + server.port(), "{ok}", "" + answering.getPollDelta(), "" + answering.getPollServerTime(),
                                      "" + answering.getPollLocalTime(), "" + answering.getPollRoundtrip() }, lines[1].split("  +"));
      // The silent client's poll values keep their defaults: zero durations print as "0ms" and
      // NULL times as "null".
      assertArrayEquals(new String[]{ silentHost, "" + silent.getLocalPort(), "{fault}", "No response from server.", "0ms", "null",
                                      "null", "0ms" }, lines[2].split("  +"));
    }
    finally
    {
      System.setOut(out);
      station.stop();
    }
  }
}
