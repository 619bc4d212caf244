/*
 * Exercises the Rendezvous layer below TibrvBusHandler directly. Topics with hand-set service URIs
 * are registered with RvTransportManager and resolved through RvSubject into core, certified or
 * queue transports. A capsule of many attribute types is turned into a TibrvMsg by TibrvUtil and
 * back again. An RvWorker is fed messages to check its subscription matching, its history, and
 * subscriptions made from several threads at once. The first test calls RvPeer.home(), so
 * RvPeer.port and bus.home are set before Bus is used.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.minozo.capsule.DataCapsule;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

/**
 * The rules TibrvBusHandler rests on: how RvSubject reads a topic's service and picks a
 * transport per policy, TibrvUtil's conversion between capsules and messages, and RvWorker's
 * subscription filtering.
 */
class RvRulesTest {

    /**
     * Arguments come as name, value pairs, each set on a new policy; an odd count fails on the
     * last name.
     */
    private static BusPolicy policy(String... pairs) {
        BusPolicy policy = new BusPolicy();
        for (int i = 0; i < pairs.length; i += 2) {
            policy.set(pairs[i], pairs[i + 1]);
        }
        return policy;
    }

    @Test
    void subjectsParseTheServiceAndPickATransportPerPolicy() throws Exception {
        RvPeer.home();
        BusWorker worker = new BusWorker();
        BusTopic topic = new BusTopic("RULES.A");
        // The authority's port is the text "port", not a number; the lookup below finds the same
        // core transport under port 7500.
        topic.setService(new URI[] {new URI("rvd://127.0.0.1:port/tcp:" + RvPeer.port)});
        RvTransportManager.putTopic(topic);
        RvSubject subject = new RvSubject("RULES.A");

        // The default policy gives a plain daemon transport, which is kept and found again by its
        // service URI.
        TibrvTransport plain = subject.getTransport(Bus.DEFAULT_POLICY, worker);
        assertTrue(plain instanceof TibrvRvdTransport);
        assertSame(plain, RvTransportManager.getExistingCoreTransport(new URI("rvd://127.0.0.1:7500/tcp:" + RvPeer.port)));

        // guaranteed with a CMName gives a certified transport, not a queue one, and registers a
        // ledger file; the first one registered is named RULES.ldg.
        TibrvTransport certified = subject.getTransport(policy("guaranteed", "true", "CMName", "rules"), worker);
        assertTrue(certified instanceof TibrvCmTransport && !(certified instanceof TibrvCmQueueTransport));
        assertEquals("RULES.ldg", RvTransportManager.getLedgerFiles()[0].getName());
        // guaranteed without a CMName gives no transport at all, while adding a queue name gives a
        // certified queue transport.
        assertNull(subject.getTransport(policy("guaranteed", "true"), worker));
        assertTrue(subject.getTransport(policy("guaranteed", "true", "queue", "Q"), worker) instanceof TibrvCmQueueTransport);

        // with no daemon in the path, the daemon is the service port
        BusTopic bare = new BusTopic("RULES.BARE");
        // The service has no path, so the daemon defaults to the service port; the listener below
        // uses its own transport with that daemon.
        bare.setService(new URI[] {new URI("rvd://127.0.0.1:" + RvPeer.port)});
        RvTransportManager.putTopic(bare);
        TibrvQueue queue = new TibrvQueue();
        List<String> got = new ArrayList<String>();
        new TibrvListener(queue, (listener, msg) -> got.add(msg.getSendSubject()),
                new TibrvRvdTransport(Integer.toString(RvPeer.port), null, "tcp:" + RvPeer.port), "RULES.BARE", null);
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject("RULES.BARE");
        new RvSubject("RULES.BARE").getTransport(Bus.DEFAULT_POLICY, worker).send(msg);
        // One timed dispatch of up to two seconds is enough to deliver the single message sent
        // through the subject's transport.
        queue.timedDispatch(2);
        assertEquals(List.of("RULES.BARE"), got);
    }

    @Test
    void capsulesAndMessagesKeepEveryType() throws Exception {
        DataCapsule capsule = new DataCapsule();
        capsule.set("text", "plain");
        capsule.set("int", 7);
        capsule.set("double", 2.5d);
        capsule.set("date", new Date(1000L));
        capsule.set("flag", Boolean.TRUE);
        capsule.set("float", 1.5f);
        capsule.set("long", 1L << 40);
        capsule.set("short", (short) 3);
        capsule.set("uri", new URI("tcp://127.0.0.1:1"));
        capsule.set("address", InetAddress.getByName("127.0.0.1"));
        capsule.set("bytes", new byte[] {1, 2});
        DataCapsule child = new DataCapsule();
        child.setType("Inner");
        child.set("deep", "value");
        capsule.add(child);

        TibrvMsg msg = TibrvUtil.createTibrvMsg(capsule);
        // An int array is added to the message directly; it comes back as an Object array of boxed
        // integers.
        msg.add("ints", new int[] {4, 5});
        DataCapsule back = TibrvUtil.createDataCapsule("Payload", msg);

        // These ten types come back equal; byte and int arrays are checked by content below, since
        // arrays are not equal by value.
        for (String name : List.of("text", "int", "double", "date", "flag", "float", "long", "short", "uri", "address")) {
            assertEquals(capsule.getAttributeValue(name), back.getAttributeValue(name), name);
        }
        assertArrayEquals(new byte[] {1, 2}, (byte[]) back.getAttributeValue("bytes"));
        assertArrayEquals(new Object[] {4, 5}, (Object[]) back.getAttributeValue("ints"));
        // The child capsule travels as a nested part and is found again under its type, Inner.
        assertEquals("value", back.getChild("Inner").getString("deep"));
    }

    @Test
    void workersGetOnlyTheTopicsTheySubscribeTo() throws Exception {
        List<String> got = new ArrayList<String>();
        RvWorker worker = new RvWorker(new BusWorker() {
            public void receive(BusMessage message) {
                got.add(message.getTopic());
            }
        });
        worker.subscribe("A.*");
        // The duplicate A.* is stored once, so there are two subscriptions.
        worker.subscribe("A.*");
        worker.subscribe("B.>");
        assertEquals(2, worker.getSubscriptions().length);
        // A.* matches exactly one more element, so A.X.Y is dropped. B.> needs at least one
        // element after B, so B alone is dropped.
        for (String topic : List.of("A.X", "A.X.Y", "B.C.D", "B")) {
            worker.dispatch(new BusMessage(topic));
        }
        assertEquals(List.of("A.X", "B.C.D"), got);

        worker.unsubscribe("A.*");
        assertFalse(worker.wants("A.X"));
        // After the unsubscribe the history holds A.* just once, though it was subscribed twice.
        assertArrayEquals(new String[] {"A.*"}, worker.getHistory());

        // threads subscribing at once lose none of their subscriptions
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads each add 200 distinct subjects; 800 plus the remaining B.> gives 801 if
        // none is lost.
        for (int t = 0; t < 4; t++) {
            String prefix = "T" + t + ".";
            threads.add(new Thread(() -> {
                for (int i = 0; i < 200; i++) {
                    worker.subscribe(prefix + i);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(801, worker.getSubscriptions().length);
    }
}
