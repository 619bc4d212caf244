/*
 * Tests a BusResponder built from an XML config written into a temporary directory that is set as
 * the bus.home system property before construction. One case checks that shutdown releases a
 * startup stuck waiting on a data service whose pool throws on every checkout. The other checks
 * that a responder answers requests on its configured topic, counts them, and stops answering once
 * shut down.
 */
package com.minozo.bus.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minozo.argos.Argos;
import com.minozo.bus.Bus;
import com.minozo.bus.BusMessage;
import com.minozo.database.DatabaseException;
import com.minozo.database.DatabasePool;
import com.minozo.database.IDatabaseConnection;

class BusResponderTest {

    /** A pool that never hands out a connection. */
    public static class DeadPool extends DatabasePool {
        /**
         * Every checkout throws, so a startup that waits for a pooled connection can only leave
         * through shutdown.
         */
        public synchronized IDatabaseConnection getConnection() throws DatabaseException {
            throw new DatabaseException("no connection");
        }
    }

    @Test
    void aShutdownEndsTheWaitForAPoolThatNeverConnects(@TempDir Path home) throws Exception {
        System.setProperty("bus.home", home.toString());
        Path cfg = Files.writeString(home.resolve("dead.xml"), "<BusResponder name='dead'>"
            + "<Attribute name='Account'>tester</Attribute>"
            + "<DataService name='dead' class='" + DeadPool.class.getName() + "'>"
            + "<Attribute name='JdbcDriver'>org.h2.Driver</Attribute>"
            + "<Attribute name='JdbcUrl'>jdbc:h2:mem:dead</Attribute>"
            + "<Attribute name='MinConn' type='Integer'>1</Attribute>"
            + "</DataService></BusResponder>");

        BusResponder[] starting = new BusResponder[1];
        // The constructor blocks on the dead pool, so it runs on its own thread. The override
        // stores this in starting[0] before the constructor returns, which gives the test a handle
        // to call shutdown on.
        Thread start = new Thread(() -> new BusResponder(new String[] {cfg.toString()}) {
            void parseArgs(String[] args) {
                starting[0] = this;
                super.parseArgs(args);
            }
        });
        // Daemon, so a startup that stays stuck cannot keep the JVM alive after the test fails.
        start.setDaemon(true);
        start.start();
        while (starting[0] == null) Thread.sleep(10);
        // Gives startup time to reach its wait on the pool before the shutdown arrives.
        Thread.sleep(2000);
        starting[0].shutdown();
        // The join is bounded, so a startup that ignores shutdown fails the assertion instead of
        // hanging the test.
        start.join(5000);
        assertFalse(start.isAlive(), "startup still waits for the pool");
    }

    @Test
    void aDaemonResponderAnswersRequestsOnItsTopicUntilItStops(@TempDir Path home) throws Exception {
        System.setProperty("bus.home", home.toString());
        Path cfg = Files.writeString(home.resolve("responder.xml"), "<BusResponder name='test'>"
            + "<Attribute name='Account'>tester</Attribute>"
            + "<BusProcessor name='clock' class='com.minozo.bus.responder.DefaultBusProcessor'>"
            + "<Attribute name='topic'>CLOCK.NOW</Attribute>"
            + "<Attribute name='worker.min' type='Integer'>2</Attribute>"
            + "<Attribute name='worker.max' type='Integer'>4</Attribute>"
            + "</BusProcessor></BusResponder>");

        // With "-b" before the path, the constructor returns, and the test then synchronises
        // through waitForActive and join.
        BusResponder responder = new BusResponder(new String[] {"-b", cfg.toString()});
        responder.waitForActive(5000);
        BusMessage reply = Bus.request("CLOCK.NOW", "what time is it?");
        // The reply's DATA field must be a Response whose Received element holds only digits.
        assertTrue(reply.getString("DATA").matches("<Response><Received>\\d+</Received></Response>"));
        // The per-topic counter is named Bus.<processor name>.R.<topic>, here
        // Bus.clock.R.CLOCK.NOW.
        assertEquals(1, Argos.getCounter("Bus.clock.R.CLOCK.NOW").getValue());

        responder.shutdown();
        responder.join(10000);
        // The three-argument request waits 1000 ms and yields null when no responder answers.
        assertNull(Bus.request("CLOCK.NOW", "anyone there?", 1000));
        // Still 1: the request sent after shutdown was not received.
        assertEquals(1, Argos.getCounter("Bus.Rspndr.MsgRcvd").getValue());
    }
}
