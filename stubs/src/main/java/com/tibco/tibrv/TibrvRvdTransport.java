// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.util.Locale;

/**
 * A transport on a daemon of this machine. The daemon parameter gives only the port
 * ("tcp:7500", "host:7500", "7500"; null or empty means 7500): any host in it is ignored, as
 * everything runs on the loopback address. When no daemon answers on the port, one is started in
 * this JVM. A daemon parameter starting with "ssl:" needs credentials set on {@link TibrvSdContext}.
 * Messages reach only transports of the same service; the network parameter is not used.
 */
public class TibrvRvdTransport extends TibrvNetTransport {

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        super(daemonPort(daemon), service);
    }

    private static int daemonPort(String daemon) throws TibrvException {
        String d = daemon == null ? "" : daemon.trim();
        if (d.toLowerCase(Locale.ROOT).startsWith("ssl:")) {
            TibrvSdContext.checkCredentials(d);
        }
        String last = d.substring(d.lastIndexOf(':') + 1).trim();
        int port = last.isEmpty() || !last.chars().allMatch(Character::isDigit) ? 7500
                : last.length() > 5 ? 0 : Integer.parseInt(last);
        if (port < 1 || port > 65535) {
            throw new TibrvException("Invalid daemon port in '" + daemon + "'", TibrvException.INVALID_ARG);
        }
        return port;
    }
}
