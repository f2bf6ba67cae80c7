// Stand-in for the host's NTP platform service: a service that, while running and enabled,
// tells the time sync service that NTP keeps the clock.
package com.tridium.platform.ntp;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNtpPlatformService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformService.class);

  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }

  /** Reads the platform's NTP settings; in this stand-in they are the 'enabled' property itself. */
  public void poll()
  {
  }
}
