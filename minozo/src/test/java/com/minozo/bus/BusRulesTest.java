/*
 * Checks the pieces Bus rests on without starting it: how DefaultBusHandler converts between
 * DataCapsule and Event, when two BusPolicy objects count as equal, and how BusTopic reads its
 * service URIs from a configuration capsule.
 */
package com.minozo.bus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

import com.minozo.capsule.DataCapsule;
import com.minozo.event.Event;

/**
 * The rules the loop-back handler, policies and topics rest on.
 */
class BusRulesTest {

    @Test
    void capsulesAndEventsConvertBothWays() {
        DataCapsule capsule = new DataCapsule("<Payload><Attribute name='DATA'>text</Attribute>"
                + "<Attribute name='count' type='Integer'>3</Attribute>"
                + "<Child name='kid'><Attribute name='b'>inner</Attribute></Child></Payload>");
        // Each attribute and the child become one field, in order, three in all. The typed count
        // field keeps its Integer value, and the child field has type 1 and keeps its name kid.
        Event event = DefaultBusHandler.capsuleToEvent(capsule);
        assertEquals(3, event.getFieldCount());
        assertEquals(Integer.valueOf(3), event.getField(1).getObjectValue());
        assertEquals("kid", event.getField(2).getName());
        assertEquals(1, event.getField(2).getType());

        // Group, reply group and the SRC, TGT and null fields are added before converting back.
        // The expected count of two attributes shows that none of these becomes an attribute of
        // the capsule.
        event.setGroup("A.B");
        event.setReplyGroup("INBOX.1");
        event.add("SRC", "me");
        event.add("TGT", "you");
        event.add("empty", null);
        DataCapsule back = DefaultBusHandler.eventToCapsule(event);
        // The capsule comes back typed Event, and the child is looked up under the type Event,
        // still holding b.
        assertEquals("Event", back.getType());
        assertEquals(2, back.getAttributeCount(), back.toXML());
        assertEquals("text", back.getString("DATA"));
        assertEquals(Integer.valueOf(3), back.getAttributeValue("count"));
        assertEquals("inner", back.getChild("Event").getString("b"));
    }

    @Test
    void policiesAreEqualWhenTheirAttributesAre() {
        BusPolicy one = new BusPolicy();
        one.setTimeout(3000);
        one.setGuaranteed(true);
        // A clone must equal the original, checked in both directions.
        BusPolicy same = (BusPolicy) one.clone();
        assertTrue(one.equals(same) && same.equals(one));

        BusPolicy slower = (BusPolicy) one.clone();
        slower.setTimeout(4000);
        assertFalse(one.equals(slower));

        // fewer has the same timeout but no guaranteed flag, so it must differ from one in both
        // directions. Matching values alone are not enough; both policies need the same
        // attributes.
        BusPolicy fewer = new BusPolicy();
        fewer.setTimeout(3000);
        assertFalse(one.equals(fewer));
        assertFalse(fewer.equals(one));
    }

    @Test
    void topicServicesAreReadFromUrisAndTextsAndBadOnesSkipped() throws Exception {
        BusTopic topic = new BusTopic("T");
        DataCapsule cap = new DataCapsule("<BusTopic name='T'><Attribute name='Service' type='Array'>"
                + "<Item type='URI'>rvd://127.0.0.1:7500/tcp:7500</Item><Item>tcp://127.0.0.1:1</Item>"
                + "<Item>not a uri</Item></Attribute></BusTopic>");
        // Services come from a typed URI item and a plain text item. The item that is not a URI is
        // dropped, leaving two in their listed order.
        topic.configure(cap);
        assertArrayEquals(new URI[] {new URI("rvd://127.0.0.1:7500/tcp:7500"), new URI("tcp://127.0.0.1:1")},
                topic.getService());
        // getServiceIndex returns the position in that order.
        assertEquals(1, topic.getServiceIndex(new URI("tcp://127.0.0.1:1")));

        BusTopic single = new BusTopic("S");
        // A single lower-case service attribute is read too, and a URI not in the list gives -1.
        single.configure(new DataCapsule("<BusTopic name='S'><Attribute name='service'>tcp://h:2</Attribute></BusTopic>"));
        assertEquals(1, single.getServiceCount());
        assertEquals(-1, single.getServiceIndex(new URI("tcp://h:3")));
    }
}
