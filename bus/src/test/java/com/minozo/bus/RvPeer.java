package com.minozo.bus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The other process of the cross-process tests, and the means to start it. A test JVM calls
 * {@link #home()} before it touches Bus: its Bus and every peer then use a Rendezvous topic on a
 * free port of the stand-in daemon. A peer prints READY once set up, then one line per event:
 * <ul>
 * <li>{@code sub <subject> <policy|-> <millis> [confirm]}: "GOT topic text identifier" per
 * message, confirming each when asked, for the given time.</li>
 * <li>{@code pub <policy|-> <topic>... <text>}: publishes the text once per topic.</li>
 * <li>{@code respond <subject> <policy|-> <millis>}: answers each request with "pong:" and its
 * text, printing "FAILED message" when it can not.</li>
 * </ul>
 */
public class RvPeer extends BusWorker {
    private static File home;
    static int port;
    private final String mode;
    private final boolean confirm;

    RvPeer(String mode, boolean confirm) {
        this.mode = mode;
        this.confirm = confirm;
        busAccount = "RvPeer";
        busCredential = "secret";
    }

    public void receive(BusMessage message) {
        try {
            if (mode.equals("respond")) {
                message.respond("pong:" + message.getString());
                return;
            }
            System.out.println("GOT " + message.getTopic() + " " + message.getString() + " " + message.getIdentifier());
            if (confirm) {
                Bus.getBusConnector().sendAcknowledgement(message);
            }
        } catch (BusException e) {
            System.out.println("FAILED " + e.getMessage());
        }
    }

    /**
     * @return the bus.home of this JVM, made at first call: a configuration naming DEFAULT as
     *  TibrvBusHandler on a free port, SECURE on the same daemon behind ssl: with a daemon
     *  certificate, UNVERIFIED and UNREADABLE there with none or an unreadable one, and the policies
     *  CM (certified, explicit confirm), Q (distributed queue), ADV (advisories) and RPLY
     */
    static synchronized File home() throws Exception {
        if (home == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            home = newHome(port, false);
            System.setProperty("bus.home", home.getPath());
        }
        return home;
    }

    /**
     * @return a further bus.home with the same configuration, for a peer's own ledger files;
     *  with oam, Argos is not disabled and an ArgosRvTransport on the same daemon is configured
     */
    static File newHome(int port, boolean oam) throws Exception {
        File dir = Files.createTempDirectory("rvbus").toFile();
        new File(dir, "cfg").mkdir();
        String service = "rvd://127.0.0.1:" + port + "/";
        Files.writeString(new File(dir, "cfg/busconnector.xml").toPath(), "<BusConnector>"
                + (oam ? "<OamTransport><Attribute name='JavaClass'>com.minozo.bus.ArgosRvTransport</Attribute>"
                        + "<Attribute name='Service' type='URI'>" + service + "tcp:" + port + "</Attribute></OamTransport>"
                        : "<Attribute name='disableArgos'>true</Attribute>")
                + "<BusTopic name='DEFAULT' class='com.minozo.bus.TibrvBusHandler'>"
                + "<Attribute name='service' type='URI'>" + service + "tcp:" + port + "</Attribute></BusTopic>"
                + "<BusTopic name='SECURE' class='com.minozo.bus.TibrvBusHandler'><Attribute name='Cert'>daemon</Attribute>"
                + "<Attribute name='service' type='URI'>" + service + "ssl:127.0.0.1:" + port + "</Attribute></BusTopic>"
                + "<BusTopic name='UNVERIFIED' class='com.minozo.bus.TibrvBusHandler'>"
                + "<Attribute name='service' type='URI'>" + service + "ssl:127.0.0.1:" + port + "</Attribute></BusTopic>"
                + "<BusTopic name='UNREADABLE' class='com.minozo.bus.TibrvBusHandler'>"
                + "<Attribute name='CertURI' type='URI'>" + new File(dir, "missing.pem").toURI() + "</Attribute>"
                + "<Attribute name='service' type='URI'>" + service + "ssl:127.0.0.1:" + port + "</Attribute></BusTopic>"
                + "<BusPolicy name='CM'><Attribute name='guaranteed'>true</Attribute><Attribute name='CMName'>X</Attribute>"
                + "<Attribute name='explicitConfirm'>true</Attribute></BusPolicy>"
                + "<BusPolicy name='Q'><Attribute name='queue'>WORKERS</Attribute></BusPolicy>"
                + "<BusPolicy name='ADV'><Attribute name='AdvisoryClass'>WARN</Attribute>"
                + "<Attribute name='AdvisoryRepublishTopic'>ADV.X</Attribute></BusPolicy>"
                + "<BusPolicy name='RPLY'><Attribute name='OverrideInbox'>true</Attribute>"
                + "<Attribute name='timeout'>3000</Attribute></BusPolicy></BusConnector>");
        return dir;
    }

    /**
     * Starts a peer JVM with the given bus.home and waits until it is READY.
     */
    static Process start(File busHome, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(RvPeer.class.getName()));
        command.addAll(List.of(args));
        return launch(busHome, "READY", command.toArray(new String[0]));
    }

    /**
     * Starts the main class with its arguments in a JVM with the given bus.home and waits until it
     * prints a line holding the text.
     */
    static Process launch(File busHome, String ready, String... mainAndArgs) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dbus.home=" + busHome, "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(mainAndArgs));
        Process peer = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        for (String line = out.readLine(); line == null || !line.contains(ready); line = out.readLine()) {
            if (line == null) {
                throw new IllegalStateException("Peer " + cmd + " ended before it was ready");
            }
        }
        return peer;
    }

    /**
     * @return the GOT and FAILED lines the peer prints until it ends
     */
    static List<String> output(Process peer) throws Exception {
        List<String> lines = new ArrayList<String>();
        BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("GOT") || line.startsWith("FAILED")) {
                lines.add(line);
            }
        }
        peer.waitFor();
        return lines;
    }

    private static BusPolicy policy(String name) {
        return name.equals("-") ? Bus.DEFAULT_POLICY : Bus.getPolicy(name);
    }

    public static void main(String[] args) throws Exception {
        RvPeer peer = new RvPeer(args[0], args.length > 4);
        if (args[0].equals("pub")) {
            for (int i = 2; i < args.length - 1; i++) {
                BusMessage message = new BusMessage(args[i]);
                message.set(args[args.length - 1]);
                message.setPolicy(policy(args[1]));
                message.setWorker(peer);
                Bus.publish(message);
            }
            System.out.println("READY");
            Thread.sleep(500);
        } else {
            Bus.subscribe(args[1], peer, policy(args[2]));
            System.out.println("READY");
            Thread.sleep(Long.parseLong(args[3]));
        }
        System.out.flush();
        System.exit(0);
    }
}
