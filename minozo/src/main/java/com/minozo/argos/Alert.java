/*
 * Holds one alert as Argos.createAlert builds it: message, severity, major and minor codes,
 * category and error flag, all fixed once built and read back through getters by each listener it
 * is handed to.
 */
package com.minozo.argos;

/**
 * A notice of this process, handed to every Argos listener.
 */
public class Alert {
    private final String message;
    private final int severity;
    private final int majorCode;
    private final int minorCode;
    private final String category;
    private final boolean error;
    /**
     * Stamped when the alert is built, before any listener sees it.
     */
    private final long time = System.currentTimeMillis();

    /**
     * Package-private, so alerts are made within this package, as Argos.createAlert does.
     */
    Alert(String message, int severity, int majorCode, int minorCode, String category, boolean error) {
        this.message = message;
        this.severity = severity;
        this.majorCode = majorCode;
        this.minorCode = minorCode;
        this.category = category;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public int getSeverity() {
        return severity;
    }

    public int getMajorCode() {
        return majorCode;
    }

    public int getMinorCode() {
        return minorCode;
    }

    public String getCategory() {
        return category;
    }

    public long getTime() {
        return time;
    }

    public boolean isError() {
        return error;
    }
}
