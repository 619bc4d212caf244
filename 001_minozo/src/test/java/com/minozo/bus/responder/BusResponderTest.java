package com.minozo.bus.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minozo.argos.Argos;
import com.minozo.bus.Bus;
import com.minozo.bus.BusMessage;

class BusResponderTest {

    @Test
    void aDaemonResponderAnswersRequestsOnItsTopicUntilItStops(@TempDir Path home) throws Exception {
        System.setProperty("bus.home", home.toString());
        Path cfg = Files.writeString(home.resolve("responder.xml"), "<BusResponder name='test'>"
            + "<Attribute name='Account'>tester</Attribute>"
            + "<BusProcessor name='clock' class='com.minozo.bus.responder.DefaultBusProcessor'>"
            + "<Attribute name='topic'>CLOCK.NOW</Attribute>"
            + "<Attribute name='worker.min' type='Integer'>2</Attribute>"
            + "<Attribute name='worker.max' type='Integer'>4</Attribute>"
            + "</BusProcessor></BusResponder>");

        BusResponder responder = new BusResponder(new String[] {"-b", cfg.toString()});
        responder.waitForActive(5000);
        BusMessage reply = Bus.request("CLOCK.NOW", "what time is it?");
        assertTrue(reply.getString("DATA").matches("<Response><Received>\\d+</Received></Response>"));
        assertEquals(1, Argos.getCounter("Bus.clock.R.CLOCK.NOW").getValue());

        responder.shutdown();
        responder.join(10000);
        assertNull(Bus.request("CLOCK.NOW", "anyone there?", 1000));
        assertEquals(1, Argos.getCounter("Bus.Rspndr.MsgRcvd").getValue());
    }
}
