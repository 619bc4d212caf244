package com.minozo.util.log;

/**
 * A destination of log entries; it logs the categories whose bits its mask holds.
 */
public interface ILogger {

    /**
     * @param mask the category bits (see Log.getCode) to log; Long.MAX_VALUE logs all, 0 none
     */
    public void setMask(long mask);
}
