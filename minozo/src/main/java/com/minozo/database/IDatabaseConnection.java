/*
 * Extends the JDBC Connection with a single-cursor style of use: a caller runs SQL through
 * execute, steps through rows with next, and reads the current row's columns by index or by name.
 * DatabasePool hands these out from getConnection, and its documented pattern has the caller give
 * each one back with release in a finally block.
 */
package com.minozo.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;

/**
 * This interface defines what is expected from a
 * Database connection
 *
 */
public interface IDatabaseConnection extends Connection
{
    
    String getName();
    
    String getDescription();

    long getIdentifier();
    
    /**
     * DatabasePool calls this with its stored login and credential both when it creates a
     * connection and when it reconnects one that it finds closed.
     */
    void connect(String login, String password) throws DatabaseException;
    
    void disconnect() throws DatabaseException;
    
    void acquire() throws DatabaseException;

    /**
     * Declares no checked exception, so a caller can run it from a finally block without nesting
     * another try.
     */
    void release();

    void clear() throws DatabaseException;    
    
    DatabaseMetaData getDatabaseMetaData() throws DatabaseException;
    
    double getDouble(int column) throws DatabaseException;
    
    String getString(int column) throws DatabaseException;

    String getStringNoTrim(int column) throws DatabaseException;

    String getString(String column_name) throws DatabaseException;

    String getStringNoTrim(String column_name) throws DatabaseException;

    int getUpdateCount();
    
    Hashtable getFields(String table_name) throws DatabaseException;

    int getInt(int column) throws DatabaseException;

    int getInt(String column_name) throws DatabaseException;

    Date getDate(int column) throws DatabaseException;

    long getLong(int column) throws DatabaseException;

    long getLong(String column_name) throws DatabaseException;

    ResultSetMetaData getResultSetMetaData() throws DatabaseException;

    ResultSet getResultSet() throws DatabaseException;

    Statement getStatement() throws DatabaseException;

    void checkAvailable() throws DatabaseException;
    
    void execute() throws DatabaseException;

    void execute(String sql_text) throws DatabaseException;

    int executeUpdate(String sql_text) throws DatabaseException;

    boolean next() throws DatabaseException;

    void setSQL(String sql_text);

    String getSQL();
    
    String getDriver();
    
    String getURL();

    IDatabasePool getPool();
} /* End IDatabaseConnection */
