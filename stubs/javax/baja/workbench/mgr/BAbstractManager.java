// Stand-in for the workbench's javax.baja.workbench.mgr.BAbstractManager: a view that, loaded on a
// component, makes its model and shows it as a plain text table on standard output.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

public abstract class BAbstractManager
{
  protected abstract MgrModel makeModel();

  public BComponent getCurrentValue() { return value; }

  /** Shows a header of column names, then one line a row, each cell the value's text. */
  public void loadValue(BComponent value)
  {
    this.value = value;
    MgrModel model = makeModel();
    Property[] columns = model.makeColumns();
    BComponent[] rows = model.makeRows();
    String[][] cells = new String[rows.length + 1][columns.length];
    int[] widths = new int[columns.length];
    for (int r = 0; r < cells.length; ++r)
      for (int c = 0; c < columns.length; ++c)
      {
        cells[r][c] = r == 0 ? columns[c].getName() : String.valueOf(rows[r - 1].get(columns[c]));
        widths[c] = Math.max(widths[c], cells[r][c].length());
      }
    for (String[] line : cells)
    {
      StringBuilder buf = new StringBuilder();
      for (int c = 0; c < columns.length; ++c) buf.append(String.format("%-" + (widths[c] + 2) + "s", line[c]));
      System.out.println(buf.toString().trim());
    }
  }

  private BComponent value;
}
