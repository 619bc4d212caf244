/*
 * Pairs a name with a fixed value; Argos.setState replaces the whole State rather than changing
 * it.
 */
package com.minozo.argos;

/**
 * A named value kept by Argos.
 */
public class State {
    private final String name;
    private final Object value;

    State(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Gives null, not the text "null", for a null value.
     */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }
}
