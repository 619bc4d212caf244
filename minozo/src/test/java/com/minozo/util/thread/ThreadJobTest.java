/*
 * Exercises ThreadJob's life cycle through CountingJob, whose counters record the initialize,
 * doWork and terminate calls made on the job thread. Tests poll these counters with waitFor
 * instead of trusting fixed sleeps. The cases cover daemonizing, suspend and resume, restart,
 * shutdown, a shutdown that arrives before the thread runs, a failing doWork, and a job built from
 * a Runnable.
 */
package com.minozo.util.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadJobTest {

    /**
     * The counters are atomic because the job thread writes them while the test thread reads them.
     */
    static class CountingJob extends ThreadJob {
        final AtomicInteger work = new AtomicInteger();
        final AtomicInteger inits = new AtomicInteger();
        final AtomicInteger terms = new AtomicInteger();

        public void initialize() {
            // Calls super first so the base setup still happens before the count rises.
            super.initialize();
            inits.incrementAndGet();
        }

        public void doWork() {
            work.incrementAndGet();
            try {
                // The short sleep keeps the work loop from spinning, so counts grow at an
                // observable pace.
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }

        public void terminate() {
            terms.incrementAndGet();
        }
    }

    /**
     * Polls for up to 2 s until the counter exceeds above, then asserts that it did.
     */
    private static void waitFor(AtomicInteger counter, int above) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (counter.get() <= above && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(counter.get() > above, "counter stayed at " + counter.get());
    }

    @Test
    void daemonizedJobWorksUntilShutdownAndTerminatesOnce() throws Exception {
        CountingJob job = new CountingJob();
        job.daemonize("counting");
        job.waitForActive(1000);
        assertTrue(job.isActive());
        waitFor(job.work, 2);

        job.suspend();
        // Lets any doWork already in progress finish before the baseline is read.
        Thread.sleep(50);
        int suspendedAt = job.work.get();
        Thread.sleep(100);
        assertEquals(suspendedAt, job.work.get(), "a suspended job must not work");
        job.resume();
        waitFor(job.work, suspendedAt);

        // Restart must call terminate once and initialize again, moving inits from 1 to 2.
        job.restart();
        waitFor(job.inits, 1);
        assertEquals(1, job.terms.get(), "a restart terminates once and initializes again");
        assertTrue(job.isActive());

        job.shutdown();
        job.join(2000);
        assertFalse(job.isActive());
        // Shutdown adds the second terminate, and after it the work count stays fixed.
        assertEquals(2, job.terms.get());
        int stoppedAt = job.work.get();
        Thread.sleep(50);
        assertEquals(stoppedAt, job.work.get());
    }

    @Test
    void aResumeReachesASuspendedJobThatParkSleepsOrIsResumedBeforeItParks() throws Exception {
        CountingJob sleeper = new CountingJob();
        // With park sleep on, a resume from another thread must still return within 2 s and
        // restart the work.
        sleeper.setParkSleep(true);
        sleeper.daemonize("sleeper");
        waitFor(sleeper.work, 2);
        sleeper.suspend();
        Thread.sleep(50);
        Thread resumer = new Thread(sleeper::resume);
        resumer.setDaemon(true);
        resumer.start();
        resumer.join(2000);
        assertFalse(resumer.isAlive(), "resume is held up by the sleeping job");
        // The baseline is read at the call, so the work count must rise after the resume.
        waitFor(sleeper.work, sleeper.work.get());
        sleeper.shutdown();

        // The resume lands after the run loop saw the idle job suspended and before it parks.
        CountingJob late = new CountingJob() {
            // Resumes from inside the suspension check, so the resume lands before the loop can
            // park.
            public boolean isSuspended() {
                boolean suspended = super.isSuspended();
                if (suspended) resume();
                return suspended;
            }
        };
        late.daemonize("late");
        waitFor(late.work, 2);
        late.setIdleWait(10);
        late.setIdle(true);
        late.suspend();
        Thread.sleep(50);
        waitFor(late.work, late.work.get());
        late.shutdown();
    }

    @Test
    void aJobEndsOnAShutdownBeforeItRunsAndWhenItsWorkFails() throws Exception {
        CountingJob early = new CountingJob();
        // The thread sleeps 100 ms before calling run, so the shutdown below is issued first, and
        // run must still see it and end.
        early.daemonize(new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            early.run();
        }));
        early.shutdown();
        early.join(2000);
        assertFalse(early.getThread().isAlive(), "the shutdown before run was lost");

        CountingJob failing = new CountingJob() {
            public void doWork() {
                throw new IllegalStateException("work failed");
            }
        };
        Thread thread = new Thread(failing);
        // The empty handler stops the thrown exception from being printed. The job must still end
        // and call terminate once.
        thread.setUncaughtExceptionHandler((t, e) -> { });
        failing.daemonize(thread);
        failing.join(2000);
        assertFalse(failing.isActive());
        assertEquals(1, failing.terms.get());
    }

    @Test
    void runnableJobRunsOnceAndEnds() {
        AtomicInteger runs = new AtomicInteger();
        // A job built from a Runnable runs it once, after which its thread ends.
        ThreadJob job = new ThreadJob(runs::incrementAndGet);
        job.daemonize();
        job.join(2000);
        assertEquals(1, runs.get());
        assertFalse(job.getThread().isAlive());
    }
}
