// Stand-in for the station host's javax.baja.sys.Topic: a slot whose fired events go along its links.
package javax.baja.sys;

public final class Topic
  extends Slot
{
  Topic(int flags) { super(flags); }
}
