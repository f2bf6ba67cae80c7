// Stand-in for the station host's javax.baja.status.BStatus: status bits, shown as {ok} or e.g. {disabled,fault}.
package javax.baja.status;

import javax.baja.sys.BValue;

public final class BStatus
  extends BValue
{
  /**
   * Only disabled and fault bits exist in this stub; the host's BStatus has more, such as alarm.
   */
  public static final int DISABLED = 1;
  public static final int FAULT = 2;

  public static final BStatus ok = new BStatus(0);

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  public static BStatus makeFault(BStatus s, boolean fault) { return make(fault ? s.bits | FAULT : s.bits & ~FAULT); }

  public static BStatus makeDisabled(BStatus s, boolean disabled) { return make(disabled ? s.bits | DISABLED : s.bits & ~DISABLED); }

  private BStatus(int bits) { this.bits = bits; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }

  public String toString()
  {
    if (bits == 0) return "{ok}";
    return "{" + (isDisabled() ? "disabled" : "") + (isDisabled() && isFault() ? "," : "") + (isFault() ? "fault" : "") + "}";
  }

  private final int bits;
}
