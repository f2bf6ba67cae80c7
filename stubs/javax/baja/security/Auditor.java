// Stand-in for the station host's auditor (Sys.getAuditor()): writes each audit event to the "audit" log.
package javax.baja.security;

import java.util.logging.Logger;

public class Auditor
{
  public void audit(AuditEvent e) { log.info(e.toString()); }

  private static final Logger log = Logger.getLogger("audit");
}
