// Stand-in for the station host's javax.baja.util.IFuture: the pending result of a posted action.
package javax.baja.util;

public interface IFuture
{
}
