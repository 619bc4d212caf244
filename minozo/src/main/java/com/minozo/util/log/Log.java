package com.minozo.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.minozo.util.ChainedException;

/**
 * The logging front end. Each category name gets one bit of a mask; an entry is written by every
 * logger whose mask holds its category. A console logger of INFO and above is there from the
 * start until removeDefaultLogger is called.
 */
public class Log {
    private static final Map<String, Long> codes = new LinkedHashMap<String, Long>();
    private static final Map<String, Logger> loggers = new LinkedHashMap<String, Logger>();
    private static Logger defaultLogger;

    public static final long DEBUG_EVENTS = getCode("DEBUG");
    static final long DEFAULT_MASK = getCode("INFO") | getCode("WARN") | getCode("ERROR") | getCode("FATAL");

    static {
        defaultLogger = new ConsoleAppender();
    }

    /**
     * @return the bit of the category, given to a new name on first use
     */
    public static synchronized long getCode(String category) {
        String name = category.trim().toUpperCase();
        Long code = codes.get(name);
        if (code == null) {
            code = Long.valueOf(1L << Math.min(codes.size(), 62));
            codes.put(name, code);
        }
        return code.longValue();
    }

    public static boolean isLogging(String category) {
        return isLogging(getCode(category));
    }

    /**
     * @return true when a logger logs any of the bits in the code
     */
    public static synchronized boolean isLogging(long code) {
        for (Enumeration e = getLoggers(); e.hasMoreElements();) {
            if ((((Logger) e.nextElement()).mask & code) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void append(String category, Object message) {
        write(category, getCode(category), String.valueOf(message));
    }

    public static void append(long code, String message) {
        String category = null;
        synchronized (Log.class) {
            for (Map.Entry<String, Long> entry : codes.entrySet()) {
                if (entry.getValue().longValue() == code) {
                    category = entry.getKey();
                }
            }
        }
        write(category, code, message);
    }

    public static void trace(String message) {
        append("TRACE", message);
    }

    public static void debug(String message) {
        append("DEBUG", message);
    }

    public static void info(String message) {
        append("INFO", message);
    }

    public static void warn(String message) {
        append("WARN", message);
    }

    public static void warn(Throwable t) {
        warn(t.toString(), t);
    }

    public static void warn(String message, Throwable t) {
        append("WARN", message + System.lineSeparator() + ChainedException.stackTrace(t));
    }

    public static void error(String message) {
        append("ERROR", message);
    }

    public static void error(Throwable t) {
        error(t.toString(), t);
    }

    public static void error(String message, Throwable t) {
        append("ERROR", message + System.lineSeparator() + ChainedException.stackTrace(t));
    }

    public static void fatal(String message) {
        append("FATAL", message);
    }

    public static void fatal(Throwable t) {
        append("FATAL", t.toString() + System.lineSeparator() + ChainedException.stackTrace(t));
    }

    /**
     * Switches the category on in every logger.
     */
    public static synchronized void startLogging(String category) {
        for (Enumeration e = getLoggers(); e.hasMoreElements();) {
            ((Logger) e.nextElement()).startLogging(category);
        }
    }

    /**
     * Switches the category off in every logger.
     */
    public static synchronized void stopLogging(String category) {
        long code = getCode(category);
        for (Enumeration e = getLoggers(); e.hasMoreElements();) {
            ((Logger) e.nextElement()).mask &= ~code;
        }
    }

    public static synchronized void addLogger(String name, Logger logger) {
        loggers.put(name, logger);
    }

    public static synchronized void removeDefaultLogger() {
        defaultLogger = null;
    }

    /**
     * @return the number of loggers added with addLogger; the default logger is not counted
     */
    public static synchronized int getLoggerCount() {
        return loggers.size();
    }

    /**
     * @return every logger in use, the default one first while it is there
     */
    public static synchronized Enumeration getLoggers() {
        Vector<Logger> all = new Vector<Logger>(loggers.values());
        if (defaultLogger != null) {
            all.add(0, defaultLogger);
        }
        return all.elements();
    }

    private static void write(String category, long code, String message) {
        String entry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + category
                + " [" + Thread.currentThread().getName() + "] " + message + System.lineSeparator();
        for (Enumeration e = getLoggers(); e.hasMoreElements();) {
            Logger logger = (Logger) e.nextElement();
            if ((logger.mask & code) != 0) {
                logger.write(entry);
            }
        }
    }
}
