// Stand-in for the station host's javax.baja.sys.BAbstractService: a component that, while it runs,
// is registered with Sys so that Sys.getService finds it, and that can be enabled and disabled.
package javax.baja.sys;

import javax.baja.status.BStatus;

public abstract class BAbstractService
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(11, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(11, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** The types that Sys.getService finds this service by. */
  public abstract Type[] getServiceTypes();

  public boolean isDisabled() { return !getEnabled(); }

  /** The stand-in host puts no service in fatal fault. */
  public boolean isFatalFault() { return false; }

  public void enabled() {}
  public void disabled() {}
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  public void started()
    throws Exception
  {
    Sys.services.add(this);
    serviceStarted();
  }

  public void stopped()
    throws Exception
  {
    serviceStopped();
    Sys.services.remove(this);
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p != enabled || !isRunning()) return;
    if (getEnabled()) enabled(); else disabled();
  }
}
