// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

/**
 * The daemon: routes messages between the transports connected to it over TCP on 127.0.0.1. The
 * first transport that finds no daemon on its port starts one in its own JVM (daemon threads);
 * transports of any JVM on this machine then connect to it.
 * <p>
 * Frames from a client: 'H' id service (hello); 'S' listenerId subject group member (subscribe);
 * 'U' listenerId; 'P' message; 'W', answered by 'W' MAGIC once all before it is done. Frames to a
 * client: 'D' count listenerIds... message. Strings and messages are length-prefixed; messages
 * are in the form of {@link TibrvMsg#getAsBytes()}.
 */
final class Rvd {

    static final int MAGIC = 0x52564431;

    private record Sub(String[] pattern, String group, String member) {
    }

    /** A connected client (transport). */
    private static final class Conn {
        final Map<Integer, Sub> subs = new HashMap<>();
        DataOutputStream out;
        String id;
        String service;
    }

    private final ServerSocket server;
    private final List<Conn> conns = new ArrayList<>();
    /** Turn counter per service and distributed queue. */
    private final Map<String, Integer> turns = new HashMap<>();

    private Rvd(ServerSocket server) {
        this.server = server;
        start("rvd-" + server.getLocalPort(), this::accept);
    }

    /** Connects to the daemon on the port of 127.0.0.1, starting one in this JVM when none answers. */
    static Socket connect(int port) throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                failure = e;
            }
            ServerSocket server = new ServerSocket();
            try {
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                new Rvd(server);
            } catch (IOException e) {
                server.close();
                failure = e;
                LockSupport.parkNanos(20_000_000);
            }
        }
        throw failure;
    }

    /**
     * Splits a subject into its elements. Refuses empty elements, and wildcard elements ('*' for
     * one element, '>' for all the rest, last only) unless they are allowed.
     */
    static String[] elements(String subject, boolean wildcards) throws TibrvException {
        String[] e = subject == null || subject.length() > 255 ? new String[] {""} : subject.split("\\.", -1);
        for (int i = 0; i < e.length; i++) {
            boolean wild = e[i].equals("*") || e[i].equals(">");
            if (e[i].isEmpty() || (wild && !wildcards) || (e[i].equals(">") && i < e.length - 1)) {
                throw new TibrvException("Invalid subject '" + subject + "'" + (wild ? ": wildcards not allowed" : ""),
                        TibrvException.INVALID_SUBJECT);
            }
        }
        return e;
    }

    static boolean matches(String pattern, String subject) {
        return matches(pattern.split("\\."), subject.split("\\."));
    }

    static boolean matches(String[] pattern, String[] subject) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals(">")) {
                return subject.length > i;
            }
            if (i >= subject.length || !(pattern[i].equals("*") || pattern[i].equals(subject[i]))) {
                return false;
            }
        }
        return pattern.length == subject.length;
    }

    static void start(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                start("rvd-conn-" + socket.getPort(), () -> serve(socket));
            }
        } catch (IOException e) {
            // the daemon stops
        }
    }

    private void serve(Socket socket) {
        Conn conn = new Conn();
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            conn.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (in.readByte() != 'H') {
                return;
            }
            conn.id = TibrvMsg.readString(in);
            conn.service = TibrvMsg.readString(in);
            synchronized (this) {
                conns.add(conn);
            }
            while (true) {
                byte op = in.readByte();
                if (op == 'S') {
                    int id = in.readInt();
                    Sub sub = new Sub(TibrvMsg.readString(in).split("\\."), TibrvMsg.readString(in), TibrvMsg.readString(in));
                    synchronized (this) {
                        conn.subs.put(id, sub);
                    }
                } else if (op == 'U') {
                    int id = in.readInt();
                    synchronized (this) {
                        conn.subs.remove(id);
                    }
                } else if (op == 'P') {
                    route(conn, TibrvMsg.readBytes(in));
                } else if (op == 'W') {
                    synchronized (conn.out) {
                        conn.out.writeByte('W');
                        conn.out.writeInt(MAGIC);
                        conn.out.flush();
                    }
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                conns.remove(conn);
            }
        }
    }

    /**
     * Sends the message to every plain listener on a matching subject of the sender's service, and
     * to one member, in turn, of each distributed queue listening on it. An inbox subject
     * (_INBOX.clientId.n) reaches only the client that created it.
     */
    private void route(Conn from, byte[] msg) {
        String[] subject;
        try {
            subject = TibrvMsg.decode(msg).getSendSubject().split("\\.");
        } catch (TibrvException | RuntimeException e) {
            return;
        }
        String owner = subject.length > 2 && subject[0].equals("_INBOX") ? subject[1] : null;
        Map<Conn, List<Integer>> targets = new LinkedHashMap<>();
        synchronized (this) {
            Map<String, TreeMap<String, Map<Conn, List<Integer>>>> queues = new TreeMap<>();
            for (Conn c : conns) {
                for (Map.Entry<Integer, Sub> e : c.subs.entrySet()) {
                    Sub s = e.getValue();
                    if (c.service.equals(from.service) && (owner == null || owner.equals(c.id))
                            && matches(s.pattern(), subject)) {
                        Map<Conn, List<Integer>> into = s.group() == null ? targets
                                : queues.computeIfAbsent(s.group(), g -> new TreeMap<>())
                                        .computeIfAbsent(c.id + "/" + s.member(), m -> new LinkedHashMap<>());
                        into.computeIfAbsent(c, k -> new ArrayList<>()).add(e.getKey());
                    }
                }
            }
            queues.forEach((name, members) -> {
                int turn = turns.merge(from.service + "/" + name, 1, Integer::sum);
                new ArrayList<>(members.values()).get(Math.floorMod(turn, members.size()))
                        .forEach((c, ids) -> targets.computeIfAbsent(c, k -> new ArrayList<>()).addAll(ids));
            });
        }
        targets.forEach((c, ids) -> deliver(c, ids, msg));
    }

    private static void deliver(Conn c, List<Integer> ids, byte[] msg) {
        synchronized (c.out) {
            try {
                c.out.writeByte('D');
                c.out.writeInt(ids.size());
                for (int id : ids) {
                    c.out.writeInt(id);
                }
                TibrvMsg.writeBytes(c.out, msg);
                c.out.flush();
            } catch (IOException e) {
                // the client went away; its own thread cleans up
            }
        }
    }
}
