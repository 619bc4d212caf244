/*
 * Drives WorkQueue directly. The queue helper builds a BusProcessor capsule naming Probe and a
 * topic filter, and each test dispatches messages, then polls Probe's static done queue to learn
 * which topics were processed and in what order. Probe's static gate latch lets a test hold
 * workers inside process. Both statics are shared by every test, so a leftover topic or a closed
 * gate would spill into the next test; that is why the gate is always opened in a finally block.
 */
package com.minozo.bus.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.minozo.argos.Argos;
import com.minozo.bus.BusMessage;
import com.minozo.capsule.DataCapsule;

/**
 * WorkQueue's rules and BusProcessor's bookkeeping, with a probe processor and no Bus traffic.
 */
class WorkQueueTest {

    /** Waits at the gate, fails on topics ending in BOOM, else records the topic; never replies. */
    public static class Probe extends BusProcessor {
        /**
         * Shared by all Probe instances and tests; tests read it with poll timeouts so a missing
         * message fails instead of hanging.
         */
        static final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
        /**
         * Volatile so worker threads see a latch that a test swaps in. A count of 0 makes await
         * return at once, which is the open state.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);

        public BusMessage process(BusMessage message) {
            try {
                // An interrupt ends the wait early and the message is processed anyway.
                gate.await();
            } catch (InterruptedException e) {
            }
            // The exception leaves process; the counting test shows it is tallied as a process
            // exception while the message still counts as received.
            if (message.getTopic().endsWith("BOOM")) throw new IllegalStateException("boom");
            done.add(message.getTopic());
            return null;
        }
    }

    /**
     * settings are name/value pairs, so their length must be even. The queue is given null as its
     * second argument.
     */
    private static WorkQueue queue(String name, String topic, String... settings) {
        DataCapsule cfg = new DataCapsule();
        cfg.setType("BusProcessor");
        cfg.setName(name);
        cfg.setClassName(Probe.class.getName());
        cfg.set("topic", topic);
        for (int i = 0; i < settings.length; i += 2) cfg.set(settings[i], settings[i + 1]);
        return new WorkQueue(cfg, null);
    }

    @Test
    void workerCountsAreClampedAndMoreThanOneWorkerMakesAPool() {
        // Zero workers are clamped up to one for both min and max.
        WorkQueue none = queue("none", "C.NONE", "worker.min", "0", "worker.max", "0");
        assertEquals(1, none.minWorkers);
        assertEquals(1, none.maxWorkers);

        // A max below min is raised to min, and all four workers start at construction. Shutdown
        // stops them from lingering.
        WorkQueue inverted = queue("inverted", "C.INVERTED", "worker.min", "4", "worker.max", "2");
        assertEquals(4, inverted.maxWorkers);
        assertEquals(4, inverted.getCurrentWorkerCount());
        inverted.shutdown();
    }

    @Test
    void onlyMessagesTheTopicFilterMatchesAreProcessed() throws Exception {
        // F.* matches exactly one token after F. G.A fails the prefix and F.A.B has one token too
        // many, so only F.A reaches the probe.
        WorkQueue q = queue("filter", "F.*");
        q.dispatch(new BusMessage("G.A"));
        q.dispatch(new BusMessage("F.A.B"));
        q.dispatch(new BusMessage("F.A"));
        assertEquals("F.A", Probe.done.poll(5, TimeUnit.SECONDS));
        assertNull(Probe.done.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void aFullQueueHoldsTheDispatcherUntilThereIsRoom() throws Exception {
        Probe.gate = new CountDownLatch(1);
        try {
            // S.> accepts any topic under S, and queue.size 1 leaves room for a single waiting
            // message.
            WorkQueue q = queue("full", "S.>", "queue.size", "1");
            q.dispatch(new BusMessage("S.1"));
            while (q.size() > 0) Thread.sleep(10);
            q.dispatch(new BusMessage("S.2"));
            // The third dispatch is expected to block, so it runs off the test thread.
            Thread third = new Thread(() -> q.dispatch(new BusMessage("S.3")));
            third.start();
            third.join(500);
            assertTrue(third.isAlive());
            assertEquals(1, q.size());
            // The QUEUEMAX peg counter rises when a dispatch finds the queue full.
            assertTrue(Argos.getCounter(WorkQueue.QUEUEMAX_COUNT_PEG).getValue() > 0);

            // Opening the gate lets the worker finish S.1 and take S.2, which frees room for S.3.
            Probe.gate.countDown();
            third.join(5000);
            assertFalse(third.isAlive());
            for (String topic : new String[] {"S.1", "S.2", "S.3"}) {
                // One worker processes the messages in the order they were dispatched.
                assertEquals(topic, Probe.done.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            // Opens the gate even when an assertion fails, so blocked workers cannot stall later
            // tests.
            Probe.gate.countDown();
        }
    }

    @Test
    void shutdownEndsEveryPooledWorkerThroughClosureMarks() throws Exception {
        WorkQueue q = queue("closing", "X.>", "worker.min", "2", "worker.max", "3");
        assertEquals(2, q.getCurrentWorkerCount());
        // The status capsule holds one BusProcessor child per live worker.
        assertEquals(2, count(q.getStatusCapsule().getChildIterator("BusProcessor")));

        q.shutdown();
        // Polls for up to about 5 s (500 × 10 ms) for the workers to end.
        for (int i = 0; i < 500 && q.getCurrentWorkerCount() > 0; i++) Thread.sleep(10);
        assertEquals(0, q.getCurrentWorkerCount());
        assertEquals(0, count(q.getStatusCapsule().getChildIterator("BusProcessor")));
        // After shutdown a dispatched message is not queued.
        q.dispatch(new BusMessage("X.LATE"));
        assertEquals(0, q.size());
    }

    @Test
    void aProcessorCountsItsMessagesFailuresAndInboxTraffic() throws Exception {
        // > matches every topic, inbox replies included.
        WorkQueue q = queue("counting", ">");
        q.dispatch(new BusMessage("P.A"));
        // P.BOOM throws inside the probe, so the next topic to reach done is _INBOX.7.
        q.dispatch(new BusMessage("P.BOOM"));
        q.dispatch(new BusMessage("_INBOX.7"));
        assertEquals("P.A", Probe.done.poll(5, TimeUnit.SECONDS));
        assertEquals("_INBOX.7", Probe.done.poll(5, TimeUnit.SECONDS));

        DataCapsule status = q.getStatusCapsule().getChild("BusProcessor");
        // The failed message is counted too: 3 messages, 1 of them a process exception.
        assertEquals(3, status.getLong(BusProcessor.MESSAGE_COUNT));
        assertEquals(1, status.getLong(BusProcessor.PROCESS_EXCEPTION_COUNT));
        // The worker thread is named WQ followed by the processor name.
        assertEquals("WQcounting", status.getString(BusProcessor.THREAD_NAME));
        assertEquals(1, Argos.getCounter("Bus.counting.R.P.A").getValue());
        assertEquals(1, Argos.getCounter("Bus.counting.R.P.BOOM").getValue());
        // Inbox topics are tallied under one INBOX counter rather than per topic, so _INBOX.7
        // lands in Bus.counting.R.INBOX.
        assertEquals(1, Argos.getCounter("Bus.counting.R.INBOX").getValue());
    }

    @Test
    void waitsThatTimeOutAddNothingToTheProcessTimes() throws Exception {
        // The queue's config names a class that does not exist. The test builds a Probe itself,
        // wires it to the queue, and calls doWork by hand.
        DataCapsule cfg = new DataCapsule();
        cfg.setType("BusProcessor");
        cfg.setName("timing");
        cfg.setClassName("no.such.Processor");
        cfg.set("topic", "T.>");
        cfg.set("worker.min", "2");
        WorkQueue q = new WorkQueue(cfg, null);
        Probe p = new Probe();
        p.setCapsule(cfg);
        p.setWorkQueue(q);
        // With a 20 ms message wait, doWork on an empty queue returns after the wait times out.
        p.setMessageWaitTime(20);
        p.initialize();

        // Nothing arrived within 20 ms, so no process time is recorded.
        p.doWork();
        assertEquals(0, p.getTotalProcessTime());
        Probe.gate = new CountDownLatch(1);
        // Opens the gate after about 30 ms, so processing T.A takes measurable time and the total
        // becomes positive.
        new Thread(() -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
            Probe.gate.countDown();
        }).start();
        // Adds straight to msgList, bypassing dispatch and its topic filter.
        q.msgList.add(new BusMessage("T.A"));
        p.doWork();
        assertEquals("T.A", Probe.done.poll(5, TimeUnit.SECONDS));
        long total = p.getTotalProcessTime();
        assertTrue(total > 0);
        // The third call times out again. The total is unchanged and the average still equals it,
        // so the timed-out wait was neither timed nor counted in the average's divisor.
        p.doWork();
        assertEquals(total, p.getTotalProcessTime());
        assertEquals(total, p.getAverageProcessTime());
    }

    /**
     * Consumes the iterator while counting, so it cannot be reused afterwards.
     */
    private static int count(java.util.Iterator it) {
        int n = 0;
        for (; it.hasNext(); it.next()) n++;
        return n;
    }
}
