/*
 * Wraps one JDBC connection and keeps its own statement, result set and SQL text, so a caller can
 * set SQL, call execute(), step rows with next() and read typed fields. The same instance also
 * offers the java.sql.Connection methods by handing them to the wrapped connection. setDriver()
 * and setURL() must come before connect(), which opens the connection in one of three styles
 * chosen with setConnectStyle(). acquire() and release() mark the instance as checked out of, or
 * returned to, a DatabasePool through the available flag. checkAvailable() rejects reads on a
 * returned instance and also records the time of activity.
 */
package com.minozo.database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * One instance holds at most one plain statement, one result set and one prepared or callable
 * statement at a time. A new plain execute() or executeUpdate() closes the earlier ones through
 * clear().
 */
public  class DatabaseConnection implements IDatabaseConnection{

  /**
   * identifier, name and description are only put into exception messages here, so a failure shows
   * which connection it came from.
   */
  private long identifier	=	0;
  private String name =	"Anonymous";
  private String description = "No desciption set";

  private DatabasePool pool = null;

  /**
   * Set by setDriver(); connect() refuses to run while this is null.
   */
  private String jdbc_driver  = null;
  /**
   * Chosen in connect(): 1 passes login and password as separate arguments, 2 appends them to the
   * URL, 3 passes them as "user" and "password" Properties.
   */
  private int jdbc_connect_style = 1;
  private String jdbc_login = null;
  private String jdbc_credential = null;
  private String jdbc_url	= null;

  /**
   * Row count from the last executeUpdate(); clear() resets it to 0, so any plain execute() also
   * zeroes it.
   */
  private int update_count = 0;

  private Statement  statement;
  /**
   * True after a successful connect() or construction from a writable connection, and false after
   * disconnect(); execute() and executeUpdate() refuse to run while false.
   */
  private volatile boolean connected = false;
  /**
   * True means the instance has been returned by release() and must not be used; false means it is
   * checked out. Because it starts false, a new instance can be used right after connect() without
   * calling acquire().
   */
  private volatile boolean available = false;
  private Connection connection;
  private ResultSet resultset;
  /**
   * Text that a plain execute() runs. prepareStatement(String) and prepareCall(String) set it to
   * null, which makes execute() run the prepared statement instead.
   */
  private String sql_statement;
  private PreparedStatement prepared_statement;
  private CallableStatement callable_statement;
  
  // time of the last activity on this connection, refreshed by touch()
  private volatile long last_activity = 0;
  /**
   * Reset to false by every release(); otherwise it changes only through setDedicated().
   */
  private volatile boolean dedicated = false;
  /**
   * True only while execute() is running its statement.
   */
  private volatile boolean executing = false;

  public DatabaseConnection() {

  }

  /**
   * A null conn leaves every field at its default, so the instance stays not connected. The driver
   * and URL fields become the text "Unknown".
   */
  public DatabaseConnection(Connection conn) {
    if (conn != null) {
      connection = conn;
      jdbc_driver = "Unknown";
      jdbc_url = "Unknown";
      try {
        // A read-only connection is marked not connected, so execute() and executeUpdate() reject
        // it. An error while asking for read-only state has the same effect.
        if (connection.isReadOnly()) {
          connected = false;
        } else {
          connected = true;
        }
      } catch (SQLException sqle) {
        connected = false;
      }
      available = false;
      try {
        // Autocommit is forced on, and a failure to set it is ignored.
        connection.setAutoCommit(true);
      } catch(SQLException se) {}
      touch();
    }
  }

  /**
   * Only 1, 2 or 3 is accepted. For example, 0 or 4 throws and leaves the current style in place.
   */
  public void setConnectStyle(int style) throws DatabaseException {
    if ( (style > 0) && (style < 4) ) {
      	jdbc_connect_style = style;
    } else {
      throw new DatabaseException("Connection style of " + style + " is not supported - must be in the range of 1 to 3");
    }
  }

  public int getConnectStyle() {
    return	jdbc_connect_style;
  }

  /**
   * The driver and URL checks come first, so nothing is opened when either is missing. Any
   * SQLException from DriverManager is rethrown as a DatabaseException carrying the driver, URL
   * and identity.
   */
  public synchronized void connect(String login, String password) throws DatabaseException {
    if (jdbc_driver == null)
      throw(new DatabaseException("connect:Could not connect without specifing a JDBC database driver" +
                                  " (" + identifier + ":" + name + "-" + description +	")"));
    if (jdbc_url	== null)
      throw(new DatabaseException("connect:Could not connect without specifing a JDBC URL" +
                                  " (" + identifier + ":" + name + "-" + description +	")"));
    try {
      if (this.jdbc_connect_style == 1) {
        connection = DriverManager.getConnection(jdbc_url,login,password);
      }
      else if (this.jdbc_connect_style == 2) {
        connection = DriverManager.getConnection(jdbc_url + "?user=" + login +";password="+password);
      }
      else if (this.jdbc_connect_style == 3) {
        Properties props = new Properties();
        props.put("user", login);
        props.put("password", password);
        connection = DriverManager.getConnection(jdbc_url,props);
      } else {
        throw(new DatabaseException("connect:Unknown dbConnectFormat choice:" + jdbc_connect_style));
      }
    } catch(SQLException se) {
      throw(new DatabaseException("Can not connect to database via driver '"+jdbc_driver+"' and URL '" + jdbc_url + "'"
                                  + " (" + identifier + ":" + name + "-" + description +	"), reason: " + se.getMessage()));
    }
    // Handles a driver that returns null instead of throwing; connected stays false in that case.
    if (connection == null)
      throw(new DatabaseException("Can not connect to database via driver '"+jdbc_driver+"' and URL '" + jdbc_url + ":"
                                  +"JDBC returned a null connection." + " (" + identifier + ":" + name + "-" + description + ")"));
    connected = true;
    try {
      // Open cursors are set to close on commit. Any failure here, including a driver that does
      // not support it, is ignored and the connection stays usable.
      connection.setHoldability(java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    } catch (Throwable ignore) {}
    touch();
  }

  /**
   * Does nothing unless connected. With autocommit off, pending work is committed first. The close
   * and the reset of the connection and connected fields run in finally, so a failed commit still
   * closes the connection before the exception propagates. In that case touch() is skipped.
   */
  public synchronized void disconnect() throws DatabaseException {
    if (!connected) return;
    try {
      if (!connection.getAutoCommit())
        connection.commit();
    } catch (SQLException se) {
      throw(new DatabaseException("Could not commit:" + " (" + identifier + ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
    } finally {
      try {
        if (!connection.isClosed())
          connection.close();
      } catch (SQLException se) {} finally {
        connection = null;
        connected = false;
      }
    }
    touch();
  }

  /**
   * available is cleared before clear() runs, because clear() calls checkAvailable(), which throws
   * while available is true.
   */
  public synchronized void acquire() throws DatabaseException {
    available = false;
    clear();
  }

  /**
   * Commits pending work and closes statements, and ignores errors from both, so the flags below
   * are always set. clear() has to run before available becomes true, or its availability check
   * would throw and nothing would be closed.
   */
  public synchronized void release() {
    try {
      if (connection != null && !connection.getAutoCommit())
        connection.commit();
    } catch(SQLException se) {}
    try {
      clear();
    } catch (DatabaseException de) {}
    dedicated = false;
    available = true;
    // With no pool set, releasing also closes the physical connection. For a standalone instance,
    // this means close() ends it.
    if (pool == null) {
      try {
        disconnect();
      }
      catch (DatabaseException de) {}
    }
  }

  /**
   * Closes the current result set and any statement, prepared statement and callable statement
   * held by this wrapper, drops the prepared and callable ones, and resets the update count. Any
   * SQL error is rethrown as a DatabaseException.
   */
  public synchronized void clear() throws DatabaseException {
    // Throws while the instance is marked available. This is why acquire() clears that flag before
    // calling clear() and release() calls clear() before setting it.
    checkAvailable();
    try {
      if (resultset != null) {
        resultset.close();
      }
      if (statement != null) {
          statement.close();
      }
      if(prepared_statement != null) {
        prepared_statement.close();
        prepared_statement = null;
      }
      if(callable_statement != null) {
        callable_statement.close();
        callable_statement = null;
      }
      update_count = 0;
    } catch (SQLException se) {
      throw(new DatabaseException(se.getMessage()));
    }
  }

  /**
   * Only the availability failure is rewrapped, as an SQLException, to keep a Connection-style
   * signature. A driver SQLException passes through unchanged.
   */
  public String getCatalog() throws SQLException {
    try {
      checkAvailable();
      return(connection.getCatalog());
    } catch (DatabaseException se) {
      throw(new SQLException("getCatalog:Unable to retrieve catalog "
									+ " for this connection, reason: " + se.getMessage()));
    }
  }

  /**
   * Unlike getMetaData(), this refuses a released instance and reports driver errors as
   * DatabaseException.
   */
  public DatabaseMetaData getDatabaseMetaData() throws DatabaseException {
    checkAvailable();
    try {
      checkAvailable();
      return(connection.getMetaData());
    } catch (SQLException se) {
      throw(new DatabaseException("getDatabaseMetaData:Unable to retrieve meta-data for this connection, " +
                                  "reason: " + se.getMessage() + ""));
    }
  }

  /**
   * Reads column fieldNum of the current row, where JDBC columns count from 1. This needs
   * execute() and then next() returning true first.
   */
  public double getDouble(int fieldNum) throws DatabaseException {
    checkAvailable();
    try {
      checkAvailable();
      return(resultset.getDouble(fieldNum));
    } catch (SQLException se) {
      throw(new DatabaseException("getDouble:Error fetching double field " + fieldNum
                                  + " (" + identifier + ":" + name + "-" +	description + ")" +	", reason: " + se.getMessage()));
    }
  }

  /**
   * SQL NULL becomes "" and other values are trimmed, so "  abc " returns "abc". A NULL and an
   * empty or blank value therefore read the same.
   */
  public String getString(int fieldNum) throws DatabaseException {
    checkAvailable();
    if (resultset == null) throw(new DatabaseException("getString:Null ResultSet " +
                                                       "object " + " (" + identifier + ":" + name + "-" + description + ")"));
    try {
      String resultValue =	resultset.getString(fieldNum);
      if(resultValue == null)
      {
        resultValue = "";
      }
      else
      {
        resultValue = resultValue.trim();
      }
      return resultValue;
    } catch (SQLException se) {
      if (sql_statement == null)
        sql_statement = new String("null");
      throw(new DatabaseException("getString:Error fetching string field " + fieldNum +
                                  ":Last SQL was:" + sql_statement + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }

  /**
   * Same as getString(int), but whitespace is kept: " abc " stays " abc ". NULL still becomes "".
   */
  public String getStringNoTrim(int fieldNum) throws DatabaseException {
    checkAvailable();
    if (resultset == null) throw(new DatabaseException("getStringNoTrim:Null ResultSet " +
      "object " + " (" + identifier + ":" + name + "-" + description + ")"));
    try {
      String resultValue =	resultset.getString(fieldNum);
      if(resultValue == null)
        resultValue = "";
      return resultValue;
    } catch (SQLException se) {
      throw(new DatabaseException("getStringNoTrim:Error fetching string field " + fieldNum +
                                  " (" + identifier + ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
    }
  }


  /**
   * Looks the column up by label, with the same NULL and trimming rules as getString(int).
   */
  public String getString(String fieldname) throws DatabaseException {
    checkAvailable();
    if (resultset == null) throw(new DatabaseException("getString:Null ResultSet " +
                                                       "object " + " (" + identifier + ":" + name + "-" + description + ")"));
    try {
      String resultValue =	resultset.getString(fieldname);
      if(resultValue == null)
      {
        resultValue = "";
      }
      else
      {
        resultValue = resultValue.trim();
      }
      return resultValue;
    } catch (SQLException se) {
      if (sql_statement == null)
        sql_statement = new String("null");
      throw(new DatabaseException("getString:Error fetching string field " + fieldname +
                                  ":Last SQL was:" + sql_statement + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }


  public String getStringNoTrim(String fieldname) throws DatabaseException {
    checkAvailable();
    if (resultset == null) throw(new DatabaseException("getStringNoTrim:Null ResultSet " +
      "object " + " (" + identifier + ":" + name + "-" + description + ")"));
    try {
      String resultValue =	resultset.getString(fieldname);
      if(resultValue == null)
        resultValue = "";
      return resultValue;
    } catch (SQLException se) {
      throw(new DatabaseException("getStringNoTrim:Error fetching string field " + fieldname +
                                  " (" + identifier + ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
    }
  }



  /**
   * Maps each type name from the driver's getTypeInfo() to its java.sql.Types code, read from
   * column 2. If two rows share a name, the later row wins. Returns null on a released instance
   * and an empty table on any error; it never throws.
   */
  public Hashtable getTypeTable() {
    try {
      checkAvailable();
    }
    catch (DatabaseException de) {
      return null;
    }
    try {
      ResultSet rsx = connection.getMetaData().getTypeInfo();
      Hashtable theMap = new Hashtable(3);
      String oneTypeString = null;
      int oneTypeInt = 0;
      while(rsx.next()) {
        oneTypeString = rsx.getString(1);
        oneTypeInt = rsx.getShort(2);
        theMap.put(oneTypeString, new Integer(oneTypeInt));
      }
      rsx.close();
      return(theMap);
    } catch(Exception se) {
      return(new Hashtable());
    }
  }

  /**
   * Reads the count stored by the last executeUpdate(); it is 0 after clear() or any plain
   * execute().
   */
  public int getUpdateCount() {
    return update_count;
  }

  /**
   * Maps column name (column 4) to database type name (column 6) for the table. The table name is
   * a JDBC pattern, so "_" and "%" in it match any characters. Matching columns from several
   * schemas collapse into one key, and the last one read wins.
   */
  public Hashtable getFields(String tableName) throws DatabaseException
  {
    checkAvailable();
    Hashtable allfields = new Hashtable();

    try {
      checkAvailable();
      ResultSet rs = connection.getMetaData().getColumns("%","%", tableName,"%");
      while(rs.next()) {
        allfields.put(rs.getString(4), rs.getString(6));
      }
      rs.close();
      return(allfields);
    } catch (SQLException se) {
      throw(new DatabaseException("getFields:Unable to retrieve column information" +
				" (" + identifier + ":" + name + "-" +	description + ")" + ", reason: " + se.getMessage()));
    }
  }

  /**
   * Per JDBC, an SQL NULL reads as 0 here, so NULL cannot be told apart from a stored zero.
   */
  public int getInt(int fieldNum) throws DatabaseException {
    checkAvailable();
    try {
      return(resultset.getInt(fieldNum));
    } catch (SQLException se) {
      throw(new DatabaseException("getInt:Error fetching int field " + fieldNum + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }

  public int getInt(String fieldname) throws DatabaseException {
    checkAvailable();
    try {
      return(resultset.getInt(fieldname));
    } catch (SQLException se) {
      throw(new DatabaseException("getInt:Error fetching int field " + fieldname + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }

  /**
   * Returns the driver's java.sql.Date, which is a java.util.Date subclass. SQL NULL gives null.
   */
  public Date getDate(int fieldNum) throws DatabaseException {
		checkAvailable();
		try {
			return (resultset.getDate(fieldNum));
		} catch (SQLException se) {
			throw (new DatabaseException("getDate:Error fetching field " + fieldNum + " (" + identifier + ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
		}
	}

  /**
   * SQL NULL reads as 0, as in getInt().
   */
  public long getLong(int fieldNum) throws DatabaseException {
    checkAvailable();
    try {
      return(resultset.getLong(fieldNum));
    } catch (SQLException se) {
      throw(new DatabaseException("getLong:Error fetching field " + fieldNum + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }

  public long getLong(String fieldname) throws DatabaseException {
    checkAvailable();
    try {
      return(resultset.getLong(fieldname));
    } catch (SQLException se) {
      throw(new DatabaseException("getLong:Error fetching long field " + fieldname + " (" + identifier + ":" + name + "-" + description +
                                  ")" + ", reason: " + se.getMessage()));
    }
  }

  /**
   * Returns null instead of throwing when no result set has been produced yet.
   */
  public ResultSetMetaData getResultSetMetaData() throws DatabaseException {
    checkAvailable();
    if (resultset != null) {
      try {
        return(resultset.getMetaData());
      } catch (SQLException se) {
        throw(new DatabaseException("getResultSetMetaData:Error returning " +
                                    "metadata" + " (" + identifier + ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
      }
    } else {
      return (null);
    }
  }

  /**
   * The result set is shared with the wrapper. The next clear(), plain execute() or
   * executeUpdate() closes it.
   */
  public ResultSet getResultSet() throws DatabaseException {
    checkAvailable();
    return(resultset);
  }

  /**
   * The statement is shared in the same way, and clear() closes it.
   */
  public Statement getStatement() throws DatabaseException {
    checkAvailable();
    return(statement);
  }

  /**
   * touch() runs before the test, so even a rejected call updates the last activity time.
   */
  public void checkAvailable() throws DatabaseException {
    touch();
    if (available)
      throw(new DatabaseException("Connection (" + identifier + ":" + name + "-" +
        description + ")" + " is not available - it may have timed out and been returned to connection pool - get another connection " +
                                  "from the pool"));
  }


  /**
   * Requires connect() and a checked-out connection. The executing flag is set for the duration
   * and always reset in the finally block, even when the statement fails. A statement prepared
   * through prepareStatement(String) or prepareCall(String) since the SQL was last set, the one
   * prepared last, is run; otherwise the SQL runs on a new plain statement.
   */
  public synchronized void execute() throws DatabaseException {
    // Connected state is checked before availability here, the reverse of executeUpdate().
    if (!connected)
      throw(new DatabaseException("execute: Not connected to database - called connect method first" +
        " (" + identifier + ":" + name + "-" + description + ")"));
      checkAvailable();
      setExecuting(true);
      try {
        if (connection == null)
          throw(new DatabaseException("execute: No current connection - connect to database failed: " +
                                      "Unable to execute query:" + sql_statement + " (" + identifier + ":" + name + "-" +
                                      description + ")"));
        // For plain SQL, closes the previous result set and statements and resets the update
        // count before a new statement is created; a prepared statement is run as it is.
        boolean plain = sql_statement != null || (prepared_statement == null && callable_statement == null);
        if (plain) {
          clear();
          statement = connection.createStatement();
        }
        // Only reachable on the plain path, when createStatement() returned null.
        if (statement == null && prepared_statement == null && callable_statement == null)
          throw(new DatabaseException("execute: createStatement() returned null statement - unable to execute query:" + sql_statement + " (" + identifier + ":" + name + "-" +
                                      description + ")"));
        // The callable branch stores nothing in resultset, so the earlier result set reference
        // stays. Results of a call are read from the CallableStatement returned by prepareCall().
        if(plain)
          resultset = statement.executeQuery(sql_statement);
        else if (prepared_statement != null)
          resultset = prepared_statement.executeQuery();
        else if (callable_statement != null)
          callable_statement.execute();
      } catch (SQLException se) {
        // For a prepared or callable statement the SQL text is null, so the message shows "null".
        throw(new DatabaseException("execute: Unable to execute statement: " + sql_statement + " (" + identifier + ":" + name + "-" +
          description + ")" + ", reason: " + se.getMessage()));
      }
      finally {
        // Runs on success, on SQLException and on the DatabaseException above, so executing never
        // stays true.
        setExecuting(false);
      }
  }


  /**
   * Setting the SQL makes the next execute() take the plain path. That path's clear() closes any
   * prepared or callable statement still held.
   */
  public synchronized void execute(String sql) throws DatabaseException {
    setSQL( sql );
    execute();
  }


  /**
   * Always runs the SQL on a new plain statement after clear(), so any earlier result set and
   * prepared or callable statement are closed. The returned row count is also kept for
   * getUpdateCount().
   */
  public synchronized int executeUpdate(String sql) throws DatabaseException {
    checkAvailable();
    if (!connected)
      throw(new DatabaseException("executeUpdate:Not connected - please call connect method" +
				" first " + " (" + identifier + ":" + name + "-" +	description + ")"));
    // The text is stored as the current SQL, so it shows in later error messages.
    sql_statement = sql;
    if (connection == null)
      throw(new DatabaseException("executeUpdate:Not connected (null connection) (" + identifier +
				":" + name + "-" +	description + ")"));
    try {
      clear();
      statement = connection.createStatement();
      if (statement == null) {
        throw(new DatabaseException("executeUpdate:Null statement returned from createStatement call (" + identifier +
				":" + name + "-" +	description + ")"));
      }
      update_count = statement.executeUpdate(sql_statement);
      return(update_count);
    } catch (SQLException se) {
      throw(new DatabaseException("executeUpdate:Unable to execute statement: " + sql_statement + "(" + identifier + ":" + name + "-" +
				  description + ")" + ", reason: " + se.getMessage()));
    }
  }

 /**
  * Also true when no connection is held, for example after disconnect() has dropped it.
  */
 public synchronized boolean isClosed() throws SQLException
  {

    if(connection != null)
      return(connection.isClosed());
    return(true);
  }

  /**
   * Only the availability failure is rewrapped; a driver SQLException from commit passes through.
   */
  public synchronized void commit() throws SQLException {
    try {
      checkAvailable();
      connection.commit();
    }
    catch (DatabaseException se)
	{
      throw(new SQLException("commit:Could not commit (" + identifier + ":" + name + "-" + description + ")" +
							 ", reason: " + se.getMessage()));
    }
  }

  /**
   * Rolls back the whole transaction; rollback(Savepoint) below undoes only back to a savepoint.
   */
  public synchronized void rollback() throws SQLException {
    try {
      checkAvailable();
      connection.rollback();
    }
    catch (DatabaseException se)
	{
      throw(new SQLException("rollback:Could not rollback (" + identifier +
							 ":" + name + "-" + description + ")" + ", reason: " + se.getMessage()));
    }
  }

  /**
   * Returns false once the last row has been passed. Each field getter reads whatever row this has
   * moved to.
   */
  public synchronized boolean next() throws DatabaseException {
    checkAvailable();
    if (resultset == null) throw(new DatabaseException("next:No result set established - cannot select next " +
                                                       "record for statement \"" + sql_statement + "\""));
    try {
      return(resultset.next());
    } catch (SQLException se) {
      throw(new DatabaseException("next:Error retrieving next row for statement " + sql_statement + " (" + identifier + ":" + name +
				  "-" + description + ")" + ", reason: " + se.getMessage()));
    }
  }


  /**
   * On garbage collection the connection is disconnected, and its DatabaseException is ignored.
   */
  @Override
  public synchronized void finalize() throws Throwable {
    try {
      disconnect();
    } catch(DatabaseException de) {}
    super.finalize();
  }


  /**
   * Takes effect at the next execute(). A non-null SQL makes that call use a plain statement even
   * after a prepare.
   */
  public synchronized void setSQL(String sql)
  {
    sql_statement = sql;
  }

  public String getSQL()
  {
    return sql_statement;
  }

  /**
   * Neither this nor getAutoCommit() checks availability or a null connection.
   */
  public synchronized void setAutoCommit(boolean flag) throws SQLException
  {
    connection.setAutoCommit(flag);
  }

  public boolean getAutoCommit()
	  throws SQLException
  {
    return(connection.getAutoCommit());
  }

  public synchronized void setIdentifier(long id)
  {
    identifier = id;
  }

  public long	getIdentifier()
  {
    return(identifier);
  }

/**
 * The name is stored before the class is loaded. After a failed load, connect() still passes its
 * driver check with this name.
 */
@SuppressWarnings("deprecation")
public synchronized void setDriver(String driver) throws DatabaseException
  {
    if (driver == null) {
      throw(new DatabaseException("Database driver name cannot be null"));
    }
    jdbc_driver = driver;
    // Loading and instantiating the class runs its static initialisation, which is how JDBC
    // drivers of this style register with DriverManager.
    try {
      (Class.forName(driver)).newInstance();
    } catch (ClassNotFoundException cnfe)
	{
      throw(new DatabaseException("DatabaseConnection.setDriver:Can not find/load the database driver \"" +
                                  driver + "\" (" + identifier + ":" + name + "-" + description + ")", cnfe));
    }
    catch (IllegalAccessException iae)
	{
      throw(new DatabaseException("DatabaseConnection.setDriver:Illegal Access Exception on database driver \"" +
                                  driver + "\" (" + identifier + ":" + name + "-" + description + ")", iae));
    }
    catch (InstantiationException ie)
	{
      throw(new DatabaseException("DatabaseConnection.setDriver:Instantiation Exception on database driver \"" +
                                  driver + "\" (" + identifier + ":" + name + "-" + description + ")", ie));
    }
    // Replaces the "jdbc.drivers" system property with this single driver name; DriverManager
    // reads that property when it initialises. The change is JVM-wide.
    Properties p = System.getProperties();
    p.put("jdbc.drivers", driver);
    System.setProperties(p);
  }

  /**
   * The statement is kept in this wrapper until the next clear() closes and drops it, and
   * execute() runs it until then, until SQL is set again or until a call is prepared, which
   * drops it unclosed. The overloads taking extra arguments do not keep what they return, and the
   * caller must close it.
   */
  public PreparedStatement prepareStatement(String stmt) throws SQLException
  {
    prepared_statement = this.connection.prepareStatement(stmt);
    // Only one of the prepared or callable statements is kept, and the callable one replaced here
    // is not closed.
    callable_statement = null;
    sql_statement = null;
    return(prepared_statement);
  }

  /**
   * Kept in this wrapper like prepareStatement(String), so clear() closes it and execute() runs
   * it until a statement is prepared; the other prepareCall overloads leave closing to the
   * caller.
   */
  public CallableStatement prepareCall(String stmt) throws SQLException
  {
    callable_statement = this.connection.prepareCall(stmt);
    prepared_statement = null;
    sql_statement = null;
    return(callable_statement);
  }

  public String getDriver()
  {
    return(jdbc_driver);
  }

  /**
   * Takes effect at the next connect().
   */
  public synchronized void setURL(String url)
  {
    jdbc_url = url;
  }

  public String getURL()
  {
    return(jdbc_url);
  }

  /**
   * With a pool set, release() keeps the physical connection open instead of disconnecting.
   */
  public synchronized void setPool(DatabasePool dbpool)
  {
    pool = dbpool;
  }

  public IDatabasePool getPool()
  {
    return(pool);
  }

  /**
   * release() resets this flag to false.
   */
  public synchronized void setDedicated(boolean flag) {
    dedicated = flag;
  }

  public boolean getDedicated() {
    return(dedicated);
  }

  public boolean isDedicated() {
    return(dedicated);
  }

  /**
   * Setting true makes checkAvailable(), and so every guarded read, throw, just as release() does.
   */
  public synchronized void setAvailable(boolean flag)
  {
    available = flag;
  }

  public synchronized boolean getAvailable()
  {
    return(available);
  }

  public synchronized boolean isAvailable()
  {
    return(available);
  }

  public synchronized void setName(String dbname)
  {
    name =	dbname;
  }

  public String getName()
  {
    return(name);
  }

  public synchronized void setDescription(String text)
  {
    description = text;
  }

  public String getDescription()
  {
    return(description);
  }

  /**
   * Called by checkAvailable(), connect(), a successful disconnect() and the Connection
   * constructor.
   */
  public synchronized void touch()
  {
    last_activity = System.currentTimeMillis();
  }

  /**
   * Milliseconds since the epoch, or 0 if the instance has never been touched.
   */
  public long getLastActivity()
  {
    return(last_activity);
  }

  public synchronized boolean isExecuting() {
    return(executing);
  }

  /**
   * Set by execute() around its statement run, and reset in its finally block.
   */
  public synchronized void setExecuting(boolean flag) {
    this.executing = flag;
  }


/**
 * No null check here, unlike the pass-through methods below.
 */
public void clearWarnings() throws SQLException {
	connection.clearWarnings();
	
}

/**
 * Goes through release(), so with a pool the physical connection stays open and only the instance
 * is returned.
 */
public void close() throws SQLException {
	this.release();
}

/**
 * The statement is not tracked by the wrapper; clear() does not close it, so the caller must.
 */
public Statement createStatement() throws SQLException {
	if( connection != null ){
		return connection.createStatement();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Untracked like createStatement(), with the given result set type, concurrency and holdability.
 */
public Statement createStatement( int resultSetType, int resultSetConcurrency,
		int resultSetHoldability ) throws SQLException {
	if( connection != null ){
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}else{
		throw new SQLException("No reference to database connection");
	}
}

public Statement createStatement( int resultSetType, int resultSetConcurrency) throws SQLException {
	if( connection != null ){
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * After connect(), this reports close-on-commit unless the driver refused that setting or it was
 * changed later.
 */
public int getHoldability() throws SQLException {
	if (connection != null) {
		return connection.getHoldability();
	} else {
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Unlike getDatabaseMetaData(), this does not check availability and reports failures as
 * SQLException.
 */
public DatabaseMetaData getMetaData() throws SQLException {
	if (connection != null) {
		return connection.getMetaData();
	} else {
		throw new SQLException("No reference to database connection");
	}
}

public int getTransactionIsolation() throws SQLException {
	if( connection != null ){
		return connection.getTransactionIsolation();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public Map getTypeMap() throws SQLException {
	if( connection != null ){
		return connection.getTypeMap();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public SQLWarning getWarnings() throws SQLException {
	if( connection != null ){
		return connection.getWarnings();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public boolean isReadOnly() throws SQLException {
	if( connection != null ){
		return connection.isReadOnly();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Returns the driver's native form of the SQL without running it.
 */
public String nativeSQL(String sql) throws SQLException {
	if( connection != null ){
		return connection.nativeSQL(sql);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
	
}

/**
 * This overload's statement is not kept, so execute() does not run it and clear() does not close
 * it.
 */
public CallableStatement prepareCall(String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability)
		throws SQLException {
	if( connection != null ){
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public CallableStatement prepareCall(String sql, int resultSetType,
		int resultSetConcurrency) throws SQLException {
	if( connection != null ){
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
		
	}else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Not kept by the wrapper, unlike prepareStatement(String).
 */
public PreparedStatement prepareStatement(String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability) throws SQLException {
	if(connection != null){
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		
	}else{
		throw new SQLException("No reference to database connection");
	}
}

public PreparedStatement prepareStatement(String sql, int resultSetType,
		int resultSetConcurrency) throws SQLException {
	if(connection != null){
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		
	}else{
		throw new SQLException("No reference to database connection");
	}
}

public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
		throws SQLException {
	if( connection != null ){
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
		throws SQLException {
	if( connection != null ){
		return connection.prepareStatement(sql, columnIndexes);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException {
	if(connection != null){
		return connection.prepareStatement(sql, columnNames);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * The savepoint must come from setSavepoint() on this same connection.
 */
public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	if(connection != null){
		connection.releaseSavepoint(savepoint);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public void rollback(Savepoint savepoint) throws SQLException {
	if(connection != null){
		connection.rollback(savepoint);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public void setCatalog(String catalog) throws SQLException {
	if( connection != null ){
		connection.setCatalog(catalog);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public void setHoldability(int holdability) throws SQLException {
	if( connection != null ){
		connection.setHoldability(holdability);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Read-only state set here does not update connected, which only the Connection constructor
 * derives from it.
 */
public void setReadOnly(boolean readOnly) throws SQLException {
	if( connection != null ){
		connection.setReadOnly(readOnly);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

/**
 * Per JDBC, savepoints need autocommit off, and connect() and the Connection constructor leave it
 * on.
 */
public Savepoint setSavepoint() throws SQLException {
	if(connection != null){
		return connection.setSavepoint();
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public Savepoint setSavepoint(String name) throws SQLException {
	if( connection != null ){
		return connection.setSavepoint(name);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public void setTransactionIsolation(int level) throws SQLException {
	if( connection != null ){
		connection.setTransactionIsolation(level);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}

public void setTypeMap(Map map) throws SQLException {
	if( connection != null ){
		connection.setTypeMap(map);
	}
	else{
		throw new SQLException("No reference to database connection");
	}
}


  
/**
 * The java.sql.Connection methods added after JDBC 3, each handed on to the wrapped connection.
 */
private Connection wrapped() throws SQLException {
	if (connection == null) throw new SQLException("No reference to database connection");
	return connection;
}

public Clob createClob() throws SQLException { return wrapped().createClob(); }
public Blob createBlob() throws SQLException { return wrapped().createBlob(); }
public NClob createNClob() throws SQLException { return wrapped().createNClob(); }
public SQLXML createSQLXML() throws SQLException { return wrapped().createSQLXML(); }
/**
 * Per JDBC, the timeout is in seconds and 0 means no limit.
 */
public boolean isValid(int timeout) throws SQLException { return wrapped().isValid(timeout); }
/**
 * The check is written out because this method may only throw SQLClientInfoException, while
 * wrapped() throws a plain SQLException.
 */
public void setClientInfo(String name, String value) throws SQLClientInfoException {
	if (connection == null) throw new SQLClientInfoException("No reference to database connection", null);
	connection.setClientInfo(name, value);
}
public void setClientInfo(Properties properties) throws SQLClientInfoException {
	if (connection == null) throw new SQLClientInfoException("No reference to database connection", null);
	connection.setClientInfo(properties);
}
public String getClientInfo(String name) throws SQLException { return wrapped().getClientInfo(name); }
public Properties getClientInfo() throws SQLException { return wrapped().getClientInfo(); }
public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return wrapped().createArrayOf(typeName, elements); }
public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return wrapped().createStruct(typeName, attributes); }
public void setSchema(String schema) throws SQLException { wrapped().setSchema(schema); }
public String getSchema() throws SQLException { return wrapped().getSchema(); }
public void abort(Executor executor) throws SQLException { wrapped().abort(executor); }
public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { wrapped().setNetworkTimeout(executor, milliseconds); }
public int getNetworkTimeout() throws SQLException { return wrapped().getNetworkTimeout(); }
/**
 * Asks only the wrapped connection, so this wrapper's own types are never reported or returned.
 */
public <T> T unwrap(Class<T> iface) throws SQLException { return wrapped().unwrap(iface); }
public boolean isWrapperFor(Class<?> iface) throws SQLException { return wrapped().isWrapperFor(iface); }
}
