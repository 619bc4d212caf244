/*
 * Carries bus traffic over Rendezvous. Publish and request turn a BusMessage's capsule into a
 * TibrvMsg and send it on a transport that the message carries or that RvTransportManager
 * supplies. Subscribe gives each subject one queue and one listener, adds the queue to this
 * handler's queue group, and records which RvWorker holds the listener. The dispatcher thread runs
 * run(), which dispatches that group into onMsg. onMsg hands each message to a waiting requester
 * through the watch list, to the first RvWorker holding a certified listener, or to every worker.
 * The listener map, the saved certified messages, the RvWorker array and the advisory queue group
 * are static and shared by every instance.
 */
package com.minozo.bus;

import com.minozo.argos.Argos;
import com.minozo.argos.Counter;
import com.minozo.capsule.DataCapsule;
import com.minozo.util.ArrayUtil;
import com.minozo.util.GUID;
import com.minozo.util.SegmentFilter;
import com.minozo.util.Version;
import com.minozo.util.log.Log;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvQueueGroup;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * An IBusHandler implementation that uses TIBCO Rendezvous as
 * the underlying transport mechanism.
 * <P/>
 * RV's own dispatching supplies RV's listeners with notifications of
 * received messages.  Collections of workers, subscriptions and listeners
 * are used to determine which RvWorker(s) receive a message.
 */

public class TibrvBusHandler implements IBusHandler, TibrvMsgCallback, Runnable {

  /**
   * Also used as a lock and wait object through synchronized(CLASS_TAG). String literals are
   * interned, so every instance locks the same monitor for initialize(), isInitialized(), instance
   * numbering and counter scrubbing.
   */
  public static final String CLASS_TAG = "TibrvBusHandler";

  /**
   * Set true at the top of each pass of run(). startDispatcherThread() polls it to learn that the
   * new thread has got past initialize().
   */
  protected volatile boolean dispatching = false;
  /**
   * Static counter that numbers dispatcher threads. It is only read and bumped inside
   * getNextInstanceCount() under the CLASS_TAG lock.
   */
  private static int instanceCount = 0;
  /**
   * Created by initialize(), dispatched by run() and destroyed by terminate(). subscribe() and
   * createInbox() add their queues to it, so they must not run before initialize() has succeeded.
   */
  private TibrvQueueGroup qGroup = null;
  /**
   * Volatile so that publish(), request() and createInbox() can test it without the lock before
   * calling initialize(). initialize() checks it again under the lock.
   */
  protected volatile boolean initialized = false;
  protected BusTopic busTopic = null;

  public final static  String LOG_CATEGORY = "TIBCO";

  /**
   * Log code for the TIBCO category. Each Log.append is guarded by Log.isLogging(TIBCO_EVENTS), so
   * trace strings are only built when the category is enabled.
   */
  static final long TIBCO_EVENTS = Log.getCode(LOG_CATEGORY);
  /**
   * Static map from subscribed subject to its listener, shared by all instances. Each subject
   * holds one entry, and each listener has the instance that made it as its closure.
   */
  private static HashMap  listeners = new HashMap();
  /**
   * Static map from a certified sequence number string (such as "42") to the received TibrvMsg.
   * onMsg() fills it for explicit-confirm listeners, and sendAcknowledgement() removes the entry
   * when it confirms.
   */
  private static HashMap  messageMap = new HashMap();

  private static final int DEFAULT_IDLEWAIT = 2;
  private static final int DEFAULT_TIMEOUT

    = 250;

  /**
   * 750,000. It is compared with the length of the payload's toString(), so it counts characters,
   * not wire bytes. Reaching it only logs a warning; the message is still sent or delivered.
   */
  private static final int MESSAGE_SIZE_LIMIT 
    = 750 * 1000;

  private static final String fieldName           = "DATA";
  private static final String CORRELATION_ID_FIELD = "CRID";
  private static final String VERSION_FIELD        = "VERSION";
  private static final String REPLY_TO_FIELD       = "RTSUB";
  private static final String EXPIRATION_FIELD     = "EXPIRY";
  private static final String MESSAGE_ID_FIELD     = "MSGID";
  private static final String PRIORITY_FIELD       = "PRTY";
  private static final String TIMESTAMP_FIELD      = "TMSTMP";
  private static final String BYTES  = "bytes";
  private static final String STRING = "string";

  /**
   * Policy key read by subscribeToAdvisories(). Its value is a comma-separated list of advisory
   * classes, for example "WARN, ERROR".
   */
  private static final String RV_ADVISORY_CLASS_TAG = "AdvisoryClass";
  /**
   * Policy key read as a boolean by request(). When true, the request listens on its own REPLY
   * subject instead of calling the transport's sendRequest().
   */
  private static final String INBOX_OVERRIDE_TAG = "OverrideInbox";

  /**
   * Loaded from the "disableArgos" configuration entry in the constructor. When true, no OAM
   * transport is started implicitly.
   */
  private boolean _noArgosFlag = false;
  private boolean tempArgos = false;
  /**
   * These three flags are only ever set to true, by setAdvLogLevel(). Once a class is enabled on
   * an instance, later subscribeToAdvisories() calls on that instance also listen for it.
   */
  private boolean logWarnAdv = false;
  private boolean logInfoAdv = false;
  private boolean logErrorAdv = false;

  /**
   * Parameter configuration for the certificate store URI.
   * 
   * @see #CERT_TAG
   */
  public static final String CERT_URI_TAG = "CertURI";

  /**
   * Parameter configuration for the certificate itself.
   * 
   * @see #CERT_URI_TAG
   */
  public static final String CERT_TAG = "Cert";

  /**
   * publish() treats a topic as inbox-bound when it starts with this prefix or PRIVATE, or
   * contains "REPLY". Send counters fold all topics with this prefix or PRIVATE into one
   * ".S.INBOX" counter per account.
   */
  static final String  INBOX_NAME = "_INBOX";
  static final String PRIVATE_NAME = "PRIVATE";
  static final String COUNTER_PREFIX = "Bus.";

  /**
   * Static and shared by all handler instances. getRvWorker() and removeWorker() replace the whole
   * array when they add or drop an entry.
   */
  static RvWorker[] workers = new RvWorker[0];

  /**
   * Set by run(). startDispatcherThread() starts a new thread only while this is still null.
   */
  protected Thread current_thread = null;
  /**
   * Ends the run() loop. request() and waitFor() also stop waiting for a reply once it is set.
   */
  protected volatile boolean shutdown;
  protected volatile long started_time = 0;

  /**
   * While non-null, publish(), subscribe() and request() throw a BusException that carries this
   * text.
   */
  static String disabledMessage = null;

  public static final Version VERSION = new Version(2, 1, 1, 0);

  /**
   * Set to "Bus.<dispatcher thread name>.MsgRcvd" when a non-inbox subscription starts a
   * dispatcher. onMsg() increments it. It is static, so the tag set last counts for all instances.
   */
  private static String DISPATCH_COUNTER_TAG  = null;
  /**
   * Static switch for per-account, per-subject counters. The constructor loads it from Bus, and
   * scrubCounters() may turn it off.
   */
  private static boolean trackingSubjects     = true;
  /**
   * Once Argos holds more than this many counters, publish() runs scrubCounters() after each
   * non-inbox subject counter it increments.
   */
  static int COUNTER_CHECK_LIMIT              = 150;

  private static final String ADVISORY_SUBJECT = "_RV.*.SYSTEM.>";
  /**
   * Holds the first queue group that any instance creates. Advisory listener queues are added
   * here, so the dispatcher of that first instance serves them.
   */
  private static TibrvQueueGroup staticQueueGroup = null;
  /**
   * Overwritten by each request() call. If the policy read throws, the value from the previous
   * request on this instance stays.
   */
  private boolean inboxOverride = false;

  /**
   * Maps a reply subject to null while a requester is waiting, or to the BusMessage once it
   * arrives. Its own monitor guards it. onMsg() stores replies and calls notifyAll(); waitFor()
   * and startListenerOnReplyToTopic() collect them.
   */
  private final HashMap watchlist = new HashMap();

  /**
   * Create a BusHandler that uses TibrvListeners to deliver messages to an
   * RvWorker.  If Rendezvous is the default handler and no OAM transport
   * exists yet, an ArgosRvTransport is started implicitly.
   */
  public TibrvBusHandler() {
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY,
                 "Created new TibrvBusHandler " + this);
    }

    try {
      // If the configuration read throws, the flag stays false, so Argos handling stays enabled.
      _noArgosFlag = Bus.getConfiguration().getBoolean("disableArgos");

      Log.debug("TibrvBusHandler() - _noArgosFlag = " + _noArgosFlag);
    } catch (Exception e) {
      Log.error("TibrvBusHandler() - Exception reading useArgos flag 1");
    }

    // An OAM transport is only started implicitly when Argos is enabled and Bus has none yet.
    if (!_noArgosFlag && Bus.oamTransport == null) {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "No OAM Transport was detected");
      }
      BusTopic defaultTopic = Bus.getTopic("DEFAULT");
      if (defaultTopic != null) {
        // rv is being used as the default
        if (getClass().getName().equalsIgnoreCase(
            defaultTopic.getHandler())) {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY,
                "Rendezvous being used as the default, loading ArgosRvTransport");
          }
          // Builds an OamTransport configuration with one Service attribute per service URI of the
          // DEFAULT topic that ArgosRvTransport can map to a transport URI. URIs that map to null
          // are skipped.
          DataCapsule cfg = new DataCapsule();
          cfg.setType("OamTransport");
          URI svcs[] = defaultTopic.getService();
          for (int x = 0; x < svcs.length; x++) {
            URI uri = svcs[x];
            if (uri != null) {
              URI transportUri = ArgosRvTransport.calculateTransportUri(uri);
              if (transportUri != null) {
                try {
                  cfg.addToAttribute("Service", transportUri);
                } catch (Exception e) {
                  Log.warn("Problems trying to guess default Argos Transport URI as '"
                      + uri.getPath() + "' - " + e.getMessage());
                }
              }
            }
          }
          ArgosRvTransport argosTransport = new ArgosRvTransport();
          argosTransport.configure(cfg);
          // A thread is started only when the newly configured transport has become
          // Bus.oamTransport. Otherwise the constructor returns here, which also skips loading the
          // subject-tracking flag below.
          if (argosTransport != Bus.oamTransport) {
            return;
          }
          Thread argosThread = new Thread(argosTransport);
          argosThread.setName("OamTransport");
          // A daemon thread, so the OAM transport does not keep the JVM running. The yield gives
          // it a chance to start before isAlive() is logged.
          argosThread.setDaemon(true);
          argosThread.start();
          Thread.yield();
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY,
                "Implicitly started OAM Transport in " + argosThread
                    + " alive: " + argosThread.isAlive());
          }
        } else {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Not default: " + getClass().getName()
                + " != " + defaultTopic.getHandler());
          }
        }
      } else {
        Log.warn("BusConnector did not contain a default topic.");
      }
    }

    try {
      // Any failure while reading the setting leaves subject tracking on.
      trackingSubjects = Bus.isTrackingSubjects();
    } catch (Throwable t) {
      trackingSubjects = true;
    }
  }

  /**
   * Enable logging of one RV advisory class (WARN, INFO or ERROR)
   */
  private void setAdvLogLevel(String level) {
    // The comparison ignores case. Each known level sets its own flag, so a list such as
    // "warn,ERROR" enables two classes.
    if (level.equalsIgnoreCase("WARN")) {
      logWarnAdv = true;
    } else if (level.equalsIgnoreCase("INFO")) {
      logInfoAdv = true;
    } else if (level.equalsIgnoreCase("ERROR")) {
      logErrorAdv = true;
    } else {
      Log.warn("User attempted to set unknown RV advisory level - " + level);
    }
  }

    /**
     * Not used by the Rendezvous dispatcher
     * 
     * @return null
     */
  public IBusWorker getBusWorker() {
    return null;
  }

  /**
   * Nothing is accomplished by calling this method.
   *
   * @param worker no effect
   */
  public void setBusWorker(IBusWorker worker) {
  }

  /**
   * The topic configuration that this Transport should use.  The topic is
   * also registered with the RvTransportManager.
   *
   * @param topic the BusTopic to use in publish and subscribe operations
   */
  public void setBusTopic(BusTopic topic) {
    // The topic is registered with RvTransportManager before it is stored, so the manager knows it
    // before it is used here.
    RvTransportManager.putTopic(topic);
    this.busTopic = topic;
  }

  /**
   * Return the "default" topic in use by the Transport.
   *
   * @return the BusTopic used by the Transport in basic operations.
   */
  public BusTopic getBusTopic() {
    return busTopic;
  }

  /**
   * Indicate if this BusHandler has been initialized and is ready for use.
   *
   * @return true if this instance is ready for use, false otherwise
   */
  public boolean isInitialized() {
    // Reads under the same CLASS_TAG lock that initialize() holds while it sets the flag.
    synchronized (CLASS_TAG) {
      return initialized;
    }
  }

  /**
   * Publish a message to the Bus.  The BusPolicy property of this message is
   * honored as much as is possible.
   *
   * @param message the message to send; cannot be null.
   *
   * @throws BusException if there are problems sending the message
   */
  public void publish(BusMessage message) throws BusException {

    // Checked in this order: disabled handler, null message, null topic, worker account,
    // wildcards. Each check throws before anything is sent.
    if (disabledMessage != null) {
      throw new BusException(disabledMessage);
    }
    if (message == null) {
      throw new BusException("Message was null");
    }
    if (message.getTopic() == null) {
      throw new BusException("BusMessage contained a null topic");
    }

    // A null worker passes. A worker without an account is refused, and any other worker's account
    // is registered with Argos.
    validateBusWorker(message.getWorker());

    if ((message.getTopic().indexOf("*") != -1) || (message.getTopic().indexOf(">") != -1)) {
      throw new BusException(message.getTopic() + " invalid subject; wildcards not allowed on publish operations");
    }

    // Lazy setup, so publish works even if no subscription has started the dispatcher.
    if (!initialized) {
      initialize();
    }

    boolean MessageIsTargetedForInbox = ((message.getTopic().startsWith(INBOX_NAME))
        || (message.getTopic().startsWith(PRIVATE_NAME))
        || (message.getTopic().indexOf("REPLY") != -1));
    TibrvTransport transport = null;

    // Both of the first two branches use a TibrvTransport that the message carries. A message
    // built by onMsg carries its listener's transport, so publishing on it goes out on the
    // transport it arrived on. The inbox test only matters when the message carries none.
    if (MessageIsTargetedForInbox && message.transportObject != null
        && message.transportObject instanceof TibrvTransport) {
      transport = (TibrvTransport)message.transportObject;
    } else if (message.transportObject != null
        && message.transportObject instanceof TibrvTransport) {
      transport = (TibrvTransport)message.transportObject;
    } else {
      transport = RvTransportManager.retrieveTransport(message.getTopic(), message
          .getPolicy(), message.getWorker(), false);
    }

    // Fallback for an inbox-bound topic the manager could not map. More or fewer than one known
    // subject throws. With exactly one subject that has exactly one transport, that subject's last
    // transport is used. Otherwise transport stays null, and the send step below fails into its
    // catch.
    if ((transport == null) && (MessageIsTargetedForInbox)) {
      if (RvTransportManager.subjectMap.size() != 1) {
        throw new BusException("Can not determine the transport for '"
            + message.getTopic() + "'");
      }
      if (RvTransportManager.lastSubject.transportMap.size() == 1) {
        transport = RvTransportManager.lastSubject.lastTransport;
      }
    }

    // A null result is only logged. setSendSubject() then fails, and the catch below handles it.
    TibrvMsg msg = TibrvUtil.createTibrvMsg(message.capsule);
    if (msg == null) {
      Log.warn("TibrvMsg is NULL");
    }
    // When a worker exists, a failure here is reported through reject(message, 0), and the
    // message is not sent.
    try {
      msg.setSendSubject(message.getTopic());
      msg.setReplySubject(message.getReplyToTopic());
    } catch (Throwable ball) {
      Argos.increment("Bus.SendExcpn");
      Log.warn("Could not set send or reply-to topic");
      Log.warn("Transport used to send message is " + (transport != null && transport.isValid())
          + "\n");

      if (msg != null) {
        Log.warn("Message " + msg.toString()
            + " could not be published on topic " + msg.getSendSubject()
            + "\n");
        Log.warn("RV message being sent was:" + msg);
      } else {
        Log.warn("Why is message NULL");
      }
      Log.warn("Exception thrown sending message: "
          + ball.getClass().getName() + " - " + ball.getMessage()
          + "\r\n" + BusException.stackTrace(ball));
      if (message.getWorker() == null) {
        throw new BusException("Transport could not send message: "
            + ball.getMessage() + " - check log for details");
      } else {
        message.getWorker().reject(message, RejectCode.UNKNOWN);
        return;
      }
    }
    try {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(
            LOG_CATEGORY,
            "Sending message to '" + message.getTopic() + "' on "
                + transport);
      }
      // An invalid transport is only logged in the else branch; no exception is thrown, and the
      // sent counters below are still incremented.
      if (transport.isValid()) {
        // For a certified queue transport, the message is sent on the core transport returned by
        // getTransport(), not through the queue transport itself.
        if (transport instanceof TibrvCmQueueTransport) {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(
                LOG_CATEGORY,
                "Sending message on core transport "
                    + ((TibrvCmQueueTransport)transport).getTransport());
          }
          ((TibrvCmQueueTransport)transport).getTransport().send(msg);
        } else {
          // For certified transports, the message's sequence number is logged before and after the
          // send.
          if (transport instanceof TibrvCmTransport) {
            if (Log.isLogging(TIBCO_EVENTS)) {
              Log.append(
                  LOG_CATEGORY,
                  "BEFORE TibrvBusHandler.seqno is "
                      + TibrvCmMsg.getSequence(msg));
            }
          }
          transport.send(msg);
          if (transport instanceof TibrvCmTransport) {
            if (Log.isLogging(TIBCO_EVENTS)) {
              Log.append(
                  LOG_CATEGORY,
                  "AFTER TibrvBusHandler.seqno is "
                      + TibrvCmMsg.getSequence(msg));
            }
          }
        }
        // The wire size is computed only for the debug log. The size warning compares the payload
        // string length with MESSAGE_SIZE_LIMIT.
        byte[] msgSize = msg.getAsBytes();
        if (message.get() != null) {
          Log.debug("Published message of wire-format size "
              + msgSize.length + " bytes on topic " + msg.getSendSubject());
          Log.debug("Published message of payload size "
              + message.get().toString().length() + " bytes on topic "
              + message.getTopic());
          if (message.get().toString().length() >= MESSAGE_SIZE_LIMIT) {
            Log.warn("MESSAGE PAYLOAD SIZE HIGH - THIS IS A POTENTIAL RISK TO THE INFO BUS");
          }
        }
      } else {
        Log.error("Cannot publish message - transport is invalid");
      }
    } catch (Throwable ball) {
      Argos.increment("Bus.SendExcpn");
      Log.warn("Could not send message");
      Log.warn("Transport used to send message is " + (transport != null && transport.isValid())
          + "\n");

      if (msg != null) {
        Log.warn("Message " + msg.toString()
            + " could not be published on topic " + msg.getSendSubject()
            + "\n");
        Log.warn("RV message being sent was:" + msg);
      } else {
        Log.warn("Why is message NULL?");
      }
      Log.warn("Exception thrown sending message: "
          + ball.getClass().getName() + " - " + ball.getMessage()
          + "\r\n" + BusException.stackTrace(ball));
      // Unlike the first catch, the worker branch here has no return, so Bus.MsgSent and the
      // subject counters below are still incremented after a rejection.
      if (message.getWorker() == null) {
        throw new BusException("Transport could not send message: "
            + ball.getMessage() + " - check log for details");
      } else {
        message.getWorker().reject(message, RejectCode.UNKNOWN);
      }
    }

    // Every publish that gets past the first catch increments this counter.
    Argos.increment("Bus.MsgSent");
    // by default track everything a worker sends
    if (isTrackingSubjects() && message.getWorker() != null) {
      // All inbox subjects share one counter per account. Other topics each get their own, e.g.
      // "Bus.acct1.S.orders.new".
      if (message.topic.startsWith(INBOX_NAME)
          || message.topic.startsWith(PRIVATE_NAME)) {
        Argos.increment(COUNTER_PREFIX + message.getWorker().getAccount() + ".S.INBOX");
      } else {
        Argos.increment(COUNTER_PREFIX + message.getWorker().getAccount() + ".S."
            + message.getTopic());
        // The check only runs after a per-subject counter has been added or bumped. Inbox sends
        // reuse a single counter and are never checked here.
        if (Argos.getCounterCount() > COUNTER_CHECK_LIMIT) {
          scrubCounters();
        }
      }
    }
  }

  /**
   * Send an acknowledgement of a received message to the Bus, signalling
   * to the Bus that the message need not be re-sent.  Only certified
   * listeners configured for explicit confirmation confirm messages.
   *
   * @param message the message being acknowledged and for which processing
   *  is complete
   *
   * @throws BusException if the message is null or has no valid topic
   */
  public void sendAcknowledgement(BusMessage message) throws BusException {
    if (message == null) {
      throw new BusException("Message is null. Cannot confirm" );
    }
    if (message.getTopic() == null) {
      throw new BusException("Topic of message is null. Cannot confirm");
    }
    // The message's topic is the lookup key, so a listener is found only when that exact topic is
    // a subscribed subject. A null result fails the instanceof test and takes the warning path.
    TibrvListener clistener = (TibrvListener) listeners.get(message.getTopic());
    if (!(clistener instanceof TibrvCmListener)) {
      Log.warn("Non CM subscriber attempting to confirm messages!");
      return;
    }

    // Listeners without explicit confirmation are not confirmed here; such calls only log a
    // warning.
    if (!((TibrvCmListener)clistener).isExplicitConfirm()) {
      Log.warn("This CM subscriber is not configured for explicit cponfirm. Messages will be implicitly confirmed");
      return;
    }
    // The key is the identifier that onMsg() set from the certified sequence number. Removing it
    // means a second acknowledgement of the same message finds nothing.
    TibrvMsg msg = (TibrvMsg) messageMap.remove(message.getIdentifier());
    if (msg == null) {
      // A null message is still passed on below. Any exception that causes is caught and logged,
      // not thrown.
      Log.error("Cached TibrvMsg is null!!");
    }
    try {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "sendAck: TibrvMsg seq no is "
            + TibrvCmMsg.getSequence(msg));
      }
      // Only messages with a sequence number above 0 are confirmed.
      if (clistener instanceof TibrvCmListener && TibrvCmMsg.getSequence(msg) > 0) {
        ((TibrvCmListener)clistener).confirmMsg(msg);
      }
    } catch (Exception e) {
      Log.error("Could not confirm received certified message ");
      e.printStackTrace();
    }
  }

  /**
   * Subscribe a worker to a topic with an associated policy.
   *
   * @param subject the literal subject to subscribe to or a wildcard
   * @param worker  the IBusWorker that should receive matching messages
   * @param policy  the BusPolicy that describes the quality-of-service controls for
   *  the received message
   *
   * @throws BusException if the handler is disabled or a transport or
   *  listener could not be created
   */
  public void subscribe(String subject, IBusWorker worker, BusPolicy policy)
    throws BusException {
    TibrvTransport transport = null;

    if (disabledMessage != null) {
      throw new BusException(disabledMessage);
    }

    // Order matters: the worker is validated, then the dispatcher thread is started (its run()
    // calls initialize(), which creates qGroup), and only then is a transport fetched. Any failure
    // in these steps becomes the same "Transport could not be created" exception.
    try {
      validateBusWorker(worker);
      startDispatcherThread(subject, worker, false);
      transport = getTransportFor(subject, worker, policy);
    } catch (Exception e) {
      Log.error(e.toString());
      throw new BusException("Transport could not be created.");
    }

    try {
      // One listener per subject serves all workers subscribing to it.
      TibrvListener shared = (TibrvListener)listeners.get(subject);
      // The worker is attached to the existing listener, which keeps the transport and confirm
      // mode of the first subscriber. This call's policy, including explicitConfirm, is not
      // applied to it.
      if (shared != null) {
        getRvWorker(worker).subscribe(subject, shared);
        return;
      }
      // createTibrvQueue() returns null on failure. The method then returns normally, and no
      // listener or worker subscription is made.
      TibrvQueue trvq = createTibrvQueue(subject);
      if (trvq != null) {
        try {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Adding " + trvq
                + " to dispatchers queue group of " + qGroup.getCount()
                + " queues");
          }
          // The queue joins the dispatcher's group before the listener is created on it, so its
          // events are dispatched by run().
          qGroup.add(trvq);
          TibrvListener tiblistener = createTibrvListener(subject, transport,
              trvq);
          // Explicit confirmation only applies to certified listeners, and only when the policy's
          // "explicitConfirm" value is the string "true".
          if (tiblistener instanceof TibrvCmListener) {
            if (policy.get("explicitConfirm") != null
                && (policy.get("explicitConfirm")
                    == "true" || policy.get(
                    "explicitConfirm").equals(
                    "true"))) {
              ((TibrvCmListener)tiblistener).setExplicitConfirm();
              Log.debug("CM subscriber must explicitly confirm messages");
            }
          }
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Listener for subject '" + subject
                + "' established, " + "queue group contains "
                + qGroup.getCount() + " queues");
          }
          RvWorker wrkr = getRvWorker(worker);
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Using an RvWorker of '" + wrkr + "'");
          }
          wrkr.subscribe(subject, tiblistener);
          // The map is static and keyed by subject: a later subscription to the same subject uses
          // this listener.
          listeners.put(subject, tiblistener);
        } catch (TibrvException e) {
          throw e;
        }
      }
    } catch (Throwable ball) {
      // Any failure from the queue group, the listener or the worker is logged with its stack
      // trace and rethrown as a BusException that names the subject.
      Log.warn("Exception thrown trying to subscribe: "
          + ball.getClass().getName() + " - " + ball.getMessage()
          + "\r\n" + BusException.stackTrace(ball));
      throw new BusException("Could not subscribe to '" + subject + "': " + ball.getMessage());
    }
  }

  /**
   * Remove a worker's subscription(s) from the bus.
   *
   * @param subject the subject for which to unsubscribe
   * @param worker  the worker that is removing its subscription
   * @param policy  a valid BusPolicy or null if the default policy for this
   *                dispatcher is sufficient
   *
   * @throws BusException if there are problems removing the subscription
   */
  public void unsubscribe(String subject, IBusWorker worker, BusPolicy policy)
    throws BusException {

    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Unsubscribing");
    }
    // getRvWorker() creates and appends an entry for a worker it does not know, so the emptiness
    // check below can remove it again.
    RvWorker wrkr = getRvWorker(worker);
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "got worker " + wrkr);
    }
    wrkr.unsubscribe(subject);
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "wrkr sub.len = " + wrkr.subscription.length);
    }
    // A worker with no subscriptions left is dropped from the static array.
    if (wrkr.subscription.length == 0) {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Removing empty worker");
      }
      removeWorker(worker);
    }
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "wrkr count = " + workers.length);
    }
    // The shared listener is kept while any RvWorker in the static array, including those of other
    // handler instances, still wants the subject.
    if (!isAnyWorkerSubscribingTo(subject)) {
      // destroy the listener and remove it from the master table
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Checking list of " + listeners.size()
            + " listeners");
      }
      TibrvListener listener = (TibrvListener)listeners.remove(subject);
      if (listener != null) {
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "Removed listener " + listener + " from "
              + this);
        }
        // true cancels certified agreements on an explicit unsubscribe. Shutdown passes false and
        // keeps them.
        destroyListener(listener, true);
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "Listener removed; there are "
              + "currently " + listeners.size() + " listeners");
        }
      } else {
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "Odd, Could not find the "
              + "listener for '" + subject + "'");
        }
      }
    }
  }

  /** Always <code>true</code> */
  public boolean isReusable() {
    return true;
  }

  /**
   * Send a request to the Bus.  This method blocks until a response is
   * received or the request times out.
   * <p>
   * The BusPolicy property of this message is
   * honored as much as is possible.
   *
   * @param message the message to send; cannot be null.
   *
   * @throws BusException if request message is null or
   * wildcards are used in its topic.
   */
  public BusMessage request(BusMessage message) throws BusException {
    long elapsedTime = 0;
    if (disabledMessage != null) {
      throw new BusException(disabledMessage);
    }

    if (message == null) {
      throw new BusException("Request message was null");
    }
    validateBusWorker(message.getWorker());
    // Unlike publish(), a null topic is not checked first; indexOf on a null topic throws a
    // NullPointerException.
    if ((message.getTopic().indexOf("*") != -1) || (message.getTopic().indexOf(">") != -1)) {
      throw new BusException(message.getTopic()
          + " invalid subject; wildcards not allowed");
    }

    BusMessage retval = null;
    // The default policy is written into the caller's message, so the message keeps it after the
    // call.
    if (message.getPolicy() == null) {
      message.policy = Bus.DEFAULT_POLICY;
    }
    long rqto = message.policy.getTimeout();
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Using a timeout of " + rqto
          + "ms for request");
    }
    // A floor of one second on the timeout: a policy timeout of 250 ms becomes 1000 ms here.
    if (rqto < 1000) { // 1 second minimum
      rqto = 1000;
    }

    if (!initialized) {
      initialize();
    }

    try {
      inboxOverride = message.policy.getBoolean(INBOX_OVERRIDE_TAG);
    } catch (Exception e) {
      // simply use the INBOX to create a reply-to topic
      Log.warn("Could not read the " + INBOX_OVERRIDE_TAG
          + " parameter - using the default " + INBOX_NAME);
    }

    // Requests always get their transport from the manager; a transport carried by the message is
    // not used here.
    TibrvTransport transport = RvTransportManager.retrieveTransport(
        message.getTopic(), message.getPolicy(), message.getWorker(), false);

    if (transport != null) {
      TibrvMsg msg = TibrvUtil.createTibrvMsg(message.capsule);
      TibrvMsg tibresponse = null;
      try {
        msg.setSendSubject(message.getTopic());

        // An invalid transport is only logged. The send still goes ahead, and any exception goes
        // to the catch at the end.
        if (!transport.isValid()) {
          Log.error("Cannot send request - transport is invalid");
        }
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY,
                     "Sending request to '" + message.getTopic()
                     + "' on " + transport + " with a time-out of "
                     + rqto + "ms and a policy of:\r\n"
                     + message.policy.toIndentedXML());
          // The start time is recorded only when trace logging is on, and the elapsed time is only
          // computed under the same condition.
          elapsedTime = System.currentTimeMillis();
        }
        if (inboxOverride) {
          String GUID = new GUID().toString();
          // For example, topic "orders.get" gives "orders.get.REPLY.<guid>". The "REPLY" part
          // makes onMsg() check the watch list for it. The GUID keeps concurrent requests on one
          // topic apart.
          String replySubject = message.topic.concat(".REPLY.") + GUID;
          // set the REP-TO;
          message.setReplyToTopic(replySubject);
          // The message carries the transport, so publish() sends the request on the same
          // transport the reply listener uses.
          message.transportObject = transport;
          // watch for a particular REPTO
          watchFor(message.getReplyToTopic());
          // In seconds: a 2500 ms timeout gives 2.5 and a 500 ms timeout gives 0.5. This uses the
          // policy's own timeout, not rqto with its 1-second floor.
          double expiration = message.policy.getTimeout() / 1000.0;
          // send message with repTo
          try {
            // start the listener, then post the request -> specific RV style
            // request
            listeners.put(replySubject, new TibrvListener(Tibrv.defaultQueue(), this, transport, replySubject, this));
            // publish() may report a failure through the worker's reject() and return normally.
            // The wait below then ends without a reply and returns null.
            publish(message);
            retval = startListenerOnReplyToTopic(message.getReplyToTopic(),
                transport, expiration);
          } catch (TibrvException e) {
            Log
                .error("Could not publish request or create a listener for reply-topic: "
                    + replySubject + e.getMessage(), e);
          } catch (InterruptedException ie) {
            Log
                .error("Could not start a listener for the REPLY.GUID reply-to topic");
          } catch (Exception ex) {
            Log.warn("Problems sending request: '" + ex.getMessage() + "'");
            removeWatch(message.getReplyToTopic());
            // now dismantle the listener for the reply-to
            TibrvListener listener = (TibrvListener)listeners.remove(replySubject);
            if (listener != null) {
              if (Log.isLogging(TIBCO_EVENTS)) {
                Log.append(LOG_CATEGORY, "Removed listener " + listener
                    + " from " + this);
              }
              destroyListener(listener, true);
              return null;
            }
          }
          try {
            Log.info("request() - before no waitFor"
                + message.getReplyToTopic());
            if (retval != null) {
              // The response's wire size is measured by rebuilding a TibrvMsg from the response
              // capsule, for the debug log only.
              TibrvMsg retvalmsg = TibrvUtil.createTibrvMsg(retval.capsule);
              byte[] msgSize = retvalmsg.getAsBytes();
              Log.debug("request() - Received response of wire-format size "
                  + msgSize.length + " on  reply topic " + retval.getTopic());

              Argos.increment("Bus.MsgRcvd");
              if (message.getWorker() != null)
                Argos.increment(COUNTER_PREFIX + message.getWorker().getAccount()
                    + ".R.INBOX");
              Log.info("request() - received message");
            } else {
              Log.error("No response (timed-out) received to our request of reply-to "
                      + message.getReplyToTopic());
              if (Log.isLogging(TIBCO_EVENTS)) {
                Log.append(LOG_CATEGORY,
                    "No response (timed-out) received to our " +
                    "request on " + message.getTopic());
              }
            }
            // now dismantle the listener for the reply-to
            TibrvListener listener = (TibrvListener)listeners.remove(replySubject);
            if (listener != null) {
              if (Log.isLogging(TIBCO_EVENTS)) {
                Log.append(LOG_CATEGORY, "Removed listener " + listener
                    + " from " + this);
              }
              destroyListener(listener, true);
            }
          } catch (Exception ex) {
            removeWatch(message.getReplyToTopic());
            // now dismantle the listener for the reply-to
            TibrvListener listener = (TibrvListener)listeners
                .remove(replySubject);
            if (listener != null) {
              if (Log.isLogging(TIBCO_EVENTS)) {
                Log.append(LOG_CATEGORY, "Removed listener " + listener
                    + " from " + this);
              }
              destroyListener(listener, true);
              Log.warn("Interrupted waiting for a response to request '"
                  + message.getReplyToTopic() + "'");
            }
          }

          Log.info("request() - finished inbox override");
        } else {
        // rqto / 1000 is integer division of milliseconds, so fractions of a second are dropped:
        // 2500 ms gives a 2-second RV timeout, 1999 ms gives 1.
        tibresponse = transport.sendRequest(msg, rqto / 1000);
        byte[] msgSize = msg.getAsBytes();
        if (message.get() != null) {
          Log.debug("Sent request of wire-format size "
              + msgSize.length + " on topic " + msg.getSendSubject());
          Log.debug("Sent request of payload size "
              + message.get().toString().length() + " bytes on topic "
              + message.getTopic());
          if (message.get().toString().length() >= MESSAGE_SIZE_LIMIT) {
            Log.warn("MESSAGE PAYLOAD SIZE HIGH - THIS IS A POTENTIAL RISK TO THE INFO BUS");
          }
        }

        if (Log.isLogging(TIBCO_EVENTS)) {
          elapsedTime = System.currentTimeMillis() - elapsedTime;
          Log.append(LOG_CATEGORY,
              "Returned from TIBCO request call after " + elapsedTime
              + "ms");
          elapsedTime = 0;
        }
        if (tibresponse != null) {
          byte[] responseSize = tibresponse.getAsBytes();
          Log.info("Received response of wire-format size "
              + responseSize.length + " on  reply topic "
              + tibresponse.getSendSubject());
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Response received to our request on "
                               + message.getTopic());
          }

          Argos.increment("Bus.MsgRcvd");
          if (message.getWorker() != null)
            Argos.increment(COUNTER_PREFIX + message.getWorker().getAccount()
                + ".R.INBOX");
          // The response is wrapped the same way onMsg() wraps messages, but without a
          // transportObject.
          retval = new BusMessage();
          retval.setTopic(tibresponse.getSendSubject());
          retval.setReplyToTopic(tibresponse.getReplySubject());
          retval.capsule = TibrvUtil
              .createDataCapsule("Payload", tibresponse);
          retval.capsule.setTimestamp();
          retval.setHandler(this);
        } else {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY,
                "No response (timed-out) received to our " +
                "request on " + message.getTopic());
          }
        }
        }
        // Sent counters are incremented on both the override path and the sendRequest path. Unlike
        // publish(), no scrubCounters() check follows.
        Argos.increment("Bus.MsgSent");
        // by default track everything a worker sends
        if (isTrackingSubjects() && message.getWorker() != null) {
          if (message.topic.startsWith(INBOX_NAME)
              || message.topic.startsWith(PRIVATE_NAME)) {
            Argos.increment(COUNTER_PREFIX
                + message.getWorker().getAccount() + ".S.INBOX");
          } else {
            Argos.increment(COUNTER_PREFIX
                + message.getWorker().getAccount() + ".S."
                + message.getTopic());
          }
        }
      } catch (Throwable ball) {
        Argos.increment("Bus.RequestExcpn");
        Log.warn("Exception thrown sending request message: "
            + ball.getClass().getName() + " - " + ball.getMessage()
            + "\r\n" + BusException.stackTrace(ball));
        // With a worker, the failure is reported through reject(), and the method returns whatever
        // retval holds, normally null. Without one, a BusException is thrown; for an RV error it
        // includes the error code.
        if (message.getWorker() != null) {
          message.getWorker().reject(message, RejectCode.UNKNOWN);
        } else if (ball instanceof TibrvException) {
          throw new BusException(ball.getMessage() + " - error code "
              + ((TibrvException)ball).error);
        } else {
          throw new BusException(ball.getMessage());
        }
      }
    } else {
      // Without a transport, nothing is sent, and null is returned.
      Log.error("Could not obtain a transport on which to sent the request via subject '"
          + message.getTopic() + "'");
    }
    return retval;
  }

  public BusMessage startListenerOnReplyToTopic(String subject,
      TibrvTransport transport, double expiration) throws Exception {
    TibrvListener listener = null;

    // This listener sits on the Tibrv default queue, not on the dispatcher's queue group, so its
    // events are dispatched only by the timedDispatch call below, in the caller's thread. The
    // listener is left in the listeners map, and the caller removes and destroys it. A listener
    // the caller already made for the subject is used as it is.
    if (!listeners.containsKey(subject)) {
      listener = new TibrvListener(Tibrv.defaultQueue(), this, transport,
          subject, this);
      listeners.put(subject, listener);
    }
    // After shutdown nothing is dispatched and null is returned; the listener stays in the map for
    // the caller to remove.
    if (!shutdown) {
      // timedDispatch dispatches at most one event, and the default queue also carries the events
      // of other listeners, so it is called until onMsg() has stored the reply in the watch list
      // or expiration seconds have passed.
      long end = System.currentTimeMillis() + (long) (expiration * 1000);
      boolean waiting = true;
      while (waiting) {
        // The remaining time in seconds, clamped at 0. For example, 2500 ms left gives
        // timedDispatch(2.5).
        Tibrv.defaultQueue().timedDispatch(Math.max(0, end - System.currentTimeMillis()) / 1000.0);
        synchronized (watchlist) {
          // The loop ends when the reply is stored or the deadline passes. The check is done under
          // the watch-list lock that onMsg() uses to store the reply.
          waiting = watchlist.get(subject) == null && System.currentTimeMillis() < end;
        }
      }

      synchronized (watchlist) {
        Object message = watchlist.get(subject);

        // The watch is removed in both outcomes, so a late reply on this subject is dispatched
        // normally instead of being kept.
        removeWatch(subject);
        if (message == null) {
          return null;
        }
        if (message instanceof BusMessage) {
          Log.debug("TibrvBushandler.waitFor - received message on "
              + subject);
          return (BusMessage)message;
        } else {
          Log.fatal("Found an '" + message.getClass().getName()
              + "' object in the watch list");
        }
      }
    }
    return null;
  }

  /**
   * expiration is an absolute System.currentTimeMillis() time, not a duration; for example, now +
   * 5000 waits up to five seconds.
   */
  public BusMessage waitFor(String id, long expiration)
      throws InterruptedException {

    while (System.currentTimeMillis() < expiration && !shutdown) {
      synchronized (watchlist) {
        Object message = watchlist.get(id);
        if (message == null) {
          long timeout = expiration - System.currentTimeMillis();
          if (timeout > 0) {
            // wait() releases the watch-list monitor, so onMsg() can store the reply, and its
            // notifyAll() ends the wait early. The loop re-checks after early or spurious wakeups.
            watchlist.wait(timeout);
          }
        } else {
          removeWatch(id);
          if (message instanceof BusMessage) {
            Log.info(System.currentTimeMillis()
                + "TibrvBushandler.waitFor - received message 1");
            return (BusMessage)message;
          } else {
            Log.fatal("Found an '" + message.getClass().getName()
                + "' object in the watch list");
            return null;
          }
        }
      }
    }
    // Timeout - return null after removing the watch.
    synchronized (watchlist) {
      Object message = watchlist.get(id);
      if (message != null) {
        removeWatch(id);
        if (message instanceof BusMessage) {
          Log.info("TibrvBushandler.waitFor - received message 2");
          return (BusMessage)message;
        } else {
          Log.fatal("Found an '" + message.getClass().getName()
              + "' object in the watch list");
          return null;
        }
      }
    }
    removeWatch(id);
    return null;
  }

  public void watchFor(String messageid) {
    synchronized (watchlist) {
      // A null value marks the subject as awaited; onMsg() checks with containsKey, not get.
      // Registering again resets the value and drops any reply already stored.
      watchlist.put(messageid, null);
    }
  }

  public void removeWatch(String messageid) {
    synchronized (watchlist) {
      watchlist.remove(messageid);
    }
  }

  /**
   * Creates an inbox on the underlying message topology
   * 
   * @param wkr -
   *          which worker requested the inbox
   * @return the new inbox name
   */
  public String createInbox(IBusWorker wkr) {
    String inbox = null;

    try {
      // Setup happens before the queue is added to qGroup below.
      if (!initialized) {
        initialize();
      }
      TibrvTransport transport = RvTransportManager.retrieveTransport(
          INBOX_NAME, Bus.DEFAULT_POLICY, wkr, true);
      // create inbox
      inbox = transport.createInbox();
      RvWorker wrkr = getRvWorker(wkr);
      // The worker gets the inbox subscription before the queue exists. If queue creation fails
      // below, null is returned while that subscription stays.
      wrkr.subscribe(inbox);
      TibrvQueue trvq = null;
      try {
        trvq = new TibrvQueue();
        int maxEvents = 0;
        int discardAmount = 0;
        // DISCARD_NONE with a maximum of 0 events puts no limit on the queue, the same settings
        // createTibrvQueue() uses.
        trvq.setLimitPolicy(TibrvQueue.DISCARD_NONE, maxEvents, discardAmount);
        trvq.setName(inbox);
        trvq.setPriority(1);
        // Started with the inbox flag, so DISPATCH_COUNTER_TAG is not set by an inbox.
        startDispatcherThread(inbox, wkr, true);
        qGroup.add(trvq);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      // create listener
      TibrvListener tiblistener = new TibrvListener(trvq, this, transport,
          inbox, this);
          // The listener has no explicit-confirm mode, so onMsg() passes inbox messages to
          // dispatchToAllWorkers().
          listeners.put(inbox, tiblistener);
    } catch (Exception e) {
      Log.warn("Could not set create an inbox: " + e.getMessage());
      Log.error(BusException.stackTrace(e));
      // Any failure makes the method return null.
      inbox = null;
    }

    return inbox;
  }

    /**
     * Callback for TIBCO onMsg
     * 
     * @see com.tibco.tibrv.TibrvMsgCallback#onMsg(com.tibco.tibrv.TibrvListener,
     *      com.tibco.tibrv.TibrvMsg)
     */

    public void onMsg(TibrvListener listener, TibrvMsg msg) {
      Argos.increment("Bus.MsgRcvd");

    Log.debug("In OnMsg" + msg.getSendSubject());
    // Non-null only after a non-inbox subscription has started a dispatcher thread.
    if (DISPATCH_COUNTER_TAG != null) {
      Argos.increment(DISPATCH_COUNTER_TAG);
    }

    BusMessage message = new BusMessage();
    message.setTopic(msg.getSendSubject());
    if (msg.getReplySubject() != null) {
      message.setReplyToTopic(msg.getReplySubject());
    }
    message.capsule = TibrvUtil.createDataCapsule("Payload", msg);
    message.capsule.setTimestamp();
    message.setHandler(this);
    // here we set the transport in the messageobject not worker
    message.transportObject = listener.getTransport();

    // Wire and payload sizes are measured only for logging. A TibrvException here is logged, and
    // the message is still delivered.
    try {
      byte[] msgSize = msg.getAsBytes();
      Log.debug("Received message of wire-format size " + msgSize.length
          + " bytes on  topic " + msg.getSendSubject());
      if (message.get() != null) {
        Log.debug("Received message of payload size "
            + message.get().toString().length() + " bytes on topic "
            + message.getTopic());
        if (message.get().toString().length() >= MESSAGE_SIZE_LIMIT) {
          Log.warn("MESSAGE PAYLOAD SIZE HIGH - THIS IS A POTENTIAL RISK TO THE INFO BUS");
        }
      }
    } catch (TibrvException te) {
      Log.error("Exception caused by received message " + te.getStackTrace());
    }

    // A topic containing "REPLY" is handed to a requester only if that exact topic is in the watch
    // list; otherwise it is dispatched like any other message.
    if (message.getTopic().indexOf("REPLY") != -1) {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log
            .append(LOG_CATEGORY,
                "TibrvBusHandler.onMsg: received message with GUID reply-to");
      }
      if (watchlist != null) {
        synchronized (watchlist) {
          // a requester is waiting for this reply; hand it over instead of dispatching
          if (watchlist.containsKey(message.getTopic())) {
            watchlist.put(message.getTopic(), message);
            watchlist.notifyAll();
            return;
          }
        }
      }
    }

        // Certified messages go only to the first RvWorker, in array order, that holds this
        // listener. All other messages go to every RvWorker in the static array, whatever listener
        // delivered them.
        if (listener instanceof TibrvCmListener) {
              try {
                if (Log.isLogging(TIBCO_EVENTS)) {
                  Log.append(LOG_CATEGORY, "onMsg: TibrvMsg seq no is "
                      + TibrvCmMsg.getSequence(msg));
                }
              } catch (Exception e) {
                Log.error("Encountered exception while retrieving seq no "
                          + e.getStackTrace());
              }
              try {
                // The identifier is the certified sequence number as a string, for example "42".
                // sendAcknowledgement() uses it to find the saved message.
                message.setIdentifier(new Long(TibrvCmMsg.getSequence(msg))
                    .toString()); // TIBCO sequence numbers as strings
                // For an explicitly confirming listener, the original TibrvMsg is kept under its
                // sequence string until sendAcknowledgement() confirms it with the listener.
                if (((TibrvCmListener)listener).isExplicitConfirm()) {
                  messageMap.put(message.getIdentifier(), msg); // Save the original TibrvMsg
                  // The message is read back only to log an error if it cannot be found.
                  TibrvMsg myMsg = (TibrvMsg)messageMap.get(message.getIdentifier());
                  if (myMsg == null) {
                    Log.error("Why is myMsg null?");
                  }
                }
              } catch (TibrvException e) {
                Log
                    .warn("Could not set certified message sequence identifier in BusMessage: "
                        + e.getMessage());
              }
              dispatchToInterestedWorkers(listener, message);
            } else {
              if (Log.isLogging(TIBCO_EVENTS)) {
                Log.append(LOG_CATEGORY, "Dispatching '" + message.getTopic()
                    + "' to " + workers.length + " workers");
              }
              dispatchToAllWorkers(message);
            }

          }

  public void initialize() {
    // The CLASS_TAG lock is shared by all instances, so setup happens one at a time across
    // handlers. Later calls return at the check below.
    synchronized (CLASS_TAG) {

      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, getClass().getName()
            + " initializing dispatcher, current thread = " + current_thread);
      }
      if (initialized == true) {
        return;
      }
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Creating Queue Group...");
      }
      try {
        qGroup = new TibrvQueueGroup();
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "...Queue Group created successfully");
        }
        // initialized is set only after the group exists. If creation throws, the flag stays false
        // and qGroup stays null, so the next call tries again.
        initialized = true;
        // Only the first instance to succeed fills the static advisory group; later instances keep
        // their own groups for subscriptions only.
        if (staticQueueGroup == null) {
          staticQueueGroup = qGroup;
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(
                LOG_CATEGORY,
                "Assigned first queue group to static queue group for advisory listeners");
          }
        }
      } catch (TibrvException e) {
        Log.fatal(e);
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "...Queue Group creation failed!");
        }
      }
    }
  }

  public void run() {
    current_thread = Thread.currentThread();
    shutdown = false;
    started_time = System.currentTimeMillis();

    // This initialize() call is what makes qGroup exist for subscribe(), which waits for
    // dispatching to turn true.
    initialize();

    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "dispatcher entering main driver");
    }

    do {
      dispatching = true;

      if (qGroup.isValid()) {
        try {
          // With queues in the group, dispatch() blocks until an event is ready. With none, the
          // thread waits 50 ms on CLASS_TAG and checks again.
          if (qGroup.getCount() > 0) {
            qGroup.dispatch();
          } else {
            try {
              synchronized (CLASS_TAG) {
                CLASS_TAG.wait(50);
              }
            } catch (Exception ignore) {
            }
          }
        } catch (InterruptedException ie) {
          if (!shutdown) {
            if (Log.isLogging(TIBCO_EVENTS)) {
              Log.append(LOG_CATEGORY, getClass().getName()
                  + " experienced an interrupt during dispatch");
            }
          }
        } catch (Exception e) {
          // Dispatch errors are only logged, and only when not shutting down; the loop keeps
          // running.
          if (!shutdown) {
            if (Log.isLogging(TIBCO_EVENTS)) {
              Log.append(LOG_CATEGORY, getClass().getName()
                  + " experienced a '" + e.getClass().getName()
                  + "' during dispatch: " + e.getMessage());
            }
          }
        }
      } else if (!shutdown) {
        // A group that is no longer valid ends the loop. Outside shutdown it is logged as fatal,
        // and the flag is set so the loop stops.
        Log
            .fatal("Listening queue group unexpectedly destroyed - shutting down the dispatch thread");
        shutdown = true;
      }
    } while (!shutdown);

    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY,
          "dispatcher leaving main driver due to shutdown flag");
    }

    dispatching = false;
  }

  public synchronized void shutdown() {
    // The flag is set first, so dispatch errors caused by destroying listeners and the group are
    // not logged, and run() leaves its loop once the group is invalid.
    shutdown = true;

    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Shutting down " + getClass().getName());
    }
    // Only this instance's listeners are destroyed, keeping certified agreements, before the queue
    // group itself is destroyed.
    destroyAllListeners();
    terminate();
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Shutdown for " + getClass().getName()
          + " complete");
    }
  }

  public void terminate() {
    dispatching = false;
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, getClass().getName()
          + " terminating, destroying TibrvQueueGroup");
    }
    // initialized and current_thread are not reset, so this instance does not create a new group
    // or dispatcher afterwards.
    if (qGroup != null) {
      qGroup.destroy();
    }
  }

  private int getNextInstanceCount() {
    synchronized (CLASS_TAG) {
      // Post-increment, so the first dispatcher thread is named "Dsptch-0".
      return instanceCount++;
    }
  }

  private RvWorker getRvWorker(IBusWorker worker) {
    RvWorker retval = null;
    for (int x = 0; x < workers.length; x++) {
      // Workers are matched by identity (==), not equals().
      if (worker == workers[x]._wkr) {
        retval = workers[x];
        break;
      }
    }

    // didn't find one, so create it
    if (retval == null) {
      // A worker not found is wrapped in a new RvWorker and appended to a new, longer array.
      retval = new RvWorker(worker);
      workers = (RvWorker[])ArrayUtil.addElement(workers, retval);
    }
    return retval;
  }

  private void removeWorker(IBusWorker worker) {
    Log.trace("before workers.len=" + workers.length);
    for (int x = 0; x < workers.length; x++) {
      if (workers[x]._wkr == worker) {
        if (workers.length == 1) {
          workers = new RvWorker[0];
        } else {
          Log.trace("workers.len=" + workers.length);
          int length = workers.length;
          // The array is rebuilt without slot x. For example, with length 4 and x = 1, slot 0 is
          // copied, then 2 entries from index 2 go to index 1.
          RvWorker newarray[] = new RvWorker[length - 1];
          System.arraycopy(workers, 0, newarray, 0, x);
          System.arraycopy(workers, x + 1, newarray, (x), (length - x - 1));
          workers = newarray;
          Log.trace("removed wkr entry " + x + " workers.len="
              + workers.length);
        }
        break; // no point in looking any more, all done
      }
    }
    Log.trace("after workers.len=" + workers.length);
  }

    /**
     * Nothing is accomplished by calling this method.
     *
     */
  public void suspend() {
  }

    /**
     * Nothing is accomplished by calling this method.
     *
     */
  public void resume() {
  }

    /**
     * Nothing is accomplished by calling this method.
     *
     */
  public void restart() {
  }

  private void validateBusWorker(IBusWorker worker)
                                 throws BusException {
    // A null worker passes. A worker's non-null account is registered with Argos as a component.
    if (worker != null) {
      if (worker.getAccount() == null) {
        throw new BusException("Worker did not return an account identifier");
      } else {
        Argos.registerComponent(worker.getAccount());
      }
    }
  }

    /**
     * Returns <code>true</code> if each message sent or received by this bus
     * is tracked with an Argos Counter.
     */
  public static boolean isTrackingSubjects() {
    return trackingSubjects;
  }

    /**
     * Indicates to the bus if each send and receive operation should be
     * logged to an Argos Counter.
     */
  public static void setTrackingSubjects(boolean flag) {
    trackingSubjects = flag;
  }

  /**
   * Determine if counters used to track unique messages are not effectively
   * helping.  If more than 50% of the current counters are subject counters
   * hit only once, turn off subject tracking by setting trackingSubjects
   * to false and remove those counters.
   */
  protected static void scrubCounters() {
    synchronized (CLASS_TAG) {
      // Matches send ("Bus.<account>.S.<subject>") and receive ("Bus.<account>.R.<subject>")
      // counters for any account.
      SegmentFilter sendFilter = new SegmentFilter("Bus.*.S.>");
      SegmentFilter recvFilter = new SegmentFilter("Bus.*.R.>");
      ArrayList list = new ArrayList();
      Iterator it = Argos.getCounterIterator();
      while (it.hasNext()) {
        Counter counter = (Counter)it.next();
        // Only counters hit exactly once are candidates for removal.
        if (counter.getValue() == 1
            && (sendFilter.matches(counter.getName()) || recvFilter
                .matches(counter.getName()))) {
          list.add(counter);
        }
      }
      // Float division over all Argos counters. For example, 80 of 151 is about 0.53 and triggers
      // the scrub; 70 of 151 is about 0.46 and does not. Once tracking is off, nothing here turns
      // it back on.
      if (((float)list.size() / (float)Argos.getCounterCount()) > .5) {
        setTrackingSubjects(false);
        final String msg = "Over 50% of the counters indicate unique "
            + "subject names; turning off subject name tracking to save resources";
        Log.info(msg);
        Iterator removeIt = list.iterator();
        while (removeIt.hasNext()) {
          Argos.removeCounter(((Counter)removeIt.next()).getName());
        }
      }
    }
  }

  private synchronized void startDispatcherThread(String subject, IBusWorker worker,
                                     boolean isInBoxSubscription) {
    // The method is synchronized on this instance, and a thread is started only while
    // current_thread is null.
    if (current_thread == null) {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Starting dispatcher");
      }
      Thread dispatcher = new Thread(this);
      dispatcher.setName("Dsptch-" + getNextInstanceCount());
      dispatcher.start();

      // Polls every 50 ms until run() has finished initialize() and set dispatching. An interrupt
      // is logged, and the wait goes on.
      while (!dispatching) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          Log.error("Interrupted");
        }
      }

      if (isInBoxSubscription) {
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(
              LOG_CATEGORY,
              "Inbox Subscription for '" + subject
                  + "' started dispatch thread '" + current_thread.getName()
                  + "' at " + started_time + " Worker=" + worker);
        }
      } else {
        // For example, "Bus.Dsptch-0.MsgRcvd". Only non-inbox starts set it.
        DISPATCH_COUNTER_TAG = COUNTER_PREFIX + dispatcher.getName()
          + ".MsgRcvd";
        if (Log.isLogging(TIBCO_EVENTS)) {
          Log.append(LOG_CATEGORY, "Subscription for '" + subject
              + "' started dispatch thread '" + current_thread.getName()
              + "' at " + started_time + " Worker=" + worker);
        }
      }
    }
  }

  private boolean inUse() {
    // True while RvTransportManager holds any physical transport.
    return !RvTransportManager.physicalMap.isEmpty();
  }

  private TibrvQueue createTibrvQueue(String subject) {
    TibrvQueue trvq = null;
    try {
      trvq = new TibrvQueue();
      int limitPolicy = TibrvQueue.DISCARD_NONE;
      int maxEvents = 0;
      int discardAmount = 0;
      // DISCARD_NONE with 0 max events puts no limit on the queue. Priority 1 is given to every
      // queue this class creates.
      trvq.setLimitPolicy(limitPolicy, maxEvents, discardAmount);
      trvq.setName(subject);
      trvq.setPriority(1);
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Using a TibrvQueue of '" + trvq + "'");
      }
    } catch (TibrvException e) {
      // On failure the stack trace is printed, and null is returned to the caller.
      e.printStackTrace();
    }
    return trvq;
  }

  private TibrvTransport getTransportFor(String subject, IBusWorker worker,
      BusPolicy policy) throws BusException {
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Getting transport for " + "subject='"
          + subject + "' policy='" + policy + " worker='" + worker + "'");
    }
    TibrvTransport transport = RvTransportManager.retrieveTransport(subject,
        policy, worker, false);
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Received a transport of " + transport);
    }
    // A missing transport and an invalid transport each raise their own BusException, so the
    // caller never gets an unusable transport.
    if (transport == null) {
      throw new BusException(
          "Could not establish a transport to an RVD - check log for details");
    } else if (!transport.isValid()) {
      throw new BusException(
          "Transport is not valid; possible connectivity problems - check log for details");
    }
    return transport;
  }

  private TibrvListener createTibrvListener(String subject,
      TibrvTransport transport, TibrvQueue trvq) throws TibrvException {
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Dispatchers queue group now has "
          + qGroup.getCount() + " queues");
    }
    TibrvListener listener;
    // The certified queue transport is tested first, so it gets the TibrvCmListener constructor
    // that takes a TibrvCmQueueTransport. Any other transport gets a plain TibrvListener. In every
    // case this handler is both callback and closure.
    if (transport instanceof TibrvCmQueueTransport) {
      // TibrvCmQueueTransport
      listener = new TibrvCmListener(trvq, this,
          (TibrvCmQueueTransport)transport, subject, this);
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Received a TibrvCmQueueTransport, set "
            + "up a CM Listener of " + listener);
      }
    } else if (transport instanceof TibrvCmTransport) {
      listener = new TibrvCmListener(trvq, this, (TibrvCmTransport)transport,
          subject, this);
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Received a TibrvCmTransport, set "
            + "up a CM Listener of " + listener);
      }
    } else {
      listener = new TibrvListener(trvq, this, transport, subject, this);
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Received a TibrvListener, set up "
            + "a Reliable Listener of " + listener);
      }
    }
    return listener;
  }

  private void dispatchToInterestedWorkers(TibrvListener listener,
                                           BusMessage message) {
    // Stops at the first worker holding the listener, so at most one worker gets the message.
    for (int x = 0; x < workers.length; x++) {
      if (workers[x].containsListener(listener)) {
        workers[x].dispatch(message);
        break;
      }
    }
  }

  private void dispatchToAllWorkers(BusMessage message) {
    // Every RvWorker in the static array gets the message, including workers of other handler
    // instances.
    for (int x = 0; x < workers.length; x++) {
      workers[x].dispatch(message);
    }
  }

  private boolean isAnyWorkerSubscribingTo(String subject) {
    // True as soon as any worker's wants() accepts the subject.
    for (int x = 0; x < workers.length; x++) {
      if (workers[x].wants(subject)) {
        return true;
      }
    }
    return false;
  }

  private void destroyAllListeners() {
    if (Log.isLogging(TIBCO_EVENTS)) {
      Log.append(LOG_CATEGORY, "Destroying all listeners");
    }
    // Locks the static map while iterating so entries can be removed through the iterator.
    synchronized (listeners) {
      if (listeners != null) {
        Iterator it = listeners.values().iterator();
        while (it.hasNext()) {
          TibrvListener tiblistener = (TibrvListener)it.next();
          // Each listener carries the handler that made it as its closure; those of other
          // handlers stay.
          if (tiblistener.getClosure() != this) {
            continue;
          }
          // The entry is removed before destroy(), so a listener whose destroy() throws is still
          // gone from the map.
          it.remove();
          try {
            destroyListener(tiblistener, false);
          } catch (Exception ex) {
            if (Log.isLogging(TIBCO_EVENTS)) {
              Log.append(
                  LOG_CATEGORY,
                  "Listener.destroy() threw " + ex.getClass().getName()
                      + " - " + ex.getMessage());
            }
          }
        }
      }
    }
  }

  private void destroyListener(TibrvListener listener,
                               boolean cancelCmAgreements) {
    // Only certified listeners take the flag: true cancels their certified agreements, false keeps
    // them.
    if (listener instanceof TibrvCmListener) {
      if (Log.isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Listener for subject '"
            + listener.getSubject() + "' terminated - "
            + (cancelCmAgreements ? "cancelling" : "retaining")
            + " CM agreements");
      }
      ((TibrvCmListener)listener).destroy(cancelCmAgreements);
    } else {
      if (Log
          .isLogging(TIBCO_EVENTS)) {
        Log.append(LOG_CATEGORY, "Listener for subject '"
            + listener.getSubject() + "' terminated");
      }
      listener.destroy();
    }
  }

  static void createAdvisoryListener(final TibrvNetTransport transport,
      final URI uri) {
    TibrvQueue trvq = null;
    try {
      trvq = new TibrvQueue();
      // Needs staticQueueGroup, which stays null until some handler's initialize() has succeeded.
      trvq.setLimitPolicy(TibrvQueue.DISCARD_NONE, 0, 0);
      trvq.setName(ADVISORY_SUBJECT);
      trvq.setPriority(1);
      staticQueueGroup.add(trvq);

      // The listener is kept in no map and has a null closure, so destroyAllListeners() and
      // unsubscribe() never reach it.
      new TibrvListener(trvq, new RvAdvisoryHandler(uri), transport,
          ADVISORY_SUBJECT, null);
    } catch (TibrvException e) {
      Log.warn("Could not create an advisory listener: " + e.getMessage(), e);
    }
  }

  public void subscribeToAdvisories(URI uri, IBusWorker worker,
      BusPolicy policy) throws BusException {
    try {
      TibrvNetTransport transport = RvTransportManager
          .getExistingCoreTransport(uri);
      // this is where BusPolicy can determine the number of advisories to
      // subscribe to:
      if (policy.get(RV_ADVISORY_CLASS_TAG) != null) {
        // Each comma-separated, trimmed entry is passed to setAdvLogLevel(); unknown names only
        // log a warning.
        String advClass = policy.get(RV_ADVISORY_CLASS_TAG).trim();
        StringTokenizer stk = new StringTokenizer(advClass, ",");
        while (stk.hasMoreTokens()) {
          setAdvLogLevel(stk.nextToken().trim());
        }
      }
      // A queue-based policy gets SYSTEM, RVCM and RVFT advisories for each enabled class. A
      // guaranteed policy gets SYSTEM and RVCM. Any other policy gets SYSTEM only. For example,
      // "WARN,ERROR" with a queue name gives six listeners.
      if (policy.getQueueName() != null) { // queue based subscription
        if (logWarnAdv) {
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.WARN.SYSTEM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.WARN.RVCM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.WARN.RVFT.>");
          Log
              .info("Listening for SYSTEM and RVCM and RVFT advisories"
                  + " for the WARN class");

        }
        if (logErrorAdv) {
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.ERROR.SYSTEM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.ERROR.RVCM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.ERROR.RVFT.>");
          Log
              .info("Listening for SYSTEM and RVCM and RVFT advisories"
                  + " for the ERROR class");

        }
        if (logInfoAdv) {
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.INFO.SYSTEM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.INFO.RVCM.>");
          createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
              "_RV.INFO.RVFT.>");
          Log
              .info("Listening for SYSTEM and RVCM and RVFT advisories "
                  + "for the INFO class");

        }
      } else {
        if (policy.isGuaranteed()) {
          if (logWarnAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.WARN.SYSTEM.>");
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.WARN.RVCM.>");
            Log.info("Listening for SYSTEM and RVCM advisories"
                + " for the WARN class");
          }
          if (logErrorAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.ERROR.SYSTEM.>");
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.ERROR.RVCM.>");
            Log.info("Listening for SYSTEM and RVCM advisories for "
                + "the ERROR class");
          }
          if (logInfoAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.INFO.SYSTEM.>");
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.INFO.RVCM.>");
            Log.info("Listening for SYSTEM and RVCM advisories for the "
                + "INFO class");
          }
        } else {
          if (logWarnAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.WARN.SYSTEM.>");
            Log.info("Listening for SYSTEM advisories for the WARN class");
          }
          if (logErrorAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.ERROR.SYSTEM.>");
            Log.info("Listening for SYSTEM advisories for the ERROR class");
          }
          if (logInfoAdv) {
            createAdvisoryListener((TibrvRvdTransport)transport, uri, worker,
                "_RV.INFO.SYSTEM.>");
            Log.info("Listening for SYSTEM advisories for the INFO class");
          }
        }
      }
    } catch (Exception e) {
      // Failures, including a null policy or a transport that is not a TibrvRvdTransport, are only
      // logged; no BusException is thrown.
      Log.warn("Could not create an advisory listener: " + e.getMessage(), e);
    }
  }

  static void createAdvisoryListener(TibrvNetTransport transport, URI uri,
      String advisorySubject, String rePublishSubject) {
    TibrvQueue trvq = null;
    try {
      trvq = new TibrvQueue();
      trvq.setLimitPolicy(TibrvQueue.DISCARD_NONE, 0, 0);
      // The queue name is the advisory subject followed by the URI string, so the same advisory on
      // different URIs gets differently named queues.
      trvq.setName(advisorySubject.concat(uri.toString()));
      trvq.setPriority(1);
      staticQueueGroup.add(trvq);

      // The advisory handler gets the re-publish subject. The listener is kept in no map and has a
      // null closure.
      new TibrvListener(trvq, new RvAdvisoryHandler(uri, rePublishSubject),
          transport, advisorySubject, null);
    } catch (TibrvException e) {
      Log.warn("Could not create an advisory listener: " + e.getMessage(), e);
    }
  }

  /**
   * Subscribe the given worker to an advisory subject on the transport,
   * using a queue in the static queue group.
   */
  void createAdvisoryListener(TibrvNetTransport transport, URI uri,
      IBusWorker worker, String advisorySubject) {
    TibrvQueue trvq = null;
    try {
      // The queue name is the URI string followed by the advisory subject.
      trvq = createTibrvQueue(uri.toString().concat(advisorySubject));
      if (trvq != null) {
        try {
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Adding " + trvq
                + " to dispatchers queue group of " + qGroup.getCount()
                + " queues");
          }
          // The queue goes into the static advisory group, while the trace message above reports
          // this instance's qGroup count.
          staticQueueGroup.add(trvq);
          // This handler is callback and closure, so advisories reach onMsg(), and the plain
          // listener sends them to every RvWorker.
          TibrvListener tiblistener = new TibrvListener(trvq, this, transport,
              advisorySubject, this);
          RvWorker wrkr = getRvWorker(worker);
          if (Log.isLogging(TIBCO_EVENTS)) {
            Log.append(LOG_CATEGORY, "Using an RvWorker of '" + wrkr + "'");
          }
          wrkr.subscribe(advisorySubject, tiblistener);
          // The map is keyed by advisory subject alone, so the same subject on a second URI
          // replaces the earlier map entry. This instance's destroyAllListeners() also destroys
          // the listener.
          listeners.put(advisorySubject, tiblistener);
        } catch (TibrvException e) {
          e.printStackTrace();
        }
      }
    } catch (Throwable ball) {
      // Failures are logged with their stack trace and not rethrown, so subscribeToAdvisories()
      // carries on with the next subject.
      Log.warn("Exception thrown trying to subscribe: "
          + ball.getClass().getName() + " - " + ball.getMessage()
          + "\r\n" + BusException.stackTrace(ball));
    }
  }
}
