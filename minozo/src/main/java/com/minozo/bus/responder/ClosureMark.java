package com.minozo.bus.responder;

import com.minozo.bus.BusMessage;

/**
 * Concrete implementation of a BusMessage used to communicate
 * termination information to BusProcessors thread.
 */
public class ClosureMark extends BusMessage
{

}
