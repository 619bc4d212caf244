package com.minozo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyGeneratorTest {

    /** Prints two keys, or "null" when no instance is given; run in a JVM of its own. */
    public static void main(String[] args) {
        KeyGenerator generator = KeyGenerator.getInstance();
        System.out.println(generator == null ? "null" : generator.generateKey() + " " + generator.generateKey());
    }

    private static String run(String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(List.of(jvmArgs));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), KeyGeneratorTest.class.getName()));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    @Test
    void loopbackHostGivesNoInstance(@TempDir File dir) throws Exception {
        File hosts = new File(dir, "hosts");
        String name = InetAddress.getLocalHost().getHostName();
        Files.writeString(hosts.toPath(), "127.0.0.1 " + name + "\n");
        assertEquals("null", run("-Djdk.net.hosts.file=" + hosts));
    }

    @Test
    void hostAddressGivesDistinctKeysOfAddressPortAndTime(@TempDir File dir) throws Exception {
        File hosts = new File(dir, "hosts");
        String name = InetAddress.getLocalHost().getHostName();
        Files.writeString(hosts.toPath(), "127.0.0.2 " + name + "\n");
        String[] keys = run("-Djdk.net.hosts.file=" + hosts).split(" ");
        assertEquals(2, keys.length);
        assertEquals(24, keys[0].length());
        assertEquals("7f000002", keys[0].substring(0, 8));
        assertNotEquals(keys[0], keys[1]);
    }
}
