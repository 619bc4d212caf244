/*
 * Runs Bus end to end on TibrvBusHandler in this JVM, against RvPeer processes and the example
 * responder, all on the daemon port that RvPeer.home() picks once before the tests. Collector is
 * the in-process worker: receive appends "topic=text" under its monitor and wakes await, which
 * waits up to five seconds for a given count. Cross-process tests start their peers first, since
 * start returns only after READY. They then publish and compare the GOT and FAILED lines read once
 * each peer exits. In-process tests subscribe a Collector and await its messages instead. The
 * tests cover subject wildcards, unsubscribe, requests, certified and queue policies, secure
 * daemons, handler shutdown and advisories.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.minozo.util.log.Log;
import com.minozo.util.log.Logger;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;

/**
 * Bus on TibrvBusHandler, with peers in other JVMs on the stand-in daemon.
 */
class TibrvBusHandlerTest {

    static class Collector extends BusWorker {
        final List<String> texts = new ArrayList<String>();

        /**
         * Account and credential are the worker's bus identity; the secure daemon test depends on
         * them.
         */
        Collector(String account, String credential) {
            busAccount = account;
            busCredential = credential;
        }

        /**
         * Synchronized with await, so notifyAll wakes a waiting caller as soon as each message is
         * added.
         */
        public synchronized void receive(BusMessage message) {
            texts.add(message.getTopic() + "=" + message.getString());
            notifyAll();
        }

        /**
         * Rechecks every 100 ms and returns the same list after five seconds even when fewer
         * messages came, so callers assert on its content.
         */
        synchronized List<String> await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (texts.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
            return texts;
        }
    }

    @BeforeAll
    static void configure() throws Exception {
        RvPeer.home();
    }

    private static void publish(String topic, String text, String policy, IBusWorker worker) throws Exception {
        BusMessage message = new BusMessage(topic);
        message.set(text);
        // A null policy name means the default policy.
        message.setPolicy(policy == null ? Bus.DEFAULT_POLICY : Bus.getPolicy(policy));
        message.setWorker(worker);
        Bus.publish(message);
    }

    @Test
    void subscribersInOtherProcessesGetWhatTheirSubjectsMatch() throws Exception {
        // Each peer runs for two seconds, and start has waited for its subscription to be made, so
        // publishing right after it reaches both peers.
        Process wide = RvPeer.start(RvPeer.home(), "sub", "ORDERS.>", "-", "2000");
        Process narrow = RvPeer.start(RvPeer.home(), "sub", "ORDERS.*", "-", "2000");
        Collector me = new Collector("Test", null);
        publish("ORDERS.NEW", "one", null, me);
        publish("ORDERS.A.B", "two", null, me);
        publish("OTHER.X", "three", null, me);
        // A wildcard topic can be subscribed to but not published to.
        assertThrows(BusException.class, () -> publish("ORDERS.*", "wild", null, me));

        // The GOT lines end in null because messages under the default policy carry no identifier.
        // ORDERS.A.B matches only the > subject, and OTHER.X reaches neither peer.
        assertEquals(List.of("GOT ORDERS.NEW one null", "GOT ORDERS.A.B two null"), RvPeer.output(wide));
        assertEquals(List.of("GOT ORDERS.NEW one null"), RvPeer.output(narrow));
    }

    @Test
    void unsubscribeStopsDelivery() throws Exception {
        Collector me = new Collector("Test", null);
        Bus.subscribe("UNSUB.A", me);
        publish("UNSUB.A", "before", null, me);
        // Waiting for the first message ensures that the unsubscribe follows its delivery; the
        // sleep gives the second message time to arrive if it were still delivered.
        me.await(1);
        Bus.unsubscribe("UNSUB.A", me);
        publish("UNSUB.A", "after", null, me);
        Thread.sleep(500);
        assertEquals(List.of("UNSUB.A=before"), me.texts);
    }

    @Test
    void theExampleResponderAnswersThroughInboxOrReplyTopicOrRequestsTimeOut() throws Exception {
        // The path is relative to the working directory, so this test expects to run from a
        // directory beside example.
        Files.copy(new File("../example/responder.xml").toPath(), new File(RvPeer.home(), "responder.xml").toPath());
        Process responder = RvPeer.launch(RvPeer.home(), "BusResponder listening",
                "com.minozo.bus.responder.BusResponder", "responder.xml");
        try {
            String answer = "<Response><Received>\\d+</Received></Response>";
            assertTrue(Bus.request("EXAMPLE.TIME", "ping").getString().matches(answer));

            BusMessage request = new BusMessage("EXAMPLE.TIME");
            request.set("again");
            // The RPLY policy overrides the inbox, so the reply comes back on an
            // EXAMPLE.TIME.REPLY. topic.
            request.setPolicy(Bus.getPolicy("RPLY"));
            request.setWorker(new Collector("Test", null));
            BusMessage reply = Bus.request(request);
            assertTrue(reply.getString().matches(answer));
            assertTrue(reply.getTopic().startsWith("EXAMPLE.TIME.REPLY."), reply.getTopic());

            // a timeout under a second, with another listener's message waiting on the default queue
            Collector me = new Collector("Test", null);
            // An empty listener on NOISE, fed by one publish, leaves an unrelated event waiting on
            // the default queue. The request below must still get its own answer within its
            // timeout.
            new TibrvListener(Tibrv.defaultQueue(), (listener, msg) -> { },
                    RvTransportManager.retrieveTransport("NOISE", Bus.DEFAULT_POLICY, me, false), "NOISE", null);
            publish("NOISE", "noise", null, me);
            while (Tibrv.defaultQueue().getCount() == 0) {
                Thread.sleep(10);
            }
            // A clone is used so the shared RPLY policy keeps its configured 3000 ms timeout.
            BusPolicy quick = (BusPolicy) Bus.getPolicy("RPLY").clone();
            quick.setTimeout(900);
            request.setPolicy(quick);
            assertTrue(Bus.request(request).getString().matches(answer));
            BusMessage anonymous = new BusMessage("EXAMPLE.TIME");
            anonymous.set("no worker");
            // A handler made here, with a message that has no worker, can still make a request.
            assertTrue(new TibrvBusHandler().request(anonymous).getString().matches(answer));

            long start = System.currentTimeMillis();
            // With nobody listening, the request gives null, but only after its full one-second
            // timeout.
            assertNull(Bus.request("EXAMPLE.NOBODY", "ping", 1000));
            assertTrue(System.currentTimeMillis() - start >= 1000);
        } finally {
            responder.destroy();
        }
    }

    @Test
    void certifiedMessagesAreNumberedLedgeredAndConfirmed() throws Exception {
        // The subscriber gets its own home, so its ledger file is separate from the publisher's;
        // the fifth argument makes it confirm each message.
        File peerHome = RvPeer.newHome(RvPeer.port, false);
        Process subscriber = RvPeer.start(peerHome, "sub", "CM.ORDERS", "CM", "2000", "confirm");
        Collector me = new Collector("Test", null);
        for (int i = 0; i < 3; i++) {
            publish("CM.ORDERS", "certified", "CM", me);
        }
        // The certified messages are numbered 1, 2 and 3 in the order they were published.
        assertEquals(List.of("GOT CM.ORDERS certified 1", "GOT CM.ORDERS certified 2", "GOT CM.ORDERS certified 3"),
                RvPeer.output(subscriber));
        assertTrue(new File(RvPeer.home(), "X.ldg").isFile());
        // The publisher's ledger is named after CMName X, and the subscriber's ledger records all
        // three confirmations.
        assertTrue(Files.readString(new File(peerHome, "X.ldg").toPath()).contains("confirmed.CM.ORDERS=3"));
    }

    @Test
    void membersOfAQueueShareTheMessages() throws Exception {
        // Both peers join the WORKERS queue under policy Q, so each job goes to one of them.
        Process first = RvPeer.start(RvPeer.home(), "sub", "JOBS.>", "Q", "2500");
        Process second = RvPeer.start(RvPeer.home(), "sub", "JOBS.>", "Q", "2500");
        Collector me = new Collector("Test", null);
        for (int i = 0; i < 10; i++) {
            publish("JOBS." + i, "job", null, me);
        }
        List<String> one = RvPeer.output(first);
        List<String> two = RvPeer.output(second);
        Set<String> all = new HashSet<String>(one);
        all.addAll(two);
        // Ten lines in total that are all distinct mean each of the ten jobs was delivered exactly
        // once; both members must have had some.
        assertEquals(10, one.size() + two.size());
        assertEquals(10, all.size());
        assertTrue(!one.isEmpty() && !two.isEmpty(), one + " " + two);
    }

    @Test
    void secureDaemonNeedsItsCertificateAndTheWorkersCredentials() throws Exception {
        Collector me = new Collector("user", "secret");
        // UNVERIFIED names no daemon certificate, UNREADABLE points at a missing file, and a
        // worker without a credential is refused. After these three failures no secure context is
        // set.
        assertThrows(BusException.class, () -> Bus.subscribe("UNVERIFIED", me));
        assertThrows(BusException.class, () -> Bus.subscribe("UNREADABLE", me));
        assertThrows(BusException.class, () -> Bus.subscribe("SECURE", new Collector("nobody", null)));
        assertTrue(!RvsdContext.isValid());

        // This subscribe succeeds and records the worker's user name and the daemon certificate
        // named by the topic's Cert attribute.
        Bus.subscribe("SECURE", me);
        assertTrue(RvsdContext.isValid());
        assertEquals("user", RvsdContext.getUserName());
        assertEquals("daemon", RvsdContext.getDaemonCertificate());
        publish("SECURE", "private", null, me);
        assertEquals(List.of("SECURE=private"), me.await(1));
        // The RPLY policy gets a transport of its own on the same secure topic.
        assertNotSame(RvTransportManager.retrieveTransport("SECURE", Bus.DEFAULT_POLICY, me, false),
                RvTransportManager.retrieveTransport("SECURE", Bus.getPolicy("RPLY"), me, false));
    }

    @Test
    void workersOfOneSubjectGetEachMessageOnce() throws Exception {
        Collector first = new Collector("Test", null);
        Collector second = new Collector("Test", null);
        Bus.subscribe("TWICE.A", first);
        Bus.subscribe("TWICE.A", second);
        publish("TWICE.A", "once", null, first);
        first.await(1);
        second.await(1);
        // The extra sleep gives a duplicate delivery time to show up before the lists are checked.
        Thread.sleep(500);
        assertEquals(List.of("TWICE.A=once"), first.texts);
        assertEquals(List.of("TWICE.A=once"), second.texts);
    }

    @Test
    void aListenerThatCanNotBeMadeFailsTheSubscription() {
        // A subject with an empty element cannot have a listener, and that failure is reported as
        // a BusException.
        assertThrows(BusException.class, () -> Bus.subscribe("EMPTY..ELEMENT", new Collector("Test", null)));
    }

    @Test
    void publishingNeedsATransportButNoWorker() throws Exception {
        Collector me = new Collector("Test", null);
        Bus.subscribe("NOWORKER.A", me);
        TibrvBusHandler handler = new TibrvBusHandler();
        BusMessage message = new BusMessage("NOWORKER.A");
        message.set("anonymous");
        message.setPolicy(Bus.DEFAULT_POLICY);
        handler.publish(message);
        assertEquals(List.of("NOWORKER.A=anonymous"), me.await(1));

        BusTopic nowhere = new BusTopic("NOWHERE");
        // A tcp service URI gives no Rendezvous transport, so publishing to NOWHERE fails with a
        // BusException.
        nowhere.setService(new URI[] {new URI("tcp://127.0.0.1:1")});
        RvTransportManager.putTopic(nowhere);
        message.setTopic("NOWHERE");
        assertThrows(BusException.class, () -> handler.publish(message));
    }

    @Test
    void shuttingDownOneHandlerLeavesTheOthersListening() throws Exception {
        Collector me = new Collector("Test", null);
        Bus.subscribe("STAYS.A", me);
        TibrvBusHandler other = new TibrvBusHandler();
        other.subscribe("GOES.A", new Collector("Other", null), Bus.DEFAULT_POLICY);
        // Shutting down a second handler must not close the transports that Bus's own handler
        // still listens on.
        other.shutdown();
        publish("STAYS.A", "still here", null, me);
        assertEquals(List.of("STAYS.A=still here"), me.await(1));
    }

    @Test
    void advisoriesAreLoggedAndRepublished() throws Exception {
        File log = new File(RvPeer.home(), "advisory.log");
        Logger logger = new Logger();
        logger.setTarget(log.toURI());
        // Advisories are logged through a logger named advisories, whose file in the home is read
        // at the end.
        Log.addLogger("advisories", logger);
        Collector me = new Collector("Test", null);
        // The ADV policy takes WARN advisories and republishes them to ADV.X, the topic this
        // Collector subscribes to.
        Bus.subscribe("ADV.X", me, Bus.getPolicy("ADV"));

        // A peer publishes "trouble" on a WARN system advisory subject; output waits for the peer
        // to exit before the republished text is expected.
        RvPeer.output(RvPeer.start(RvPeer.home(), "pub", "-", "_RV.WARN.SYSTEM.TEST", "trouble"));
        assertEquals(List.of("ADV.X=trouble"), me.await(1));
        assertTrue(Files.readString(log.toPath()).contains("Received WARN advisory message"));
    }
}
