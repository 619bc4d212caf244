/*
 * Covers three areas. The base BusWorker prints message text to standard output and rejections to
 * standard error. CertifiedBusWorker loads certificate bytes from a path or a file URI. Argos
 * counters, states and alerts are read back through the Bus heartbeat lists. The streams are
 * swapped only inside a try block and restored in finally, so a failure cannot leave later tests
 * writing into the buffers.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minozo.argos.Alert;
import com.minozo.argos.Argos;

class BusWorkerTest {

    @Test
    void workerPrintsTextAndReportsRejectionsWithTheirReason() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuf, true));
        System.setErr(new PrintStream(errBuf, true));
        try {
            BusMessage message = new BusMessage("A.B");
            message.set("some text");
            // receive prints the text. reject prints the reason for a known code and an
            // unknown-code message for 8.
            new BusWorker().receive(message);
            new BusWorker().reject(message, RejectCode.NACK);
            new BusWorker().reject(message, 8);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(outBuf.toString().startsWith("some text"));
        // The expected text is taken from the RejectCode message table, so a change to a reason
        // there does not break this check.
        assertTrue(errBuf.toString().contains("Message rejected - " + RejectCode.message[RejectCode.NACK]));
        assertTrue(errBuf.toString().contains("Unknown reject code '8'"), errBuf.toString());
    }

    @Test
    void certificatesComeFromFileNamesAndFileUris(@TempDir File dir) throws Exception {
        File cert = new File(dir, "worker.cer");
        // Any three bytes will do, since the worker is expected to return the file's bytes
        // unchanged.
        Files.write(cert.toPath(), new byte[] {1, 2, 3});
        CertifiedBusWorker worker = new CertifiedBusWorker();
        worker.readCertificate(cert.getPath());
        assertArrayEquals(new byte[] {1, 2, 3}, worker.getCertificate());
        worker.readCertificate(cert.toURI());
        assertArrayEquals(new byte[] {1, 2, 3}, worker.getCertificate());
        // A missing file throws IOException and leaves the certificate null, so the bytes read
        // before are not kept.
        assertThrows(IOException.class, () -> worker.readCertificate(new File(dir, "missing").toURI()));
        assertNull(worker.getCertificate());
    }

    @Test
    void heartbeatCountersStatesAndAlertsComeFromArgos() throws IOException {
        // bus.home points at a fresh temporary directory before Argos or Bus is used in this test.
        System.setProperty("bus.home", Files.createTempDirectory("bushome").toString());
        List<Alert> alerts = new ArrayList<Alert>();
        Argos.addArgosListener(alerts::add);
        // Two increments give 2. The value is read back as the first heartbeat counter and as a
        // Long in the counter capsule.
        Argos.increment("Test.Count");
        Argos.increment("Test.Count");
        Argos.setState("Test.State", "READY");
        Bus.addHeartbeatCounter("Test.Count");
        Bus.addHeartbeatState("Test.State");
        // Both alerts reach the listener in creation order. The second, created with true as its
        // last argument, is expected to report isError.
        Argos.createAlert("first", 1, 2, 3, "INFO", false);
        Argos.createAlert("second", 3, 0, 0, "WARN", true);

        assertEquals(2, Bus.getHeartbeatCounters()[0].getValue());
        assertEquals("READY", Bus.getHeartbeatStates()[0].getStringValue());
        assertEquals(Long.valueOf(2), Argos.getCounterCapsule().getAttributeValue("Test.Count"));
        assertEquals("READY", Argos.getStateCapsule().getString("Test.State"));
        assertEquals(2, alerts.size());
        assertEquals("second", alerts.get(1).getMessage());
        assertTrue(alerts.get(1).isError());
    }
}
