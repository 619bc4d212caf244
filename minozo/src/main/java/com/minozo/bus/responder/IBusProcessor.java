/*
 * Declares how a bus processor is given its configuration capsule, work queue and message wait,
 * and how its activity and status are read.
 */
package com.minozo.bus.responder;

import com.minozo.capsule.DataCapsule;

public interface IBusProcessor 
{
  public abstract void setCapsule(DataCapsule config);
  public abstract void setWorkQueue(WorkQueue queue);
  /**
   * In BusProcessor, an empty wait of this many milliseconds can end the thread when the queue has
   * more than its minimum workers.
   */
  public abstract void setMessageWaitTime(long millis);

  public abstract boolean isActive();

  public abstract DataCapsule getStatusCapsule();

}
