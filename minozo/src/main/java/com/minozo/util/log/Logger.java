package com.minozo.util.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;

import com.minozo.util.UriUtil;

/**
 * Appends the entries of the categories its mask holds to its target file.
 */
public class Logger implements ILogger {
    protected volatile long mask = Log.DEFAULT_MASK;
    protected URI target;

    public void setMask(long mask) {
        this.mask = mask;
    }

    public URI getTarget() {
        return target;
    }

    public void setTarget(URI target) {
        this.target = target;
    }

    /**
     * Switches the category on in this logger.
     */
    public void startLogging(String category) {
        mask |= Log.getCode(category);
    }

    /**
     * Writes one entry, ending with a line feed, to the target file.
     */
    protected synchronized void write(String entry) {
        if (target == null) {
            return;
        }
        try (Writer out = new FileWriter(UriUtil.getFile(target), true)) {
            out.write(entry);
        } catch (IOException e) {
            System.err.println("Could not write log entry to " + target + ": " + e.getMessage());
        }
    }
}
