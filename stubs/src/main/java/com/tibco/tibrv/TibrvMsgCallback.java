// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * Receives the messages of a listener, on the thread that dispatches the listener's queue.
 */
public interface TibrvMsgCallback {

    void onMsg(TibrvListener listener, TibrvMsg msg);
}
