// Stand-in for the station host's javax.baja.sys.BValue: the base of every value a slot can hold.
package javax.baja.sys;

public abstract class BValue
{
}
