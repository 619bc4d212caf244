package com.minozo.bus;

import com.minozo.capsule.DataCapsule;

/** General interface for an OAM data transport mechanism. */

public interface OamTransport
extends Runnable
{
    /**
     * Runnable, so a transport can run on its own thread; its settings come in as a DataCapsule.
     */
    public void configure(DataCapsule config);
    public void shutdown();
}
