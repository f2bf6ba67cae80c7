// Stand-in for the station host's javax.baja.sys.Context: who or what a change comes from.
package javax.baja.sys;

public class Context
{
  /** The context of values read back from a saved station; this stand-in reads none back. */
  public static final Context decoding = new Context();
}
