package com.minozo.capsule;

import com.minozo.util.ChainedException;

/**
 * Thrown when an attribute can not be set.
 */
public class AttributeException extends ChainedException {

    public AttributeException() {
    }

    public AttributeException(String message) {
        super(message);
    }

    public AttributeException(String message, Throwable cause) {
        super(message, cause);
    }

    public AttributeException(Throwable cause) {
        super(cause);
    }
}
