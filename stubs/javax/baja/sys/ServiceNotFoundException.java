// Stand-in for the station host's javax.baja.sys.ServiceNotFoundException.
package javax.baja.sys;

public class ServiceNotFoundException
  extends RuntimeException
{
  public ServiceNotFoundException(String type) { super(type); }
}
