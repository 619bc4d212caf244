/*
 * Tests KeyGenerator's instance, each case in a new JVM that runs this class's main. hostAt writes
 * a hosts file mapping this machine's host name to a chosen address and passes it as
 * jdk.net.hosts.file, which controls what getLocalHost resolves to. run starts the JVM on the
 * current class path and returns its trimmed standard output.
 */
package com.minozo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGeneratorTest {

    /**
     * Two threads ask for the instance at once; prints two keys of it, "two" when they got
     * different instances, or "null" when none is given; run in a JVM of its own.
     */
    public static void main(String[] args) throws Exception {
        KeyGenerator[] other = new KeyGenerator[1];
        // Races a second thread against the main thread for getInstance.
        Thread asking = new Thread(() -> other[0] = KeyGenerator.getInstance());
        asking.start();
        KeyGenerator generator = KeyGenerator.getInstance();
        asking.join();
        // Keys are printed only when both threads got the same instance.
        System.out.println(generator == null ? "null" : generator != other[0] ? "two"
            : generator.generateKey() + " " + generator.generateKey());
    }

    private static String run(String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(List.of(jvmArgs));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), KeyGeneratorTest.class.getName()));
        // Standard error is discarded. Standard output is read to the end before waitFor so the
        // child never blocks on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    private static String hostAt(File dir, String address) throws Exception {
        File hosts = new File(dir, "hosts");
        Files.writeString(hosts.toPath(), address + " " + InetAddress.getLocalHost().getHostName() + "\n");
        return run("-Djdk.net.hosts.file=" + hosts);
    }

    @Test
    void loopbackHostGivesNoInstance(@TempDir File dir) throws Exception {
        assertEquals("null", hostAt(dir, "127.0.0.1"));
        assertEquals("null", hostAt(dir, "127.0.1.1"));
    }

    @Test
    void hostAddressGivesDistinctKeysOfAddressPortAndTime(@TempDir File dir) throws Exception {
        // Picks the first non-loopback IPv4 address on any network interface.
        InetAddress host = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
            .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        assumeTrue(host != null, "this machine has no network address");
        String[] keys = hostAt(dir, host.getHostAddress()).split(" ");
        assertEquals(2, keys.length);
        assertEquals(24, keys[0].length());
        assertEquals(HexFormat.of().formatHex(host.getAddress()), keys[0].substring(0, 8));
        // Two keys generated in a row differ.
        assertNotEquals(keys[0], keys[1]);
    }
}
