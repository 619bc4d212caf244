/*
 * Checks how Bus builds its starting configuration. A one-time setup writes three XML files into a
 * fresh home directory and runs BusMaster in a child process to post the global one. It then
 * points the bus.home and cfg.uri properties at that directory and the local file. The tests read
 * topics and policies back through Bus. Where both files name the same policy they expect the
 * local value. Since the setup runs once before all tests, every test sees the same files and the
 * same posted capsule.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.minozo.capsule.DataCapsule;

/**
 * The configuration a Bus starts with: the global capsule BusMaster posted, laid under the local
 * file that cfg.uri names in place of bus.home's cfg/busconnector.xml. Runs in a JVM of its own.
 */
class BusConfigurationTest {

    @BeforeAll
    static void postGlobalAndWriteLocalConfiguration() throws Exception {
        // A fresh temporary directory serves as bus.home, so files from an earlier run cannot be
        // read.
        File home = Files.createTempDirectory("bushome").toFile();
        new File(home, "cfg").mkdirs();
        // This default file names a topic IGNORED, and the first test expects it missing, which
        // shows the file named by cfg.uri took its place.
        Files.writeString(new File(home, "cfg/busconnector.xml").toPath(),
                "<BusConnector><BusTopic name='IGNORED' class='com.minozo.bus.DefaultBusHandler'/></BusConnector>");
        File local = new File(home, "local.xml");
        // The local file sets note to file, defines the ORDERS topic with a URI service, and gives
        // policy fast a timeout of 3000.
        Files.writeString(local.toPath(), "<BusConnector><Attribute name='note'>file</Attribute>"
                + "<BusTopic name='ORDERS' class='com.minozo.bus.DefaultBusHandler'>"
                + "<Attribute name='service' type='URI'>tcp://127.0.0.1:55290</Attribute></BusTopic>"
                + "<BusPolicy name='fast'><Attribute name='timeout'>3000</Attribute></BusPolicy></BusConnector>");
        File global = new File(home, "BusMaster.xml");
        // The global file gives fast 10000 and adds GLOBAL with 7000. The tests expect fast at
        // 3000 and GLOBAL at 7000, so the local value wins a clash and a global-only policy is
        // kept.
        Files.writeString(global.toPath(), "<BusConnector name='BusConnector'>"
                + "<BusPolicy name='fast'><Attribute name='timeout'>10000</Attribute></BusPolicy>"
                + "<BusPolicy name='GLOBAL'><Attribute name='timeout'>7000</Attribute></BusPolicy></BusConnector>");

        // The child JVM gets the same class path and bus.home, with the global file's path as its
        // only argument. Its error stream is merged into its output, so the single reader sees
        // both.
        Process master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbus.home=" + home,
                "-cp", System.getProperty("java.class.path"), BusMaster.class.getName(), global.getPath())
                .redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(master.getInputStream()))) {
            // The first output line must confirm the post. Any other line, or none, fails the
            // setup and with it every test.
            assertEquals("Posted the capsule at '/Bus/BusConnector'", out.readLine());
        } finally {
            // The child is destroyed once that line is read, matched or not. The tests still
            // expect GLOBAL afterwards, so the posted capsule must outlive the process.
            master.destroy();
        }
        // Both properties are set only after the post, so they reach Bus in this JVM and not the
        // child. The child got bus.home through its own flag.
        System.setProperty("bus.home", home.getPath());
        System.setProperty("cfg.uri", local.toURI().toString());
    }

    @Test
    void localFileNamedByCfgUriLiesOverTheGlobalCapsule() {
        assertTrue(Bus.getTopicNameList().contains("ORDERS"));
        assertFalse(Bus.getTopicNameList().contains("IGNORED"));
        assertEquals(3000, Bus.getPolicy("fast").getTimeout());
        assertEquals(7000, Bus.getPolicy("GLOBAL").getTimeout());
    }

    @Test
    void topicsAreAddedOnceAndServicesMustBeUris() throws Exception {
        // The first creation of NEW succeeds. A second one with the same name must throw even
        // though its service differs.
        Bus.createBusTopic("NEW", new URI("tcp://127.0.0.1:1"), DefaultBusHandler.class.getName());
        assertTrue(Bus.getTopicNameList().contains("NEW"));
        assertThrows(BusException.class,
                () -> Bus.createBusTopic("NEW", new URI("tcp://127.0.0.1:2"), DefaultBusHandler.class.getName()));
        // Here a Service value that is not a URI makes configure throw rather than being skipped.
        assertThrows(BusException.class, () -> Bus.configure(Map.of("Service", "not a uri")));
    }

    @Test
    void configuringReappliesTheFileUnderAnUntypedCapsule() throws Exception {
        DataCapsule call = new DataCapsule();
        call.set("note", "call");
        // The capsule has no type, yet the configuration stays typed BusConnector, and its note
        // replaces the file's.
        Bus.configure(call);
        assertEquals("BusConnector", Bus.getConfiguration().getType());
        assertEquals("call", Bus.getConfiguration().getString("note"));
        // A null capsule re-applies the file alone, so note goes back to file and the value from
        // the earlier call is gone.
        Bus.configure((DataCapsule) null);
        assertEquals("file", Bus.getConfiguration().getString("note"));
    }
}
