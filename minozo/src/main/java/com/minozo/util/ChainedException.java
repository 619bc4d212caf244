package com.minozo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the checked exceptions of this library; carries the exception that caused it.
 */
public class ChainedException extends Exception {

    public ChainedException() {
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChainedException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the stack trace of the throwable, its causes included, as text
     */
    public static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out, true));
        return out.toString();
    }
}
