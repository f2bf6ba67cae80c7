// Stand-in for the station host's javax.baja.sys.BFacets: a property's metadata, here one key and its value.
package javax.baja.sys;

public final class BFacets
  extends BValue
{
  public static final String UNITS = "units";

  public static BFacets make(String key, Object value) { return new BFacets(key + "=" + value); }

  private BFacets(String text) { this.text = text; }

  public String toString() { return text; }

  private final String text;
}
