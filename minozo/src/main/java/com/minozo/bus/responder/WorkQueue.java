package com.minozo.bus.responder;

import com.minozo.argos.Argos;
import com.minozo.bus.Bus;
import com.minozo.bus.BusException;
import com.minozo.bus.BusMessage;
import com.minozo.bus.BusPolicy;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.database.DatabaseException;
import com.minozo.database.IDatabaseConnection;
import com.minozo.database.IDatabasePool;
import com.minozo.util.SegmentFilter;
import com.minozo.util.StringUtil;
import com.minozo.util.list.LinkedList;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;
import com.minozo.util.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
*   Message workqueue</br>
*   <p>
*   The workqueue contains a linked list of message objects. These are dispatched
*   via the dispatch method.</br>
*   </p>
*   <p>
*   <center><b>Configuration Tags</center></b>
*   <ul>
*       <li><b>topic</b> Contains filter for workqueue
*       <li><b>worker.min</b> Minimum number of workers in the
*               thread pool (defaults to 1). If min and max workers
*               is greater than 1, then the work queue will create
*               a thread pool. If min and max workers are equal and
*               there is a single worker, this work queue will not
*               use a thread pool and the IBusProcessor implementation
*               will be instantiated.</li>
*       <li><b>worker.max</b> Maximum number of workers in the thread pool (1).</li>
*       <li><b>queue.size</b> Maximum size of the work queue (default: Integer.MAX_VALUE).</li>
*       <li><b>message.wait</b> Period of time that an IBusProcessor instance started
*               on demand will wait for a new message before checking the shutdown
*               state (i.e. 1000 = 1 second; default 20000).</li>
*       <li><b>OverflowAlertInterval</b> Period of time between
*               overflow alerts</li>
*   </ul>
*   </p>
*/
public class WorkQueue {


    /**
     * Besides naming the class, this literal is the monitor for nextSeq and for the full-queue
     * wait in dispatch.
     */
    public static final String CLASS_TAG = "WorkQueue";

    public static final String OVERFLOW_COUNT_PEG = "OverflowCounter";

    public static final String QUEUEMAX_COUNT_PEG = "QueueMaxCounter";


    private DataCapsule configuration = null;
    private ThreadPool threadpool = null;


    //*** The list that holds the work items (package visible).
    //
    final LinkedList msgList = new LinkedList();

    /**
     * Read and incremented only under the CLASS_TAG monitor in nextSeq.
     */
    private static long nextSequence = 0;
    SegmentFilter filter = null;
    BusResponder responder = null;

    /** This holds the validity of this workqueue. */
    private boolean valid = false;




    /**
    *   Queue size.
    */
    private int queueLimit = Integer.MAX_VALUE;

    /**
    *   Max number of workers allowed in the pool.
    */
    int maxWorkers = 1;

    /**
    *   Minimum number of workers allowed in the pool.
    */
    int minWorkers = 1;

    /**
    *   Current number of workers allowed in the pool.
    */
    int currWorkerCount = 0;

    /**
    *   Maximum number of workers allowed in the pool.
    */
    public static final String MAX_WORKER_TAG = "worker.max";

    /**
    *   Minimum number of workers allowed in the pool.
    */
    public static final String MIN_WORKER_TAG = "worker.min";


    public static final String PROCESSOR_WAIT_TAG = "message.wait";

    /**
    *   Period of time that an IBusProcessor instance started on demand
    *   will wait for a new message before checking the shutdown state
    *   (i.e. 1000 = 1 second).
    */
    int processorWait = 20000;

    /**
    *   Topic filter string tag
    */
    public static final String TOPIC_TAG = "topic";

    /** Quueue size tag */
    private static final String QUEUE_SIZE_TAG = "queue.size";

    /** Overflow disable tag */
    private static final String DISABLE_OVERFLOW = "disable.overflow";

    /** Memory check disable tag (the memory check is on by default) */
    private static final String DISABLE_MEMORY_CHECK = "disable.memoryCheck";

    /** Interval to wait between overflow alerts tag */
    private static final String OVERFLOW_ALERT_INTERVAL_TAG = "OverflowAlertInterval";

    /**
    *   Flag indicating the workqueue is in a shutdown state.
    *   When he defaults here (no configuration), it means this workqueue
    *   should be shutdown.
    */
    private volatile boolean shutdown = true;

    /**
    *   Period of time that a thread will wait to get work from the
    *   thread pool before checking the queue thread state.
    */
    private static final String JOB_WAIT_TAG = "job.wait";
    /**
     * Passed to the pool as its job wait time; it is only used in pool mode.
     */
    int jobWait = 5000;


    /**
     * This is the minimum gap in ms between on-demand processor starts from dispatch.
     */
    long processorStartInterval = 500;
    long lastProcessorStart = 0;




    /**
    *   Bus permission policy, taken from the 'BusPolicy' child of the
    *   configuration. A policy already known to the Bus under the same
    *   name is reused; otherwise a new one is created and configured.
    *   If no policy is given or an error occurs, the Bus default policy is used.
    */
    private BusPolicy policy = null;


    /**
    *   Message writer for overflow purposes. If memory is critically low,
    *   messages are written out to a file instead of being queued.
    *   The filename will be [BUSHOME]/[Work Queue Topic Name].overflow
    */
    private Writer OVERFLOW_WRITER = null;

    /**
    *   Overflow file.
    */
    private File OVERFLOW_FILE = null;

    /**
    *   Buffer for constructing the message string to write.
    */
    private StringBuffer OVERFLOW_BUFFER = new StringBuffer();

    /**
    *   Formatter for overall date+time string in logging output. Each queue has its own, used
    *   only under its overflow lock, since a SimpleDateFormat is not thread-safe.
    */
    private final SimpleDateFormat DATE_FORMATTER =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    /** Do not log messages to overflow file tag */
    private boolean disableOverflow = false;

    /** Do not enable Memory check to get insight to how much Used memory is available */
    private boolean disableMemoryCheck = false;

    /**
    *   Next time a queue-full alert may be raised.
    */
    private long nextQueueMaxAlert = 0;

    /**
    *   Interval to wait between alerts/logs.
    */
    private long queueMaxAlertInterval = 1500;

    /**
    *   Next time an overflow alert may be raised.
    */
    private long nextOverflowAlert = 0;

    /**
    *   Interval to wait between alerts/logs.
    */
    private long overflowAlertInterval = 1500;

    /**
    *   Time of last overflow event.
    */
    private long lastOverflow = 0;

    /**
    *   Used as a one-read flag for the queue max case.
    */
    private boolean queueMaxReached = false;

    /**
    *   Lock object for overflow file access.
    */
    private final Object overflowLock = new Object();

    /**
    *   Suffix counter used to name overflow batch files.
    */
    private volatile long overflowBatch = 0L;

    /**
    *   Bus processor threads spawned.
    */
    private ArrayList processors = new ArrayList();

    private static final String NEW="New";
    private static final String VALID="Valid";
    private static final String INVALID="Invalid";



    public WorkQueue(DataCapsule capsule, final BusResponder busResponder) {

        if (capsule != null) {

            configuration = capsule;
            responder = busResponder;
            Argos.setState(getName(),NEW);

            //
            // Initialize
            //
            if(configuration.contains(TOPIC_TAG)) {
                try {
                    // An unparsable topic returns early with shutdown still true, and the name
                    // fallback below is not applied.
                    filter = new SegmentFilter(configuration.getString(TOPIC_TAG));
                } catch (Exception e) {
                    Log.fatal("Topic is invalid: "+e.getMessage());
                    valid = false;
                    Argos.setState(getName(),INVALID);
                    return;
                }

                // A parse error is logged and the default is kept; the same holds for each tag
                // below.
                if (configuration.contains(QUEUE_SIZE_TAG)) {
                    try {
                        queueLimit = configuration.getInt(QUEUE_SIZE_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+QUEUE_SIZE_TAG+"' tag - " + ignore.getMessage());
                    }
                }


                if (configuration.contains(DISABLE_OVERFLOW)) {
                    try {
                        disableOverflow = configuration.getBoolean(DISABLE_OVERFLOW);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+DISABLE_OVERFLOW+"' tag - " + ignore.getMessage());
                    }
                }

                if (configuration.contains(DISABLE_MEMORY_CHECK)) {
                    // The memory check stays on unless this property disables it
                    try {
                        disableMemoryCheck = configuration.getBoolean(DISABLE_MEMORY_CHECK);
                        if (disableMemoryCheck) {
                            Log.debug("Memory Check disabled");
                        }
                        else {
                             Log.debug("Memory Check enabled by default");
                        }

                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+DISABLE_MEMORY_CHECK+"' tag - " + ignore.getMessage());
                    }

                }

                if (configuration.contains(MIN_WORKER_TAG)) {
                    try {
                        minWorkers = configuration.getInt(MIN_WORKER_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+MIN_WORKER_TAG+"' tag - " + ignore.getMessage());
                    }
                }

                if (configuration.contains(MAX_WORKER_TAG)) {
                    try {
                        maxWorkers = configuration.getInt(MAX_WORKER_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+MAX_WORKER_TAG+"' tag - " + ignore.getMessage());
                    }
                }

                // Clamping runs in this order: min is raised to 1 first, then max is raised to
                // min. For example, min 0 and max 0 become 1 and 1, and min 4 with max 2 gives max
                // 4.
                if (minWorkers < 1) {
                    Log.warn(MIN_WORKER_TAG + " should at least be 1\n");

                    minWorkers = 1;
                }

                if(maxWorkers < minWorkers){
                    Log.warn(MAX_WORKER_TAG + " cannot be lesser than "+MIN_WORKER_TAG+" Reset to "+MIN_WORKER_TAG);
                    maxWorkers = minWorkers;
                }
                if(configuration.contains(PROCESSOR_WAIT_TAG)) {
                    try {
                        processorWait = configuration.getInt(PROCESSOR_WAIT_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+PROCESSOR_WAIT_TAG+"' tag - " + ignore.getMessage());
                    }
                }

                if (configuration.contains(OVERFLOW_ALERT_INTERVAL_TAG)) {
                    try {
                        overflowAlertInterval = configuration.getLong(OVERFLOW_ALERT_INTERVAL_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '" +OVERFLOW_ALERT_INTERVAL_TAG+"' tag - " + ignore.getMessage());
                    }
                }

                if(configuration.contains(JOB_WAIT_TAG)) {
                    try {
                        jobWait = configuration.getInt(JOB_WAIT_TAG);
                    } catch (DataCapsuleException ignore) {
                        Log.error("Error parsing '"+JOB_WAIT_TAG+"' tag - " + ignore.getMessage());
                    }
                }

                //
                // Process Bus Policy specified (if any). If an error occurs,
                // then use the default policy.
                //
                DataCapsule policyCapsule = configuration.getChild("BusPolicy");
                if (policyCapsule != null) {
                    try {
                        // A policy of the same name already known to Bus is reused, and its child
                        // configuration is ignored. A BusException from lookup or configure falls
                        // back to the default policy.
                        if (Bus.containsPolicy(policyCapsule.getName())) {

                            Log.debug("Policy " + policyCapsule.getName() + " already exists.");

                            policy = Bus.getPolicy(policyCapsule.getName());
                        } else {

                            Log.debug("Added new policy " + policyCapsule.getName());

                            policy = new BusPolicy(policyCapsule.getName());
                            policy.configure(policyCapsule);
                        }

                    } catch (BusException e) {

                        Log.error("Error processing bus policy for '" +
                            configuration.getName() + "' reason: " +
                            e.getMessage() + " using default policy");

                        policy = Bus.DEFAULT_POLICY;
                    }

                } else {

                    policy = Bus.DEFAULT_POLICY;
                }


                policy.getName();


                //
                // If there is more than one possible worker, create
                // a thread pool to manage workers. Otherwise, start
                // a single worker using the class in the configuration
                //

                if(minWorkers > 1 || maxWorkers > minWorkers){
                    // A pool is used when worker.min > 1 or worker.max > worker.min. For example,
                    // min 1 and max 4 gives a pool named "WorkQ.<n>", with n counting from 0,
                    // while min 1 and max 1 gives one daemon processor.
                    threadpool = new ThreadPool("WorkQ." + nextSeq());
                    threadpool.setMaxThreadCount(maxWorkers);
                    threadpool.setMinThreadCount(minWorkers);
                    threadpool.setJobWaitTime(jobWait);
                    threadpool.start();

                    // If the pool reports a minimum worker count of zero, the loop below never
                    // runs and the queue stays valid.
                    valid = true; //it at least tried

                    // Start the minimum number of thread to start

                    for (int i=0; i<threadpool.getMinWorkerCount(); i++) {
                       // Every startProcessor call resets valid, so after the loop it reflects
                       // only the last start attempt.
                       startProcessor(0);
                    }

                    Log.info("WorkQueue(): WorkQueue.minWorkerCount = "+getMinWorkerCount());
                    Log.info("WorkQueue(): WorkQueue.currentWorkerCount = "+getCurrentWorkerCount());

                    // A failed start stops the pool. shutdown then stays true, so dispatch refuses
                    // all messages.
                    if(!isValid()){
                        threadpool.stop();
                    } else {
                        Log.info("Multi-threaded work queue '"+configuration.getName()
                                + "' processing with workers of " + configuration.getClassName());
                        Log.info("There are a minimum of "+threadpool.getMinWorkerCount()
                            + " workers in this work queue's thread pool");
                        Log.info("There can be a maximum "+threadpool.getMaxThreadCount()
                            +" of workers in this work queue's thread pool");
                    }
                } else if (minWorkers == 1){
                    if(configuration != null) {
                        Class processorclass = null;
                        try {
                            processorclass = Class.forName(configuration.getClassName());
                            IBusProcessor processor = (IBusProcessor)processorclass.newInstance();

                            processor.setCapsule(configuration);
                            processor.setWorkQueue(this);
                            processor.setMessageWaitTime(0);
                            ((ThreadJob)processor).daemonize("WQ"+configuration.getName());
                            ((ThreadJob)processor).waitForActive(500);

                            Log.info("Single-threaded work queue '"+configuration.getName()
                                + "' processing with an instance of " + configuration.getClassName());
                            valid = true;

                        } catch (ClassNotFoundException cnfe) {
                            Log.warn("Ignoring BusProcessor '"+configuration.getName()+
                                "' - class '" + configuration.getClassName() + "' not found");
                        } catch (Exception ie) {
                            Log.error("Could not create bus processor '" + configuration.getClassName() +
                                "' due to a " + ie.getClass().getName() + " being thrown:" + StringUtil.LINE_FEED +
                                "Message:" + ie.getMessage() +
                                StringUtil.LINE_FEED + BusException.stackTrace(ie));
                        }
                    }

                }

                // A nameless capsule takes its name from the topic, passed through
                // StringUtil.StringToXML. The Argos state calls earlier in this constructor ran
                // before this fallback.
                if (configuration.getName() == null) {
                    configuration.setName(StringUtil.StringToXML(configuration.getString(TOPIC_TAG)));
                }
                if (isValid()) {
                    Argos.setState(getName(),VALID);
                } else {
                    Argos.setState(getName(),INVALID);
                }
                // shutdown is cleared only for a valid queue, so a queue that failed to start
                // drops dispatched messages with a warning.
                if( isValid() )
                    shutdown = false;

            } else {
                Log.fatal("No topic defined in BusProcessor node attribute of '"
                        + TOPIC_TAG + "', BusProcessor can not subscribe to bus");
                valid = false;
                Argos.setState(getName(),INVALID);
            }

        } else {
            throw new IllegalArgumentException("Capsule was null");
        }
    }

    private static long nextSeq() {
        long seq = 0;
        // String literals are interned, so every WorkQueue shares this monitor and pool names stay
        // unique across queues. dispatch waits on the same monitor.
        synchronized (CLASS_TAG) {
            seq = nextSequence++;
        }
        return seq;
    }


    /**
    *   Starts a processor thread.
    *   @param timeout message wait time for the new processor
    */
    private void startProcessor(long timeout){
        Class processorclass = null;
        if(configuration != null) {

            // A full pool marks the whole queue invalid, even though earlier processors may still
            // be running.
            if(threadpool.space() <= 0){
               Log.warn("Not enough room in the threadpool for another BusProcessor. Try increasing the '" + MAX_WORKER_TAG + "' attribute");
               valid = false;
               return;
            }
            try {
                   processorclass = Class.forName(configuration.getClassName());
                   IBusProcessor processor = (IBusProcessor)processorclass.newInstance();

                   processor.setCapsule(configuration);
                   processor.setWorkQueue(this);
                   processor.setMessageWaitTime(timeout);
                   threadpool.handle((ThreadJob)processor);
                   threadpool.checkLoad();
                   ((ThreadJob)processor).waitForActive(500);
                   // This timestamp drives the processorStartInterval limit in dispatch; checkLoad
                   // does not consult it.
                   lastProcessorStart = System.currentTimeMillis();
            } catch (ClassNotFoundException cnfe) {
                    Log.warn("Ignoring BusProcessor '"+configuration.getName()+
                    "' - class '" + configuration.getClassName() + "' not found");
                    valid = false;
                    return;
            } catch (Exception ie) {
                    Log.error("Could not create bus processor '" + configuration.getClassName() +
                        "' due to a " + ie.getClass().getName() + " being thrown:" + StringUtil.LINE_FEED +
                    "Message:" + ie.getMessage() +
                    StringUtil.LINE_FEED + BusException.stackTrace(ie));
                    valid = false;
                    return;
            }

            valid = true;
        } else {
            Log.error("Could not find our configuration capsule reference.");
            valid = false;
        }
    }



    public int getMinWorkerCount() {

        // This needs pool mode; in single-worker mode threadpool is null.
        return threadpool.getMinWorkerCount();
    }

    public int getCurrentWorkerCount() {
        // This caches the pool's thread count in currWorkerCount as a side effect.
        currWorkerCount = threadpool.getThreadCount();

        return currWorkerCount;
    }




    /**
    *   Response class asked this workqueue if it should start
    *   another busprocessor
    */
    public void checkLoad() {
        if(threadpool != null){
            // For example, with queue.size 100, 76 queued messages give a load of 0.76 and start a
            // processor with a 5000 ms message wait. With the default limit of Integer.MAX_VALUE
            // this practically never triggers.
            if(load() > 0.75){
                if(threadpool.space() > 0){
                    startProcessor(5000);
                }
            }
        }
    }


    /**
    *   Checks the queue state, sees if it has been empty since
    *   the last overflow (at least one second ago) and if it has, then it
    *   will move the current overflow file to a batch file for
    *   off-line reprocessing.
    */
    public void checkOverflow() {
        synchronized (overflowLock) {
            // The batch file is rotated only when at least one second has passed since the last
            // successful overflow write and the queue is empty. The overflow() method updates
            // lastOverflow only when a write succeeds.
            if (lastOverflow + 1000L < System.currentTimeMillis()) {

                if (msgList.size() == 0) {

                    if (OVERFLOW_FILE != null) {
                        //
                        // Keep finding the next available name for the
                        // overflow file's batch file.
                        //
                        File target = null;
                        do {
                            target = new File(OVERFLOW_FILE.getAbsolutePath() + '.' +
                                (overflowBatch++));

                        } while (target.exists());

                        try {
                            // The writer is closed before the rename because some platforms refuse
                            // to move an open file; it is null when the file could not be opened.
                            // Nulling it makes the next overflow() reopen a fresh file at the
                            // original path.
                            if (OVERFLOW_WRITER != null) OVERFLOW_WRITER.close();

                        } catch (IOException ignore) {
                            // do nothing at this point
                        } finally {
                            OVERFLOW_WRITER = null;
                        }

                        // If the rename fails, the file reference is still dropped. The next
                        // overflow reopens the same path in append mode, so the unmoved entries
                        // stay at the head of that file.
                        if (OVERFLOW_FILE.renameTo(target)) {
                            //
                            // Generate an alert to the HUD
                            //
                            Log.info("Created overflow batch file '" + target.getAbsolutePath() +
                                "' for off-line reprocessing");

                            Argos.createAlert("Created overflow batch file '" +
                                target.getAbsolutePath() + "' for off-line reprocessing",
                                3, BusResponder.MAJOR_ALERT_CODE, 2, "WARN", false);

                        } else {

                            Log.warn("Could not move overflow file '" + OVERFLOW_FILE.getAbsolutePath() +
                                "' to '" + target.getAbsolutePath() + "'");
                        }

                        //
                        // Flush our overflow file reference
                        OVERFLOW_FILE = null;
                    }

                } else {

                    Log.debug("Message list is not empty for Work Queue " + getName() + ": " +
                        msgList.size() + " messages remaining; will try to cycle the overflow file later.");
                }
            }
        }
    }


    public float load(){
        // A zero or negative limit reports no load, which avoids an Infinity, NaN or negative
        // ratio.
        if(queueLimit > 0){
            return(float)msgList.size()/queueLimit;
        } else
            return 0;
    }
    public boolean match(String topic) {
        if(filter != null)
            return filter.matches(topic);
        else
            return false;
    }
    public String getTopic() {
        if(filter != null)
            return filter.toString();
        else
            return null;
    }


    /**
    *   Accept a message from the Bus class & place it in our message
    *   queue for processing.
    *
    *   @param message    BusMessage object containing the message's payload (datacapsule) and setup
    */
    public void dispatch(BusMessage message) {

        Log.debug("WorkQueue.dispatch()");

        // After shutdown a message is dropped with only a warning. A null message or one whose
        // topic does not match is dropped silently.
        if(!shutdown){
            long now = System.currentTimeMillis();
            if(filter != null && message != null && filter.matches(message.getTopic())){
                //
                //Make sure the queue is not full - block if it is
                //

                int listsize = msgList.size();
                // A full queue blocks the calling thread here instead of rejecting the message.
                // The listsize != 0 test means a queue limit of zero or below still takes one
                // message when the queue is empty. With a limit of 0 and one message queued, the
                // caller waits until the queue is empty.
                if(listsize >= queueLimit && listsize != 0){
                    Log.warn("Maximum numper of messages queued for WorkQueue " + getName());

                    Argos.increment(QUEUEMAX_COUNT_PEG);

                    // The full-queue counter rises on every blocked dispatch, but the alert is
                    // raised at most once every queueMaxAlertInterval ms.
                    // Only a pooled queue raises it, since it reports the pool's figures.
                    if (nextQueueMaxAlert < now && threadpool != null) {
                        StringBuffer buf = new StringBuffer("Work queue is full: Component='");
                        buf.append(configuration.getName());
                        buf.append("' topic='");
                        buf.append(configuration.getString(TOPIC_TAG));
                        buf.append("' queue size=");
                        buf.append(msgList.size());
                        buf.append(" threadpool.size=");
                        buf.append(threadpool.size());
                        buf.append(" threadpool.space=");
                        buf.append(threadpool.space());
                        buf.append(" threadpool.getThreadCount=");
                        buf.append(threadpool.getThreadCount());
                        buf.append(" Queue Max Count=");
                        buf.append(Argos.getCounter(QUEUEMAX_COUNT_PEG).getValue());
                        buf.append("; waiting for space in the queue.");

                        // Nothing here clears this flag, so the warning log appears once per
                        // queue, while alerts continue at the interval.
                        if (!queueMaxReached) {
                            Log.warn(buf.toString());
                            queueMaxReached = true;
                        }

                        Argos.createAlert(buf.toString(), 3, BusResponder.MAJOR_ALERT_CODE, 4, "WARN", false);

                        nextQueueMaxAlert = now + queueMaxAlertInterval;
                    }

                    if( Log.isLogging("DEBUG"))
                        Log.trace("Waiting for free space in the work queue");
                    // Each timed wait on the shared CLASS_TAG monitor lasts at most 100 ms, so the
                    // size is read again at least that often whether or not anything notifies the
                    // monitor. The break on listsize == 0 ends the wait for a zero or negative
                    // limit.
                    while(msgList.size() >= queueLimit) {
                        synchronized (CLASS_TAG) {
                            try {
                                CLASS_TAG.wait(100);
                            } catch (InterruptedException ignore) {ignore.printStackTrace();}
                        }
                        listsize = msgList.size();
                        if(listsize < queueLimit || listsize == 0) {
                            break;
                        }
                    }



                    //
                    // We have "space" in the queue...add message
                    //
                    msgList.add(message);

                    // A message that had to wait for space is added directly. It skips the
                    // processor start check and the low-memory overflow check below.
                    return;
                }


                //
                // Start another processor when the backlog grows, at most
                // once every processorStartInterval milliseconds
                //
                if (threadpool != null
                        && (now - lastProcessorStart > processorStartInterval)
                        && (listsize > threadpool.size() * 3) ) {
                    // This adds a worker on demand when the backlog is more than three times
                    // threadpool.size() and the last start was more than processorStartInterval ms
                    // ago. For example, if size() is 2 and the last start was 600 ms ago, a depth
                    // of 7 starts one more processor. The depth is measured before this message is
                    // added.
                    if(threadpool.space() > 0){
                        startProcessor(processorWait);
                    }
                }

                // When memory is critically low, write the message to the
                // overflow file instead of queueing it

                if (!disableMemoryCheck && Argos.getUsedMemoryPercentage() > 0.97) {

                    // Above 97% used memory the message goes to the overflow file and is never
                    // queued. Full-queue handling runs first, so a message that blocked for space
                    // is never diverted here.
                    Log.debug("Memory check in effect");

                    // nextMemoryAlert and memoryAlertInterval are static, so all work queues
                    // together log this warning at most once every 1500 ms.
                    if ( System.currentTimeMillis() > WorkQueue.nextMemoryAlert ) {

                            StringBuffer memoryBuf = new StringBuffer("Memory is critically low. Writing message to overflow file instead of risking VM crash and message loss.");
                            memoryBuf.append(StringUtil.LINE_FEED);
                            memoryBuf.append("Maximum Memory: ");
                            memoryBuf.append(Argos.getMaxHeapSize());
                            memoryBuf.append("b Free Memory: ");
                            memoryBuf.append(Argos.getFreeMemory());
                            memoryBuf.append(" (");
                            memoryBuf.append(Argos.getFreeMemoryPercentage() * 100.0f);
                            memoryBuf.append("%)");

                            memoryBuf.append(" Currently allocated heap: ");
                            memoryBuf.append(Argos.getCurrentHeapSize());
                            memoryBuf.append(" (");
                            memoryBuf.append((float)Argos.getCurrentHeapSize() / Argos.getMaxHeapSize() * 100.0f);
                            memoryBuf.append("%)");

                            memoryBuf.append(" Used Heap Memory: ");
                            memoryBuf.append(Argos.getMaxHeapSize() - Argos.getCurrentHeapSize());
                            memoryBuf.append(" (");
                            memoryBuf.append(Argos.getUsedMemoryPercentage() * 100.0f);
                            memoryBuf.append("%)");

                            memoryBuf.append(" Used Heap Memory: ");
                            memoryBuf.append(Argos.getMaxHeapSize() - Argos.getFreeMemory());
                            memoryBuf.append(" (");
                            memoryBuf.append(Argos.getUsedMemoryPercentage() * 100.0f);
                            memoryBuf.append("%)");

                            memoryBuf.append(" Available Heap Memory: ");
                            memoryBuf.append(Argos.getFreeHeapSize());
                            memoryBuf.append(" Available (Non Heap) Memory: ");
                            memoryBuf.append(Argos.getAvailableMemory());

                            Log.warn( memoryBuf.toString() );

                            //
                            // Do not log this for every message or several times a second.
                            //
                            WorkQueue.nextMemoryAlert = System.currentTimeMillis() + WorkQueue.memoryAlertInterval;

                    }

                    Log.debug("After memory check");
                    overflow(message);
                    //
                    // do not add the message to the msglist
                    //
                    return;
                }



                msgList.add(message);
                Log.info("Message added to WorkQueue"+getName()
                    + " current depth is " + msgList.size() + " messages");

            }
        }
        else {
            Log.warn("Work Queue is Shutdown, cannot dispatch message");
        }
    }

    /**
    *   Sets a shutdown message in the queue so that all IBusProcessors
    *   working this queue will break out of their loops.
    *   <p>
    *   Setting the shutdown flag, then adding a ClosureMark to the
    *   queue for each worker in the thread pool (multi-thread mode)
    *   should shutdown the queue 'properly'. The most dangerous
    *   situation is a single-threaded queue that is doing a *long* task
    *   and *ALWAYS* has entries waiting in the queue: in this case,
    *   the wait will be for the queue to become empty. Not sure
    *   what we can do about this short of waiting for the longest time for all
    *   IBusProcessor timeout values (including work queue timeout) and then
    *   calling <code>((BusProcessor)processor).shutdown()</code>.
    *   This has the NOT so pleasant effect of: 1) halting a job in the middle
    *   2) shutting down the JDBC connection that is pooled.</br>
    *  </p>
    */
    public void shutdown() {


        // The flag is set first so that dispatch rejects new messages before the ClosureMarks are
        // appended. The marks go behind already queued messages, so workers drain existing work
        // first.
        shutdown = true;

        if(threadpool != null){
            // One ClosureMark is added per thread the pool currently reports. A single-worker
            // queue gets no mark and only waits for the queue to drain.
            for (int x=0; x<threadpool.getThreadCount(); x++) {
                msgList.add(new ClosureMark());
            }
        }

        if (msgList.size() > maxWorkers) {

            Log.trace("Waiting for messages to clear the work queue for '" + getTopic() + "'");
        }
        int counter = 0;

        // The queue is polled once a second. The loop stops early once the pool reports no
        // threads. After ten polls (about ten seconds) it strips leading ClosureMarks and gives up
        // if anything remains.
        while (msgList.size() > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore){
                // do nothing here
            }

            if (threadpool != null && threadpool.getThreadCount() == 0) {
                Log.info("All workers have exited the thread pool");
                break;
            }

            if (++counter >= 10) {

                //
                // Remove any ClosureMark objects, if we are stuck
                //
                while (msgList.getFirstNode() != null &&
                        msgList.getFirstNode().getObject() instanceof ClosureMark) {

                    // Only marks at the head are removed; marks behind real messages stay in the
                    // list.
                    msgList.pop();
                }

                if (msgList.size() > 0) {

                    Log.error("Work queue still contains " + msgList.size() +
                        " entries after waiting 10 seconds");

                    break;
                }
            }
        }

        Log.info("Work queue for '" + getTopic() + "' is clear");

        Log.info("NOT clearing out the policy for work queue " + getTopic());

        if (threadpool != null) {
            Log.debug("Shutting down threadpool");
            threadpool.stop();
        }

        // An overflow file still open is closed with the queue.
        synchronized (overflowLock) {
            try {
                if (OVERFLOW_WRITER != null) OVERFLOW_WRITER.close();
            } catch (IOException ignore) {
            }
        }
    }



    public int size() {

        return msgList.size();
    }



    public BusMessage getNextMessage(long timeout){

        //*** Waits up to the given time for the next message in the queue.
        //
        try {
            // removeFirst waits up to timeout for a message. An interrupt yields null, so callers
            // must treat null as no message.
            return (BusMessage)msgList.removeFirst(timeout);
        }
        catch(InterruptedException ignore) {
            // *** If the above exception gets thrown, then our worker
            //     thread that the IBusProcessor was running on
            //     was interrupted. We will return null here.
            Log.fatal("Worker thread was interrupted - SOMEBODY TERMINATED ME!"+ignore.getMessage());

            return null;
        }
    }

    /**
    *   Respond to BusCapsule within the workqueue object <u>only</u>.
    */
    void respond(BusMessage message) throws BusException {

            responder.respond(message);
    }

    /**
    *   Get a connection to the database
    */
    public IDatabaseConnection getDatabaseConnection(String name, long timeout)  throws DatabaseException {

        return responder.getDatabaseConnection(name,timeout);
    }

    /**
    *   Get a connection to the database
    */
    public IDatabaseConnection getDatabaseConnection(String name)  throws DatabaseException {

        return responder.getDatabaseConnection(name);
    }

    /**
    *   Get a database pool
    */
    public IDatabasePool getDatabasePool(String name) {

        return responder.getDatabasePool(name);
    }

    /**
    *   Validity accessor
    */
    boolean isValid() {
        return valid;
    }


    /**
    *   Return the workers policy object (if any).
    */
    public BusPolicy getPolicy() {

        return policy;
    }


    /**
    *   Creates the overflow file. This is called when the first
    *   message overflows. If the file does not exist, it will be
    *   created; otherwise it is appended to.
    */
    private void openOverflow() {
        String name = null;
        // The path is <bus.home><separator><topic>.overflow. For example, the topic "orders.new.>"
        // gives "orders_new_GT.overflow". bus.home must be set, because new StringBuffer(null)
        // throws NullPointerException.
        StringBuffer filename = new StringBuffer(System.getProperty("bus.home"));
        filename.append(System.getProperty("file.separator"));

        //
        // Take our topic and replace the topic's special characters
        // with filename-safe text
        //
        name = configuration.getString(TOPIC_TAG);
        char c = 0;

        for (int x = 0; x < name.length(); x++) {

            c = name.charAt(x);

            //
            // Look for topic characters and replace them
            //
            if (c == '.' || c == ' ') {

                filename.append('_');
            } else if (c == '>') {

                filename.append("GT");
            } else if (c == '*') {

                filename.append("ANY");
            } else {

                filename.append(c);
            }
        }

        //
        // Append our .overflow file extension
        //
        filename.append(".overflow");

        try {
            // Append mode keeps earlier contents, for example entries left after a failed
            // rotation. The writer uses the platform default charset.
            OVERFLOW_FILE = new File(filename.toString());
            //
            // Open the file for append
            OVERFLOW_WRITER = new OutputStreamWriter(new FileOutputStream(OVERFLOW_FILE, true));

            //
            // Generate an alert to the HUD
            //
            Argos.createAlert("Created overflow file " + OVERFLOW_FILE.getAbsolutePath(),
                3, BusResponder.MAJOR_ALERT_CODE, 1, "WARN", false);

        } catch (Exception ioe) {
            // On failure the writer stays null, so the next overflow tries to open the file again.
            Log.warn("Could not create overflow file '" + filename + "' - " + ioe.getMessage());
        }
    }


    private void overflow(BusMessage message) {
        long now = System.currentTimeMillis();
        synchronized (overflowLock) {
            // The counter goes up for every diverted message, whether or not it is written.
            Argos.increment(OVERFLOW_COUNT_PEG);

            if (! disableOverflow) {

                // The writer is null on the first overflow and again after checkOverflow has
                // rotated the file or openOverflow has failed.
                if (OVERFLOW_WRITER == null) {
                    openOverflow();
                }
                //
                //  <date string> | topic | reply | capsule XML
                //
                OVERFLOW_BUFFER.delete(0,OVERFLOW_BUFFER.length());
                // Each record takes one line: timestamp, topic, reply-to topic and capsule XML,
                // separated by " | " and ending with CRLF.
                OVERFLOW_BUFFER.append(DATE_FORMATTER.format(new Date()));
                OVERFLOW_BUFFER.append(" | ");
                OVERFLOW_BUFFER.append(message.getTopic());
                OVERFLOW_BUFFER.append(" | ");
                OVERFLOW_BUFFER.append(message.getReplyToTopic());
                OVERFLOW_BUFFER.append(" | ");
                OVERFLOW_BUFFER.append(message.getCapsule().toXML());
                OVERFLOW_BUFFER.append("\r\n");

                try {
                    // A file that could not be opened loses the message like a failed write.
                    if (OVERFLOW_WRITER == null) throw new IOException("file is not open");
                    OVERFLOW_WRITER.write(OVERFLOW_BUFFER.toString());
                    OVERFLOW_WRITER.flush();

                    // Only a successful write moves lastOverflow forward. A failed write leaves
                    // checkOverflow's one-second quiet period measured from the previous success.
                    lastOverflow = now;

                } catch (IOException e) {
                    Log.warn("Could not write to overflow file '" +
                        OVERFLOW_FILE.getAbsolutePath() + "' - " + e.getMessage() +
                        " - MESSAGE LOST");
                }
            }

            // The alert is raised at most once every overflowAlertInterval ms (1500 by default).
            // It is raised even when overflow logging is disabled, and then it reports the message
            // as lost. Only a pooled queue raises it, since it reports the pool's figures.
            if (nextOverflowAlert < now && threadpool != null) {
                StringBuffer buf = new StringBuffer("BusMessage overflow occurred in component '");
                buf.append(configuration.getName());
                buf.append("' topic='");
                buf.append(configuration.getString(TOPIC_TAG));
                buf.append("' queue size=");
                buf.append(msgList.size());
                buf.append(" threadpool.size=");
                buf.append(threadpool.size());
                buf.append(" threadpool.space=");
                buf.append(threadpool.space());
                buf.append(" threadpool.getThreadCount=");
                buf.append(threadpool.getThreadCount());
                buf.append(" Memory usage = ");
                buf.append(Argos.getUsedMemoryPercentage() * 100.0f);
                buf.append("%");

                if (disableOverflow) {
                    buf.append(" overflow logging disabled: message lost!");
                }

                Argos.createAlert(buf.toString(), 3, BusResponder.MAJOR_ALERT_CODE, 3, "WARN", false);

                nextOverflowAlert = now + overflowAlertInterval;
            }
        }
    }

    /**
    *   Return the name of this work queue (used mainly for
    *   checkpoint information output)
    */
    public String getName() {

        return configuration.getName();
    }

    /**
    *   Return the current queue size
    */
    public int getQueueSize() {
        return msgList.size();
    }


    /** Next time and interval for low memory warnings (shared by all work queues) */
    private static long nextMemoryAlert = 0;
    private static long memoryAlertInterval = 1500;

    /**
    *   Adds a processor thread to the list for reporting purposes
    */
    void addProcessor(BusProcessor processor) {

        if (processor != null) {
            // The processors list is guarded by its own monitor, which is shared with
            // removeProcessor and getStatusCapsule.
            synchronized (processors) {

                processors.add(processor);
            }
        }
    }


    /**
    *   Removes a processor thread to the list for reporting purposes
    */
    void removeProcessor(BusProcessor processor) {

        if (processor != null) {
            synchronized (processors) {

                processors.remove(processor);
            }
        }
    }


    /**
    *   Generate a XML status capsule for the BusProcessor including its
    *   message queue depth, last result code, and various statistics
    */
    public DataCapsule getStatusCapsule() {

        DataCapsule retval = new DataCapsule();

        retval.setType("WorkQueue");
        retval.setName(getName());

        try {
            retval.setAttribute("CurrentQueueSize", new Integer(msgList.size()));
            retval.setAttribute("QueueLimit", new Integer(queueLimit));
            retval.setAttribute("CurrentState", Argos.getState(getName()).getValue());
            // Without a topic, filter is null and this throws. The catch below then returns the
            // capsule with only the attributes set so far.
            retval.setAttribute("Filter", filter.toString());
            synchronized (processors) {
                int x = 0;

                // The list is read under its own monitor so addProcessor and removeProcessor
                // cannot change it during the walk.
                while (x < processors.size()) {

                    retval.add(((BusProcessor)processors.get(x++)).getStatusCapsule());
                }
            }
        } catch (Exception ex) {

            Log.warn("BusProcessor could not generate checkpoint status capsule " +
                ex.getMessage());
        }

        return retval;
    }
}
