/*
 * Builds the DataCapsule messages for the bus's OAM traffic, and also handles incoming query and
 * terminate commands. The messages cover heartbeat, profile, status, shutdown summary, log, alert
 * and logging-control requests. Every public builder starts a capsule typed OAM and named for its
 * command, then fills it from Argos identity and counters, system properties, and static state
 * held by Bus, TibrvBusHandler and RvTransportManager. Counters whose names start with "Bus." are
 * treated as bus values and stored with that prefix cut off, while other counters stay at the top
 * level or go into a separate container. A static initializer scans the class path once, when the
 * class loads, to find the bus jar.
 */
package com.minozo.bus;

import com.minozo.argos.Alert;
import com.minozo.argos.Argos;
import com.minozo.argos.Counter;
import com.minozo.argos.State;
import com.minozo.capsule.Attribute;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.util.FileUtil;
import com.minozo.util.ISO8601;
import com.minozo.util.SegmentFilter;
import com.minozo.util.UriUtil;
import com.minozo.util.list.LinkedList;
import com.minozo.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BusOam - container class for all RV Bus OAM commands
 */
public class BusOam  {
    
    public static final String CLASS_TAG  =  "BusOam";
    
    // Define OAM constants (acronyms)
    public static final String OAM            = "OAM";
    /**
     * Names of OAM commands; each builder writes one of these as the capsule name so a receiver
     * can tell the message kind, e.g. createHeartbeat names its capsule Heartbeat.
     */
    public static final String HEARTBEAT      = "Heartbeat";
    public static final String PROFILE        = "Profile";
    public static final String SHUTDOWN       = "Shutdown";
    public static final String ANSWER         = "Answer";
    public static final String STATUS         = "Status";
    public static final String PING           = "Ping";
    public static final String PACE           = "Pace";
    public static final String REPORT         = "Report";
    public static final String LOG            = "Log";
    public static final String SENDLOG        = "SendLog";
    public static final String LASTLOG        = "LastLog";
    public static final String STARTLOG       = "StartLog";
    public static final String STOPLOG        = "StopLog";
    public static final String QUERY          = "Query";
    public static final String TERMINATE      = "Terminate";
    public static final String SUSPEND        = "Suspend";
    public static final String RESUME         = "Resume";
    public static final String ALERT          = "Alert";
    
    // Define OAM request constants (acronyms)
    public static final String FIXTURE_VERSION    = "ArgosVersion";
    /**
     * Attribute keys for OAM capsules; most outgoing keys come from here, and LINES, MATCH,
     * SEARCH, MESSAGE and COMPONENT are also read back from incoming requests.
     */
    public static final String ADPTR_VERSION      = "AdapterVersion";
    public static final String ADPTR_TYPE         = "AdapterType";
    public static final String RVBUS_VERSION      = "RvBusVersion";
    public static final String FIXTURE_ID         = "InstanceId";
    public static final String FIXTURE_LOG        = "LogTarget";
    public static final String VM_AVAIL_MEM       = "AvailableMemory";
    public static final String VM_CURR_HEAP       = "CurrentHeap";
    public static final String VM_FREE_HEAP       = "FreeHeap";
    public static final String VM_FREE_MEM        = "FreeMemory";
    public static final String VM_MAX_HEAP        = "MaxHeapSize";
    public static final String VM_HEAP_PCT        = "HeapPercentage";
    public static final String OS_NAME            = "OSName";
    public static final String OS_ARCH            = "OSArch";
    public static final String OS_VERSION         = "OSVersion";
    public static final String STARTED            = "Started";
    public static final String HOSTNAME           = "DnsName";
    public static final String HOSTADDR           = "IpAddress";
    public static final String USER_NAME          = "Account";
    public static final String HEARTBEAT_WINDOW   = "HeartbeatWindow";
    public static final String SUBSCRIPTIONS      = "Subscriptions";
    public static final String HISTORY            = "SubHistory";
    public static final String TRANSPORT          = "Transport";
    public static final String SERVICE            = "Service";
    public static final String URI                = "URI";
    public static final String LOGFILE            = "LogFile";
    public static final String CATEGORY           = "Category";
    public static final String LINES              = "Lines";
    public static final String COMPONENT          = "Component";
    public static final String MESSAGE            = "Message";
    public static final String SUBJECT            = "Subject";
    public static final String MATCH              = "Match";
    public static final String SEARCH             = "Search";
    /**
     * Prefixes a Match or Search value must begin with; processQuery cuts the prefix off and
     * compares the rest with subject names or component ids, e.g. "subject:A.B" is tested against
     * a subject "A.B".
     */
    public static final String SUBJECT_PREFIX     = "subject:";
    public static final String COMPONENT_PREFIX   = "component:";
    public static final String COMPONENTS         = "Components";
    public static final String BUSJARLOC          = "BusJar";
    public static final String BUSNODE            = "Bus";
    public static final String STATES             = "States";
    public static final String COUNTERS           = "Counters";
    public static final String RUNTIME_NAME       = "RuntimeName";
    public static final String RUNTIME_VERSION    = "RuntimeVersion";
    public static final String RUNTIME_VENDOR     = "RuntimeVendor";
    public static final String SEVERITY           = "Severity";
    public static final String MAJOR_CODE         = "MajorCode";
    public static final String MINOR_CODE         = "MinorCode";
    public static final String ERROR              = "Error";

    // Value constants
    public static final String IB             = "IB";
    /**
     * Component values recognised by terminate, together with the literal "TibrvBusHandler"; any
     * other value is only logged.
     */
    public static final String ARGOS          = "Argos";
    public static final String RUNTIME        = "Runtime";
    public static final String ARGOSTRANSPORT = "OamTransport";
    
    
    /**
     * Subject names for heartbeat updates, broadcast status requests and alert notifications.
     */
    public static final String HEARTBEAT_SUBJECT  = "Q.NETWMR3.NETWMR.STAT.UPDA.ALL";
    public static final String BROADCAST_SUBJECT  = "Q.NETWMR3.NETWMR.STAT.REQU.ALL";
    public static final String ALERT_SUBJECT      = "Q.NETWMR3.NETWMR.ALER.NOTI.ALL";
    
    
    // Heartbeat and alert sequences
    private static final AtomicLong HEARTBEAT_SEQ  = new AtomicLong();
    /**
     * Sequence counters start at 0 and are shared by every caller in the JVM; getAndIncrement
     * gives each heartbeat or alert a distinct, increasing number even when capsules are built on
     * concurrent threads.
     */
    private static final AtomicLong ALERT_SEQ      = new AtomicLong();
  
    
    // Get path to bus.jar used by this instance from the classpath
    public static File BUSJAR = null;
    static {
    	// Splits the class path on the platform separator and keeps the first entry that exists or
    	// is readable and is either exactly "bus.jar" or ends in "bus-sdk.jar"; e.g.
    	// "lib/bus-sdk.jar" matches but "lib/bus.jar" does not, and BUSJAR stays null when nothing
    	// matches, which both status builders check before reporting it.
    	StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
    	while (st.hasMoreTokens()) {
    		String entry = st.nextToken();
    		File file = new File(entry);
    		if (file.exists() || file.canRead()) {
    			if (entry.equals("bus.jar") || entry.endsWith("bus-sdk.jar")) {
    				BUSJAR = file;
    				break;
    			}
    		}
    	}
    }
    
    
    /**
     * Hide constructor
     */
    private BusOam() {
    }
        
    /**
     * Create a heartbeat DataCapsule
     */
    public static DataCapsule createHeartbeat() {
        // Builds a health snapshot: nonzero bus counters, identity, components, then the Bus
        // heartbeat counters and states.
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(BusOam.HEARTBEAT);
        retval.setTimestamp();
        // Each heartbeat takes the next heartbeat sequence value, so the first one built in this
        // JVM carries 0.
        retval.setSequence(HEARTBEAT_SEQ.getAndIncrement());
        
        // Set counters
        DataCapsule counters = Argos.getCounterCapsule();
        // Only counters named with the "Bus." prefix are copied, and only when above zero, so an
        // idle counter adds no attribute; the four-character prefix is cut off, e.g. "Bus.Sent"
        // with value 7 becomes Sent=7.
        for (Iterator it = counters.getAttributeNameIterator(); it.hasNext(); ) {
            String name = (String) it.next();  // Get counter name
            if (name.startsWith("Bus.")) {
                Counter counter = Argos.getCounter(name);  // Get counter object
                if (counter.getValue() > 0)
                	retval.set(name.substring(4), new Long(counter.getValue()));
            }
        }
        
        // Instance id and IP address let a receiver tie the heartbeat to this process and host.
        retval.set(FIXTURE_ID, Argos.getId());
        retval.set(HOSTADDR, Argos.getIpAddress());
        // Components is a single string when exactly one component id exists and an array of ids
        // otherwise.
        retval.set(COMPONENTS, getComponentValue());
        
        
        // Add the Bus heartbeat counters and states
        Counter[] cntrs = Bus.getHeartbeatCounters();
        // Heartbeat counters are stored under their full names and, unlike the loop above, even
        // when zero.
        for (int x = 0; x < cntrs.length; x++) {
        	Counter counter = cntrs[x];
        	retval.set(counter.getName(), new Long(counter.getValue()));
        }
        State[] sts = Bus.getHeartbeatStates();
        for (int x = 0; x < sts.length; x++) {
        	State state = sts[x];
        	retval.set(state.getName(), state.getValue());
        }
        
        // Return composite capsule
        return retval;
    }


    /**
     * Create a profile of this adapter
     */
    public static DataCapsule createProfile() {
        // A profile describes this process: versions, identity, environment, start time and
        // components; it is also the reply processQuery gives on a hit.
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(BusOam.PROFILE);
        retval.setTimestamp();
        
        // General
        retval.set(FIXTURE_VERSION  , Argos.VERSION.toString());
        retval.set(ADPTR_VERSION    , BusVersion.VERSION.toString());
        retval.set(ADPTR_TYPE       , "BusConnector");
        retval.set(RVBUS_VERSION    , TibrvBusHandler.VERSION.toString());
        retval.set(FIXTURE_ID       , Argos.getId());
        retval.set(FIXTURE_LOG      , Argos.getLogTarget());
        
        // Environment
        retval.set(OS_NAME          , System.getProperty("os.name"));
        retval.set(OS_ARCH          , System.getProperty("os.arch"));
        retval.set(OS_VERSION       , System.getProperty("os.version"));
        retval.set(RUNTIME_VERSION  , System.getProperty("java.version"));
        retval.set(RUNTIME_VENDOR   , System.getProperty("java.vendor"));
        retval.set(RUNTIME_NAME     , "Java");
        
        // New Transport
        retval.set(STARTED          , ISO8601.toBasic(new Date( Bus.getStartedTime())));
        retval.set(HOSTNAME         , Argos.getHostname());
        retval.set(HOSTADDR         , Argos.getIpAddress());
        retval.set(USER_NAME        , System.getProperty("user.name"));
        retval.set(COMPONENTS, getComponentValue());
        return retval;
    }


    /**
     * Create a status of this adapter
     */
    public static DataCapsule createStatus() {
    	
        // Create master status capsule
        DataCapsule retval = new DataCapsule();
        // Status carries the same summary as a profile plus every Argos counter; bus counters go
        // into a child capsule of type Bus, and the rest stay at the top level.
        retval.setType(BusOam.OAM);
        retval.setName(BusOam.STATUS);
        retval.setTimestamp();
        
        
        // Set up general summary attributes
        retval.set(FIXTURE_VERSION, Argos.VERSION.toString());
        retval.set(FIXTURE_ID, Argos.getId());
        retval.set(FIXTURE_LOG, Argos.getLogTarget());
        retval.set(OS_NAME, System.getProperty("os.name"));
        retval.set(OS_ARCH, System.getProperty("os.arch"));
        retval.set(OS_VERSION, System.getProperty("os.version"));
        retval.set(HOSTNAME, Argos.getHostname());
        retval.set(HOSTADDR, Argos.getIpAddress());
        retval.set(USER_NAME, System.getProperty("user.name"));
        retval.set(COMPONENTS, getComponentValue());
        retval.set(RUNTIME_VERSION, System.getProperty("java.version"));
        retval.set(RUNTIME_VENDOR, System.getProperty("java.vendor"));
        retval.set(RUNTIME_NAME, "Java");

        // Add Bus info
        DataCapsule busCapsule = new DataCapsule();
        busCapsule.setType(BusOam.BUSNODE);
        
        // The Bus child is added before any of its attributes are set; a DataCapsuleException from
        // add is ignored, so the status is still returned without that child.
        try {retval.add(busCapsule);} catch (DataCapsuleException ignore) {}
        
        // Versions, start time and adapter type are written at the top level here, not into the
        // Bus child.
        retval.set(ADPTR_VERSION, BusVersion.VERSION.toString());
        retval.set(RVBUS_VERSION, TibrvBusHandler.VERSION.toString());
        retval.set(STARTED, ISO8601.toBasic(new Date( Bus.getStartedTime())));
        retval.set(ADPTR_TYPE, "BusConnector");
        // BusJar is reported, as a file URI, only when the class-path scan found a jar.
        if (BUSJAR != null) busCapsule.set(BusOam.BUSJARLOC, FileUtil.getFileURI(BUSJAR));
        
        
        // Set counters
        //   - Everything that starts with 'Bus' is a Bus value
        DataCapsule counters = Argos.getCounterCapsule();
        // Every counter is copied here, zero or not; "Bus." names go to the Bus child without the
        // prefix, e.g. "Bus.Sent" becomes Sent under Bus, while a name without the prefix stays at
        // the top level under its full name.
        for (Iterator it = counters.getAttributeNameIterator(); it.hasNext(); ) {
            String name = (String) it.next();  // Get counter name
            if (name.startsWith("Bus.")) {
                Counter counter = Argos.getCounter(name);  // Get counter object
                busCapsule.set(name.substring(4), new Long(counter.getValue()));
            } else {
            	// ARGOS specific counter
            	retval.set(name, new Long(Argos.getCounter(name).getValue()));
            }
        }

        // Return composite capsule
        return retval;
    }
    

    /**
     * Create a status of this adapter
     */
    public static DataCapsule createStatusOrig() {
    	
        // Create master status capsule
        DataCapsule retval = new DataCapsule();
        // Builds a Status capsule with a deeper layout: a Bus child holding versions, one
        // Component child per worker, one Transport child per physical transport, subjects and a
        // bus States child, plus top-level Counters and States containers for non-bus values.
        retval.setType(BusOam.OAM);
        retval.setName(BusOam.STATUS);
        retval.setTimestamp();
        
        
        // Set up general summary attributes
        retval.set(FIXTURE_VERSION, Argos.VERSION.toString());
        retval.set(FIXTURE_ID, Argos.getId());
        retval.set(FIXTURE_LOG, Argos.getLogTarget());
        retval.set(OS_NAME, System.getProperty("os.name"));
        retval.set(OS_ARCH, System.getProperty("os.arch"));
        retval.set(OS_VERSION, System.getProperty("os.version"));
        retval.set(HOSTNAME, Argos.getHostname());
        retval.set(HOSTADDR, Argos.getIpAddress());
        retval.set(USER_NAME, System.getProperty("user.name"));
        retval.set(COMPONENTS, getComponentValue());
        
        
        // Set up basic containers
        DataCapsule counterCapsule = new DataCapsule();
        counterCapsule.setType(BusOam.COUNTERS);
        DataCapsule stateCapsule = new DataCapsule();
        stateCapsule.setType(BusOam.STATES);

        
        // Set up general summary attributes
        // - showing as subcapsules
        DataCapsule busCapsule = new DataCapsule();
        busCapsule.setType(BusOam.BUSNODE);
        busCapsule.set(ADPTR_VERSION, BusVersion.VERSION.toString());
        busCapsule.set(RVBUS_VERSION, TibrvBusHandler.VERSION.toString());
        busCapsule.set(STARTED, ISO8601.toBasic(new Date( Bus.getStartedTime())));
        busCapsule.set(ADPTR_TYPE, "BusConnector");
        if (BUSJAR != null) busCapsule.set(BusOam.BUSJARLOC, FileUtil.getFileURI(BUSJAR));
            
            
        // Get data about components
        for (int x = 0; x < TibrvBusHandler.workers.length; x++) {
            RvWorker worker = TibrvBusHandler.workers[x];
            DataCapsule cap = new DataCapsule();
            cap.setType(BusOam.COMPONENT);
            cap.setName(worker._wkr.getAccount());
            cap.setIdentifier(worker.id);
            cap.setClassName(worker._wkr.getClass().getName());
            String[] val = worker.getSubscriptions();
            if (val.length == 1) cap.set(SUBSCRIPTIONS, val[0]);
            else if (val.length > 1) cap.set(SUBSCRIPTIONS, val);
            val = worker.getHistory();
            if (val.length == 1) cap.set(HISTORY, val[0]);
            else if (val.length > 1) cap.set(HISTORY, val);
            // A failed add prints the stack trace and skips only that component; the loop goes on.
            try {busCapsule.add(cap);} catch (DataCapsuleException ignore) {ignore.printStackTrace();}
        }
    		
        
        // Get data about transports
        for (Iterator it = RvTransportManager.physicalMap.keySet().iterator(); it.hasNext(); ) {
            DataCapsule cap = new DataCapsule();
            cap.setType(BusOam.TRANSPORT);
            URI uri = (URI) it.next();
            try {
                cap.setClassName((RvTransportManager.physicalMap.get(uri)).getClass().getName());
                cap.set(BusOam.SERVICE, uri);
                busCapsule.add(cap);
            }
            catch (DataCapsuleException e) {
                Log.error("Could not add transport capsule (" + uri + ") to Status OAM: \r\n" + BusException.stackTrace(e));
            }
        }
        
        
        // Get subjects
        String[] subs = RvTransportManager.getSubjectNames();
        // Same one-versus-many rule as for subscriptions; no Subject attribute is written when
        // there are no subjects.
        if (subs.length == 1) busCapsule.set(SUBJECT, subs[0]);
        else if (subs.length > 1) busCapsule.set(SUBJECT, subs);
        
        
        // Get Bus states and counters
        DataCapsule busStateCapsule = new DataCapsule();
        busStateCapsule.setType(BusOam.STATES);
		
        
        // Get counters (ARGOS and Bus)
        DataCapsule counters = Argos.getCounterCapsule();
        // Bus counters go straight onto the Bus child without the prefix; all others go into the
        // Counters container under their full names.
        for (Iterator it = counters.getAttributeNameIterator(); it.hasNext(); ) {
            String name = (String) it.next();  // Get counter name
            if (name.startsWith("Bus.")) {
                busCapsule.set(name.substring(4), new Long(Argos.getCounter(name).getValue()));
            } else {
                counterCapsule.set(name, new Long(Argos.getCounter(name).getValue()));
            }
        }
    		
        // Get states (ARGOS and Bus)
        DataCapsule states = Argos.getStateCapsule();
        // States split the same way, but bus states keep their full "Bus." names inside the bus
        // States child.
        for (Iterator it = states.getAttributeNameIterator(); it.hasNext(); ) {
            String name = (String) it.next();  // Get state name
            if (name.startsWith("Bus.")) {
                busStateCapsule.set(name, Argos.getState(name).getValue());
            } else {
                stateCapsule.set(name, Argos.getState(name).getValue());
            }
        }
    		
    		
        // Add Bus summary information to status OAM
        try {
    	    // All children are attached in one try block, so an exception stops the later adds;
    	    // e.g. if adding the Bus child fails, Counters and States are not attached, and the
    	    // partial result is still returned.
    	    busCapsule.add(busStateCapsule);
			retval.add(busCapsule);
			retval.add(counterCapsule);
			retval.add(stateCapsule);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        
        // Return composite capsule
        return retval;
    }
    
    
    /**
     * Create a shutdown summary DataCapsule
     */
    public static DataCapsule createShutdownSummary() {
        
        // Bring in shutdown summary
        DataCapsule retval = createStatus();
        // Reuses the full status content and renames it Shutdown, so the summary carries every
        // counter as of this call, with memory figures added on top.
        retval.setName(BusOam.SHUTDOWN);
        
        // Add memory stats
        retval.set(VM_AVAIL_MEM, new Long( Argos.getAvailableMemory()  ));
        // Heap percentage is stored as a Float; the other memory figures are stored as Long.
        retval.set(VM_CURR_HEAP, new Long( Argos.getCurrentHeapSize()  ));
        retval.set(VM_FREE_HEAP, new Long( Argos.getFreeHeapSize()     ));
        retval.set(VM_FREE_MEM , new Long( Argos.getFreeMemory()       ));
        retval.set(VM_MAX_HEAP , new Long( Argos.getMaxHeapSize()      ));
        retval.set(VM_HEAP_PCT , new Float( Argos.getHeapPercentage()  ));
        
        // Return
        return retval;
    }

    
    /**
     * Process a query command
     */
    public static DataCapsule processQuery(DataCapsule capsule) {
        // Scans the request's attributes in order; the first Match or Search attribute that hits
        // returns a fresh profile at once, and later attributes are not examined. Attributes with
        // other names each log a warning, and when nothing hits, including a request with no
        // attributes, the result is null.
        Log.debug("Processing OAM:\r\n" + capsule.toIndentedXML());
        String text;
        
        // Check match values
        for (Iterator it = capsule.getAttributeIterator(); it.hasNext(); ) {
            Attribute attr = (Attribute) it.next();
            if (attr.getName().equalsIgnoreCase(MATCH)) {
                String match = attr.getStringValue();
                if (match != null && match.trim().length() > 0) {
                    // A Match value is compared whole, after its prefix, with each subject name or
                    // component id; e.g. "component:abc" hits only a component id exactly equal to
                    // "abc". A value with a colon but neither prefix falls through with no log.
                    if (match.indexOf(':') > -1) {
                        if (match.startsWith(SUBJECT_PREFIX)) {
                            text = match.substring(SUBJECT_PREFIX.length());
                            String[] subjects = RvTransportManager.getSubjectNames();
                            for (int x = 0; x < subjects.length; x++) {
                                if (text.equals(subjects[x])) return createProfile();
                            }
                        } else if (match.startsWith(COMPONENT_PREFIX)) {
                            text = match.substring(COMPONENT_PREFIX.length());
                            String[] cmpntids = Argos.getComponentIds();
                            for (int x = 0; x < cmpntids.length; x++) {
                                if (text.equals(cmpntids[x])) return createProfile();
                            }
                        } // end if proper prefix for processing
                    } else Log.warn("Improper prefix on match parameter: " + attr.toXML());
                } else Log.warn("Empty match value: " + attr.toXML());
            } else if (attr.getName().equalsIgnoreCase(SEARCH)) {
                String search = attr.getStringValue();
                if (search != null && search.trim().length() > 0) {
                    Log.trace("Found search attribute: '" + search + "'");
                    // A Search value, after its prefix, becomes a SegmentFilter pattern tested
                    // against each subject or component id; any exception while building or
                    // applying it is logged at info and counts as no hit, and scanning moves on to
                    // the next attribute.
                    if (search.indexOf(':') > -1) {
                        if (search.startsWith(SUBJECT_PREFIX)) {
                            Log.trace("Searching subjects");
                            try {
                                SegmentFilter filter = new SegmentFilter(search.substring(SUBJECT_PREFIX.length()));
                                String[] subjects = RvTransportManager.getSubjectNames();
                                for (int x = 0; x < subjects.length; x++) {
                                    Log.trace("Filter '" + filter.toString() + "' matching '" + subjects[x] + "'");
                                    if (filter.matches(subjects[x])) return createProfile();
                                }
                            } catch (Exception e) {
                                Log.info("Invalid search filter '" + search + "': " + attr.toXML());
                            }
                        } else if (search.startsWith(COMPONENT_PREFIX)) {
                            Log.trace("Searching components");
                            try {
                                SegmentFilter filter = new SegmentFilter(search.substring(COMPONENT_PREFIX.length()));
                                String[] cmpntids = Argos.getComponentIds();
                                for (int x = 0; x < cmpntids.length; x++) {
                                    Log.trace("Filter '" + filter.toString() + "' matching '" + cmpntids[x] + "'");
                                    if (filter.matches(cmpntids[x])) return createProfile();
                                }
                            } catch (Exception e) {
                                Log.info("Invalid search filter '" + search + "': " + attr.toXML());
                            }
                        } else Log.warn("Unsupported search prefix in '" + search + "'");
                    } else Log.warn("Improper prefix on search parameter: " + attr.toXML());
                } else Log.warn("Empty search value: " + attr.toXML());
            } else Log.warn("Query capsule did not contain a '" + MATCH + "' or a '" + SEARCH + "' attribute");
        }
        
        // If control got here, the query did not match anything so return null
        return null;
    }

    
    /**
     * Create a log DataCapsule
     */
    public static DataCapsule createLogCapsule() {
        // Builds a Log capsule whose LogFile attribute holds the whole content of the log target,
        // resolved from the Argos log target URI to a File.
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(BusOam.LOG);
        retval.set(FIXTURE_VERSION  , Argos.VERSION.toString());
        retval.set(FIXTURE_ID       , Argos.getId());
        retval.set(FIXTURE_LOG      , Argos.getLogTarget());
        retval.set(HOSTNAME         , Argos.getHostname());
        retval.set(HOSTADDR         , Argos.getIpAddress());
        retval.set(LOGFILE          , FileUtil.fileToString(UriUtil.getFile(Argos.getLogTarget())));
        return retval;
    }
    
    /**
     * Create a log DataCapsule of the last 'n' lines in the log file
     */
    public static DataCapsule createLastLog(DataCapsule capsule) {
        // Keeps a sliding window of the last limit lines: each line read is appended and, once the
        // list holds more than limit, the oldest is dropped.
        LinkedList entries = new LinkedList();
        int limit;
        try {
            // The line count comes from the request's Lines attribute; when reading it throws
            // DataCapsuleException, the default of 20 applies.
            limit = capsule.getInt(LINES);
        } catch (DataCapsuleException e1) {
            limit = 20; // Default number of log lines to return
        }
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        // The reply is named Log, not LastLog, matching the name createLogCapsule uses for a
        // full-log reply.
        retval.setName(BusOam.LOG);
        retval.set(FIXTURE_VERSION  , Argos.VERSION.toString());
        retval.set(FIXTURE_ID       , Argos.getId());
        retval.set(FIXTURE_LOG      , Argos.getLogTarget());
        retval.set(HOSTNAME         , Argos.getHostname());
        retval.set(HOSTADDR         , Argos.getIpAddress());
        
        // Build the log entries
        String logLine;
        File file = UriUtil.getFile(Argos.getLogTarget());
        // An absent or unreadable log leaves the window empty, so LogFile becomes an empty string.
        if (file.exists() && file.canRead()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                BufferedReader myInput = new BufferedReader(new InputStreamReader(fin));
                while ((logLine = myInput.readLine()) != null) {
                    entries.add(logLine);
                    // Worked example: with limit 3, a file of lines a, b, c, d, e leaves c, d, e;
                    // with limit 0 or below, every line is dropped right after it is added.
                    if (entries.size() > limit) entries.removeFirst();
                }
            } catch (Exception e) {
                // Return whatever lines were read before the failure
            } finally {
                // The stream is closed in finally whether reading ended normally or by exception,
                // and close errors are ignored.
                try { if (fin != null) fin.close();} catch (Exception ignore) {}
            }
        }
        StringBuffer buffer = new StringBuffer();
        // Drains the window oldest first, putting CRLF between lines but not after the last, e.g.
        // c, d, e become "c\r\nd\r\ne".
        while (entries.size() > 0) {
            buffer.append((String) entries.removeFirst());
            if (entries.size() > 0) buffer.append("\r\n");
        }
        retval.set(LOGFILE, buffer.toString());
        return retval;
    }
    
    /**
     * Create a SendLog OAM
     */
    public static DataCapsule createSendLog() {
        // Request asking an instance to send its log; it carries only type and name.
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(SENDLOG);
        return retval;
    }
    
    /**
     * Create a StartLogging OAM for a single category
     */
    public static DataCapsule createStartLogging(String category) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(STARTLOG);
        // A single category is stored as a plain string value.
        retval.set(CATEGORY, category);
        return retval;
    }
    
    /**
     * Create a StartLogging OAM for multiple categories
     */
    public static DataCapsule createStartLogging(String[] categories) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(STARTLOG);
        // Several categories go under the same Category key as an array, while the single-category
        // overload stores a string.
        retval.set(CATEGORY, categories);
        return retval;
    }
    
    /**
     * Create a StopLogging OAM for a single category
     */
    public static DataCapsule createStopLogging(String category) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(STOPLOG);
        retval.set(CATEGORY, category);
        return retval;
    }
    
    /**
     * Create a StopLogging OAM for multiple categories
     */
    public static DataCapsule createStopLogging(String[] categories) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(STOPLOG);
        retval.set(CATEGORY, categories);
        return retval;
    }
    
    /**
     * Create a Log OAM holding a single entry
     */
    public static DataCapsule createLogEntry(String category, String message) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(LOG);
        // The category itself is the attribute key and the message its value, so this capsule has
        // no Category attribute.
        retval.set(category, message);
        return retval;
    }


    /**
     * Create an alert OAM
     */
    public static DataCapsule createAlert(Alert alert) {
        DataCapsule retval = new DataCapsule();
        retval.setType(OAM);
        retval.setName(ALERT);
        // Alerts draw from their own sequence, independent of heartbeats, starting at 0.
        retval.setSequence(ALERT_SEQ.getAndIncrement());
        // The alert's category is carried as the capsule class name, and the timestamp is the
        // alert's own time rather than the time of building.
        retval.setClassName(alert.getCategory());
        retval.setTimestamp(new Date(alert.getTime()));
        retval.set(MESSAGE, alert.getMessage());
        retval.set(SEVERITY, new Integer(alert.getSeverity()));
        retval.set(MAJOR_CODE, new Integer(alert.getMajorCode()));
        retval.set(MINOR_CODE, new Integer(alert.getMinorCode()));
        // Error is written only when the alert is an error, so its absence means the alert is not
        // one.
        if (alert.isError()) retval.set(ERROR, new Boolean(alert.isError()));
        retval.set(FIXTURE_ID, Argos.getId());
        retval.set(HOSTADDR, Argos.getIpAddress());
        return retval;
    }


    /**
     * Create a LastLog OAM for a predefined number of lines
     */
    public static DataCapsule createLastLog(int count) {
        DataCapsule retval = new DataCapsule();
        retval.setType(BusOam.OAM);
        retval.setName(LASTLOG);
        // Request asking for the last count lines; createLastLog(DataCapsule) reads this Lines
        // value back as its limit.
        retval.set(LINES, new Integer(count));
        return retval;
    }

    /**
     * Handle a terminate command
     */
    public static void terminate(DataCapsule oam) {
        // Acts on the Component attribute; Message falls back to a default text when absent or
        // blank, and only some branches use it.
        String msg = oam.get(MESSAGE);
        String cmpt = oam.get(COMPONENT);
        
        if (msg == null || msg.trim().length() < 1) msg = "OAM terminate command received";
        
        // For IB and TibrvBusHandler this method only stores the message on a static
        // disabledMessage field.
        if (IB.equals(cmpt)) {
            BusConnector.disabledMessage = msg;
            Log.warn("Received Argos Terminate command. Your messaging has been shut off by IB COE. " +
            "Contact IB COE.");
        } else if ("TibrvBusHandler".equals(cmpt)) {
            TibrvBusHandler.disabledMessage = msg;
        } else if (ARGOS.equals(cmpt)) {
            Log.warn("Received Argos Terminate command. Argos has been shut off by IB COE.");
            Argos.shutdownService();
        } else if (RUNTIME.equals(cmpt)) {
            Log.warn("Received Argos Terminate command. Your application has been terminated by IB COE. " +
            "Contact IB COE.");
            // The message is recorded as a state before exit, because Runtime.exit does not return
            // and nothing after it runs.
            Argos.setState("Bus.ShutdownMsg", msg);
            Runtime.getRuntime().exit(3657);
        } else if (ARGOSTRANSPORT.equals(cmpt)) {
            Log.warn("Received Argos Terminate command. Argos has been shut off by IB COE.");
            // The OAM transport is shut down first and then the static reference is cleared.
            Bus.oamTransport.shutdown();
            Bus.oamTransport = null;
        } else Log.warn("Could not process termination command on component '" + cmpt + "' - unknown component");
    }
    
    /**
     * Get component string or array of strings defining components
     */
    private static Object getComponentValue() {
    	
    	// Retrieve raw component values
    	String[] cmpnts = Argos.getComponentIds();
    	
    	// Build the appropriate response (string or array of strings)
    	if (cmpnts.length == 1)
    		return cmpnts[0];
    	else
    		return cmpnts;
    }
}
