package com.minozo.util;

import java.util.UUID;

/**
 * A globally unique identifier, fixed when it is made.
 */
public class GUID {
    private final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    public String toString() {
        return id;
    }
}
