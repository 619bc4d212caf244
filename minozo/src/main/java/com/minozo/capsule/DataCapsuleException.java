package com.minozo.capsule;

import com.minozo.util.ChainedException;

/**
 * Thrown when a capsule can not be read, built or converted.
 */
public class DataCapsuleException extends ChainedException {

    public DataCapsuleException() {
    }

    public DataCapsuleException(String message) {
        super(message);
    }

    public DataCapsuleException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataCapsuleException(Throwable cause) {
        super(cause);
    }
}
