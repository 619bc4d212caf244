// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * A transport with its own connection to a daemon.
 */
public abstract class TibrvNetTransport extends TibrvTransport {

    private final RvdClient client;

    TibrvNetTransport(int port, String service) throws TibrvException {
        client = new RvdClient(port, service == null || service.trim().isEmpty() ? "7500" : service.trim());
    }

    @Override
    RvdClient client() throws TibrvException {
        checkValid();
        return client;
    }

    @Override
    public void destroy() {
        super.destroy();
        client.close();
    }
}
