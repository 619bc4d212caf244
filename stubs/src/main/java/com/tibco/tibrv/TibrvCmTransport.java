// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A certified transport over a daemon transport. It numbers the messages it sends per subject,
 * from 1 on. Its ledger file (when it has one) is a properties file holding, per subject, the last
 * number sent ("sent.SUBJECT") and confirmed ("confirmed.SUBJECT"), and the pre-registered
 * listeners ("listener.NAME" = subject). Numbering goes on from an existing ledger.
 */
public class TibrvCmTransport extends TibrvTransport {

    private final TibrvRvdTransport transport;
    private final String cmName;
    private final String ledgerName;
    private final boolean syncLedger;
    private final Properties ledger = new Properties();
    private double timeLimit;

    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName,
            boolean syncLedger) throws TibrvException {
        if (transport == null || !transport.isValid()) {
            throw new TibrvException("Invalid daemon transport", TibrvException.INVALID_ARG);
        }
        this.transport = transport;
        this.cmName = cmName != null ? cmName : "CM." + transport.client().createInbox().substring(7);
        this.ledgerName = ledgerName;
        this.syncLedger = syncLedger;
        if (ledgerName != null) {
            try (FileInputStream in = new FileInputStream(ledgerName)) {
                ledger.load(in);
            } catch (IOException e) {
                // no ledger yet: save() creates it
            }
            save();
        }
    }

    /** Registers a listener (by its CM name) for the subject ahead of its first contact. */
    public synchronized void addListener(String cmName, String subject) throws TibrvException {
        if (cmName == null || cmName.isEmpty()) {
            throw new TibrvException("Listener name is empty", TibrvException.INVALID_ARG);
        }
        Rvd.elements(subject, false);
        checkValid();
        ledger.setProperty("listener." + cmName, subject);
        save();
    }

    /** Sets how long, in seconds, certified messages are kept for delivery; 0 means no limit. */
    public void setDefaultTimeLimit(double seconds) throws TibrvException {
        if (seconds < 0) {
            throw new TibrvException("Negative time limit", TibrvException.INVALID_ARG);
        }
        checkValid();
        timeLimit = seconds;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && transport.isValid();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + cmName + "]";
    }

    @Override
    RvdClient client() throws TibrvException {
        checkValid();
        return transport.client();
    }

    TibrvRvdTransport rvd() {
        return transport;
    }

    /** The distributed queue this transport belongs to, or null. */
    String queueName() {
        return null;
    }

    @Override
    synchronized long nextSequence(String subject) throws TibrvException {
        long n = Long.parseLong(ledger.getProperty("sent." + subject, "0")) + 1;
        ledger.setProperty("sent." + subject, Long.toString(n));
        save();
        return n;
    }

    synchronized void confirmed(String subject, long seq) {
        if (seq > Long.parseLong(ledger.getProperty("confirmed." + subject, "0"))) {
            ledger.setProperty("confirmed." + subject, Long.toString(seq));
            saveQuietly();
        }
    }

    synchronized void cancel(String subject) {
        if (ledger.keySet().removeIf(k -> k.toString().startsWith("confirmed.")
                && Rvd.matches(subject, k.toString().substring(10)))) {
            saveQuietly();
        }
    }

    private void save() throws TibrvException {
        if (ledgerName == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(ledgerName)) {
            ledger.store(out, "ledger of certified transport " + cmName);
            if (syncLedger) {
                out.getFD().sync();
            }
        } catch (IOException e) {
            throw new TibrvException("Cannot write ledger " + ledgerName + ": " + e, TibrvException.IO_FAILED, e);
        }
    }

    private void saveQuietly() {
        try {
            save();
        } catch (TibrvException e) {
            System.err.println(e.getMessage());
        }
    }
}
