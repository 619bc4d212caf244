package com.minozo.util.log;

/**
 * Writes log entries to the console, and to its target file too when one is set.
 */
public class ConsoleAppender extends Logger {

    protected synchronized void write(String entry) {
        System.out.print(entry);
        System.out.flush();
        super.write(entry);
    }
}
