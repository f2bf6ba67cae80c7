/*
 * Defines a workbench manager view whose MgrModel is a TimeSyncModel built with this manager
 * passed to it.
 */
package com.norderio.timesync.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

public class BTimeSyncManager extends BAbstractManager {
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSyncManager.class);

  /**
   * Each call returns a new model bound to this manager instance.
   */
  protected MgrModel makeModel() { return new TimeSyncModel(this); }
}
