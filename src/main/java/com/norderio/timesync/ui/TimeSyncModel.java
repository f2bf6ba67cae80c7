package com.norderio.timesync.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.workbench.mgr.MgrModel;
import javax.bajax.timesync.BTimeSyncClient;

/**
 * TimeSyncModel lists the clients of the time sync service that its
 * manager is loaded on, with the outcome of each one's last poll.
 */
public class TimeSyncModel
  extends MgrModel
{
  public TimeSyncModel(BTimeSyncManager manager)
  {
    super(manager);
  }

  protected Property[] makeColumns()
  {
    // This order is the column order of the printed header and rows.
    return new Property[]
    {
      BTimeSyncClient.serverName, BTimeSyncClient.serverPort,
      BTimeSyncClient.status, BTimeSyncClient.faultCause,
      BTimeSyncClient.pollDelta, BTimeSyncClient.pollServerTime,
      BTimeSyncClient.pollLocalTime, BTimeSyncClient.pollRoundtrip
    };
  }

  protected BComponent[] makeRows()
  {
    // Only BTimeSyncClient children are rows, in the order they were added.
    return getManager().getCurrentValue().getChildren(BTimeSyncClient.class);
  }
}
