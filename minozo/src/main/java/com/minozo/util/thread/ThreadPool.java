package com.minozo.util.thread;

import java.util.ArrayList;
import java.util.List;

import com.minozo.util.list.LinkedList;

/**
 * Runs handed ThreadJobs, each on a pool thread until the job ends, with at most the maximum
 * number of jobs at once. Pool threads above the minimum end after waiting the job wait time
 * for a job.
 */
public class ThreadPool {
    private final String name;
    private final LinkedList pending = new LinkedList();
    private final List<ThreadJob> running = new ArrayList<ThreadJob>();
    private int minThreads = 1;
    private int maxThreads = 1;
    private int jobWaitTime = 1000;
    private final List<Thread> threads = new ArrayList<Thread>();
    private int idle = 0;
    private int sequence = 0;
    private volatile boolean started = false;

    public ThreadPool(String name) {
        this.name = name;
    }

    /**
     * Starts the minimum number of pool threads.
     */
    public synchronized void start() {
        started = true;
        while (threads.size() < minThreads) {
            startThread();
        }
    }

    /**
     * Shuts down every running job and ends the pool threads; jobs not yet started are dropped.
     */
    public synchronized void stop() {
        started = false;
        while (pending.removeFirst() != null) {
        }
        for (ThreadJob job : running) {
            job.shutdown();
        }
        for (Thread t : threads) {
            t.interrupt();
        }
    }

    /**
     * Hands the job to a pool thread, starting one when none is free.
     */
    public synchronized void handle(ThreadJob job) {
        pending.add(job);
        checkLoad();
    }

    /**
     * Starts pool threads while there are more waiting jobs than free threads and room for them.
     */
    public synchronized void checkLoad() {
        while (started && pending.size() > idle && threads.size() < maxThreads) {
            startThread();
        }
    }

    public synchronized void setMinThreadCount(int count) {
        minThreads = count;
    }

    public synchronized void setMaxThreadCount(int count) {
        maxThreads = count;
    }

    public synchronized void setJobWaitTime(int millis) {
        jobWaitTime = millis;
    }

    public synchronized int getMinWorkerCount() {
        return minThreads;
    }

    public synchronized int getMaxThreadCount() {
        return maxThreads;
    }

    /**
     * @return the number of jobs running
     */
    public synchronized int getThreadCount() {
        return running.size();
    }

    /**
     * @return the number of pool threads
     */
    public synchronized int size() {
        return threads.size();
    }

    /**
     * @return how many more jobs the pool takes before it reaches its maximum
     */
    public synchronized int space() {
        return maxThreads - running.size() - pending.size();
    }

    private void startThread() {
        idle++;
        Thread t = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, name + "." + (sequence++));
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void work() {
        while (true) {
            Object next = null;
            try {
                if (started) {
                    next = pending.removeFirst(jobWaitTime > 0 ? jobWaitTime : 1000);
                }
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                if (!started || (next == null && threads.size() > minThreads)) {
                    threads.remove(Thread.currentThread());
                    idle--;
                    return;
                }
                if (next == null) {
                    continue;
                }
                idle--;
                running.add((ThreadJob) next);
            }
            try {
                ((ThreadJob) next).run();
            } finally {
                synchronized (this) {
                    running.remove(next);
                    idle++;
                }
            }
        }
    }
}
