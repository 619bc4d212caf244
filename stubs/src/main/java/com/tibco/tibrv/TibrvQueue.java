// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.util.ArrayDeque;

/**
 * Holds delivered messages until a thread dispatches them ({@link #poll()},
 * {@link #timedDispatch(double)} or a {@link TibrvQueueGroup}); dispatching calls the listener's
 * callback on that thread.
 */
public class TibrvQueue {

    /** Limit policy that never discards; the only one the stand-in keeps. */
    public static final int DISCARD_NONE = 0;

    /** One lock for all queues and groups, so that a group can wait on all its queues at once. */
    static final Object LOCK = new Object();

    private record Event(TibrvListener listener, TibrvMsg msg) {
    }

    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private final boolean isDefault;
    private volatile String name = "tibrvQueue";
    private volatile int priority = 1;
    private volatile boolean valid = true;

    public TibrvQueue() throws TibrvException {
        this(false);
    }

    TibrvQueue(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setLimitPolicy(int policy, int maxEvents, int discardAmount) throws TibrvException {
        if (maxEvents < 0 || discardAmount < 0) {
            throw new TibrvException("Invalid queue limit policy", TibrvException.INVALID_ARG);
        }
    }

    public void setName(String name) throws TibrvException {
        if (name == null) {
            throw new TibrvException("Queue name is null", TibrvException.INVALID_ARG);
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A queue group dispatches the queues of higher priority first. */
    public void setPriority(int priority) throws TibrvException {
        if (priority < 0) {
            throw new TibrvException("Negative queue priority", TibrvException.INVALID_ARG);
        }
        this.priority = priority;
    }

    /** @return the number of messages waiting */
    public int getCount() {
        synchronized (LOCK) {
            return events.size();
        }
    }

    /** Dispatches one waiting message, if any, without waiting; true when it did. */
    public boolean poll() throws TibrvException, InterruptedException {
        return dispatchNext(0);
    }

    /** Waits up to the given seconds for a message and dispatches it; negative waits without limit. */
    public void timedDispatch(double seconds) throws TibrvException, InterruptedException {
        dispatchNext(seconds < 0 ? -1 : Math.round(seconds * 1000));
    }

    public boolean isValid() {
        return valid;
    }

    /** Drops the waiting messages and takes no more; the default queue stays valid. */
    public void destroy() {
        synchronized (LOCK) {
            valid = valid && isDefault;
            events.clear();
            LOCK.notifyAll();
        }
    }

    @Override
    public String toString() {
        return "TibrvQueue[" + name + "]";
    }

    int priority() {
        return priority;
    }

    void post(TibrvListener listener, TibrvMsg msg) {
        synchronized (LOCK) {
            if (valid) {
                events.add(new Event(listener, msg));
                LOCK.notifyAll();
            }
        }
    }

    /** True when a message waits; drops those of destroyed listeners. Holds LOCK. */
    boolean ready() {
        while (!events.isEmpty() && !events.peek().listener().isValid()) {
            events.poll();
        }
        return !events.isEmpty();
    }

    /** Takes the next message and dispatches it outside the lock. */
    void dispatchTaken() {
        Event e;
        synchronized (LOCK) {
            e = ready() ? events.poll() : null;
        }
        if (e != null) {
            e.listener().dispatch(e.msg());
        }
    }

    private boolean dispatchNext(long waitMillis) throws TibrvException, InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (LOCK) {
            while (!ready()) {
                long left = end - System.currentTimeMillis();
                if (!valid) {
                    throw new TibrvException("Queue destroyed", TibrvException.INVALID_OBJECT);
                } else if (waitMillis >= 0 && left <= 0) {
                    return false;
                }
                LOCK.wait(waitMillis < 0 ? 0 : left);
            }
        }
        dispatchTaken();
        return true;
    }
}
