// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * A transport through a remote agent. In the stand-in the agent is the daemon itself, reached on
 * the loopback address at the given port (7500 when the port is not above 0); the host is ignored.
 */
public class TibrvRvaTransport extends TibrvNetTransport {

    public TibrvRvaTransport(String host, int port) throws TibrvException {
        super(checked(port), null);
    }

    private static int checked(int port) throws TibrvException {
        if (port > 65535) {
            throw new TibrvException("Invalid agent port " + port, TibrvException.INVALID_ARG);
        }
        return port > 0 ? port : 7500;
    }
}
