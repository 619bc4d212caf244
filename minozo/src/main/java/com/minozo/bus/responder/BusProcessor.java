package com.minozo.bus.responder;

import com.minozo.argos.Argos;
import com.minozo.bus.Bus;
import com.minozo.bus.BusException;
import com.minozo.bus.BusMessage;
import com.minozo.capsule.DataCapsule;
import com.minozo.database.DatabaseException;
import com.minozo.database.IDatabaseConnection;
import com.minozo.database.IDatabasePool;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;

import java.util.Date;

import org.w3c.dom.Document;

/**
 * Used to create threads responsible for processing messages
 * on the Bus.
 *
 * The WorkQueue associated with this handler defines the
 * concrete subclass of this BusProcessor to be instantiated.
 *
 * Each BusProcessor will execute until it is explicitly
 * terminated by its containing WorkQueue.
 */
public abstract class BusProcessor extends ThreadJob implements IBusProcessor
{
  public static final String CLASS_TAG = "BusProcessor";

  // Default number of millis to wait for a message before
  // terminating this thread's participation.
  private long DEFAULT_MESSAGE_WAIT = 1000 * 20; // 20 seconds

  /**
   * If set, the createDocument() method will instantiate this class
   * and return it as a W3C Document. If <code>null</code>,
   * createDocument() returns <code>null</code>.
   */
  private static String DOCUMENT_CLASSNAME = null;

  /**
   * Processors may access WorkQueue configuration information
   * through the capsule that is provided to the WorkQueue.
   */
  protected DataCapsule configuration = null;

  /**
   * Reference to the work queue to which this handler is attached.
   */
  protected WorkQueue queue = null;

  /**
   * Keeps track of how many messages we process, so they can be
   * counted and reported
   */
  protected long messageCount = 0;

  /**
   * Keeps track of how many responses we generate on the bus.
   */
  protected long responseCount = 0;

  /**
   * Time that the bus processor is given a message to work
   */
  protected volatile long processStartTime = 0;

  /**
   * Time that the bus processor returns the processed message
   */
  protected volatile long processEndTime = 0;

  /**
   * The total amount of time spent by the processor in working
   * on messages
   */
  protected volatile long totalProcessTime = 0;

  /**
   * the duration of the last processed message
   */
  private volatile long lastProcessTime = 0;

  /**
   * the increments each time the process() method throws an exception
   */
  private volatile long processExceptionCount = 0;

  /**
   * How long the message will wait for another message
   */
  private long message_wait_time = DEFAULT_MESSAGE_WAIT;

  /// The tag to use to increment the number of messages received
  /// on this bus folder
  protected String receivedCounterTag = null;

  /// The tag to use to increment the number of messages sent by
  /// this bus processor on this folder.
  protected String sentCounterTag = null;

  /**
   * the tag which represents this thread
   */
  protected String stateTag = null;

  /**
   * Values published under stateTag through Argos.setState. One pass moves Waiting, Active,
   * Client, Active, Responding, and ends on Active.
   */
  protected static final String WAITING = "Waiting";
  protected static final String ACTIVE = "Active";
  protected static final String CLIENT = "Client";
  protected static final String RESPONDING = "Responding";
  protected static final String TERMINATING = "Terminating";
  protected static final String SHUTDOWN = "Shutdown";

  /**
   * Attribute keys written by getStatusCapsule().
   */
  public static final String AVERAGE_PROCESS_TIME = "AverageProcessTime";
  public static final String CURRENT_STATE = "CurrentState";
  public static final String LAST_PROCESS_CALL = "LastProcessCall";
  public static final String LAST_PROCESS_RETURN = "LastProcessReturn";
  public static final String LAST_PROCESS_TIME = "LastProcessTime";
  public static final String MESSAGE_COUNT = "MessageCount";
  public static final String THREAD_NAME = "ThreadName";
  public static final String TOTAL_PROCESS_TIME = "TotalProcessTime";
  public static final String PROCESS_EXCEPTION_COUNT = "ProcessExceptionCount";

  /**
   * Allows WorkQueues to pass this BusProcessor the capsule
   * from which it came.
   */
  @Override
  public void setCapsule(DataCapsule config)
  {
    // Must be called before initialize(), which reads this capsule without a null check.
    configuration=config;
  }

  /**
   * Allows the WorkQueue to set itself on the
   * BusHandler. This provides the WorkQueue
   * with an interface to manage the lifetime
   * of its BusProcessors. In certain
   * cases a BusProcessor may need to communicate
   * directly with its host WorkQueue.
   */
  @Override
  public void setWorkQueue(WorkQueue queue)
  {
    // Must be called before initialize(), which registers this processor with the queue and then
    // draws every message from it.
    this.queue=queue;
  }

  /**
   * Sets number of millis the BusProcessor will wait for
   * a message.
   *
   * Altering this amount alters the fidelity used by
   * the WorkQueue in managing the number of concurrent
   * active BusProcessor threads.
   */
  @Override
  public void setMessageWaitTime(long millis)
  {
    // Read again on each doWork pass, so a change takes effect from the next wait.
    message_wait_time = millis;
  }

  /**
   * perform initialization steps for BusProcessor<BR>
   * 1) flag BusProcessors as hyper<BR>
   * 2) register with Argos<BR>
   * 3) add this BusProcessor to the work queue<BR>
   * 4) send an alert<BR>
   */
  @Override
  public void initialize()
  {
    super.initialize();

    setIdle(false);
    setHyper(true);

    active = true;

    // Notify Argos that this BusProcessor is running
    String acct = configuration.getName();
    // configuration must already be set through setCapsule, since its name is read here. The
    // Account value is only logged; the name is what Argos registers.
    if (configuration.get("Account") != null)
    {
      Log.debug("Worker name is " + configuration.get("Account").toString());
    }
    Argos.registerComponent(acct);

    // Counter names are the prefix plus a topic suffix. For example, account "Orders" and topic
    // "ORDER.NEW" give "Bus.Orders.R.ORDER.NEW".
    receivedCounterTag = "Bus." + acct + ".R.";
    sentCounterTag = "Bus." + acct + ".S.";

    // Create Argos state designator for this handler
    stateTag = Thread.currentThread().getName();

    // Log this thread's initialization
    StringBuffer buf = new StringBuffer("Created BusProcessor thread '");
    buf.append(Thread.currentThread().getName());
    buf.append("' class: ");
    buf.append(getClass().getName());
    buf.append(" topic: '");
    buf.append(configuration.getString("topic"));
    buf.append("'");

    // Register this BusProcessor with its work queue
    queue.addProcessor(this);

    // The alert is raised only after the processor has joined its queue.
    Argos.createAlert(buf.toString(), 0, 0, 0, "INFO", false);
  }

  /**
   * Wait for a message and pass it to the abstract process() method.
   */
  @Override
  public void doWork()
  {
    // Set once a message is taken for processing; only such a pass is timed.
    boolean processing = false;
    try
    {
      if (Log.isLogging("TRACE"))
      {
        Log.trace("Waiting for next message from work queue");
      }
      Argos.setState(stateTag, WAITING);
      // A null result means the wait timed out with no message.
      BusMessage message = queue.getNextMessage(message_wait_time);
      Argos.setState(stateTag, ACTIVE);

      if (message != null)
      {
        if (Log.isLogging("TRACE"))
        {
          Log.trace("Obtained message from work queue");
        }

        // The closure mark returns before any counter or timing update. restart is cleared only
        // here, not on the idle shutdown below.
        if (message instanceof ClosureMark)
        {
          if (Log.isLogging("TRACE"))
          {
            Log.trace("closure received");
          }

          // Termination mark placed in message queue
          // by the WorkQueue when it is shutting down
          Argos.setState(stateTag, SHUTDOWN);
          shutdown = true;
          restart = false;
          return;
        }
        
        // All inbox and reply topics share one "INBOX" counter instead of each topic getting its
        // own.
        if(isInboxTopic(message.getTopic()))
        {
          Argos.increment(receivedCounterTag + "INBOX");
        }
        else
        {
          Argos.increment(receivedCounterTag + message.getTopic());
        }

        // Counted before process() runs, so messages whose processing throws are included.
        messageCount++;

        processStartTime = System.currentTimeMillis();
        processing = true;
        // While process() runs, getProcessEndTime() reports 0 and getLastProcessTime() comes out
        // negative.
        processEndTime = 0L;

        if (Log.isLogging("TRACE"))
        {
          Log.trace("Processing message");
        }

        Argos.setState(stateTag, CLIENT);
        BusMessage response = null;
        // Throwable is caught so a failing subclass, including an Error, leaves this worker
        // running. The response stays null and no reply is sent.
        try
        {
          response = process(message);
        }
        catch(Throwable t)
        {
          processExceptionCount++;
          Log.error(t);
        }
        Argos.setState(stateTag, ACTIVE);

        if (Log.isLogging("TRACE"))
        {
          Log.trace("Processing returned");
        }

        processEndTime = System.currentTimeMillis();

        // A null response, from the subclass or from a failure, sends nothing.
        if (response != null)
        {
          Argos.setState(stateTag, RESPONDING);
          // Counted before respond(), so a reply that fails to send still counts.
          ++responseCount;

          try
          {
            Log.debug("BusProcessor.doWork");
            queue.respond(response);
            
            // The sent counter is keyed by the incoming message's topic, not the response's.
            if(isInboxTopic(message.getTopic()))
            {
              Argos.increment(sentCounterTag + "INBOX");
            }
            else
            {
              Argos.increment(sentCounterTag + message.getTopic());
            }
          }
          catch (Exception e)
          {
            Log.error(e);
          }
        }
      }
      else
      {
        // Timed out waiting for message
        if (Log.isLogging("TRACE"))
        {
          Log.trace("Timed-out waiting for "
              + message_wait_time + "ms");
        }

        // Only one condition frees an idle worker: the queue is empty and more than the minimum
        // number of workers are running. This keeps at least the minimum alive.
        if (queue.size() == 0 // No messages waiting
            && queue.getCurrentWorkerCount()
            > queue.getMinWorkerCount())
        {
          // There are more than enough workers to ensure
          // that message response time is acceptable. We
          // can terminate this performer without consequence.
          Log.info("Terminating worker - work queue "
              + queue.getName() + " is empty and there are a minimum of "
              + queue.getMinWorkerCount() + " workers for this Work Queue");
          shutdown = true;
        }
      }
    }
    catch (Exception ie)
    {
      // Failures end this pass; timing of a message taken is still recorded below
      Log.error(ie);
    }
    finally
    {
      // Runs on every pass, including timeouts and the closure mark, but only a message taken
      // for processing adds to the times.
      Argos.setState(stateTag, ACTIVE);
      if (processing)
      {
        if (processEndTime == 0L)
        {
          processEndTime = System.currentTimeMillis();
        }
        lastProcessTime = processEndTime - processStartTime;
        totalProcessTime += lastProcessTime;
      }
    }
  }

  /**
   * Method invoked to allow implementing classes to process a message
   * and return a result.
   *
   * If no response message is to be sent, return null.
   */
  public abstract BusMessage process(BusMessage message);

  /**
   * Generates a summary of the BusProcessor thread's activity
   */
  @Override
  public void terminate()
  {
    Argos.setState(stateTag, TERMINATING);
    StringBuffer buf = new StringBuffer("Terminating BusProcessor thread '");
    buf.append(Thread.currentThread().getName());
    buf.append("' after processing ");
    buf.append(messageCount);
    buf.append(" messages, ");
    // Average shown only when at least one message was counted.
    if (messageCount > 0)
    {
      buf.append("Average processing time: ");
      buf.append(getAverageProcessTime());
      buf.append("ms, ");
    }
    buf.append("Total processing time: ");
    buf.append(totalProcessTime);
    buf.append("ms, ");
    buf.append("Total responses: ");
    buf.append(responseCount);

    Argos.createAlert(buf.toString(), 0, 0, 0, "INFO", false);

    if (Log.isLogging("TRACE"))
    {
      Log.trace(stateTag + buf.toString());
    }

    // The state entry is removed before leaving the queue and before the base terminate.
    Argos.removeState(stateTag);

    queue.removeProcessor(this);

    super.terminate();
  }

  /**
   * return the average time, in milliseconds, it takes for the
   * bus processor to process a BusMessage
   *
   * @return the average number of millis it took this BusProcessor to process
   * a message
   */
  public long getAverageProcessTime()
  {
    if (messageCount > 0)
    {
      // Integer division truncates. For example, 2500ms over 3 messages gives 833.
      return totalProcessTime / messageCount;
    }
    else
    {
      // With no messages the total is returned as is.
      return totalProcessTime;
    }
  }

  /**
   * return the amount of time, in milliseconds, it took for the
   * BusProcessor to complete processing of the last message.
   *
   * @return the millis the last message's processing took
   */
  public long getLastProcessTime()
  {
    // Computed from the start and end fields, not from lastProcessTime.
    return processEndTime - processStartTime;
  }

  /**
   * return the number of messages processed
   *
   * @return the total number of messages processed
   */
  public long getMessageCount()
  {
    return messageCount;
  }

  /**
   * return the time the last message process call ended.
   *
   * @return the time, expressed in millis, the last message process call returned to the BusProcessor.
   */
  public long getProcessEndTime()
  {
    return processEndTime;
  }

  /**
   * return the the time the current (or the last message if now working)
   * message process call started
   *
   * @return the millis  the last message process call started
   */
  public long getProcessStartTime()
  {
    return processStartTime;
  }

  /**
   * return the total time in millis spent processing messages
   *
   * @return the total amount of time spent processing messages
   */
  public long getTotalProcessTime()
  {
    return totalProcessTime;
  }

  /**
   * return the number of times, while processing messages, this BusProcessor encountered an exception
   *
   * @return the total number of process exceptions for this BusProcessor
   */
  public long getProcessExceptionCount()
  {
    return processExceptionCount;
  }

  /**
   * Return a status capsule used to record the current status of the
   * bus processor
   * @return a status capsule
   */
  @Override
  public DataCapsule getStatusCapsule()
  {
    // Create retval bus capsule
    DataCapsule retval = new DataCapsule();

    retval.setType("BusProcessor");
    retval.setName(stateTag);

    try{
      retval.setAttribute(AVERAGE_PROCESS_TIME, new Long(getAverageProcessTime()));
      // If Argos has no state for stateTag, the exception is caught below. The capsule is then
      // returned with only the attributes set before that point.
      retval.setAttribute(CURRENT_STATE, Argos.getState(stateTag).getValue());
      retval.setAttribute(LAST_PROCESS_CALL, new Date(getProcessStartTime()));
      retval.setAttribute(LAST_PROCESS_RETURN, new Date(getProcessEndTime()));
      retval.setAttribute(LAST_PROCESS_TIME, new Long(getLastProcessTime()));
      retval.setAttribute(MESSAGE_COUNT, new Long(getMessageCount()));
      retval.setAttribute(THREAD_NAME, stateTag);
      retval.setAttribute(TOTAL_PROCESS_TIME, new Long(getTotalProcessTime()));

      // The exception count is left out entirely while it is zero.
      if(processExceptionCount > 0) // Only include if there are process exceptions
      {
        retval.setAttribute(PROCESS_EXCEPTION_COUNT, new Long(getProcessExceptionCount()));
      }
    }
    catch(Exception ex)
    {
      Log.warn("BusProcessor could not generate checkpoint status capsule " + ex.getMessage());
    }

    return retval;
  }

  /**
   * This method can be called during processing of a BusMessage to
   * create an empty W3C DOM Document object. The object's class
   * is given by DOCUMENT_CLASSNAME; returns null if it is not set
   * or cannot be instantiated.
   */
  public Document createDocument()
  {
    if(DOCUMENT_CLASSNAME != null)
    {
      Class domClass=null;
      try{
        // The named class needs an accessible no-argument constructor. Any loading, construction
        // or Document cast failure is reported on stderr and yields null.
        domClass= Class.forName(DOCUMENT_CLASSNAME);
        return (Document)domClass.newInstance();
      }
      catch(Exception e)
      {
        System.err.println("Could not load '" + DOCUMENT_CLASSNAME + "' due to "
        +e.getClass().getName() + " - " + e.getMessage());
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Routes a BusMessage to the correct routing destination as specified in the message's "topic"
   * attribute
   * @param msg The message to be delivered
   * @return the reply to the busmessage
   *@throws BusException If there was a problem sending the message
   */
  public BusMessage request(BusMessage msg) throws BusException
  {
    return Bus.request(msg);
  }

  /*********************************
   //    Database access methods
   *********************************/

  /**
   * Allows processors in the BusHandler to retrieve
   * an open database connection if the worker has been configured
   * to use database connection pooling.
   */
  public IDatabaseConnection getDatabaseConnection(String name,long timeout) throws DatabaseException
  {
    return queue.getDatabaseConnection(name,timeout);
  }

  /**
   * Allows processors in the BusHandler to retrieve
   * an open database connection if the worker has been configured
   * to use database connection pooling.
   */
  public IDatabaseConnection getDatabaseConnection(String name) throws DatabaseException
  {
    // Passes a timeout of 0 to the queue.
    return queue.getDatabaseConnection(name,0L);
  }

  /**
   * Allows processors in the BusHandler to retrieve
   * a database connection pool (if the worker has been
   * configured to use database connection pooling).
   */
  public IDatabasePool getDatabasePool(String name)
  {
    return queue.getDatabasePool(name);
  }

  private boolean isInboxTopic(String topic)
  {
    // Prefix match is case-sensitive. "_INBOX.x" and "REPLY.y" match, "inbox.x" does not. A null
    // topic throws, and doWork's outer catch ends the pass.
    if(topic.startsWith("_INBOX") ||
      topic.startsWith("INBOX") ||
      topic.startsWith("REPLY"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
