/*
 * Checks DataCapsule's XML form: reading a hand-written resource file and its indented rewrite,
 * round-tripping every typed attribute, merging capsules, the exceptions from typed getters, and
 * refusing malformed XML. Capsules are built from XML strings through the constructor or by
 * setting attributes, then compared after toXML and re-parsing. Several checks look attributes up
 * with a different letter case than they were written with, which shows that names are matched
 * regardless of case.
 */
package com.minozo.capsule;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class DataCapsuleTest {

    @Test
    void readsHandWrittenFileAndItsIndentedXml() throws Exception {
        // busconnector.xml must be on the test class path.
        DataCapsule file = DataCapsule.read(new File(getClass().getResource("/busconnector.xml").toURI()));
        // Runs the same assertions on the parsed file and on a re-parse of its indented XML, so
        // the indented form must lose nothing.
        for (DataCapsule c : new DataCapsule[] {file, new DataCapsule(file.toIndentedXML())}) {
            assertEquals("BusConnector", c.getType());
            assertEquals("7", c.getIdentifier());
            assertEquals(new Date(1767268800000L), c.getTimestamp());
            assertEquals(60000L, c.getLong("MaintenanceInterval"));
            assertTrue(c.getBoolean("disableArgos"));
            Iterator<DataCapsule> topics = c.getChildIterator("BusTopic");
            DataCapsule orders = topics.next();
            DataCapsule audit = topics.next();
            assertFalse(topics.hasNext());
            assertEquals("orders", orders.getName());
            assertEquals("com.minozo.bus.DefaultBusHandler", orders.getClassName());
            assertEquals("/Test/orders", orders.getPath());
            assertEquals("Orders & returns", orders.getString("description"));
            assertArrayEquals(new URI[] {URI.create("rvd://239.75.2.3:7500/localhost:7500"),
                URI.create("tcp://127.0.0.1:55290")}, (URI[]) orders.getAttributeValue("service"));
            assertEquals(URI.create("rvd://239.75.2.4:7500/localhost:7500"), audit.getURI("Service"));
            DataCapsule policy = c.getChild("BusPolicy");
            assertEquals("fast", policy.getName());
            assertEquals(3000, policy.getInt("timeout"));
            assertTrue(policy.getBoolean("guaranteed"));
        }
    }

    @Test
    void everyTypeCodeAndArraySurvivesXml() throws Exception {
        // The values are ordered by type code, as the loop below checks: String 1, Integer 2,
        // Double 3, Date 4, Boolean 5, Float 6, Long 7, Short 8, URI 9, InetAddress 10, URI array
        // 11, byte array 12, StringBuilder 13.
        Object[] values = {"a <b> & \"c\"", 3, 2.5d, new Date(1234567890123L), true, 1.5f, 7L, (short) 8,
            URI.create("tcp://h:1/p?q=1&r"), InetAddress.getByName("127.0.0.1"),
            new URI[] {URI.create("a:b"), null}, new byte[] {0, 15, -1}, new StringBuilder("x")};
        DataCapsule c = new DataCapsule();
        c.setType("Payload");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < values.length; i++) {
            c.set("v" + (i + 1), values[i]);
            names.add("v" + (i + 1));
        }
        // An int array is read back as an Integer array.
        c.set("ints", new int[] {1, 2});
        // Adding twice to the same attribute turns it into a String array that keeps the added
        // order.
        c.addToAttribute("Category", "DEBUG");
        c.addToAttribute("Category", "BUS");
        c.set("gone", "soon");
        // Setting null removes the attribute, so it is missing from both contains and the name
        // order.
        c.set("gone", null);
        DataCapsule back = new DataCapsule(c.toXML());
        for (int i = 1; i <= 13; i++) {
            assertEquals(i, back.getAttribute("v" + i).getType(), "v" + i);
            // StringBuilder has no value equality, so v13 is skipped here and compared as text on
            // the next line.
            assertTrue(i == 13 || Objects.deepEquals(values[i - 1], back.getAttributeValue("v" + i)), "v" + i);
        }
        assertEquals("x", back.getString("v13"));
        assertArrayEquals(new Integer[] {1, 2}, (Object[]) back.getAttributeValue("ints"));
        assertArrayEquals(new String[] {"DEBUG", "BUS"}, (String[]) back.getAttributeValue("category"));
        assertFalse(back.contains("gone"));
        names.add("ints");
        names.add("Category");
        List<String> order = new ArrayList<String>();
        back.getAttributeNameIterator().forEachRemaining(order::add);
        // Attribute names iterate in the order they were first set.
        assertEquals(names, order);
    }

    @Test
    void mergeLaysOverChildrenOfSameTypeAndName() throws Exception {
        DataCapsule base = new DataCapsule("<BusConnector><Attribute name='Account'>a</Attribute>"
            + "<BusTopic name='t'><Attribute name='x'>1</Attribute></BusTopic></BusConnector>");
        DataCapsule over = new DataCapsule("<BusConnector name='n'><Attribute name='account'>b</Attribute>"
            + "<BusTopic name='t' class='C'><Attribute name='y'>2</Attribute></BusTopic><BusTopic name='u'/></BusConnector>");
        String before = base.toXML();
        // A capsule of another type is not merged: merge returns false and base serialises exactly
        // as before.
        assertFalse(base.merge(new DataCapsule("<BusPolicy><Attribute name='Account'>z</Attribute></BusPolicy>")));
        assertEquals(before, base.toXML());

        // The merge takes over's name, and its account replaces Account, so the count stays 1.
        // Topic t gains class C and y while keeping x, and topic u is appended after it.
        assertTrue(base.merge(over));
        assertEquals("n", base.getName());
        assertEquals(1, base.getAttributeCount());
        assertEquals("b", base.getString("Account"));
        DataCapsule t = base.getChild("BusTopic");
        assertEquals("C", t.getClassName());
        assertEquals(1, t.getInt("x"));
        assertEquals(2, t.getInt("y"));
        Iterator<DataCapsule> topics = base.getChildIterator();
        topics.next();
        assertEquals("u", topics.next().getName());
        assertFalse(topics.hasNext());

        // Editing over after the merge, or editing a clone of base, leaves base's topic unchanged.
        over.getChild("BusTopic").set("y", "3");
        ((DataCapsule) base.clone()).getChild("BusTopic").set("x", null);
        assertEquals(2, t.getInt("y"));
        assertTrue(t.contains("x"));
    }

    @Test
    void missingOrUnconvertibleValuesThrow() {
        DataCapsule c = new DataCapsule();
        c.set("n", "abc");
        c.set("flag", "yes");
        c.set("u", "a b");
        // Typed getters throw on a missing or unconvertible value, while getString returns null or
        // the given default.
        assertThrows(DataCapsuleException.class, () -> c.getInt("missing"));
        assertThrows(DataCapsuleException.class, () -> c.getInt("n"));
        assertThrows(DataCapsuleException.class, () -> c.getLong("n"));
        // "yes" is not accepted as a boolean.
        assertThrows(DataCapsuleException.class, () -> c.getBoolean("flag"));
        assertThrows(DataCapsuleException.class, () -> c.getURI("u"));
        assertNull(c.getString("missing"));
        assertEquals("d", c.getString("missing", "d"));
    }

    @Test
    void badXmlIsRefused() throws Exception {
        // Unclosed XML and an Integer attribute whose text is not a number both give
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DataCapsule("<BusConnector><Attribute name='x'>"));
        assertThrows(IllegalArgumentException.class,
            () -> new DataCapsule("<P><Attribute name='x' type='Integer'>three</Attribute></P>"));
        assertThrows(DataCapsuleException.class, () -> DataCapsule.read(new File("no-such-capsule.xml")));
        DataCapsule c = new DataCapsule("<P><Attribute name='x'>1</Attribute></P>");
        // A failed parse leaves the capsule as it was. The successful parse after it adds y and
        // the name while keeping x.
        assertThrows(IllegalArgumentException.class, () -> c.parse(null, "<P><Attribute name='x'>2</P>"));
        assertEquals("1", c.getString("x"));
        c.parse(null, "<P name='p'><Attribute name='y'>2</Attribute></P>");
        assertEquals("p", c.getName());
        assertEquals(1, c.getInt("x"));
        assertEquals(2, c.getInt("y"));
    }
}
