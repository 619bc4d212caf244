package com.minozo.event;

/**
 * Receives the events sent to the groups its channel joined.
 */
public interface EventSink {

    public void onEvent(Event event);
}
