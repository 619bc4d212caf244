/*
 * Holds a named count that Argos.increment creates at first use and then raises; reading and
 * raising both lock the counter.
 */
package com.minozo.argos;

/**
 * A named count kept by Argos.
 */
public class Counter {
    private final String name;
    private long value;

    Counter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized long getValue() {
        return value;
    }

    synchronized void increment() {
        value++;
    }
}
