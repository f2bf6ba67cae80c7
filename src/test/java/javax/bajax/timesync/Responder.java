package javax.bajax.timesync;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A test RFC 868 server on a free port: it answers with this machine's
 * time plus 'skew', in a reply of 'length' bytes (0: it never answers).
 */
public class Responder
  implements AutoCloseable
{
  public Responder(long skew)
    throws IOException
  {
    this.skew = skew;
    // As a daemon, a responder that is never closed does not keep the JVM alive.
    Thread t = new Thread(this::serve, "Responder");
    t.setDaemon(true);
    t.start();
  }

  private void serve()
  {
    try
    {
      while (true)
      {
        // The request buffer holds one byte; longer requests are cut off but still answered.
        DatagramPacket p = new DatagramPacket(new byte[1], 1);
        socket.receive(p);
        requests++;
        // For example, a skew of 60000 ms adds 60 s; the result is truncated to whole seconds.
        long seconds = (System.currentTimeMillis() + skew) / 1000 + BTimeSyncService.EPOCH_DELTA;
        // The last 4 bytes of the big-endian long are its low 32 bits; length 2 keeps only the
        // first two of these.
        byte[] reply = Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(seconds).array(), 4, 4 + length);
        if (length > 0) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
      }
    }
    catch(IOException closed)
    {
    }
  }

  public int port() { return socket.getLocalPort(); }

  public void close() { socket.close(); }

  public volatile long skew;
  public volatile int length = 4;
  /**
   * Only the serving thread writes this; volatile lets test threads read the count.
   */
  public volatile int requests;
  private final DatagramSocket socket = new DatagramSocket(0);
}
