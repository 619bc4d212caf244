package com.minozo.bus;

/**
 * Contract a bus transport offers its workers: a lifecycle of initialize, suspend, resume, restart
 * and shutdown; one-way publish; topic subscriptions that deliver to an IBusWorker; and request
 * and reply through a temporary inbox topic. Unsubscribe takes the topic together with the worker
 * that subscribed, so both must be given to remove a subscription. isReusable tells callers
 * whether a handler may be restarted rather than replaced.
 */
public interface IBusHandler {
     /** 
     * get the Bus Worker associated with this Bus Handler
     */
    IBusWorker getBusWorker();

    /** 
     * set the Bus Worker associated with this Bus Handler
     */
    void setBusWorker(IBusWorker worker);
    
    /** 
     * set the Bus Topic associated with this Bus Handler
     */
    void setBusTopic( BusTopic topic );

    /** 
     * get the Bus Topic associated with this Bus Handler
     */
    BusTopic getBusTopic();

    /**
     * initialize this BusHandler (i.e., create transports, connect to bus, etc.)
     *
     * @throws BusException
     *      thrown if unable to initialize this BusHandler
     */
    void initialize() throws BusException;
    
    /**
     * Get the initialized state of this Bus Handler
     *
     */
    boolean isInitialized();

    /**
     * publish a message
     *
     * @param message
     *        the message to send
     * @throws BusException
     *        thrown if unable to send message
     */
    void publish(BusMessage message) throws BusException;
    

    /**
     * subscribe to a message topic
     *
     * @param topic
     *        the topic of message to for which to subscribe
     * @param worker
     *        the worker to call when the specified message is received
     * @throws BusException
     *        thrown if unable to subscribe
     */
    void subscribe(String topic, IBusWorker worker, BusPolicy policy)
        throws BusException;

    /**
     * remove an existing subscription
     *
     * @param topic
     *        the topic of the subscription to remove
     * @param worker
     *        the worker registered for the subscription
     * @throws BusException
     *        thrown if unable to unsubscribe
     */
    void unsubscribe(String topic, IBusWorker worker, BusPolicy policy) 
        throws BusException;

    /**
     * suspend operation
     */
    void suspend();

    /**
     * send acknowledgement of specified broadcast message
     */
    void sendAcknowledgement(BusMessage broadcastMessage) throws BusException;

    /**
     * resume operation 
     */
    void resume();

    /**
     * restart operation 
     */
    void restart();

    /**
     * shut down operation
     */
    void shutdown();

    /**
     * Returns false if this Bus Handler cannot be restarted. Indicative of
     * an unrecoverable condition.
     */
    boolean isReusable();

    /**
     * Deliver a request and wait for a response.
     * @param reqmsg: request data.
     * @return response data.
     */
    BusMessage request(BusMessage reqmsg) throws BusException;

    /**
     * Generate a temporary topic. Register this worker in the temporary
     * topic and return the topic name. The subscription can be revoked
     * with unsubscribe.
     * @param worker: register this worker for messages.
     * @return generated topic name.
     */
    String createInbox( IBusWorker worker );

}//IBusHandler
