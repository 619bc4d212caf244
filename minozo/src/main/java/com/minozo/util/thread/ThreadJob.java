package com.minozo.util.thread;

/**
 * A ThreadJob provides a means to generate a thread which performs a job based
 * on a Runnable object passed in at intialization.  The lifecycle of the thread
 * will also perform a shutdown of the thread when the Runnable has been executed.
 *
 * <p>If the thread is establish a threadpool, the thread lifecycle can be controlled
 * by using the shutdown, suspend, and resume functions.</p>
 */
public class ThreadJob implements Runnable {

    /**
     * Synchronization objects
     */
    protected Object mutex = new Object();

    protected volatile boolean shutdown;
    protected volatile boolean restart = false;
    protected volatile boolean suspended;
    protected volatile boolean idle = false;

    protected volatile long idle_time = 0;
    /**
     * Milliseconds of activity before the job idles; the default 30000 is 30 seconds.
     */
    protected long idle_timeout = 30000;
    protected volatile long idle_wait_time = 1000;
    protected volatile long started_time = 0;
    protected volatile boolean hyper = false;

    protected Thread current_thread = null;

    protected Runnable work = null;

    protected Object activeLock = new Object();
    protected volatile boolean active = false;

    protected volatile boolean doWorkOnce = false;
    protected volatile boolean parkSleep = false;

    public ThreadJob() {
    }

    public ThreadJob(Runnable job) {
        this.work = job;
    }

    /**
     * Starts a (non-daemon) thread to perform this thread job.
     *
     * @return returns the Thread descriptor
     * @see #daemonize(String)
     * @see #daemonize(Thread)
     */
    public Thread daemonize() {
        return daemonize((String)null);
    }

    /**
     * Starts a (non-daemon) thread to perform this thread job.
     *
     * @param name of the job thread
     *
     * @return returns the Thread descriptor
     * @see #daemonize()
     * @see #daemonize(Thread)
     */
    public Thread daemonize(String name) {
        Thread newthread = new Thread(this);
        if(name != null && name.length() > 0) {
            newthread.setName(name);
        }
        return daemonize(newthread);
    }

    /**
     * Starts the given thread (as a non-daemon thread) to perform this thread job.
     *
     * @param t the thread object to run
     *
     * @return returns the reference to the input Thread descriptor
     * @see #daemonize()
     * @see #daemonize(String)
     */
    public Thread daemonize(Thread t) {
        // Recorded before start, so shutdown and restart can interrupt the thread even before run
        // executes.
        this.current_thread = t;
        // Non-daemon, so the JVM keeps running until the job ends; setDaemon throws
        // IllegalThreadStateException if t was already started.
        this.current_thread.setDaemon(false);
        this.current_thread.start();

        // give the thread an opportunity to run
        Thread.yield();

        return this.current_thread;
    }

    /**
     * Blocks until the thread has entered an active state.
     * @param timeout the maximum time to wait in milliseconds
     */
    public void waitForActive(long timeout) {
        // Returns silently on timeout; callers must check isActive themselves.
        if(!isActive()) {
            // wait for 'timeout' millis
            long tout = System.currentTimeMillis() + timeout;
            while(true) {
                // if we go past the timeout, exit
                if(tout <= System.currentTimeMillis()) {
                    break;
                }
                synchronized(this.activeLock) {
                    try {
                        // Bounded wait, so a notify sent just before this wait began delays the
                        // check by at most 10 ms.
                        this.activeLock.wait(10);
                    } catch (Throwable t) {}
                }
                // we're either active now, or timed out
                if(isActive()) {
                    break;
                }
            }
        }
    }

    /**
     * Returns true if the thread is in an active state, which means
     * that the thread object is running, and is not shutting down.
     */
    public boolean isActive() {
        boolean active = false;
        synchronized(this.activeLock) {
            active = this.active;
        }
        return active;
    }

    public boolean hasStarted() {
        boolean started = false;
        synchronized (this.mutex) {
            // Becomes true on the first initialize and stays true after the job ends.
            started = (this.started_time > 0);
        }
        return started;
    }

    /**
     * Sets the flag for the active state of the thread job.
     *
     * @param flag indicate true for the active state, false otherwise
     */
    protected void setActiveFlag(boolean flag) {
        synchronized(this.activeLock) {
            this.active = flag;
            // Only the change to active wakes waiters; nothing waits for the inactive state.
            if(active) {
                this.activeLock.notifyAll();
            }
        }
    }

    /**
     * Sets the internal flag to signal the thread to shutdown.  If the thread
     * is suspended, sending a shutdown will interrupt the sleep period and
     * allow the thread to shutdown.
     */
    public void shutdown() {
        synchronized(this.mutex) {
            this.shutdown = true;
            // Before any thread is recorded only the flag is set, and run then ends at once.
            if(this.current_thread != null) {
                // The interrupt ends Thread.sleep in park or doWork; notifyAll ends mutex.wait in
                // park.
                this.current_thread.interrupt();
                this.mutex.notifyAll();
            }
        }
    }

    /**
     * Returns whether the thread is in the shutdown phase
     * @return true if the thread is shutting down, false otherwise
     */
    public boolean isShutdown() {
        boolean shutdown = false;
        synchronized(this.mutex) {
            shutdown = this.shutdown;
        }
        return shutdown;
    }

    /**
     * Sets the internal flag to signal the thread to restart.  If the thread
     * is suspended, sending a restart will interrupt the sleep period and
     * allow the thread to restart.
     */
    public void restart() {
        synchronized(this.mutex) {
            this.restart = true;
            // Setting shutdown ends the inner loop; the outer do-while then sees restart and calls
            // initialize again.
            this.shutdown = true;
            if(this.current_thread != null) {
                this.current_thread.interrupt();
                this.mutex.notifyAll();
            }
        }
    }

    /**
     * Returns whether the thread is in the restart phase
     * @return true if the thread is restarting, false otherwise
     */
    public boolean isRestart() {
        boolean restart = false;
        synchronized (this.mutex) {
            restart = this.restart;
        }
        return restart;
    }

    /**
     * Sets the internal flag to suspend.
     */
    public void suspend() {
        synchronized(this.mutex) {
            // Only sets the flag; the run loop parks after its current doWork returns.
            this.suspended = true;
        }
    }

    /**
     * Returns whether the thread is suspended
     * @return true if the thread is suspended, false otherwise
     */
    public boolean isSuspended() {
        boolean suspended = false;
        synchronized(this.mutex) {
            suspended = this.suspended;
        }
        return suspended;
    }

    /**
     * Sets the internal flag to resume.  If the thread is suspended, sending a
     * resume will interrupt the sleep period and allow the thread to resume work.
     */
    public void resume() {
        synchronized(this.mutex) {
            suspended = false;
            mutex.notifyAll();
        }
    }

    /**
     * Sets the internal flag to go into idle.
     */
    public void idle() {
        synchronized(this.mutex) {
            idle = true;
        }
    }

    /**
     * Returns whether the thread is in the idle phase
     * @return true if the thread is idling, false otherwise
     */
    public boolean isIdle() {
        boolean idle = false;
        synchronized(this.mutex) {
            idle = this.idle;
        }
        return idle;
    }

    /**
     * Allows the thread to sleep while it is being suspended or is idling.  If thread
     * needs to be awaken from the suspended/idle period, any calls to the resume method
     * will allow the thread to be reactivated.
     *
     * @param timeout the amount of time (in msec) to wait before resuming.
     *  If timeout is 0, then a suspended thread will indefinately sleep and an idle one not at all.
     */
    protected void park(long timeout) {
        synchronized(this.mutex) {
            // check for shutdown and resume operations first
            if(isShutdown()) {
                if(isSuspended()) {
                    resume();
                }
            } else if(current_thread != null && (suspended || (idle && timeout != 0))) {
                // Checked again under the mutex, so a resume or rev that came after the run loop
                // saw the flag is not lost to a wait that nothing ends; the untimed wait is the
                // suspension's, so idling alone does not start it.
                try {
                    if(parkSleep) {
                        if(timeout == 0) {
                            // A suspension waits on the mutex, which releases it, so resume,
                            // shutdown and restart can take it and end the wait.
                            mutex.wait();
                        } else {
                            // A timed sleep keeps the mutex; only an interrupt or the timeout ends
                            // it.
                            Thread.sleep(timeout);
                        }
                    } else {
                        // The wait releases the mutex so resume and shutdown can notify; a timeout
                        // of 0 waits until notified or interrupted.
                        mutex.wait(timeout);
                    }
                } catch(InterruptedException x) {
                    // Restores the interrupt status the exception cleared, so the next blocking
                    // call in the loop also ends early.
                    current_thread.interrupt();
                }
            }
        }
    }

    /**
     * Allows the thread to sleep while it is being suspended or is idling.  If thread
     * needs to be awaken from the suspended/idle period, any calls to the resume method
     * will allow the thread to be reactivated.
     *
     * @see #park(long)
     */
    public void park() {
        park(idle_wait_time);
    }

    /**
     * Sets whether this thread job is hyper or not
     */
    public void setHyper(boolean on) {
        synchronized(mutex) {
            hyper = on;
        }
    }

    /**
     * Returns true if this thread job is to be hyper
     * @see #setHyper(boolean)
     */
    public boolean isHyper() {
        boolean hyper = false;
        synchronized(mutex) {
            hyper = this.hyper;
        }
        return hyper;
    }

    /**
     * Called to initialize this class before performing a Job.  Setup of configuration
     * items or verifying internal data functions should be done here.
     */
    public void initialize() {
        // set flags if needed, but more importantly set last used time. Only a restart's own
        // shutdown is cleared; one asked for before run began still ends the job.
        if(restart) shutdown = false;
        restart = false;
        suspended = false;
        idle = false;
        hyper = false;

        // set started time
        started_time = System.currentTimeMillis();
        // For example, started at 1000000 ms with the default 30000 ms timeout, idling begins
        // after 1030000 ms.
        idle_time = started_time + idle_timeout;
    }

    /**
     * Does nothing, should be overriden to perform any termination cleanup
     */
    public void terminate() {
    }

    /**
     * Blocks the thread for the number of milliSeconds passed in.
     */
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Blocks the thread for the number of milliSeconds passed in along with the nanoseconds.
     */
    public void sleep(long millis,int nanos) throws InterruptedException {
        Thread.sleep(millis,nanos);
    }

    public Thread getThread() {
        return this.current_thread;
    }

    public long getIdleTimeout() {
        return this.idle_timeout;
    }

    public void setIdleTimeout(long millis) {
        this.idle_timeout = millis;
    }

    public long getIdleWait() {
        return this.idle_wait_time;
    }

    public void setIdleWait(long millis) {
        this.idle_wait_time = millis;
    }

    public void setIdle(boolean flag) {
        idle = flag;
    }

    /**
     * The main run loop of the thread
     */
    public void run() {
        // Set again here, so a direct call to run without daemonize still records the executing
        // thread.
        current_thread = Thread.currentThread();

        // Each pass resets the flags; the loop repeats only while restart is still set after
        // terminate.
        do {
            // initialize this thread job
            this.initialize();

            // set the active flag
            this.setActiveFlag(true);

            // start thread
            while(!this.isShutdown()) {
                // try performing the job; a failing job still terminates and leaves the active
                // state before the failure ends its thread
                try {
                    this.doWork();
                } catch(Throwable x) {
                    this.terminate();
                    this.setActiveFlag(false);
                    throw x;
                }

                // swap time between thread job and other threadjobs
                Thread.yield();

                // check to see if we are doing a single job
                if(doWorkOnce) {
                    // Clearing restart keeps a single-pass job from starting over in the outer
                    // loop.
                    this.restart = false;
                    break;
                }

                // if idle flag is set, then handle idle processing, else
                // check if we have timed out for idle processing
                if(this.isIdle()) {
                    // While idle, each pass waits up to idle_wait_time (default 1000 ms) between
                    // doWork calls until rev clears the flag.
                    this.park(idle_wait_time);
                } else if(!this.isHyper() && (System.currentTimeMillis() > this.idle_time)) {
                    idle = true;
                }

                // check if we were suspended
                if(this.isSuspended()) {
                    // Timeout 0 means no time limit; the wait ends on resume, shutdown or restart.
                    this.park(0);
                }
            }

            // doing some cleanup
            this.terminate();
        } while(this.restart);

        // set the active flag
        this.setActiveFlag(false);
    }

    /**
     * Joins this thread job with the caller's thread
     */
    public void join() {
        if(current_thread != null) {
            try {
                // join(0) waits without limit; an interrupt ends the wait and stays set on the
                // caller.
                current_thread.join(0);
            } catch(Exception x) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Joins this thread job with the caller's thread
     * @param millis the time to wait in milliseconds.
     */
    public void join(long millis) {
        if(current_thread != null) {
            try {
                current_thread.join(millis);
            } catch(Exception x) {
                if(x instanceof InterruptedException) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Attempts to prolong the idle expiration of the thread
     */
    public void rev() {
        idle = false;
        // Moves the idle deadline a full idle_timeout past the current time.
        this.idle_time = System.currentTimeMillis() + this.idle_timeout;
    }

    /**
     * Performs one unit of work.  If a runnable was specified in the constructor,
     * it is run and the job is shut down; otherwise the thread briefly sleeps.
     * Derived classes may override this to perform their own work.
     */
    public void doWork() {
        if(work == null) {
            try {
                // Without a Runnable, each pass sleeps 50 ms instead of spinning; an interrupt
                // only ends this sleep early.
                Thread.sleep(50);
            } catch (InterruptedException x) {
            }
        } else {
            work.run();
            // A Runnable job runs once. shutdown ends the loop and interrupts this same thread, so
            // its interrupt status is still set when terminate runs.
            this.shutdown();
        }
    }

    /**
     * Sets a flag indicating whether to perform the runnable once.  If
     * set to true, the run loop ends after a single doWork call.
     *
     * @param once set to true to perform the runnable once, false to keep
     *  looping through the runnable
     */
    public void setDoWorkOnce(boolean once) {
        doWorkOnce = once;
    }

    public boolean isParkSleep() {
        return parkSleep;
    }

    public void setParkSleep(boolean enabled) {
        parkSleep = enabled;
    }
}
