package com.minozo.bus;

/**
 * Receives messages and rejections from a bus handler and supplies the account and credential used
 * to log in.
 */
public interface IBusWorker {

    /**
     * return the account to be used in login to bus
     */

    String getAccount();

    /**
     * return the credential string, presumably encrypted, to be used in 
     * login to bus
     */
    String getCredential();

/**
     * Propagate message rejection by bus handler to worker. Do not throw
     * an exception - return instead. This allows the bus worker to deal with
     * the rejection in a timely manner. This causes the worker to reject
     * the message when returning from the receive() call.
     */
    void reject(BusMessage message, int reason) ;

    /**
     * receive a bus message
     */
    void receive(BusMessage message);

}//IBusWorker
