// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * A failure reported by the stand-in library; {@link #error} tells its kind.
 */
public class TibrvException extends Exception {

    static final int INVALID_ARG = 1;
    static final int INVALID_SUBJECT = 2;
    static final int NOT_INITIALIZED = 3;
    static final int INVALID_OBJECT = 4;
    static final int DAEMON_NOT_CONNECTED = 5;
    static final int IO_FAILED = 6;
    static final int NOT_PERMITTED = 7;

    /** The error code of this failure. */
    public int error;

    TibrvException(String message, int error) {
        this(message, error, null);
    }

    TibrvException(String message, int error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }
}
