package com.minozo.event;

/**
 * One named value of an event; a nested event has type 1, any other value type 0.
 */
public class EventField {
    private final String name;
    private final Object value;

    EventField(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getObjectValue() {
        return value;
    }

    public int getType() {
        return value instanceof Event ? 1 : 0;
    }
}
