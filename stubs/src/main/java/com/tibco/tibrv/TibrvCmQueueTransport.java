// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * A member of a distributed queue, named by its CM name. Of all members of the same name and
 * service, on any JVM, each message on a subject they listen to (with a TibrvCmListener) goes to
 * exactly one; the daemon takes the members in turn.
 */
public class TibrvCmQueueTransport extends TibrvCmTransport {

    private final String queueName;
    private int backlogLimit;

    public TibrvCmQueueTransport(TibrvRvdTransport transport, String cmName, int workerWeight, int workerTasks,
            int schedulerWeight, double schedulerHeartbeat, double schedulerActivation) throws TibrvException {
        super(transport, cmName, false, null, false);
        if (cmName == null || cmName.isBlank() || workerWeight < 0 || workerTasks < 0 || schedulerWeight < 0
                || schedulerHeartbeat <= 0 || schedulerActivation <= 0) {
            throw new TibrvException("Invalid distributed queue parameters", TibrvException.INVALID_ARG);
        }
        queueName = cmName;
    }

    /** @return the daemon transport this member works over */
    public TibrvRvdTransport getTransport() {
        return rvd();
    }

    /** Sets how many messages the scheduler may hold back; 0 means no limit. */
    public void setTaskBacklogLimitInMessages(int limit) throws TibrvException {
        if (limit < 0) {
            throw new TibrvException("Negative backlog limit", TibrvException.INVALID_ARG);
        }
        checkValid();
        backlogLimit = limit;
    }

    @Override
    String queueName() {
        return queueName;
    }
}
