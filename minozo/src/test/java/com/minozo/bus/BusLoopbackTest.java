/*
 * Exercises Bus with no configuration file. A single DEFAULT topic is served by a handler that
 * delivers messages back inside this process. Subscriptions use the segment patterns of topic
 * names. Collector records each delivery as topic=text, so the tests can compare what arrived and
 * in what order. The lists are checked as soon as publish returns, so delivery is expected to
 * finish before publish does.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Publish/subscribe and request/respond through Bus on the loop-back handler, with no
 * configuration file.
 */
class BusLoopbackTest {

    /**
     * Keeps one topic=text entry per delivered message, in the order received.
     */
    static class Collector extends BusWorker {
        final List<String> texts = new ArrayList<String>();

        public void receive(BusMessage message) {
            texts.add(message.getTopic() + "=" + message.getString());
        }
    }

    @Test
    void withoutConfigurationTheDefaultTopicUsesTheLoopBackHandler() throws Exception {
        // Even a name that no topic lists, such as ANY.TOPIC, is served by the DEFAULT handler.
        assertEquals(List.of("DEFAULT"), Bus.getTopicNameList());
        assertTrue(Bus.getHandler("ANY.TOPIC") instanceof DefaultBusHandler);
    }

    @Test
    void publishReachesEveryMatchingSubscriptionUntilUnsubscribed() throws Exception {
        Collector wide = new Collector();
        Collector exact = new Collector();
        Bus.subscribe("A.*", wide);
        Bus.subscribe("A.B", exact);
        // A.B matches both the wildcard and the exact subscription, while A.C below matches only
        // A.*.
        Bus.publish("A.B", "hello");
        Bus.publish("A.C", "wide only");
        // After this, A.B reaches only exact, so wide never sees "after".
        Bus.unsubscribe("A.*", wide);
        Bus.publish("A.B", "after");

        assertEquals(List.of("A.B=hello", "A.C=wide only"), wide.texts);
        assertEquals(List.of("A.B=hello", "A.B=after"), exact.texts);
        // A topic name with an empty segment is refused with BusException.
        assertThrows(BusException.class, () -> Bus.publish("", "nothing"));
    }

    @Test
    void requestGetsTheResponseOrNullAfterTheTimeout() throws Exception {
        Bus.subscribe("Q.X", new BusWorker() {
            public void receive(BusMessage message) {
                try {
                    message.respond(message.getString().equals("ping") ? "pong" : "?");
                } catch (BusException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals("pong", Bus.request("Q.X", "ping").getString());

        long start = System.currentTimeMillis();
        // With nobody subscribed, the request returns null, and only once the full 1200 ms have
        // passed.
        assertNull(Bus.request("Q.NOBODY", "ping", 1200));
        assertTrue(System.currentTimeMillis() - start >= 1200);
    }

    @Test
    void anInboxIsATopicItsWorkerReceivesOn() throws Exception {
        Collector worker = new Collector();
        // The returned inbox name is itself a topic, published to like any other and delivered to
        // this worker.
        String inbox = Bus.createInbox(worker);
        Bus.publish(inbox, "direct");
        assertEquals(List.of(inbox + "=direct"), worker.texts);
    }
}
