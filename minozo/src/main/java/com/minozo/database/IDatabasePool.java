/*
 * Defines a connection pool that is set up with a driver, URL, login and pool sizes, then
 * initialized before connections are borrowed through getConnection. DatabasePool implements it
 * and keeps each of these settings as an attribute of its DataCapsule.
 */
package com.minozo.database;

import com.minozo.capsule.DataCapsule;

/**
 * This interface defines what is expected from a
 * pool of Database connections
 *
 */
public interface IDatabasePool
{
    
    void initialize() throws DatabaseException;

    /**
     * In DatabasePool this throws before initialize has succeeded, after shutdown, and when every
     * slot is busy.
     */
    IDatabaseConnection getConnection() throws DatabaseException;

    void checkPool() throws DatabaseException;

    void shutdown();

    void setDriver(String driver) throws DatabaseException;

    String getDriver();

    void setURL(String url) throws DatabaseException;

    String getURL();

    void setLogin(String login) throws DatabaseException;

    String getLogin();

    void setCredential(String password) throws DatabaseException;

    String getCredential();

    void setTestQuery(String query);

    String getTestQuery();

    void setConnectStyle(int style) throws DatabaseException;

    int getConnectStyle();

    void setPoolName(String name);

    String getPoolName();

    void setPoolDescription(String text);

    String getPoolDescription();

    void setMinimumConnections(int min);

    int getMinimumConnections();

    void setMaximumConnections(int max);

    int getMaximumConnections();

    DataCapsule getCapsule();
    
    /**
     * DatabasePool ignores a null capsule and otherwise copies the attributes it recognizes into a
     * new internal capsule.
     */
    void setCapsule(DataCapsule config);
    
} /* End IDatabasePool */
