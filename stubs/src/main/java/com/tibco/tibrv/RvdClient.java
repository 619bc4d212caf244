// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A transport's connection to the daemon; a reader thread hands arriving messages to the
 * listeners. When the daemon goes away (its JVM ended), the connection starts or finds another on
 * the same port, subscribes its listeners again, and tells them with the advisories
 * _RV.WARN.SYSTEM.RVD.DISCONNECTED and _RV.INFO.SYSTEM.RVD.CONNECTED.
 */
final class RvdClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A target (a TibrvListener, or a BlockingQueue awaiting a reply) and its subscription. */
    private record Sub(Object target, String subject, String group, String member) {
    }

    /** Unique name of the connection; its inbox subjects carry it. */
    private final String id = Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE).toUpperCase();
    private final int port;
    private final String service;
    private final Map<Integer, Sub> subs = new ConcurrentHashMap<>();
    /** Waiters for the daemon's answers to 'W' frames, in order. */
    private final Queue<CountDownLatch> syncs = new ConcurrentLinkedQueue<>();
    private int lastId;
    private long lastInbox;
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private volatile boolean connected;
    private volatile boolean closed;

    RvdClient(int port, String service) throws TibrvException {
        this.port = port;
        this.service = service;
        try {
            connect();
        } catch (IOException e) {
            throw new TibrvException("No daemon on port " + port + ": " + e, TibrvException.DAEMON_NOT_CONNECTED, e);
        }
        Rvd.start("rvd-client-" + port, this::read);
    }

    synchronized String createInbox() {
        return "_INBOX." + id + "." + ++lastInbox;
    }

    /** Registers the target and, while connected, waits until the daemon has it; returns its id. */
    int subscribe(Object target, String subject, String group, String member) throws TibrvException {
        CountDownLatch done = new CountDownLatch(1);
        int sid;
        synchronized (this) {
            if (closed) {
                throw new TibrvException("Transport destroyed", TibrvException.INVALID_OBJECT);
            }
            sid = ++lastId;
            subs.put(sid, new Sub(target, subject, group, member));
            try {
                if (connected) {
                    syncs.add(done);
                    writeSub(out, sid, subs.get(sid));
                    out.writeByte('W');
                    out.flush();
                }
            } catch (IOException e) {
                // the reader notices the lost connection and subscribes again
            }
        }
        try {
            done.await(syncs.contains(done) ? 5 : 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sid;
    }

    synchronized void unsubscribe(int sid) {
        try {
            if (subs.remove(sid) != null && connected) {
                out.writeByte('U');
                out.writeInt(sid);
                out.flush();
            }
        } catch (IOException ignore) {
            // the reader notices the lost connection
        }
    }

    synchronized void publish(byte[] msg) throws TibrvException {
        try {
            if (!connected) {
                throw new IOException("no daemon on port " + port);
            }
            out.writeByte('P');
            TibrvMsg.writeBytes(out, msg);
            out.flush();
        } catch (IOException e) {
            throw new TibrvException("Send failed: " + e.getMessage(), TibrvException.DAEMON_NOT_CONNECTED, e);
        }
    }

    synchronized void close() {
        closed = true;
        drop();
    }

    /** Connects, says hello, subscribes every listener again and waits for the daemon's answer. */
    private void connect() throws IOException {
        Socket s = Rvd.connect(port);
        synchronized (this) {
            try {
                s.setTcpNoDelay(true);
                s.setSoTimeout(5000);
                DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                DataInputStream i = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                o.writeByte('H');
                TibrvMsg.writeString(o, id);
                TibrvMsg.writeString(o, service);
                for (Map.Entry<Integer, Sub> e : subs.entrySet()) {
                    writeSub(o, e.getKey(), e.getValue());
                }
                o.writeByte('W');
                o.flush();
                if (i.readByte() != 'W' || i.readInt() != Rvd.MAGIC) {
                    throw new IOException("no daemon answers on port " + port);
                }
                s.setSoTimeout(0);
                socket = s;
                out = o;
                in = i;
                connected = !closed;
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }
    }

    private static void writeSub(DataOutputStream o, int sid, Sub sub) throws IOException {
        o.writeByte('S');
        o.writeInt(sid);
        TibrvMsg.writeString(o, sub.subject());
        TibrvMsg.writeString(o, sub.group());
        TibrvMsg.writeString(o, sub.member());
    }

    private void read() {
        while (!closed) {
            try {
                DataInputStream i;
                synchronized (this) {
                    i = in;
                }
                byte op = i.readByte();
                if (op == 'D') {
                    int[] ids = new int[i.readInt()];
                    for (int n = 0; n < ids.length; n++) {
                        ids[n] = i.readInt();
                    }
                    byte[] msg = TibrvMsg.readBytes(i);
                    for (int sid : ids) {
                        Sub sub = subs.get(sid);
                        if (sub != null) {
                            deliver(sub.target(), TibrvMsg.decode(msg));
                        }
                    }
                } else if (op == 'W' && i.readInt() == Rvd.MAGIC && !syncs.isEmpty()) {
                    syncs.poll().countDown();
                }
            } catch (TibrvException e) {
                System.err.println("Dropped a message: " + e.getMessage());
            } catch (IOException e) {
                reconnect();
            }
        }
    }

    /** Hands the message (each target gets its own copy) to a listener or a reply waiter. */
    @SuppressWarnings("unchecked")
    private static void deliver(Object target, TibrvMsg msg) {
        if (target instanceof TibrvListener) {
            ((TibrvListener) target).deliver(msg);
        } else {
            ((BlockingQueue<TibrvMsg>) target).offer(msg);
        }
    }

    private void reconnect() {
        synchronized (this) {
            if (closed) {
                return;
            }
            drop();
        }
        advise("_RV.WARN.SYSTEM.RVD.DISCONNECTED", "lost the daemon on port " + port);
        while (!closed) {
            try {
                Thread.sleep(200);
                connect();
                advise("_RV.INFO.SYSTEM.RVD.CONNECTED", "connected to the daemon on port " + port);
                return;
            } catch (IOException | InterruptedException e) {
                // try again until destroyed
            }
        }
    }

    /** Closes the socket and releases the waiters. Holds the lock. */
    private void drop() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
            // closing anyway
        }
        syncs.forEach(CountDownLatch::countDown);
        syncs.clear();
    }

    /** Hands an advisory to the listeners of this connection on a matching subject. */
    private void advise(String subject, String description) {
        for (Sub sub : subs.values()) {
            if (sub.target() instanceof TibrvListener && Rvd.matches(sub.subject(), subject)) {
                try {
                    TibrvMsg msg = new TibrvMsg();
                    msg.setSendSubject(subject);
                    msg.add("description", description);
                    deliver(sub.target(), msg);
                } catch (TibrvException ignore) {
                    // cannot happen: the subject and field are valid
                }
            }
        }
    }
}
