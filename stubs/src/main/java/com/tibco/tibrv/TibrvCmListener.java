// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * A listener on a certified transport. Certified messages are confirmed after the callback returns,
 * or by {@link #confirmMsg(TibrvMsg)} after {@link #setExplicitConfirm()}. On a distributed-queue
 * transport the listener is a member of that queue: each message goes to one member only.
 */
public class TibrvCmListener extends TibrvListener {

    private volatile boolean explicitConfirm;

    public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport, String subject,
            Object closure) throws TibrvException {
        super(queue, callback, transport, subject, closure);
    }

    /** From now on messages are confirmed only by {@link #confirmMsg(TibrvMsg)}. */
    public void setExplicitConfirm() {
        explicitConfirm = true;
    }

    public boolean isExplicitConfirm() {
        return explicitConfirm;
    }

    /**
     * Records the certified message as processed, in the transport's ledger when it has one. A
     * plain message (sequence 0) has nothing to confirm.
     */
    public void confirmMsg(TibrvMsg msg) throws TibrvException {
        if (msg == null || !isValid()) {
            throw new TibrvException("No message, or listener destroyed", TibrvException.INVALID_ARG);
        }
        ((TibrvCmTransport) getTransport()).confirmed(msg.getSendSubject(), msg.sequence);
    }

    /** Stops the listener; with cancelAgreements the ledger forgets what it confirmed on the subject. */
    public void destroy(boolean cancelAgreements) {
        destroy();
        if (cancelAgreements) {
            ((TibrvCmTransport) getTransport()).cancel(getSubject());
        }
    }

    @Override
    String queueGroup() {
        return ((TibrvCmTransport) getTransport()).queueName();
    }

    @Override
    void dispatch(TibrvMsg msg) {
        super.dispatch(msg);
        if (!explicitConfirm && msg.sequence > 0 && isValid()) {
            ((TibrvCmTransport) getTransport()).confirmed(msg.getSendSubject(), msg.sequence);
        }
    }
}
