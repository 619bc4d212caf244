/*
 * Message passed over the bus. Routing data sits in fields: topic, reply-to topic, policy, worker
 * and the handler the message came in through. The body and named values live in a DataCapsule
 * typed Payload, with the main body under DATA. A received message that has a handler and a
 * reply-to topic can build a reply with createResponse, which respond fills and sends through
 * Bus.respond. Named values are read and written while holding the capsule's lock.
 */
package com.minozo.bus;

import com.minozo.capsule.DataCapsule;
import com.minozo.util.log.Log;

import java.util.Date;

public class BusMessage implements Cloneable {

    static final long serialVersionUID = 2L;

    public static final String PAYLOAD_TAG = "Payload";

    public static final String DATA_TAG = "DATA";

    protected String replyToTopic = null;

    protected String topic = null;

    protected BusPolicy policy = null;

    protected IBusWorker worker = null;

    /**
     * Set only through the package-private setHandler; createResponse refuses messages without
     * one.
     */
    private IBusHandler handler = null;

    /**
     * True only for messages built by createResponse; isResponse also requires a worker.
     */
    private boolean response = false;

    DataCapsule capsule = new DataCapsule();

    Object transportObject = null;

    public BusMessage() {
        super();
        capsule.setType(PAYLOAD_TAG);
    }

    /**
     * Unlike the no-argument constructor, this one does not set the capsule type to Payload.
     */
    public BusMessage(String topic) {
        setTopic(topic);
    }

    /**
     * Starts from new BusMessage() and then replaces its capsule with a clone of this message's
     * capsule. Topic strings are copied, while handler, policy, worker and transportObject are
     * shared with the original.
     */
    public final Object clone() throws CloneNotSupportedException {
        BusMessage result = new BusMessage();
        if (topic != null)
            result.topic = new String(topic);
        if (replyToTopic != null)
            result.replyToTopic = new String(replyToTopic);
        result.handler = handler;
        result.policy = policy;
        result.response = response;
        result.worker = worker;
        result.transportObject = transportObject;
        result.capsule = (DataCapsule) capsule.clone();
        return result;
    }

    public BusMessage createResponse() {
        return createResponse(this);
    }

    /**
     * The reply goes to the request's reply-to topic through the same handler, with the same
     * worker and transport object. A tibss-envelope value is copied as bytes. Any failure while
     * reading it, such as a value that is not a byte array, is ignored, and the reply is returned
     * without it.
     */
    public static BusMessage createResponse(BusMessage request) {
        if (request.getHandler() == null)
            throw new IllegalArgumentException("Can not create a response from a local message");
        if (request.getReplyToTopic() == null || request.getReplyToTopic().trim().length() == 0)
            throw new IllegalArgumentException("Can not create a response from a message with no reply-to topic");
        BusMessage response = new BusMessage();
        response.setHandler(request.getHandler());
        response.setWorker(request.getWorker());
        response.setTopic(request.getReplyToTopic());
        response.response = true;
        response.transportObject = request.transportObject;
        try {
            if (request.get("tibss-envelope") != null) {
                Log.debug("BusMessage request contains tibss-envelope");
                response.setBytes("tibss-envelope", (byte[]) request.get("tibss-envelope"));
            } else {
                Log.debug("BusMessage does not contain tibss-envelope");
            }
        } catch (Exception bme) {
        }
        return response;
    }

    /**
     * Any failure, including the IllegalArgumentException from createResponse, is rethrown as a
     * BusException carrying only its message.
     */
    public void respond(String body) throws BusException {
        try {
            BusMessage response = createResponse(this);
            response.setString(BusMessage.DATA_TAG, body);
            Bus.respond(response);
        } catch (Exception e) {
            throw new BusException(e.getMessage());
        }
    }

    public void respond(byte[] body) throws BusException {
        try {
            BusMessage response = createResponse(this);
            response.setBytes(BusMessage.DATA_TAG, body);
            Bus.respond(response);
        } catch (Exception e) {
            throw new BusException(e.getMessage());
        }
    }

    public String getReplyToTopic() {
        return replyToTopic;
    }

    public void setReplyToTopic(String replytotopic) {
        replyToTopic = replytotopic;
    }

    /**
     * Returns 0 when the capsule has no timestamp.
     */
    public long getTimestamp() {
        Date date = capsule.getTimestamp();
        if (date != null)
            return date.getTime();
        return 0;
    }

    void setTimestamp(long tstamp) {
        capsule.setTimestamp(new Date(tstamp));
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Whitespace-only topics are stored as null, so publish rejects them as empty; other topics
     * are stored untrimmed, so ' a ' stays ' a '.
     */
    public void setTopic(String topic) {
        if (topic.trim().length() > 0)
            this.topic = topic;
        else
            this.topic = null;
    }

    public IBusHandler getHandler() {
        return handler;
    }

    void setHandler(IBusHandler handler) {
        this.handler = handler;
    }

    public String getIdentifier() {
        return capsule.getIdentifier();
    }

    public void setIdentifier(String identifier) {
        capsule.setIdentifier(identifier);
    }

    public String dump() {
        StringBuffer retval = new StringBuffer();
        retval.append("Topic: '" + getTopic() + "'" + System.getProperty("line.separator"));
        retval.append("ReplyTopic: '" + getReplyToTopic() + "'" + System.getProperty("line.separator"));
        retval.append("Worker: ");
        if (worker != null)
            retval.append("Account='" + worker.getAccount() + "' hash=" + worker.hashCode());
        else
            retval.append("Not set");
        retval.append(System.getProperty("line.separator"));
        retval.append("Policy: ");
        if (policy != null)
            retval.append("'" + policy.toXML() + "'");
        else
            retval.append("Not set");
        retval.append(System.getProperty("line.separator"));
        retval.append("ADT:");
        retval.append(System.getProperty("line.separator"));
        if (capsule != null)
            retval.append(capsule.toIndentedXML());
        else
            retval.append("Not set");
        return retval.toString();
    }

    public BusPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(BusPolicy policy) {
        this.policy = policy;
    }

    public IBusWorker getWorker() {
        return worker;
    }

    public void setWorker(IBusWorker worker) {
        this.worker = worker;
    }

    public boolean isResponse() {
        // A message built by createResponse whose worker has been cleared does not count as a
        // response.
        return response && worker != null;
    }

    /**
     * Falls back to Bus.bus as the worker before handing the message to Bus.publish.
     */
    public void publish() throws BusException {
        if (worker == null) {
            worker = Bus.bus;
        }
        Bus.publish(this);
    }

    public DataCapsule getCapsule() {
        return capsule;
    }

    public void setCapsule(DataCapsule cap) {
        // Stores the result of cap.clone() rather than cap itself.
        capsule = (DataCapsule) cap.clone();
    }

    public void writeUTF(String value) throws BusMessageException {
        set(value);
    }

    public void writeBytes(byte[] value) throws BusMessageException {
        setBytes(DATA_TAG, value);
    }

    public String getBodyAsString() throws BusMessageException {
        return getString(DATA_TAG);
    }

    public void set(String data) throws BusMessageException {
        set(DATA_TAG, data);
    }

    public void set(byte[] data) throws BusMessageException {
        set(DATA_TAG, data);
    }

    public Object get() {
        return capsule.getAttributeValue(DATA_TAG);
    }

    public void set(String name, Object data) throws BusMessageException {
        synchronized (capsule) {
            try {
                capsule.setAttribute(name, data);
            } catch (Exception ex) {
                throw new BusMessageException(ex.getMessage());
            }
        }
    }

    public Object get(String name) {
        Object value = null;
        synchronized (capsule) {
            value = capsule.getAttributeValue(name);
        }
        return value;
    }

    /**
     * Throws ClassCastException when the stored value is not a byte array.
     */
    public byte[] getBytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    public void setString(String name, String value) throws BusMessageException {
        set(name, value);
    }

    public String getString() {
        synchronized (capsule) {
            return capsule.getString(DATA_TAG);
        }
    }

    public String getString(String name) {
        synchronized (capsule) {
            return capsule.getString(name);
        }
    }

    public String getString(String name, String defaultValue) {
        synchronized (capsule) {
            return capsule.getString(name, defaultValue);
        }
    }

    public void setBytes(String name, byte[] value) throws BusMessageException {
        set(name, value);
    }

    public void setBytes(byte[] value) throws BusMessageException {
        set(DATA_TAG, value);
    }

    public Object getTransportObject() {
        return transportObject;
    }

    /**
     * Returns an absolute time, now plus the policy timeout; with now at 1,000,000 and a timeout
     * of 30,000 this gives 1,030,000. Without a policy, it first installs a clone of the default
     * policy renamed Expiry, so this getter changes the message.
     */
    public long getExpiration() {
        if (policy == null) {
            policy = (BusPolicy) Bus.DEFAULT_POLICY.clone();
            policy.configuration.setName("Expiry");
        }
        return System.currentTimeMillis() + policy.getTimeout();
    }

    /**
     * Example: 5000 gives a 5000 ms timeout, while a value of now + 60000 exceeds the one-week
     * threshold and also gives 60000. The difference is cast to int.
     */
    public void setExpiration(long timeout) {
        if (policy == null) {
            policy = new BusPolicy();
            policy.configuration.setName("Expiry");
        } else {
            // setTimeout below is applied to the object returned by clone, not to the policy this
            // message held before.
            policy = (BusPolicy) policy.clone();
        }
        // values above one week are taken as an absolute time in millis, smaller ones as a relative timeout
        if (timeout > 604800000L)
            policy.setTimeout((int) (timeout - System.currentTimeMillis()));
        else
            policy.setTimeout((int) timeout);
    }

}
