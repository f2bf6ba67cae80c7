// Stand-in for the workbench's javax.baja.workbench.mgr.MgrModel: the columns and rows that a manager view shows.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public abstract class MgrModel
{
  protected MgrModel(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }

  /** The properties shown as columns. */
  protected abstract Property[] makeColumns();

  /** The components shown as rows. */
  protected abstract BComponent[] makeRows();

  private final BAbstractManager manager;
}
