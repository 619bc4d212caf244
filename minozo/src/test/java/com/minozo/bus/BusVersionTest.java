/*
 * Runs BusVersion.main with System.out swapped for a buffer and expects one line giving the
 * version as major.minor.patch.build. The finally block restores the real stream even when main
 * throws.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BusVersionTest {

    @Test
    void mainPrintsTheCoreVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            BusVersion.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("BusConnector v2.1.1.0", buf.toString().trim());
    }
}
