// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues dispatched together: {@link #dispatch()} waits for a message on any of them and
 * dispatches it, taking queues of higher priority first and turning among equals.
 */
public class TibrvQueueGroup {

    private final List<TibrvQueue> queues = new ArrayList<>();
    private volatile boolean valid = true;
    private int next;

    public TibrvQueueGroup() throws TibrvException {
    }

    public void add(TibrvQueue queue) throws TibrvException {
        if (queue == null || !queue.isValid() || !valid) {
            throw new TibrvException("Invalid queue or queue group", TibrvException.INVALID_OBJECT);
        }
        synchronized (TibrvQueue.LOCK) {
            if (!queues.contains(queue)) {
                queues.add(queue);
            }
        }
    }

    /** @return the number of queues in the group */
    public int getCount() {
        synchronized (TibrvQueue.LOCK) {
            queues.removeIf(q -> !q.isValid());
            return queues.size();
        }
    }

    /** Waits for a message and dispatches it; returns without one when the group is destroyed. */
    public void dispatch() throws TibrvException, InterruptedException {
        if (!valid) {
            throw new TibrvException("Queue group destroyed", TibrvException.INVALID_OBJECT);
        }
        TibrvQueue chosen = null;
        synchronized (TibrvQueue.LOCK) {
            while (valid && chosen == null) {
                for (int i = 0, size = queues.size(); i < size; i++) {
                    TibrvQueue q = queues.get((next + i) % size);
                    if (q.isValid() && q.ready() && (chosen == null || q.priority() > chosen.priority())) {
                        chosen = q;
                    }
                }
                next++;
                if (chosen == null) {
                    TibrvQueue.LOCK.wait();
                }
            }
        }
        if (chosen != null) {
            chosen.dispatchTaken();
        }
    }

    public boolean isValid() {
        return valid;
    }

    /** Stops the group's dispatching; its queues stay as they are. */
    public void destroy() {
        synchronized (TibrvQueue.LOCK) {
            valid = false;
            queues.clear();
            TibrvQueue.LOCK.notifyAll();
        }
    }
}
