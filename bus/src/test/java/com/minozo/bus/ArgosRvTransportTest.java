/*
 * Tests the OAM command channel of a Bus process from outside that process. An Operator opens its
 * own Rendezvous transport on the peer's daemon port, collects heartbeat and alert messages on a
 * dispatcher thread, and sends OAM XML commands either as requests or fire-and-forget. The shared
 * setup starts one RvPeer JVM in respond mode with an OAM transport configured. It learns that
 * peer's inbox from the reply subject of its first heartbeat and checks that the inbox answers
 * Ping before any test runs. Several tests then reuse that inbox and read the peer's argos.log to
 * check commands that send no answer. One test instead launches ArgosRvTransport's own main and
 * drives it through to Terminate.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.minozo.capsule.DataCapsule;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

/**
 * The OAM transport of other processes, driven by an operator on the same daemon: it learns a
 * transport's inbox from its heartbeat and sends it BusOam commands.
 */
class ArgosRvTransportTest {

    /** An operator: listens to heartbeats and alerts and sends commands. */
    static class Operator {
        /**
         * Daemon connection shared by both listeners and by every command and send; its service
         * and its daemon are both the given port.
         */
        final TibrvRvdTransport transport;
        /**
         * Filled on the dispatcher thread and drained by next, so tests poll these queues rather
         * than inspect them.
         */
        final BlockingQueue<TibrvMsg> heartbeats = new LinkedBlockingQueue<TibrvMsg>();
        final BlockingQueue<TibrvMsg> alerts = new LinkedBlockingQueue<TibrvMsg>();

        Operator(int port) throws Exception {
            // Rendezvous has to be open before the transport below can be created; each Operator
            // opens it again.
            Tibrv.open(2);
            transport = new TibrvRvdTransport(Integer.toString(port), null, "tcp:" + port);
            TibrvQueue queue = new TibrvQueue();
            // Both listeners share one queue, so the single dispatcher thread below serves
            // heartbeats and alerts alike.
            new TibrvListener(queue, (listener, msg) -> heartbeats.add(msg), transport, BusOam.HEARTBEAT_SUBJECT, null);
            new TibrvListener(queue, (listener, msg) -> alerts.add(msg), transport, BusOam.ALERT_SUBJECT, null);
            // Dispatches with a one-second timeout in an endless loop, so the thread never blocks
            // for good; it ends on the first dispatch exception.
            Thread dispatcher = new Thread(() -> {
                while (true) {
                    try {
                        queue.timedDispatch(1);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            // A daemon thread, so the test JVM can exit while it is still looping.
            dispatcher.setDaemon(true);
            dispatcher.start();
        }

        static DataCapsule payload(TibrvMsg msg) throws Exception {
            // The first field is read as an XML string and parsed into a capsule; a null message,
            // as from a timed-out request, gives null so callers can assert that no answer came.
            return msg == null ? null : new DataCapsule((String) msg.getFieldByIndex(0).data);
        }

        /** @return the next message of the queue whose capsule has the name, within ten seconds */
        static TibrvMsg next(BlockingQueue<TibrvMsg> queue, String name) throws Exception {
            // Messages whose capsule has another name are skipped, such as an earlier heartbeat or
            // a startup alert. Each poll restarts the ten-second wait, so null comes only after
            // ten quiet seconds with no message at all.
            for (TibrvMsg msg = queue.poll(10, TimeUnit.SECONDS); msg != null; msg = queue.poll(10, TimeUnit.SECONDS)) {
                if (name.equals(payload(msg).getName())) {
                    return msg;
                }
            }
            return null;
        }

        /** @return the answer to the command sent to the subject, or null when none came */
        DataCapsule command(String subject, String xml) throws Exception {
            TibrvMsg msg = new TibrvMsg();
            msg.setSendSubject(subject);
            msg.add("DATA", xml);
            // sendRequest waits up to two seconds and gives null when no reply comes, which
            // payload passes on as a null capsule.
            return payload(transport.sendRequest(msg, 2));
        }

        void send(String subject, String xml) throws Exception {
            TibrvMsg msg = new TibrvMsg();
            msg.setSendSubject(subject);
            // An _INBOX. reply subject is set because the peer logs a command whose reply topic is
            // not an inbox as invalid, as the NOT.AN.INBOX case shows. Nothing listens on this
            // subject, so any answer is dropped.
            msg.setReplySubject("_INBOX.operator.1");
            msg.add("DATA", xml);
            transport.send(msg);
        }
    }

    private static Operator operator;
    private static File peerHome;
    private static Process peer;
    /**
     * Reply subject of the shared peer's first heartbeat; commands sent to it reach only that
     * peer's OAM transport.
     */
    private static String inbox;

    /** Starts a Bus process whose configuration names the OAM transport, answering ORDERS.>. */
    @BeforeAll
    static void startPeerWithOamTransport() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed before the port is handed on,
        // so the daemon can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The operator is created before the peer starts, so the peer's first heartbeat is already
        // heard.
        operator = new Operator(port);
        // With oam set, the peer's configuration names ArgosRvTransport on the same daemon instead
        // of disabling Argos.
        peerHome = RvPeer.newHome(port, true);
        // Respond mode on ORDERS.> under the CM policy, running for sixty seconds, which covers
        // every test here.
        peer = RvPeer.start(peerHome, "respond", "ORDERS.>", "CM", "60000");
        inbox = Operator.next(operator.heartbeats, BusOam.HEARTBEAT).getReplySubject();
        // A PROFILE answer to Ping proves the inbox is live before any test relies on it.
        assertEquals(BusOam.PROFILE, operator.command(inbox, oam("Ping", "")).getName());
    }

    @AfterAll
    static void stopPeer() {
        peer.destroy();
    }

    /**
     * Name and attributes go in unescaped, so callers escape XML themselves, as with &gt; in the
     * broadcast query.
     */
    private static String oam(String name, String attributes) {
        return "<OAM name='" + name + "'>" + attributes + "</OAM>";
    }

    private static String attribute(String name, String value) {
        return "<Attribute name='" + name + "'>" + value + "</Attribute>";
    }

    private static String log() throws Exception {
        // The peer writes its Argos log as argos.log in its bus.home, which is peerHome.
        return Files.readString(new File(peerHome, "argos.log").toPath());
    }

    @Test
    void mainAnnouncesItselfAnswersAndStopsOnTerminate() throws Exception {
        // The operator listens on fixed port 7523 instead of a free one. The launched main gets an
        // empty temporary bus.home and no port argument, so this test expects its heartbeat there.
        Operator op = new Operator(7523);
        // Output is discarded and stderr is merged into it, so the child never stalls on a pipe
        // that nobody reads.
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dbus.home=" + Files.createTempDirectory("argos"), "-cp", System.getProperty("java.class.path"),
                ArgosRvTransport.class.getName()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true).start();
        try {
            TibrvMsg birth = Operator.next(op.heartbeats, BusOam.HEARTBEAT);
            // The birth heartbeat's reply subject is an inbox, and the commands below are sent to
            // it.
            assertTrue(birth.getReplySubject().startsWith("_INBOX."), birth.getReplySubject());
            assertEquals("OAM Transport initialized",
                    Operator.payload(Operator.next(op.alerts, BusOam.ALERT)).getString(BusOam.MESSAGE));
            assertNotNull(op.command(birth.getReplySubject(), oam("SendLog", "")).getString(BusOam.LOGFILE));
            assertEquals(BusOam.PROFILE, op.command(birth.getReplySubject(), oam("Ping", "")).getName());

            // Terminate for the OamTransport component is sent without waiting for a reply; the
            // SHUTDOWN heartbeat and the process exit are the evidence that it worked.
            op.send(birth.getReplySubject(), oam("Terminate", attribute("Component", "OamTransport")));
            assertTrue(Operator.next(op.heartbeats, BusOam.SHUTDOWN) != null);
            assertTrue(main.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Kills main if an assertion failed before it exited; after a normal exit this does
            // nothing.
            main.destroy();
        }
    }

    @Test
    void commandsToTheInboxAreAnswered() throws Exception {
        // Report answers with a STATUS capsule. RvPeer is the peer's busAccount, and X.ldg comes
        // from CMName X in the peer's CM policy.
        DataCapsule status = operator.command(inbox, oam("Report", ""));
        assertEquals(BusOam.STATUS, status.getName());
        assertEquals("RvPeer", status.getChild("Component").getName());
        assertTrue(status.getChild("Transport").getString("Service").startsWith("rvd://127.0.0.1:"));
        assertEquals("X.ldg", status.getChild("LedgerFile").getName());
        assertEquals("ORDERS.>", status.getString("Subject"));

        for (int i = 1; i <= 6; i++) {
            // Six Log commands are sent without waiting; the SendLog request after them expects
            // the first entry to be in the log by then.
            operator.send(inbox, oam("Log", attribute("INFO", "entry-" + i)));
        }
        assertTrue(operator.command(inbox, oam("SendLog", "")).getString(BusOam.LOGFILE).contains("entry-1"));
        String last = operator.command(inbox, oam("LastLog", attribute("Lines", "5"))).getString(BusOam.LOGFILE);
        // Splitting on an optional carriage return accepts either line ending; the five lines must
        // also appear together in argos.log.
        assertEquals(5, last.split("\r?\n").length);
        assertTrue(log().contains(last), last);

        // Alerts from earlier in the run are cleared, so the next ALERT read is the one the Pace
        // command causes.
        operator.alerts.clear();
        operator.send(inbox, oam("Pace", ""));
        assertTrue(Operator.payload(Operator.next(operator.alerts, BusOam.ALERT)).getString(BusOam.MESSAGE)
                .startsWith("Received a PACE command"));
    }

    @Test
    void loggingIsSwitchedPerCategoryAndForAll() throws Exception {
        // An Array-typed Category holding ALL switches every category at once, while a plain
        // Category attribute names just one.
        String all = "<Attribute name='Category' type='Array'><Item>ALL</Item></Attribute>";
        // Each switch is followed by a Log line: DEBUG on then off, all off, then all on. Only the
        // lines logged while their category was on may reach the log.
        operator.send(inbox, oam("StartLog", attribute("Category", "DEBUG")));
        operator.send(inbox, oam("Log", attribute("DEBUG", "debug-on")));
        operator.send(inbox, oam("StopLog", attribute("Category", "DEBUG")));
        operator.send(inbox, oam("Log", attribute("DEBUG", "debug-off")));
        operator.send(inbox, oam("StopLog", all));
        operator.send(inbox, oam("Log", attribute("ERROR", "all-off")));
        operator.send(inbox, oam("StartLog", all));
        operator.send(inbox, oam("Log", attribute("TRACE", "all-on")));
        // None of these sends get an answer, so the test waits before reading the log file.
        Thread.sleep(1500);
        String log = log();
        assertTrue(log.contains("debug-on") && log.contains("all-on"), log);
        assertFalse(log.contains("debug-off") || log.contains("all-off"), log);
    }

    @Test
    void queriesOnTheBroadcastSubjectAreAnsweredOnlyWhenTheyMatch() throws Exception {
        String broadcast = BusOam.BROADCAST_SUBJECT;
        // The peer subscribes ORDERS.>, so an exact Match on it (with > escaped for XML) gets a
        // PROFILE, and so does a Search on any component.
        assertEquals(BusOam.PROFILE, operator.command(broadcast, oam("Query", attribute("Match", "subject:ORDERS.&gt;"))).getName());
        assertEquals(BusOam.PROFILE, operator.command(broadcast, oam("Query", attribute("Search", "component:*"))).getName());
        // A Match on a subject the peer lacks, and a Ping on the broadcast subject, get no answer
        // within two seconds; the Ping is only logged.
        assertNull(operator.command(broadcast, oam("Query", attribute("Match", "subject:OTHER"))));
        assertNull(operator.command(broadcast, oam("Ping", "")));

        // Built by hand because send always sets an inbox reply subject; this Ping to the inbox
        // carries a reply topic that is not an inbox.
        TibrvMsg wrongReply = new TibrvMsg();
        wrongReply.setSendSubject(inbox);
        wrongReply.setReplySubject("NOT.AN.INBOX");
        wrongReply.add("DATA", oam("Ping", ""));
        operator.transport.send(wrongReply);
        operator.send(inbox, oam("Bogus", ""));
        // These three commands only cause log lines, so the test waits before reading the log
        // file.
        Thread.sleep(1500);
        String log = log();
        assertTrue(log.contains("Illegal command 'Ping' on broadcast channel"), log);
        assertTrue(log.contains("A 'Ping' command was received with an invalid reply topic: 'NOT.AN.INBOX'"), log);
        assertTrue(log.contains("An unknown OAM of Bogus"), log);
    }

    @Test
    void terminateShutsOffMessagingThenTheProcess() throws Exception {
        // A second responder shares peerHome but uses the default policy; its inbox is taken from
        // the next heartbeat.
        Process responder = RvPeer.start(peerHome, "respond", "ORDERS.>", "-", "60000");
        String responderInbox = Operator.next(operator.heartbeats, BusOam.HEARTBEAT).getReplySubject();
        // Terminating the IB component with a message stops this responder's messaging. Its next
        // respond attempt then fails with that message as the BusException text.
        operator.send(responderInbox, oam("Terminate", attribute("Component", "IB") + attribute("Message", "stopped by test")));
        Thread.sleep(1500);
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject("ORDERS.X");
        request.add("DATA", "ping");
        // The request's answer is not checked; it only makes the responder try to respond, so that
        // it prints its FAILED line.
        operator.transport.sendRequest(request, 1);

        operator.send(responderInbox, oam("Terminate", attribute("Component", "Runtime")));
        assertTrue(responder.waitFor(10, TimeUnit.SECONDS));
        // POSIX reports an exit status as its low eight bits, so the exit code 3657 is seen as
        // 3657 % 256, which is 73.
        assertEquals(3657 % 256, responder.exitValue());
        // Respond mode prints no GOT lines, so the only line is the FAILED line from the answer
        // that was refused.
        assertEquals(List.of("FAILED stopped by test"), RvPeer.output(responder));
    }
}
