/*
 * Runs DatabasePool against in-memory H2 databases configured by DataService capsules. It covers
 * the full checkout, query, release and shutdown cycle, a minimum with no maximum set, and the
 * errors for a missing driver, an exhausted pool and a shut-down pool. Each test uses its own
 * database name, and DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive when its connections
 * close.
 */
package com.minozo.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.minozo.capsule.DataCapsule;

class DatabasePoolTest {

    /**
     * Builds a pool config with MinConn 1 and MaxConn 2; MaxConn has no type attribute, so it is
     * given as text.
     */
    private static DataCapsule dataService(String db) {
        return new DataCapsule("<DataService name='" + db + "' class='com.minozo.database.DatabasePool'>"
            + "<Attribute name='JdbcDriver'>org.h2.Driver</Attribute>"
            + "<Attribute name='JdbcUrl'>jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1</Attribute>"
            + "<Attribute name='MinConn' type='Integer'>1</Attribute><Attribute name='MaxConn'>2</Attribute>"
            + "<Attribute name='TestQuery'>SELECT 1</Attribute></DataService>");
    }

    @Test
    void poolLifecycleOnH2() throws Exception {
        DatabasePool pool = new DatabasePool(dataService("life"));
        pool.initialize();
        IDatabaseConnection conn = pool.getConnection();
        try {
            conn.executeUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20), qty BIGINT, made DATE)");
            // The connection tracks its latest prepared statement, and the argument-less execute
            // further down runs it.
            PreparedStatement insert = conn.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?)");
            for (int i = 1; i <= 2; i++) {
                insert.setInt(1, i);
                insert.setString(2, "item " + i);
                insert.setLong(3, 10000000000L * i);
                insert.setDate(4, java.sql.Date.valueOf("2026-01-0" + i));
                assertEquals(1, insert.executeUpdate());
            }
            // execute(sql) keeps the result set on the connection; next and the getters read it by
            // column index or by name.
            conn.execute("SELECT id, name, qty, made FROM item ORDER BY id");
            assertTrue(conn.next());
            assertEquals(1, conn.getInt(1));
            assertEquals("item 1", conn.getString("name"));
            assertEquals(10000000000L, conn.getLong("qty"));
            assertEquals(java.sql.Date.valueOf("2026-01-01"), conn.getDate(4));
            assertTrue(conn.next());
            assertEquals(2, conn.getInt("id"));
            assertEquals(20000000000L, conn.getLong(3));
            assertFalse(conn.next());
            PreparedStatement byId = conn.prepareStatement("SELECT name FROM item WHERE id = ?");
            byId.setInt(1, 2);
            conn.execute();
            assertTrue(conn.next());
            assertEquals("item 2", conn.getString(1));
            // prepareCall takes the same place as a prepared statement, and execute runs it,
            // inserting row 3.
            conn.prepareCall("INSERT INTO item (id, name) VALUES (?, 'called')").setInt(1, 3);
            conn.execute();
        } finally {
            conn.release();
        }
        pool.checkPool();
        IDatabaseConnection again = pool.getConnection();
        // After release and checkPool, the pool hands back the same connection object.
        assertSame(conn, again);
        // a call prepared after a statement, or on the next checkout, runs in its place
        again.prepareCall("INSERT INTO item (id, name) VALUES (?, 'called')").setInt(1, 4);
        again.execute();
        again.execute("SELECT COUNT(*) FROM item WHERE name = 'called'");
        assertTrue(again.next());
        // Rows 3 and 4, one from each checkout.
        assertEquals(2, again.getInt(1));
        again.release();
        pool.shutdown();
        // Shutting down closes the pooled connection.
        assertTrue(conn.isClosed());
    }

    @Test
    void aMinimumAboveTheDefaultMaximumStillInitializes() throws Exception {
        DataCapsule cfg = dataService("wide");
        // Removing MaxConn leaves the default maximum, which MinConn 4 exceeds; initialize must
        // still succeed.
        cfg.set("MaxConn", null);
        cfg.set("MinConn", "4");
        DatabasePool pool = new DatabasePool(cfg);
        pool.initialize();
        pool.getConnection().release();
        pool.shutdown();
    }

    @Test
    void poolRefusesWhatItCanNotServe() throws Exception {
        DataCapsule noDriver = dataService("none");
        noDriver.set("JdbcDriver", null);
        assertThrows(DatabaseException.class, new DatabasePool(noDriver)::initialize);

        DatabasePool pool = new DatabasePool(dataService("full"));
        pool.initialize();
        // Two checkouts reach MaxConn 2, so the third is refused.
        pool.getConnection();
        pool.getConnection();
        DatabaseException none = assertThrows(DatabaseException.class, pool::getConnection);
        assertTrue(none.getMessage().contains("No connections available"), none.getMessage());
        pool.shutdown();
        // After shutdown, a checkout fails with a message that mentions shutdown.
        DatabaseException down = assertThrows(DatabaseException.class, pool::getConnection);
        assertTrue(down.getMessage().contains("shutdown"), down.getMessage());
    }
}
