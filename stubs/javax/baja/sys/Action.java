// Stand-in for the station host's javax.baja.sys.Action: a slot that invokes the component's do<Name> method.
package javax.baja.sys;

public final class Action
  extends Slot
{
  Action(int flags) { super(flags); }
}
