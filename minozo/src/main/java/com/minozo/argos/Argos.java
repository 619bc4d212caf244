package com.minozo.argos;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.minozo.capsule.DataCapsule;
import com.minozo.event.EventChannel;
import com.minozo.event.EventSink;
import com.minozo.util.FileUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.Version;
import com.minozo.util.log.Log;
import com.minozo.util.log.Logger;

/**
 * The operations, administration and maintenance registry of this process: its id, counters,
 * states, components, alerts, memory figures, log file and configuration capsules.
 * Configuration capsules are kept as XML files under the folder the system property
 * argos.cfg.dir names, by default the argos folder of bus.home (or of the working directory).
 */
public class Argos {
    public static final Version VERSION = new Version(1, 0, 0, 0);

    /** The system property naming the folder of the configuration capsules. */
    private static final String CFG_DIR = "argos.cfg.dir";

    private static final String ID = ProcessHandle.current().pid() + "@" + getHostname();
    private static final Map<String, Counter> counters = new LinkedHashMap<String, Counter>();
    private static final Map<String, State> states = new LinkedHashMap<String, State>();
    private static final Set<String> components = new LinkedHashSet<String>();
    private static final List<IArgosListener> listeners = new ArrayList<IArgosListener>();
    private static final Map<String, DataCapsule> configs = new LinkedHashMap<String, DataCapsule>();
    private static volatile boolean service = true;

    public static String getId() {
        return ID;
    }

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * @return the file the active logger writes; when no logger writes a file, the active one is
     *  given argos.log in bus.home, created if missing, so the log can be read back
     */
    public static synchronized URI getLogTarget() {
        Logger first = null;
        for (Enumeration e = Log.getLoggers(); e.hasMoreElements();) {
            Logger logger = (Logger) e.nextElement();
            if (logger.getTarget() != null) {
                return logger.getTarget();
            }
            if (first == null) {
                first = logger;
            }
        }
        if (first == null) {
            return null;
        }
        File log = new File(System.getProperty("bus.home", System.getProperty("user.dir")), "argos.log");
        first.setTarget(FileUtil.getFileURI(log));
        try {
            log.createNewFile();
        } catch (IOException e) {
            Log.warn("Could not create " + log + ": " + e.getMessage());
        }
        return first.getTarget();
    }

    /**
     * Moves the log file aside under its name followed by the date and time; logging goes on in a
     * new file.
     */
    public static synchronized void archiveLogs() {
        File log = UriUtil.getFile(getLogTarget());
        File archive = new File(log.getPath() + "." + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
        if (log.exists() && !log.renameTo(archive)) {
            Log.warn("Could not archive " + log + " as " + archive);
        }
    }

    /**
     * Stops the service: later alerts are no longer handed to the listeners.
     */
    public static void shutdownService() {
        service = false;
    }

    /**
     * Adds one to the counter, creating it at first use.
     */
    public static void increment(String name) {
        Counter counter;
        synchronized (counters) {
            counter = counters.get(name);
            if (counter == null) {
                counter = new Counter(name);
                counters.put(name, counter);
            }
        }
        counter.increment();
    }

    /**
     * @return the counter, or null when there is none of that name
     */
    public static Counter getCounter(String name) {
        synchronized (counters) {
            return counters.get(name);
        }
    }

    public static void removeCounter(String name) {
        synchronized (counters) {
            counters.remove(name);
        }
    }

    public static int getCounterCount() {
        synchronized (counters) {
            return counters.size();
        }
    }

    /**
     * @return an iterator over a copy of the counters
     */
    public static Iterator getCounterIterator() {
        synchronized (counters) {
            return new ArrayList<Counter>(counters.values()).iterator();
        }
    }

    /**
     * @return a Counters capsule holding each counter's value under its name
     */
    public static DataCapsule getCounterCapsule() {
        DataCapsule retval = new DataCapsule();
        retval.setType("Counters");
        for (Iterator it = getCounterIterator(); it.hasNext();) {
            Counter counter = (Counter) it.next();
            retval.set(counter.getName(), Long.valueOf(counter.getValue()));
        }
        return retval;
    }

    public static void setState(String name, Object value) {
        synchronized (states) {
            states.put(name, new State(name, value));
        }
    }

    /**
     * @return the state, or null when there is none of that name
     */
    public static State getState(String name) {
        synchronized (states) {
            return states.get(name);
        }
    }

    public static void removeState(String name) {
        synchronized (states) {
            states.remove(name);
        }
    }

    /**
     * @return a States capsule holding each state's value under its name
     */
    public static DataCapsule getStateCapsule() {
        DataCapsule retval = new DataCapsule();
        retval.setType("States");
        synchronized (states) {
            for (State state : states.values()) {
                retval.set(state.getName(), state.getValue());
            }
        }
        return retval;
    }

    /**
     * Creates an alert and, while the service runs, hands it to every listener.
     */
    public static Alert createAlert(String message, int severity, int major, int minor, String category, boolean error) {
        Alert alert = new Alert(message, severity, major, minor, category, error);
        if (service) {
            IArgosListener[] targets;
            synchronized (listeners) {
                targets = listeners.toArray(new IArgosListener[0]);
            }
            for (IArgosListener listener : targets) {
                listener.onAlert(alert);
            }
        }
        return alert;
    }

    /**
     * Adds the listener, a transport of this registry; from then on the log is written to the
     * log target.
     */
    public static void addArgosListener(IArgosListener listener) {
        getLogTarget();
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeArgosListener(IArgosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void registerComponent(String id) {
        synchronized (components) {
            components.add(id);
        }
    }

    public static String[] getComponentIds() {
        synchronized (components) {
            return components.toArray(new String[0]);
        }
    }

    /**
     * @return the capsule posted under the path, here or by an earlier process, or null
     */
    public static DataCapsule getConfigCapsule(String path) {
        synchronized (configs) {
            if (configs.containsKey(path)) {
                return (DataCapsule) configs.get(path).clone();
            }
        }
        File file = getConfigFile(path);
        if (file.isFile()) {
            try {
                return DataCapsule.read(file);
            } catch (Exception e) {
                Log.warn("Could not read the configuration capsule " + file + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Stores the capsule under the path followed by its name (its type when it has none), for
     * this process and, as a file, for processes started later.
     *
     * @return the path the capsule is found at
     */
    public static String postConfigCapsule(String path, DataCapsule capsule) {
        String name = capsule.getName() != null ? capsule.getName() : capsule.getType();
        String retval = (path.endsWith("/") ? path : path + "/") + name;
        synchronized (configs) {
            configs.put(retval, (DataCapsule) capsule.clone());
        }
        File file = getConfigFile(retval);
        file.getParentFile().mkdirs();
        FileUtil.stringToFile(capsule.toIndentedXML(), file.getPath());
        return retval;
    }

    /**
     * @return a channel that hands the events of the groups it joins to the sink
     */
    public static EventChannel getChannel(EventSink sink) {
        return new EventChannel(sink);
    }

    /**
     * @return the heap the VM may still take from the system: maximum less current heap
     */
    public static long getAvailableMemory() {
        return getMaxHeapSize() - getCurrentHeapSize();
    }

    public static long getCurrentHeapSize() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeHeapSize() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * @return the memory still free for use: maximum heap less the used part
     */
    public static long getFreeMemory() {
        return getMaxHeapSize() - (getCurrentHeapSize() - getFreeHeapSize());
    }

    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory();
    }

    /** @return free memory as a share of the maximum heap, 0..1 */
    public static float getFreeMemoryPercentage() {
        return (float) getFreeMemory() / getMaxHeapSize();
    }

    /** @return used memory as a share of the maximum heap, 0..1 */
    public static float getUsedMemoryPercentage() {
        return 1.0f - getFreeMemoryPercentage();
    }

    /** @return the current heap as a share of the maximum heap, 0..1 */
    public static float getHeapPercentage() {
        return (float) getCurrentHeapSize() / getMaxHeapSize();
    }

    private static File getConfigFile(String path) {
        String dir = System.getProperty(CFG_DIR);
        if (dir == null) {
            dir = new File(System.getProperty("bus.home", System.getProperty("user.dir")), "argos").getPath();
        }
        return new File(dir, FileUtil.normalizePath(path) + ".xml");
    }
}
