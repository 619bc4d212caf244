// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends messages and carries listeners, over a connection to a daemon on this machine's loopback
 * address.
 */
public abstract class TibrvTransport {

    private volatile String description;
    private volatile boolean valid = true;

    TibrvTransport() {
    }

    abstract RvdClient client() throws TibrvException;

    /** The certified sequence number for the next message on the subject; 0 for plain transports. */
    long nextSequence(String subject) throws TibrvException {
        return 0;
    }

    /** Names this transport as a member of a distributed queue. */
    String memberId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    /** Sends the message on its send subject, which must hold no wildcard. */
    public void send(TibrvMsg msg) throws TibrvException {
        RvdClient client = client();
        long seq = nextSequence(sendable(msg));
        msg.sequence = seq > 0 ? seq : msg.sequence;
        client.publish(msg.encode(msg.getSendSubject(), msg.getReplySubject(), seq));
    }

    /**
     * Sends the message with a fresh inbox as reply subject and waits up to the seconds given
     * (negative: without limit) for the first reply; null when none came.
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double seconds) throws TibrvException {
        RvdClient client = client();
        String inbox = client.createInbox();
        LinkedBlockingQueue<TibrvMsg> replies = new LinkedBlockingQueue<>();
        int id = client.subscribe(replies, inbox, null, null);
        try {
            client.publish(msg.encode(msg.getSendSubject(), inbox, nextSequence(sendable(msg))));
            return seconds < 0 ? replies.take() : replies.poll(Math.round(seconds * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            client.unsubscribe(id);
        }
    }

    /** @return a new inbox subject; messages sent to it reach only this transport's listeners */
    public String createInbox() throws TibrvException {
        return client().createInbox();
    }

    public void setDescription(String description) throws TibrvException {
        checkValid();
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isValid() {
        return valid;
    }

    /** Closes the transport; its listeners receive nothing more. */
    public void destroy() {
        valid = false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (description == null ? "" : description) + "]";
    }

    void checkValid() throws TibrvException {
        if (!isValid()) {
            throw new TibrvException("Transport destroyed", TibrvException.INVALID_OBJECT);
        }
    }

    private static String sendable(TibrvMsg msg) throws TibrvException {
        if (msg == null || msg.getSendSubject() == null) {
            throw new TibrvException("Message has no send subject", TibrvException.INVALID_SUBJECT);
        }
        Rvd.elements(msg.getSendSubject(), false);
        return msg.getSendSubject();
    }
}
