// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * Certified-message information of a message.
 */
public class TibrvCmMsg {

    private TibrvCmMsg() {
    }

    /** @return the sequence number a certified transport gave the message; 0 for a plain message */
    public static long getSequence(TibrvMsg msg) throws TibrvException {
        if (msg == null) {
            throw new TibrvException("Message is null", TibrvException.INVALID_ARG);
        }
        return msg.sequence;
    }
}
