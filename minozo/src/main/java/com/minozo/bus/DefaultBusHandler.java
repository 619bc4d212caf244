/*
 * Implements an in-process loop-back bus: publish turns a BusMessage into an Event and sends it on
 * an EventChannel, and onEvent turns incoming Events back into BusMessages and hands them to every
 * subscribed worker whose SegmentFilter matches the topic. Subscriptions live in a copy-on-write
 * list, and the channel joins or leaves a subject as the first subscriber arrives or the last one
 * goes. Request/reply works on top of this. The handler subscribes itself to a fresh inbox topic,
 * records the inbox in a watch list, publishes, and then blocks until receive stores the reply or
 * the deadline passes. Publishing, subscribing and requesting each initialize the handler lazily.
 */
package com.minozo.bus;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.DataCapsule;
import com.minozo.event.Event;
import com.minozo.event.EventChannel;
import com.minozo.event.EventField;
import com.minozo.event.EventSink;
import com.minozo.util.GUID;
import com.minozo.util.SegmentFilter;
import com.minozo.util.StringUtil;
import com.minozo.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** Bus handler for testing */

public class DefaultBusHandler
implements IBusHandler, EventSink, IBusWorker
{
    /**
     * Only stored and returned by the accessors; message delivery goes through the subscription
     * entries instead.
     */
    private IBusWorker defaultWorker = null;
    protected BusTopic busTopic = null;
    /**
     * Set by initialize and cleared by shutdown. Because publish, subscribe and request call
     * initialize whenever this is false, a handler that was shut down initializes again on its
     * next use.
     */
    protected boolean initialized = false;

    public IBusWorker getBusWorker(){
        return defaultWorker;
    }

    public void setBusWorker(IBusWorker worker){
        defaultWorker = worker;
    }

    public BusTopic getBusTopic(){
        return busTopic;
    }

    public void setBusTopic(BusTopic topic){
        this.busTopic = topic;
    }

    /**
     * Only logs a warning and sets the flag, so repeated calls are harmless.
     */
    public void initialize() throws BusException {
        Log.warn("Loop-back Bus Handler initialized - FOR DEVELOPMENT " +
                 "AND TESTING ONLY!");
        initialized = true;
    }

    public boolean isInitialized(){
        return initialized;
    }

    public void sendAcknowledgement( BusMessage message ) throws BusException {
        Log.info("Attempting to send back acknowledgement - currently only "
                + "defined for TibrvBusHandler");
    }

    public void publish(BusMessage message) throws BusException {
        if (!initialized) initialize();
        Event evnt = messageToEvent(message);
        if (evnt != null) eventChannel.send(evnt);
    }

    /**
     * Each call appends a new entry, so subscribing the same worker to the same subject twice
     * delivers each message to it twice. An IllegalArgumentException from building the filter or
     * joining the channel is reported as an illegal subject, and any other runtime failure as a
     * storage error.
     */
    public void subscribe(String subject, IBusWorker worker, BusPolicy policy)
    throws BusException {
        if (!initialized) initialize();
        if (subject == null) throw new BusException("No subject specified in subscription");
        if (worker == null) throw new BusException("No worker specified in subscription");
        try {
            subscriptions.add(new SubscriptionEntry(new SegmentFilter(subject), worker, policy));
            eventChannel.join(subject);
        }catch(IllegalArgumentException e) {
            throw new BusException("Illegal subject");
        }catch(RuntimeException e){
            throw new BusException("logic error: could not store subscription");
        }
    }

    /**
     * Entries are matched by comparing the subject to their filter's toString() and their worker
     * with equals. Every matching pair is removed. A null worker removes nothing, because
     * subscribe never stores a null worker.
     */
    public void unsubscribe(String subject, IBusWorker worker, BusPolicy policy)
    throws BusException
    {
        if (subject == null){ return; }
        for (int i=0; i<subscriptions.size(); i++){
            if (((SubscriptionEntry)subscriptions.get(i)).subject.toString().equals(subject)){
                if (((SubscriptionEntry)subscriptions.get(i)).worker.equals(worker)){
                    // The post-decrement re-examines index i, which now holds the entry that
                    // followed the removed one.
                    subscriptions.remove(i--);
                }
            }
        }
        // check if there are any other references to the subscription...
        for (int i=0; i<subscriptions.size(); i++){
            if (((SubscriptionEntry)subscriptions.get(i)).subject.toString().equals(subject)){
                return;
            }
        }
        // no more remaining
        eventChannel.leave(subject);
    }

    public void suspend(){
        Log.warn("DefaultBusHandler: suspend not implemented");
    }

    public void resume(){
        Log.warn("DefaultBusHandler: resume not implemented");
    }

    public void restart(){
        Log.warn("DefaultBusHandler: restart not implemented");
    }

    /**
     * Only clears the flag; subscriptions and watches remain in place.
     */
    public void shutdown(){
        initialized = false;
    }

    public boolean isReusable(){
        return true;
    }

    public String getAccount(){
        return null;
    }

    public String getCredential(){
        return null;
    }

    /**
     * A timeout below one second is raised to it, so a policy timeout of 250 ms gives a deadline
     * of now plus 1000 ms. The method returns null on a send failure, a timeout or a wait
     * exception.
     */
    public BusMessage request( BusMessage message ) throws BusException {
        if ( message == null ) throw new BusException("Request message was null");
        BusMessage retval = null;

        // make sure we have a policy
        if ( message.getPolicy() == null )
            message.policy = Bus.DEFAULT_POLICY;

        long rqto = message.policy.getTimeout();
        if ( rqto < 1000 ) rqto = 1000;

        if ( !initialized ) initialize();
        // The inbox is subscribed to this handler and watched before publishing, because receive
        // keeps a reply only for a topic already in the watch list, and a fast reply would
        // otherwise be dropped.
        String inbox = createInbox(this);
        message.setReplyToTopic(inbox);
        watchFor(inbox);

        try{
            publish(message);
        } catch ( Exception ex ) {
            Log.warn("Problems sending request: '"+ex.getMessage()+"'");
            removeWatch(inbox);
            unsubscribe(inbox, this, message.policy);
            return null;
        }

        try{
            // wait for timeout
            retval = waitFor(inbox, rqto + System.currentTimeMillis());
        } catch ( Exception ex ) {
            Log.warn("Exception waiting for a response via inbox '" + inbox + "'");
            // An interrupt is kept for the caller.
            if ( ex instanceof InterruptedException ) Thread.currentThread().interrupt();
        }finally{
            // The finally block undoes the watch and the inbox subscription on every path,
            // including timeout.
            removeWatch(inbox);
            unsubscribe(inbox, this, message.policy);
        }

        return retval;
    }

    public synchronized void reject(BusMessage message, int error){
    }

    /**
     * Stores a message only if its topic is being watched; messages for other topics are ignored.
     * A later message for the same inbox overwrites an earlier one. The notifyAll call wakes any
     * thread blocked in waitFor.
     */
    public synchronized void receive(BusMessage message) {
        synchronized ( watchlist ) {
            if ( watchlist.containsKey(message.getTopic()) ) {
                watchlist.put(message.getTopic(), message);
                watchlist.notifyAll();
            }
        }
    }

    public void watchFor(String crid) {
        synchronized (watchlist) {
            watchlist.put(crid, null);
        }
    }

    /**
     * A null entry means no reply yet, and an unwatched id looks the same because HashMap.get
     * returns null. The loop re-checks after every wakeup, which covers spurious wakeups and
     * replies meant for other inboxes.
     */
    public BusMessage waitFor(String id, long expiration)
    throws InterruptedException {
        while(System.currentTimeMillis() < expiration){
            synchronized ( watchlist ) {
                Object o = watchlist.get(id);
                if ( o == null ) {
                    long timeout = expiration - System.currentTimeMillis();
                    // The guard is needed because wait(0) would block with no time limit.
                    if ( timeout > 0 ) watchlist.wait(timeout);
                } else {
                    if ( o instanceof BusMessage ) {
                        return (BusMessage)o;
                    } else {
                        // The watch list is a raw map, so any value that is not a BusMessage is
                        // treated as corrupt and yields null.
                        Log.fatal("Found an '"+o.getClass().getName()+
                        "' object in the watch list");
                        return null;
                    }
                }
            }
        }

        // A final check after the deadline catches a reply that arrived just as time ran out.
        synchronized ( watchlist ) {
            Object o = watchlist.get(id);
            if ( o != null) {
                if ( o instanceof BusMessage ) {
                    return (BusMessage)o;
                } else {
                    Log.fatal("Found an '"+o.getClass().getName()+
                    "' object in the watch list");
                }
            }
        }
        return null;
    }

    public void removeWatch(String crid) {
        synchronized (watchlist) {
            watchlist.remove(crid);
        }
    }

    /**
     * A subscription failure is only logged, and the inbox name is returned either way.
     */
    public String createInbox( IBusWorker worker ){
        String inbox = "INBOX." + (new GUID()).toString();
        try {
            subscribe( inbox, worker, null );
        } catch ( BusException ignore ) {
            Log.error(ignore);
        }
        return inbox;
    }

    /**
     * Each message is stamped with the current time and this handler before delivery. Every entry
     * whose filter matches the topic's segments receives it, and this includes the handler itself
     * for inbox topics, which feeds receive.
     */
    public void onEvent(Event event)
    {
        BusMessage message = eventToMessage(event);
        message.setTimestamp(System.currentTimeMillis());
        message.setHandler(this);
        SegmentFilter filter = new SegmentFilter(message.getTopic());
        // Walks a snapshot, so subscriptions made or dropped meanwhile on other threads neither
        // break the walk nor make it skip an entry.
        Object[] entries = subscriptions.toArray();
        for (int i=0; i<entries.length; i++){
            if (
                ((SubscriptionEntry)entries[i]).subject.matches(
                    filter.getSegments())
            ){
                ((SubscriptionEntry)entries[i]).worker.receive(message);
            }
        }
    }

    /****************************************************************************
     * INNER CLASSES
     ****************************************************************************/

    private class SubscriptionEntry
    {
        SegmentFilter subject;
        IBusWorker worker;
        BusPolicy policy;

        SubscriptionEntry(SegmentFilter sub, IBusWorker wkr, BusPolicy plc){
            this.subject = sub;
            this.worker = wkr;
            this.policy = plc;
        }
    }

    /****************************************************************************
     * PRIVATE MEMBERS
     ****************************************************************************/

    private final CopyOnWriteArrayList subscriptions = new CopyOnWriteArrayList();
    /**
     * Obtained once in the constructor; publish sends on it, and subscribe and unsubscribe join
     * and leave it.
     */
    private EventChannel eventChannel = null;

    /**
     * These event field names carry routing data, and eventToCapsule skips them so they never
     * become capsule attributes.
     */
    private static final String GROUP  = "GRP";
    private static final String REPLY  = "RPY";
    private static final String SOURCE = "SRC";
    private static final String TARGET = "TGT";

    /**
     * Maps an inbox topic to its reply, or to null while the reply is pending. All access
     * synchronizes on this map, which is also the monitor for wait and notifyAll.
     */
    private final HashMap watchlist = new HashMap();

    /****************************************************************************
     * CONSTRUCTORS
     ****************************************************************************/

    public DefaultBusHandler(){
        // Registers this handler with Bus.getChannel when the handler is constructed.
        this.eventChannel = Bus.getChannel(this);
    }

    /**
     * The capsule's content becomes the event fields. The topic and reply topic are copied into
     * the group and reply group only when they are non-null.
     */
    private Event messageToEvent(BusMessage msg)
    {
        Event evnt = capsuleToEvent(msg.getCapsule());

        if (msg.getTopic() != null)
            evnt.setGroup(msg.getTopic());

        if (msg.getReplyToTopic() != null)
            evnt.setReplyGroup(msg.getReplyToTopic());

        return evnt;
    }

    /**
     * Performs the reverse mapping: the group becomes the topic, the reply group the reply topic,
     * and the event's id string the identifier.
     */
    private BusMessage eventToMessage(Event evnt){
        BusMessage msg = new BusMessage(evnt.getGroup());
        msg.setReplyToTopic(evnt.getReplyGroup());
        msg.setIdentifier(evnt.getIdString());
        msg.setCapsule(eventToCapsule(evnt));
        return msg;
    }

    /**
     * A null capsule yields an empty Event. Attributes become fields by name, and children are
     * converted recursively, added under their name when they have one and without a name
     * otherwise. A failure on one item is printed and skipped, so the rest are still converted.
     */
    static Event capsuleToEvent(DataCapsule capsule) {
        Event retval = new Event();
        if(capsule != null){
            // add the properties
            Iterator it = capsule.getAttributeIterator();
            while (it.hasNext()) {
                try {
                    Attribute pattr = (Attribute)it.next();
                    retval.add(pattr.getName(), pattr.getValue());
                }catch(Throwable ignore){
                    ignore.printStackTrace();
                }
            }
            // add any children
            Iterator pi = capsule.getChildIterator();
            while (pi.hasNext()) {
                DataCapsule child = (DataCapsule)pi.next();
                try{
                    if(child.getName() != null)
                        retval.add(child.getName(), capsuleToEvent(child));
                    else
                        retval.add(capsuleToEvent(child));
                }catch(Throwable ignore){
                    ignore.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * A null event yields a null capsule. Routing fields and null-valued fields are dropped, and
     * the remaining fields become attributes.
     */
    static DataCapsule eventToCapsule(Event event){
        DataCapsule retval = null;
        if(event != null) {
            retval = new DataCapsule();
            retval.setType(StringUtil.getLocalJavaName(Event.class.getName()));
            for (int i=0; i<event.getFieldCount(); i++){
                EventField field = event.getField(i);
                if (field == null ) continue;
                try{
                    // type 1 marks a nested event
                    if(field.getType() == 1){
                        // The nested event is converted recursively and added as a child capsule.
                        retval.add( eventToCapsule((Event)field.getObjectValue()) );
                    }else if(
                        GROUP.equals(field.getName()) ||
                        REPLY.equals(field.getName()) ||
                        SOURCE.equals(field.getName()) ||
                        TARGET.equals(field.getName()) ||
                        field.getObjectValue() == null
                    ) {
                        continue;
                    } else {
                        retval.putAttribute(field.getName(), field.getObjectValue());
                    }
                }catch (Exception e){
                    // A failing field is printed and skipped, and the following fields are still
                    // converted.
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }
}
