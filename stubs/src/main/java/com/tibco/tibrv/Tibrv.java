// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * The library environment; open and close are counted. The library never dispatches the default
 * queue itself: whoever puts listeners on it dispatches it.
 */
public final class Tibrv {

    private static final TibrvQueue DEFAULT_QUEUE = new TibrvQueue(true);
    private static int opened;

    private Tibrv() {
    }

    /** Opens the environment: 2 asks for the native implementation, 1 for the Java one (the same here). */
    public static synchronized void open(int implementation) throws TibrvException {
        if (implementation != 1 && implementation != 2) {
            throw new TibrvException("Unknown implementation " + implementation, TibrvException.INVALID_ARG);
        }
        opened++;
    }

    public static synchronized void close() throws TibrvException {
        if (opened == 0) {
            throw new TibrvException("Not initialized", TibrvException.NOT_INITIALIZED);
        }
        opened--;
    }

    /** @return the one queue shared by the whole JVM */
    public static TibrvQueue defaultQueue() {
        return DEFAULT_QUEUE;
    }
}
