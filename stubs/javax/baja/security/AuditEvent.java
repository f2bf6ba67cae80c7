// Stand-in for the station host's javax.baja.security.AuditEvent: one audited change.
package javax.baja.security;

public class AuditEvent
{
  public AuditEvent(String operation, String target, String slot, String oldValue, String newValue, String user)
  {
    text = operation + " " + target + " " + slot + " " + oldValue + " -> " + newValue + " by " + user;
  }

  public String toString() { return text; }

  private final String text;
}
