/*
 * Calls BusOam's static helpers inside this JVM, with no daemon involved. Queries are built as OAM
 * capsules and answered by processQuery, which gives a PROFILE or null. LastLog requests are read
 * back against a log file of thirty known lines. ArgosRvTransport.calculateTransportUri is checked
 * against service URIs. The logger named oam is registered once before the tests and points at
 * that file, which gives LastLog known content.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.minozo.argos.Argos;
import com.minozo.capsule.DataCapsule;
import com.minozo.util.log.Log;
import com.minozo.util.log.Logger;

/**
 * BusOam's rules: which queries a process answers, how many log lines LastLog returns, and the
 * network table that gives a Rendezvous default topic its OAM transport.
 */
class BusOamTest {
    private static File logFile;

    @BeforeAll
    static void logToAFileOfThirtyLines() throws Exception {
        logFile = File.createTempFile("oam", ".log");
        List<String> lines = new ArrayList<String>();
        for (int i = 1; i <= 30; i++) {
            lines.add("line " + i);
        }
        Files.write(logFile.toPath(), lines);
        Logger logger = new Logger();
        logger.setTarget(logFile.toURI());
        logger.setMask(0);
        Log.addLogger("oam", logger);
    }

    private static DataCapsule query(String name, String value) {
        DataCapsule query = new DataCapsule();
        query.setType(BusOam.OAM);
        query.setName(BusOam.QUERY);
        query.set(name, value);
        // processQuery gives a PROFILE capsule when the query matches this process, and null when
        // it does not.
        return BusOam.processQuery(query);
    }

    @Test
    void queriesMatchSubjectsAndComponentsExactlyAndSearchThemByFilter() {
        // Called only for its side effect of registering the subject, so that subject queries have
        // something to match.
        RvTransportManager.getRvSubject("ORDERS.NEW");
        Argos.registerComponent("Orders");

        assertEquals(BusOam.PROFILE, query("Match", "subject:ORDERS.NEW").getName());
        assertEquals(BusOam.PROFILE, query("Match", "component:Orders").getName());
        assertEquals(BusOam.PROFILE, query("Search", "subject:ORDERS.*").getName());
        assertEquals(BusOam.PROFILE, query("Search", "component:>").getName());
        // A Match is exact, so ORDERS misses ORDERS.NEW. A value without its subject: or
        // component: prefix, a search pattern with an empty element, and a query field other than
        // Match or Search all give null.
        assertNull(query("Match", "subject:ORDERS"));
        assertNull(query("Search", "component:Other"));
        assertNull(query("Match", "ORDERS.NEW"));
        assertNull(query("Search", "subject:ORDERS..NEW"));
        assertNull(query("Other", "subject:ORDERS.NEW"));
    }

    private static String[] lastLog(Object lines) {
        // The request is built with 0 lines and then LINES is overwritten with any object, so null
        // and non-numbers can be tried.
        DataCapsule request = BusOam.createLastLog(0);
        request.set(BusOam.LINES, lines);
        return BusOam.createLastLog(request).getString(BusOam.LOGFILE).split("\r\n");
    }

    @Test
    void lastLogReturnsTheLastLinesAskedForTwentyByDefault() {
        String[] five = lastLog(5);
        assertEquals(5, five.length);
        assertEquals("line 26", five[0]);
        assertEquals("line 30", five[4]);
        assertEquals(20, lastLog(null).length);
        assertEquals(20, lastLog("many").length);
        assertEquals(30, lastLog(50).length);
    }

    @Test
    void defaultTransportUrisComeFromTheNetworkTable() throws Exception {
        assertEquals(new URI("rvd://239.75.2.9:7529/rvhost:7529"),
                ArgosRvTransport.calculateTransportUri(new URI("rvd://239.75.2.3:7523/rvhost:7523")));
        assertEquals(new URI("rvd://239.85.3.9:8539/rvhost:8539"),
                ArgosRvTransport.calculateTransportUri(new URI("rvd://239.85.3.1:8530/rvhost:8530")));
        // Only service URIs found in the table give a transport URI; an unlisted port or a
        // loopback tcp daemon gives null.
        assertNull(ArgosRvTransport.calculateTransportUri(new URI("rvd://239.75.2.3:7600/rvhost:7600")));
        assertNull(ArgosRvTransport.calculateTransportUri(new URI("rvd://127.0.0.1:7500/tcp:7500")));
    }
}
