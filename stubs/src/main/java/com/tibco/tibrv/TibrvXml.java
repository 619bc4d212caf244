// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.nio.charset.StandardCharsets;

/**
 * The value of an XML field (type 47): the document's bytes.
 */
public class TibrvXml {

    private final byte[] bytes;

    TibrvXml(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
