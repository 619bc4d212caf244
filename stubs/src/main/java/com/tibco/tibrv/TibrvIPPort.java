// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * The value of an IP port field (type 26).
 */
public class TibrvIPPort {

    private final int port;

    TibrvIPPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return Integer.toString(port);
    }
}
