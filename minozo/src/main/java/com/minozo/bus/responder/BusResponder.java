package com.minozo.bus.responder;

import com.minozo.argos.Argos;
import com.minozo.bus.Bus;
import com.minozo.bus.BusException;
import com.minozo.bus.BusMessage;
import com.minozo.bus.BusTopic;
import com.minozo.bus.IBusWorker;
import com.minozo.capsule.AttributeException;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.database.DatabaseException;
import com.minozo.database.IDatabaseConnection;
import com.minozo.database.IDatabasePool;
import com.minozo.util.FileUtil;
import com.minozo.util.ISO8601;
import com.minozo.util.SegmentFilter;
import com.minozo.util.StringUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.minozo.util.log.Logger;
import com.minozo.util.thread.ThreadJob;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * This ThreadJob manages a pool of threads on behalf of the bus to handle
 * incoming messages. It can be configured to handle different types of
 * messages depending on topic in the bus.
 * @see BusMessage, Bus
 */
public class BusResponder extends ThreadJob implements IBusWorker {

	/**
	 * The ROOT tag name for this configuration
	 */
	public static final String CLASS_TAG = "BusResponder";

	/**
	 * Name of the bus processor capsule
	 */
	public static final String BUSPROCESSOR_TAG = "BusProcessor";

	/**
	 * Name of the data service capsule
	 */
	public static final String DATASERVICE_TAG = "DataService";

	/**
	 * The log target name to assign to the bus logger
	 */
	public static final String LOGGER_TAG = "Logger";

	/**
	 * The default policy name.
	 */
	public static final String DEFAULT_POLICY_NAME = "DEFAULT_POLICY";

	/**
	 * Defines the default alert code to use for errors
	 */
	public static final int MAJOR_ALERT_CODE = 22;

	// Instance members
	/**
	 * Root home directory
	 */
	private File homedir = null;

	/**
	 * Configuration file name to be loaded
	 */
	private String configFilename = null;

	/**
	 * The set of database pools we are managing
	 */
	private static HashMap databasePoolMap = new HashMap();

	/**
	 * The set of work queues we have initialized
	 */
	private final List queues = Collections.synchronizedList(new ArrayList());


	/**
	 * System time at which we should do housekeeping duties should next be performed
	 */
	private long timeToCleanHouse;
	/**
	 * Time, in milliseconds, between housekeeping duties
	 */
	private long maintenanceInterval;

	/**
	 * True appends each metrics snapshot to the file. False, the default, overwrites it.
	 */
	private boolean appendFlag;

	/**
	 * Whether memory checks are enabled
	 */
	public boolean memoryCheckFlag = true;	
	/**
	 * To disable ARGOS messages for this process only
	 */
	private static boolean _noArgosFlag = false;


	/**
	 * Default maintenance interval; 6 minutes
	 */
	private static final long DEFAULT_MAINTENANCE_INTERVAL = 6 * 60 * 1000;


	/**
	 * Runs in daemon (un-attached) mode...
	 */
	private boolean daemon = false;
	private String account = null;

	private String metricsTarget = null;
	private URI metricsTargetUri = null;


	// XML configuration from capsule tags
	private static final String LOG_TARGET_TAG = "log.target";
	private static final String LOG_CLASS_TAG = "log.class";
	private static final String LOGGING_TAG = "log.categories";

	private static final String MAINTENANCE_INTERVAL_TAG = "MaintenanceInterval";
	private static final String METRICS_APPEND_TAG_OLD = "MetricsAppend";
	private static final String METRICS_APPEND_TAG = "metrics.append";
	private static final String MEMORY_CHECK_ENABLE_TAG = "memory.check";
	private static final String ACCOUNT_TAG = "Account";
	private static final String METRICS_TARGET_TAG = "metrics.target";
	private static final String DISABLE_ARGOS_TAG = "disableArgos";

	private static final String DEFAULT_LOGGER = "com.minozo.util.log.ConsoleAppender";
	protected static final String DEFAULT_LOG_FILE = "/responder.log";
	private static final String LOGGER_NAME = "BusResponder";

	// ARGOS metrics
	private static final String FIXTURE_VERSION = "ArgosVersion";
	private static final String FIXTURE_ID = "InstanceId";
	private static final String FIXTURE_LOG = "LogTarget";

	private static final String VM_AVAIL_MEM = "AvailableMemory";
	private static final String VM_CURR_HEAP = "CurrentHeap";
	private static final String VM_FREE_HEAP = "FreeHeap";
	private static final String VM_FREE_MEM = "FreeMemory";
	private static final String VM_MAX_HEAP = "MaxHeapSize";
	private static final String VM_HEAP_PCT = "HeapPercentage";

	private static final String VM_FREEMEM_PCT = "FreeMemoryPercentage";
	private static final String VM_USEDMEM_PCT = "UsedMemoryPercentage";

	private static final String OS_NAME = "OSName";
	private static final String OS_ARCH = "OSArch";
	private static final String OS_VERSION = "OSVersion";

	private static final String STARTED = "Started";

	private static final String HOSTNAME = "DnsName";
	private static final String HOSTADDR = "IpAddress";
	private static final String USER_NAME = "Account";

	private static final String RUNTIME_NAME = "RuntimeName";
	private static final String RUNTIME_VERSION = "RuntimeVersion";
	private static final String RUNTIME_VENDOR = "RuntimeVendor";

	// Logger ID
	public static final String LOG_CATEGORY = "BusResponder";
	private static final long LOG_CODE = Log.getCode(LOG_CATEGORY);

	// ARGOS State TAGS
	static final String SLEEPING = "Sleeping";
	static final String DBCHECK = "DBCheck";
	static final String WQCHECK = "QueueCeck";
	static final String WQOFCHECK = "OverflowCheck";
	static final String CHECKPOINT = "Checkpoint";
	static final String TERMINATING = "Terminating";
	static final String TERMINATED = "Terminated";
	static final String WAITING = "Waiting";
	static final String ACTIVE = "Active";
	static final String CLIENT = "Client";
	static final String RESPONDING = "Responding";
	static final String SHUTDOWN = "Shutdown";

	/**
	 * Main Constructor for a BusResponder.
	 *
	 * @param args[] The command line args for the program.
	 */
	public BusResponder(String[] args) {

		// Add shutdown hook
		try {
			// The hook calls terminate(), which unsubscribes every queue and shuts down every
			// database pool when the JVM stops.
			Runtime.getRuntime().addShutdownHook(new Thread("ShutDownHook") {
				public void run() {
					Log.info("Shutting down BusResponder gracefully - cleanup initiated");
					terminate();
				}
			});
		} catch (Throwable e) {
			System.err.println("Warning: Could not add shutdown hook"
							+ e.getClass().getName() + " - " + e.getMessage());
			System.err.println("Process may not stop gracefully");
			System.err.flush();
		}

		// Initialize Log implementation
		Bus.getLogTarget();
		// bus.home must be set. new File(null) throws NullPointerException before any
		// configuration is read.
		homedir = new File(System.getProperty("bus.home"));
		maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
		parseArgs(args);
		config();
		// In foreground mode the job runs inside the constructor, so the constructor returns only
		// after run() does. main() then exits the process.
		if (daemon) daemonize();
		else run();

	}

	/**
	 * Parse command line options.
	 *
	 * @param args[] The command line args for the program.
	 */
	void parseArgs(String[] args) {
		// "-b" selects daemon mode. Every other argument, including "-v", is taken as the config
		// file name, and the last one wins.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-b")) {
				daemon = true;
			} else {
				configFilename = args[i];
			}
		}
	}

	void validateConfig() {
		// Only zero is replaced by the default. Negative values are kept.
		if (maintenanceInterval == 0) {
			maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
		}
	}

	/*
	 * Inherited from ThreadJob.initialize()
	 */
	public void initialize() {
		super.initialize();
		if (Log.isLogging("DEBUG")) Log.trace("BusResponder using Argos fixture " + Argos.getId()); 
		if (!shutdown) {
			// Having no queues is fatal. This also covers a config file that failed to load.
			if (queues.size() <= 0) {
				Log.fatal("There are no valid work queues to support - exiting.");
				this.shutdown = true;
				this.restart = false;

				return;
			}
			validateConfig();
			// The first housekeeping pass comes one full interval after initialization.
			timeToCleanHouse = System.currentTimeMillis() + maintenanceInterval;
			if (!shutdown) {

				// Subscribe to all the distinct topics we are servicing
				HashMap subMap = new HashMap();
				for (Iterator it = queues.iterator(); it.hasNext();) {
					WorkQueue q = (WorkQueue) it.next();
					// Only the first queue for a topic is subscribed, but receive() still hands
					// every message to all queues, including the skipped duplicate.
					if (subMap.containsKey(q.getTopic())) {
						Log.warn("Duplicate topic detected: '"
										+ q.getTopic() + "'");
						continue;
					}
					// see if we are clobbering any other topics
					for (Iterator i = subMap.keySet().iterator(); i.hasNext();) {
						String topic = (String) i.next();
						// A new queue whose filter matches an earlier topic replaces it, so only
						// the wider pattern is subscribed. The opposite case below only logs a
						// warning, and both topics stay subscribed.
						if (q.filter.matches(topic)) {
							Log.warn("Queue topic'"
											+ q.filter.toString()
											+ "' supersedes previous topic '"
											+ topic + "'");
							i.remove();
						} else
							if (new SegmentFilter(topic)
									.matches(q.filter.toString())) Log.warn("Previous topic'"
											+ topic
											+ "' supersedes this topic '"
											+ q.filter.toString() + "'");
					}
					subMap.put(q.getTopic(), q);
				}
				Log.debug("Subscribing to " + subMap.size() + " topics ");
				for (Iterator i = subMap.keySet().iterator(); i.hasNext();) {
					WorkQueue q = (WorkQueue) subMap.get(i.next());
					try {
						Log.info("Subscribing to '" + q.getTopic() + "'");
						Log.debug("Workqueue policy is "+q.getPolicy().get("explicitConfirm"));
						if(q.getPolicy().get("explicitConfirm")!=null && q.getPolicy().get("explicitConfirm").equals("true"))
							Log.debug("Workqueue explicitConfirm true or false is ");
						// The queue's policy goes with the subscription. A failure on any topic
						// stops the remaining subscriptions and shuts the job down.
						Bus.subscribe(q.getTopic(), this, q.getPolicy());
						Log.debug("Successfully subscribed to '" + q.getTopic() + "'"); 
					} catch (BusException e) {
						Log.fatal("Could not subscribe to '" + q.getTopic()
										+ "'; Reason: " + e.getMessage()
										+ " - terminating.");
						this.shutdown = true;
						this.restart = false;
						return;
					}
				}
			}
		}
		// Set to idle until someone publishes something... A job that configuration already shut
		// down does not claim to listen.
		super.setIdle(true);
		if (!shutdown) Log.info("BusResponder listening - press [Ctrl] + [C] to shutdown.");
	}


	/**
	 * Utility method to return the current stack trace into a string.
	 */
	public String stackTrace(Exception e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes the printed trace into the byte stream before toString() reads it.
		e.printStackTrace(new PrintWriter(out, true));
		return out.toString();
	}

	/**
	 * Waits for a pool to have a valid connection. This is accomplished
	 * repeatedly requesting a connection until it becomes available or the
	 * process is in the process of shutting down.
	 *
	 * @param pool The database pool whose connections we are login for.
	 */
	private void waitForPool(IDatabasePool pool){
		// The first attempt decides whether the retry loop is needed at all.
		try {
			Connection c = pool.getConnection();
			c.close();
		} catch (Exception e) {
			Log.info("Testing pool; Waiting for a valid connection from pool '"
							+ pool.getPoolName() + "'");
			Connection c = null;
			// Each failed attempt sleeps 500 ms. Success or shutdown ends the loop.
			while (c == null && !shutdown) {
				if (!shutdown) {
					try {
						c = pool.getConnection();
						c.close();
					} catch (Exception e1) {
						try {
							Thread.sleep(500);
						} catch (Exception e2) {
						}
					}
				}
			}
		}
	}

	/**
	 * Configures this thread job from the configuration file, or from the
	 * Bus configuration if no file was given.
	 */
	private void config() {
		if (configFilename != null) {
			File cfg = new File(configFilename);
			// A relative config path is resolved against bus.home, not the working directory.
			if (!cfg.isAbsolute())
				cfg = new File(homedir, configFilename);
			URI cfgUri = null;
			try {
				cfgUri = FileUtil.getFileURI(cfg);
				System.out.println("BusResponder configuring with " + cfg.getAbsolutePath());
				System.out.flush();
				DataCapsule cfgcap = DataCapsule.read(cfgUri);
				config(cfgcap);
			} catch (Exception e) {
				// A load failure is only reported here. The job then starts with no queues, and
				// initialize() stops it.
				System.err.println("WARNING: Problems loading config file = '"
								+ cfgUri + "' - " + e.getMessage());
				System.err.flush();
			}
		} else {
			System.out.println("BusResponder configuring with existing Bus config settings");
			config(Bus.configuration);
		}
	}

	/**
	 * Configures this thread job from the supplied capsule.
	 *
	 * @param cfgcap The configuration settings we are using.
	 */
	private void config(DataCapsule cfgcap) {
		// Logging is set up first so that later configuration messages reach the configured
		// logger.
		initLogging(cfgcap);

		DataCapsule cap;

		// Logger children are skipped here
		for (Iterator i = cfgcap.getChildIterator(LOGGER_TAG); i.hasNext();) {
			i.next();
		}

		if (cfgcap.contains(MAINTENANCE_INTERVAL_TAG)) {
			try {
				maintenanceInterval = cfgcap.getLong(MAINTENANCE_INTERVAL_TAG);
			} catch (DataCapsuleException e) {
				Log.error("Error parsing '"+MAINTENANCE_INTERVAL_TAG+"' tag - "
								+ e.getMessage());
				maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
			}
		}

		if (cfgcap.contains(ACCOUNT_TAG)) {
			this.account = cfgcap.get(ACCOUNT_TAG);
		} else {
			Log.fatal("Cannot start BusResponder without Account Name");
			// A missing Account terminates the job here: configuration stops, no queue is
			// configured, and initialize() exits.
			terminate();
			return;
		}

		if (cfgcap.contains(METRICS_APPEND_TAG)) {
			try {
				appendFlag = cfgcap.getBoolean(METRICS_APPEND_TAG);
				if (appendFlag)
					Log.debug("Appending metrics");
				else
					Log.debug("Over-write metrics - default");
			} catch (DataCapsuleException e) {
				Log.error("Error parsing '"+METRICS_APPEND_TAG+"' tag - "
								+ e.getMessage());
				appendFlag = false;
			}
		}

		if (cfgcap.contains(DISABLE_ARGOS_TAG)) {
			try {
				// The flag is static and shared by all instances. It is also copied into the Bus
				// configuration.
				this._noArgosFlag = cfgcap.getBoolean(DISABLE_ARGOS_TAG);
				Bus.getConfiguration().addToAttribute(DISABLE_ARGOS_TAG, new Boolean(_noArgosFlag));
				Log.debug("BusResponder() - _noArgosFlag = " + this._noArgosFlag);
				Log.debug("BusResponder - Bus.getConfiguration " + Bus.getConfiguration().toIndentedXML());
			} catch (DataCapsuleException e) {
				Log.error("Error parsing '"+DISABLE_ARGOS_TAG+"' tag - "
								+ e.getMessage());
				_noArgosFlag = false;
			} catch (AttributeException e) {
				Log.error("Error parsing '"+DISABLE_ARGOS_TAG+"' tag - "
								+ e.getMessage());
				_noArgosFlag = false;
			}
		}

		// Check for Memory Check is enabled and include it if it is enabled
		if(cfgcap.contains(MEMORY_CHECK_ENABLE_TAG)) {
			try {
				memoryCheckFlag = cfgcap.getBoolean(MEMORY_CHECK_ENABLE_TAG);
				if (!memoryCheckFlag)
					Log.debug("Memory Check Disabled");
				else
					Log.debug("Memory Check Enabled");
			} catch (DataCapsuleException e) {
				Log.error("Error parsing '"+MEMORY_CHECK_ENABLE_TAG+"' tag - "
								+ e.getMessage());
				memoryCheckFlag = true;
			}
		}
		// This is read after metrics.append, so MetricsAppend wins when both tags are present.
		if (cfgcap.contains(METRICS_APPEND_TAG_OLD)) {
			try {
				appendFlag = cfgcap.getBoolean(METRICS_APPEND_TAG_OLD);
				if (appendFlag)
					Log.debug("Appending metrics");
				else
					Log.debug("Over-write metrics - default");
			} catch (DataCapsuleException e) {
				Log.error("Error parsing '"+METRICS_APPEND_TAG_OLD+"' tag - "
								+ e.getMessage());
				appendFlag = false;
			}
		}

		if (cfgcap.contains(METRICS_TARGET_TAG)) {
			try {
				metricsTarget = cfgcap.getString(METRICS_TARGET_TAG);
				if (metricsTarget != null) {
					metricsTargetUri = new URI(metricsTarget);
					if(UriUtil.isFile(metricsTargetUri)) {
						metricsTarget = UriUtil.getFilePath(metricsTargetUri);
						Log.debug("Will be writing metrics to " + metricsTarget);					
					} else {
						// Any URI that is not a file URI falls back to rspndr-metrics.xml in the
						// working directory.
						Log.debug("Will be writing metrics to the 'rspndr-metrics.xml'");
						metricsTarget = "rspndr-metrics.xml";
					}
				}
			} catch (Exception e) {
				Log.error("Error parsing '"+METRICS_TARGET_TAG+"' tag - "
						+ e.getMessage());
				Log.error("Specify the "+METRICS_TARGET_TAG+" value as :");
				Log.error("file:/AnyFileName.xml</Attribute>");
				metricsTarget  = "rspndr-metrics.xml";
			}
		} else {
			Log.debug("Will be writing metrics to the 'rspndr-metrics.xml' every " + maintenanceInterval + " seconds.");
			metricsTarget  = "rspndr-metrics.xml";
		}

		// Initialize the data sources...
		for (Iterator i = cfgcap.getChildIterator(DATASERVICE_TAG); i.hasNext();) {
			cap = (DataCapsule) i.next();
			if (cap.getName() == null) {
				Log.warn("Skipping unnamed DataService: " + cap.toXML());
			} else {
				Log.debug("Setting up dataservice '" + cap.getName() + "'");
				if (cap.getClassName() == null || cap.getClassName().equals("")) {
					Log.warn("Ignoring DataService '"
									+ cap.getName() + "' no classname specified");
				} else {
					Class poolclass = null;
					try {
						poolclass = Class.forName(cap.getClassName());
						// The pool class needs a public no-argument constructor. Any failure here
						// stops startup without restart.
						IDatabasePool pool = (IDatabasePool) poolclass.newInstance();
						pool.setCapsule(cap);
						pool.initialize();
						// The pool is registered in the static map before waitForPool, so
						// terminate() can reach it. The map is shared by every BusResponder in the
						// JVM.
						BusResponder.databasePoolMap.put(cap.getName(), pool);
						// This blocks configuration until the pool hands out a connection,
						// retrying every 500 ms.
						waitForPool(pool);
						Log.info("Initialized DataService '" + cap.getName() + "'");
					} catch (Exception e) {
						Log.error("Could not initialize DataService '"
										+ cap.getName()
										+ "' due to "
										+ e.getClass().getName()
										+ " being thrown:"
										+ StringUtil.LINE_FEED + "Message:"
										+ e.getMessage() + StringUtil.LINE_FEED
										+ stackTrace(e));
						this.shutdown = true;
						this.restart = false;
					}
				}
			}
			// After a DataService failure, BusProcessors are never read. The queue list stays
			// empty and initialize() exits.
			if (shutdown)
				return;
		}

		// Configure work queues...
		for (Iterator i = cfgcap.getChildIterator(BUSPROCESSOR_TAG); i.hasNext();) {
			DataCapsule bpcap = (DataCapsule) i.next();
			if (bpcap.getClassName() == null || bpcap.getClassName().equals("")) {
				Log.warn("Ignoring BusProcessor '" + bpcap.getName() + "' no classname specified");
				continue;
			}
			WorkQueue q = new WorkQueue(bpcap, this);
			// Only valid queues are kept. An invalid one is dropped without a message.
			if (q.isValid()) {
				queues.add(q);
				Log.info("Added work queue '" + q.getTopic() + "' handler: " + bpcap.getClassName());
			}
		}

		for (Iterator i = cfgcap.getChildIterator("BusTopic"); i.hasNext();) {
			DataCapsule btcap = (DataCapsule) i.next();
			// BusTopic entries with no class name are skipped without a message.
			if (btcap.getClassName() == null || btcap.getClassName().equals("")) {
			} else {
				BusTopic topic = new BusTopic(btcap.getName());
				try {
					// The capsule stays in the Bus configuration even if configure() below fails.
					Bus.configuration.add(btcap);
				} catch (DataCapsuleException e) {
					e.printStackTrace();
				}

				try {
					topic.configure(btcap);

					Bus.getTopicmap().put(topic.getName(), topic);
					Log.info("Added topic '" + topic.getName() + "' handler: "
									+ topic.getHandler());
				} catch (BusException be) {
					Log.error(be.getMessage() + " - topic skipped: "
									+ be.getMessage());
				}
			}
		}
		Log.info("BusResponder configured with " + Bus.getTopicmap().size() + " topics and " + queues.size() + " queues");
	}


	/**
	 * Handles shut down of this job.
	 */
	public void terminate() {
		Log.info("BusResponder terminating");
		Argos.setState(LOG_CATEGORY, TERMINATING);
		// this routine will unsubscribe all queues from their topics
		// at this time - so not new work will be forth coming from the
		// bus...
		for (Iterator it = queues.iterator(); it.hasNext();) {
			WorkQueue queue = (WorkQueue) it.next();
			Log.info("Shutting down work queue '" + queue.getTopic() + "'");
			try {
				Bus.unsubscribe(queue.getTopic(), this);
			} catch (BusException ignore) {
			}
			// Each queue is shut down after its topic is unsubscribed, so the bus stops delivering
			// work before the queue stops.
			queue.shutdown();
		}
		for (Iterator it = databasePoolMap.values().iterator(); it.hasNext();) {
			IDatabasePool pool = (IDatabasePool) it.next();
			Log.info("Shutting down database pool '" + pool.getPoolName() + "'");	
			pool.shutdown();
		}
		// The count comes from the counter that receive() increments for each message.
		Log.info("BusResponder terminating after processing " + (Argos.getCounter("Bus.Rspndr.MsgRcvd") == null ? 0 : Argos.getCounter("Bus.Rspndr.MsgRcvd").getValue()) + " messages");
		Argos.setState(LOG_CATEGORY, TERMINATED);
		super.terminate();
	}

	/**
	 * Returns the account name configured for this responder.
	 *
	 * @return The configured account name.
	 */
	public String getAccount() {
		Log.debug("My BusResponder Account Name is " + account);
		return account;
	}

	/**
	 * Send back encrypted session or logon information for the
	 * worker to verify the receipt to the bus. By passing an encoded credential
	 * one can pass username and password or an encoded session
	 * key.
	 *
	 * @return The encoded message credentials
	 */
	public String getCredential() {
		return Bus.getDefaultAccount();
	}

	/**
	 * Inherited from IBusWorker - message failed with the given error code.
	 */
	public void reject(BusMessage message, int error) {
	}

	/**
	 * Sends the message to all distributors wanting to receive it. This must
	 * be a synchronized process or we might dispatch a message from the bus
	 * before we have actually set up all of our analyzers to receive it...
	 *
	 * @param message The message we are analyzing.
	 */
	public void receive(BusMessage message) {
		Argos.increment("Bus.Rspndr.MsgRcvd");
		// Each message is offered to every queue, not only to the one whose topic was subscribed.
		for (Iterator it = queues.iterator(); it.hasNext();) ((WorkQueue) it.next()).dispatch(message);
	}

	/**
	 * Work we do while we're otherwise idle. Performs housekeeping once the
	 * maintenance interval has elapsed.
	 */
	public void doWork() {
		// Housekeeping runs only once its deadline has passed. Every other call just marks the job
		// as sleeping.
		if (System.currentTimeMillis() >= timeToCleanHouse) cleanHouse();
		Argos.setState(LOG_CATEGORY, SLEEPING);
	}

	/**
	 * Sends a message to whomever requested it.
	 *
	 * @param message The message we are responding to.
	 */
	public void respond(BusMessage message) throws BusException {
		Bus.respond(message);
	}

	/**
	 * Cleans up our database pools performs overflow and dispatches timed work
	 */
	private void cleanHouse() {
		Argos.setState(LOG_CATEGORY, DBCHECK);
		// remove dead connections here...
		for (Iterator it = databasePoolMap.values().iterator(); it.hasNext();) {
			IDatabasePool dbpool = (IDatabasePool) it.next();
			try {
				dbpool.checkPool();
			} catch (Exception e) {
				Log.error("Database pool check resulted in an "
								+ e.getClass().getName() + " being thrown: "
								+ e.getMessage());
			}
		}
		// check for timed out work queue items
		Argos.setState(LOG_CATEGORY, WQCHECK);
		// checkLoad runs on all queues before checkOverflow, and each phase is recorded as its own
		// state.
		for (ListIterator it = queues.listIterator(); it.hasNext();) ((WorkQueue) it.next()).checkLoad();
		Argos.setState(LOG_CATEGORY, WQOFCHECK);
		for (ListIterator it = queues.listIterator(); it.hasNext();) ((WorkQueue) it.next()).checkOverflow();
		Argos.setState(LOG_CATEGORY, CHECKPOINT);
		DataCapsule retval = new DataCapsule();
		retval.setType("Metrics");
		retval.setName(LOG_CATEGORY);
		retval.setTimestamp();
		retval.set(FIXTURE_VERSION, Argos.VERSION.toString());
		retval.set(FIXTURE_ID, Argos.getId());
		retval.set(FIXTURE_LOG, Argos.getLogTarget());

		retval.set(OS_NAME, System.getProperty("os.name"));
		retval.set(OS_ARCH, System.getProperty("os.arch"));
		retval.set(OS_VERSION, System.getProperty("os.version"));

		retval.set(HOSTNAME, Argos.getHostname());
		retval.set(HOSTADDR, Argos.getIpAddress());
		retval.set(USER_NAME, System.getProperty("user.name"));

		retval.set(RUNTIME_VERSION, System.getProperty("java.version"));
		retval.set(RUNTIME_VENDOR, System.getProperty("java.vendor"));
		retval.set(RUNTIME_NAME, "Java");

		retval.set(STARTED, ISO8601.toBasic(new Date(Bus.getStartedTime())));

		retval.set(VM_AVAIL_MEM, new Long(Argos.getAvailableMemory()));
		retval.set(VM_CURR_HEAP, new Long(Argos.getCurrentHeapSize()));
		retval.set(VM_FREE_HEAP, new Long(Argos.getFreeHeapSize()));
		retval.set(VM_FREE_MEM, new Long(Argos.getFreeMemory()));
		retval.set(VM_MAX_HEAP, new Long(Argos.getMaxHeapSize()));
		
		retval.set(VM_FREEMEM_PCT, new Float(Argos.getFreeMemoryPercentage()));
		retval.set(VM_USEDMEM_PCT, new Float(Argos.getUsedMemoryPercentage()));
		retval.set(VM_HEAP_PCT, new Float(Argos.getHeapPercentage()));

		for (ListIterator it = queues.listIterator(); it.hasNext();) {
			WorkQueue q = (WorkQueue) it.next();
			try {
				retval.add(q.getStatusCapsule());
			} catch (DataCapsuleException e) {
				Log.warn(e);
			}
		}

		// Failures are ignored so the metrics file is still written without the counter or state
		// sections.
		try { retval.add(Argos.getCounterCapsule()); } catch (Exception ignore) {}
		try { retval.add(Argos.getStateCapsule()); } catch (Exception ignore) {}

		if (appendFlag ){
			// Append to Old Metrics File
			try {
				BufferedWriter out = null; // rspndr-metrics.xml
				if( null != metricsTarget) {
					Log.debug("Writing to : " + metricsTarget + " in append mode");
					// Passing true to FileWriter appends each snapshot, separated by a newline, to
					// the existing file.
					out = new BufferedWriter(new FileWriter(metricsTarget, true));
				} else {
					Log.debug(" Writing to rspndr-metrics.xml in append mode");
					out = new BufferedWriter(new FileWriter("rspndr-metrics.xml", true));
				}
				out.write("\n");
				out.write(retval.toIndentedXML());
				out.close(); // Appending completed
			} catch (IOException e) {
				Log.error("Error trying to write metrics to rspndr-metrics.xml file "+e.getStackTrace());
			}
		} else {
			// Create new metrics file
			if( null != metricsTarget) {
				Log.debug(" Writing to : " + metricsTarget + " in overwrite mode");
				// Overwrite mode keeps only the latest snapshot in the file.
				FileUtil.stringToFile(retval.toIndentedXML(), metricsTarget);		
			} else {
				Log.debug(" Writing to rspndr-metrics.xml in overwrite mode");			
				FileUtil.stringToFile(retval.toIndentedXML(), "rspndr-metrics.xml");
			}
		}

		// Cleanse state list of terminated members
		DataCapsule stateCapsule = Argos.getStateCapsule();
		Iterator si = stateCapsule.getAttributeNameIterator();
		while(si.hasNext()) {
			com.minozo.argos.State state = Argos.getState((String) si.next());
			if(state != null && TERMINATED.equals(state.getStringValue())) {
				Argos.removeState(state.getName());
			}
		}
		// The next deadline counts from the end of this pass, so slow housekeeping pushes later
		// passes back.
		timeToCleanHouse = System.currentTimeMillis() + maintenanceInterval;
	}

	/**
	 * Inherited from IBusWorker: Returns a database connection by polling for one until
	 * we have one or the timeout has expired.
	 *
	 * @param name The name of the pool we are grabbing a connection from.
	 * @param timeout The number of milliseconds to wait for a connection
	 * before giving up.
	 */
	public IDatabaseConnection getDatabaseConnection(String name, long timeout) throws DatabaseException {
		// The do-while below always makes at least one attempt, so a timeout of 0 or less means a
		// single try followed by one short sleep, not an open-ended wait.
		long limit = System.currentTimeMillis() + timeout;
		DatabaseException lastException = null;
		if (null != BusResponder.databasePoolMap.get(name)) {
			IDatabasePool datasource = (IDatabasePool) BusResponder.databasePoolMap.get(name);
			do {
				try {
					IDatabaseConnection connection = datasource.getConnection();
					if (null != connection) {
						// The connection is acquired before it is handed back to the caller.
						connection.acquire();
						return connection;
					}
					try {
						// A null connection means the pool is busy, so the next try comes after
						// 100 ms. A DatabaseException waits 200 ms instead.
						Thread.sleep(100L);
					} catch (Exception ignore) {}
				} catch (DatabaseException de) {
					lastException = de;
					try { Thread.sleep(200L); } catch (Exception ignore) {}
				}
			} while (limit >= System.currentTimeMillis());

			// timed out or exceeded attempts
			if (null != lastException) throw lastException;
			throw new DatabaseException("Could not get a free connection from pool '" + name + "', apparently they are all in use");
		}
		// This is reached only when no pool is registered under the name. The timeout plays no
		// part here.
		throw new DatabaseException("Could not find a pool configured with a name of '" + name + "'");
	}

	/**
	 * Inherited from IBusWorker: Returns a database connection by polling for one until
	 * it is available.
	 *
	 * @param name The name of the pool we are grabbing a connection from.
	 */
	public IDatabaseConnection getDatabaseConnection(String name) throws DatabaseException {
		// A zero timeout gives one attempt only; this does not keep polling until a connection
		// frees up.
		return getDatabaseConnection(name, 0L);
	}

	/**
	 * Utility to allow implementing objects to obtain a database pool
	 * by name.
	 *
	 * @param name The name of the pool to retrieve.
	 * @return IDatabasePool handle if found null otherwise.
	 */
	public IDatabasePool getDatabasePool(String name) {
		// Returns null for an unknown name.
		return (IDatabasePool) BusResponder.databasePoolMap.get(name);
	}

	/**
	 * Prints the usage message and exits.
	 */
	void usage(String message) {
		System.err.println(StringUtil.LINE_FEED + message);
		System.err.println(StringUtil.LINE_FEED + "Usage: java " + this.getClass().getName() + " [-v] [-b] [configfile]");
		System.err.println("\t-v   - Outputs verbose logging messages");
		System.err.println("\t-b   - Run as a background process");
		System.err.println("\tfile - Name of the configuration file to use");
		System.err.println();
		System.err.flush();
		// Always ends the process with status 1.
		System.exit(1);
	}

	/**
	 * Handles the logging server configuration and initialization
	 *
	 * @param capsule The configuration information we are to use.
	 */
	private void initLogging(DataCapsule capsule) {
		// A system property of the same name overrides the capsule value for each of these three
		// settings.
		String logger = System.getProperty(LOG_CLASS_TAG, capsule.getString(LOG_CLASS_TAG));
		String target = System.getProperty(LOG_TARGET_TAG, capsule.getString(LOG_TARGET_TAG));
		String logging = System.getProperty(LOGGING_TAG, capsule.getString(LOGGING_TAG));

		// The console logger is used only when categories are given, no logger class is named and
		// no logger exists yet.
		if (Log.getLoggerCount() < 1 && logging != null && logger == null) logger = DEFAULT_LOGGER;

		if (logger != null) {
			Class logclass = null;
			try {
				logclass = Class.forName(logger);
				Logger lgr = (Logger) logclass.newInstance();
				if (lgr != null) {
					// With no target, the log goes under the home directory. DEFAULT_LOG_FILE
					// already starts with "/", and another "/" is added before it.
					if (target == null && homedir != null) {
						URI targit = FileUtil.getFileURI( homedir);
						lgr.setTarget(new URI(targit.toString() + "/" + DEFAULT_LOG_FILE));

					} else if (target != null) {
						URI targeturi = new URI(target);
						if(UriUtil.isFile(targeturi)) {
							// A relative file target is resolved under the home directory. Without
							// one, the given path is replaced by DEFAULT_LOG_FILE under user.dir.
							if( !targeturi.isAbsolute()) {
								if (homedir != null) {
									URI targit = FileUtil.getFileURI(homedir);
									targeturi = new URI(targit.toString() + "/" + UriUtil.getFilePath( targeturi ));
								} else {
									URI targit = FileUtil.getFileURI( new File(System.getProperty("user.dir")) );
									targeturi = new URI(targit.toString() + "/" + DEFAULT_LOG_FILE);
									Log.debug("targeturi = " + targeturi.toString());
								}
							} else {
								Log.debug("We have an absolute URI");
							}
						}
						lgr.setTarget( targeturi );
					}
					Log.info("Switching to '" + LOGGER_NAME + "' logger at " + lgr.getTarget());
					// The default logger is removed first so messages go only to the configured
					// logger.
					Log.removeDefaultLogger();
					Log.addLogger(LOGGER_NAME, lgr);
				}
				if (logging != null) {
					// Categories may be separated by commas, spaces, tabs, pipes or colons, so
					// "DEBUG,INFO|WARN" starts three.
					StringTokenizer stk = new StringTokenizer(logging, ", \t|:");
					while (stk.hasMoreTokens()) lgr.startLogging(stk.nextToken());
				}
			} catch (Exception e) {
				// Errors go to stderr because the configured logger may not be working yet.
				System.err.println("Could not initialize logger '" + logger
								+ "' due to " + e.getClass().getName()
								+ " being thrown:\n" + "Message:"
								+ e.getMessage() + "\n" + BusException.stackTrace(e));
			}
		}
	}

	/**
	 * Program entry point.
	 *
	 * @param args[] Command line arguments
	 */
	public static void main(String[] args) {
		BusResponder responder = new BusResponder(args);
		if (responder.daemon) responder.join();
		// Exiting runs the shutdown hook registered in the constructor, so terminate() is called
		// on a normal exit as well.
		System.exit(0);
	}
}
