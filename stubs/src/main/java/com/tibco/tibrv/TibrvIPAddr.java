// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The value of an IP address field (type 27): the raw address, 4 or 16 bytes.
 */
public class TibrvIPAddr {

    private final byte[] address;

    TibrvIPAddr(byte[] address) {
        this.address = address.clone();
    }

    byte[] bytes() {
        return address.clone();
    }

    /** @return the address in dotted (or IPv6) text form, e.g. "127.0.0.1" */
    public String getAsString() {
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
