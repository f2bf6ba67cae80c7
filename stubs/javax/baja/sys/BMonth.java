// Stand-in for the station host's javax.baja.sys.BMonth: only the month that the module names.
package javax.baja.sys;

public enum BMonth
{
  january
}
