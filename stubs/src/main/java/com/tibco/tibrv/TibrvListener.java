// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * Listens on a subject (wildcards allowed) of a transport: each matching message goes on the queue,
 * and to the callback when the queue is dispatched.
 */
public class TibrvListener {

    private final TibrvQueue queue;
    private final TibrvMsgCallback callback;
    private final TibrvTransport transport;
    private final String subject;
    private final Object closure;
    private volatile boolean valid = true;
    private volatile int id;

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject,
            Object closure) throws TibrvException {
        if (queue == null || !queue.isValid() || callback == null || transport == null || !transport.isValid()) {
            throw new TibrvException("Invalid queue, callback or transport", TibrvException.INVALID_ARG);
        }
        Rvd.elements(subject, true);
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.closure = closure;
        id = transport.client().subscribe(this, subject, queueGroup(), transport.memberId());
    }

    public String getSubject() {
        return subject;
    }

    public TibrvTransport getTransport() {
        return transport;
    }

    /** @return the object given when the listener was made */
    public Object getClosure() {
        return closure;
    }

    /** Stops the listener; its messages still on the queue are dropped. */
    public void destroy() {
        if (valid) {
            valid = false;
            try {
                transport.client().unsubscribe(id);
            } catch (TibrvException ignore) {
                // the transport is gone, and its subscriptions with it
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + subject + "]";
    }

    boolean isValid() {
        return valid && transport.isValid();
    }

    /** The distributed queue this listener is a member of, or null. */
    String queueGroup() {
        return null;
    }

    void deliver(TibrvMsg msg) {
        if (isValid()) {
            queue.post(this, msg);
        }
    }

    void dispatch(TibrvMsg msg) {
        callback.onMsg(this, msg);
    }
}
