package com.minozo.database;

import com.minozo.capsule.AttributeException;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;

import java.sql.SQLException;

/**
 * <p>The DatabasePool class represents a set of connections to a single database.
 * The pool can be initialized from a {@link com.minozo.capsule.DataCapsule} or by
 * constructing it through the normal Java calls.</p>
 */

public class DatabasePool implements IDatabasePool, Runnable
{
	/**
	 * Holds every setting of the pool. Getters read it on each call, so a setter that runs after
	 * initialize is picked up by the next createConnection or checkPool reconnect. Connections
	 * that are already open keep their old settings.
	 */
	private DataCapsule capsule = null;

	// This is the name of the type of DataCapsule that represents our configuration

	private final static String CAPSULE_NODENAME = "DataService";

	//
	// The table of connections represents the database pool
	//

	private DatabaseConnection[] connection = null;

	//
	// Status of the pool
	//

	private static final int DEFAULT_MIN_CONN = 2;
	/**
	 * Kept above DEFAULT_MIN_CONN so the defaults pass the min-not-above-max check in initialize.
	 */
	private static final int DEFAULT_MAX_CONN = 3;

	/**
	 * A connection that has been idle past this limit and is not executing is marked available
	 * again by checkPool, even if a caller still holds it.
	 */
	private int maximum_inactivity = 30000; 	// 30 s
	/**
	 * 1000 * 60 * 5 = 300000 ms. Idle connections past this age count as stale, and checkPool may
	 * drop one per pass while the pool is above its minimum.
	 */
	private int staleInterval = 1000 * 60 * 5;	// 5 minutes - idle time after which a connection is stale

	/**
	 * 60 * 1000 = 60000 ms, written into the capsule by the no-argument constructor and by
	 * getCheckInterval when the attribute is missing.
	 */
	private int DEFAULT_CHECK_INTERVAL = 60 * 1000;

	private long next_check = 0;
	private int shrink_interval = 60 * 30 * 1000; 	// every 30 mins
	private long next_shrink = 0;
	/**
	 * Post-incremented in createConnection, so identifiers start at 0 and are unique within one
	 * pool instance.
	 */
	private long next_identifier = 0;

	private boolean initialized = false;
	private volatile boolean shutdown = false;
	private String shutdown_reason = "Not yet started";
	/**
	 * Slept after every connect while the pool monitor is held. For example, initialize with a
	 * minimum of 2 takes at least 2 seconds.
	 */
	private int login_interval = 1000; // 1 second pause during successive logins
	/**
	 * Upper bound on how many empty slots one getConnection miss will fill.
	 */
	private int pool_increment = 1; 	// how many cons to add at a time

	//
	// These are the tags we use to fetch attributes from the capsule (if defined)
	//
	public static final String ACCOUNT_TAG = "Account";
	public static final String CREDENTIAL_TAG = "Credential";
	public static final String DESCRIPTION_TAG = "Description";
	public static final String IDLE_TIMEOUT_TAG = "IdleOut";
	public static final String INCREMENT_TAG = "Increment";
	public static final String JDBC_DRIVER_TAG = "JdbcDriver";
	public static final String JDBC_URI_TAG = "JdbcUri";
	public static final String JDBC_URL_TAG = "JdbcUrl";
	public static final String LOGIN_DELAY_TAG = "LoginDelay";
	public static final String MAX_CONN_TAG = "MaxConn";
	public static final String MIN_CONN_TAG = "MinConn";
	public static final String REFRESH_TAG = "PoolRefresh";
	public static final String SHRINK_TAG = "PoolShrink";
	public static final String STYLE_TAG = "JdbcStyle";
	public static final String TEST_QUERY_TAG = "TestQuery";

	public static final String CHECK_INTERVAL_TAG = "CheckInterval";

	/**
	 * Creates an empty database pool with a "DataService" capsule and
	 * the default check interval.
	 */

	public DatabasePool()
	{
		capsule = new DataCapsule();
		capsule.setType("DataService");

		// The interval must be in the capsule because getCheckInterval reads it from there.
		setCheckInterval(this.DEFAULT_CHECK_INTERVAL);

	}

	/**
	 * This constructor allows a java object instance to create a connection
	 * user the normal JDBC constructors. It is normally not recommended to
	 * those who are deploying applications using this package. Contruction
	 * from DataCapsule is recommended.
	 *
	 * @param driver The JDBC database driver
	 * @param url The URL of the database to log into
	 * @param style The connect style of the database
	 * @param login The user account on the database
	 * @param password The password
	 * @exception DatabaseException Thrown if any of the settings is invalid.
	 */

	public DatabasePool(String driver, String url, int style, String login, String password) throws DatabaseException
	{
		// Must come first. It creates the capsule that every setter below writes into.
		this();
		setDriver(driver);
		setURL(url);
		setConnectStyle(style);
		setLogin(login);
		setCredential(password);
	}

	/**
	 * Constructs the database pool from a normal {@link com.minozo.capsule.DataCapsule}.
	 * The type shoule be "DataService" and the name something meaningful.
	 *
	 * @param config The configuration of the database pool
	 */

	public DatabasePool(DataCapsule config) throws DatabaseException
	{
		// Needed because setCapsule returns silently on null, and this constructor never calls
		// this(), so the capsule would stay null.
		if (config == null) {
			throw new DatabaseException("Configuration capsule was null");
		}
		setCapsule(config);
	}

	/**
	 * This method initializes the database pool. It must have a valid JDBC driver
	 * name, URL, minimum number of connections and acceptable number of connections.
	 * If the initialization parameters are good the minimum number of connections
	 * requested will be created and the pool is ready for use. If the pool is not
	 * initialized before use it will throw an exception.
	 *
	 * @exception DatabaseException Thrown if any initialization problems
	 * occur.
	 */

	public void initialize() throws DatabaseException
	{
		if (getDriver() == null)
		{
			throw new DatabaseException("JDBC Driver was not specified");
		}

		if (getURL() == null)
		{
			throw new DatabaseException("JDBC URL was not specified");
		}

		// Checked before the array is allocated. Equal minimum and maximum are accepted.
		if (getMinimumConnections() > getMaximumConnections())
		{
			throw new DatabaseException("Minimum connections \"" + getMinimumConnections() + "\" is greater than maximum allowed connections\"" + getMaximumConnections() + "\"");
		}
		else
		{
			// The array length is fixed here. Every later loop indexes it up to
			// getMaximumConnections(), so the maximum must not change after initialize.
			connection = new DatabaseConnection[getMaximumConnections()];
		}

		for (int i = 0; i < getMinimumConnections(); i++)
		{
			// If a connect throws, initialized stays false and getConnection keeps refusing.
			// Connections created before the failure remain in the array.
			connection[i] = createConnection();
		}

		// The first checkPool from run happens one interval after this point, not immediately.
		next_check = System.currentTimeMillis() + getCheckInterval();

		initialized = true;
	}

	/**
	 * Returns whether or not the database pool is initialized and valid
	 *
	 * @return <code>boolean</code> value which is <code>true</code> if the
	 * database pool is initialized and valid, <code>false</code> if not.
	 */

	public boolean isInitialized()
	{
		return (initialized);
	}

	/**
	 * Builds, connects and releases one connection without placing it in the array; callers store
	 * it in a slot themselves. Connect failures propagate as DatabaseException.
	 */
	public DatabaseConnection createConnection() throws DatabaseException
	{
		if (com.minozo.util.log.Log.isLogging("DEBUG"))
		{
			com.minozo.util.log.Log.debug("Creating database connection to " + getURL());
		}

		DatabaseConnection conn = new DatabaseConnection();
		conn.setIdentifier(next_identifier++);
		conn.setDriver(getDriver());
		conn.setURL(getURL());
		conn.setConnectStyle(getConnectStyle());
		conn.setPool(this);
		// The name is the pool name. The description is the URL, whereas the reconnect in
		// checkPool uses the pool description.
		conn.setName(getPoolName());
		conn.setDescription(getURL());
		conn.connect(getLogin(), getCredential());
		if (com.minozo.util.log.Log.isLogging("DEBUG"))
		{
			com.minozo.util.log.Log.debug("Successfully created database connection " + conn.getIdentifier() + " to " + getURL());
		}

		//
		// Pause between successive logins
		//

		try
		{
			// An interrupt ends the pause early, and the catch clears the thread's interrupt
			// status.
			Thread.sleep(login_interval);
		}
		catch (InterruptedException ie)
		{
		}

		// Released before return, so the new entry enters the array in the same state as one
		// handed back by a caller.
		conn.release();

		return (conn);
	}

	/**
	 * <p>This method retrieves a database connection from the pool. If an idle, acceptable
	 * connection is found the available flag will be cleared and the connection returned to
	 * the caller. If no idle, acceptable connection can be found to the request an attempt will
	 * be made to grow the poo by one. If the pool already has the maximum number of allowed
	 * connections or an error occurs connecting to the database a {@link DatabaseException} will
	 * be thrown.</p>
	 *
	 * <p>The general usage pattern is:<pre>
	 *   IDatabaseConnection conn = null;
	 *
	 *   try
	 *   {
	 *      conn = pool.getConnection();
	 *      conn.execute("Some SQL");
	 *      // do something with the data
	 *   }
	 *   catch (DatabaseException de)
	 *   {
	 *      // notify the user about the problem
	 *   }
	 *   finally
	 *   {
	 *      if (conn != null)
	 *      {
	 *         conn.release();
	 *      }
	 *   }
	 * </pre></p>
	 *
	 * @return An available connection
	 * @exception DatabaseException Thrown if any problems occur getting the
	 * connection.
	 */

	public synchronized IDatabaseConnection getConnection() throws DatabaseException
	{
		// Runs under the pool monitor in this order: reuse a free entry, grow by up to
		// pool_increment, then reclaim through checkPool, then fail. Growth connects and sleeps
		// while holding the lock, which blocks every other caller.
		DatabaseConnection c = null;
		if (!initialized)
		{
			throw new DatabaseException("Connection pool \"" + getPoolName() + "\" is not initialized");
		}

		if (shutdown)
		{
			throw new DatabaseException("Connection pool \"" + getPoolName() + "\" is shutdown");
		}

		//
		// Search for a free connection in the pool. If one is
		// found return it with the available flag turned off
		//

		c = findExistingConnection();
		if (c != null)
		{
			return (c);
		}

		//
		// Couldn't find a free connection. Lets see if we can grow
		// the pool
		//

		int incrementcount = 0;

		// Fills empty slots in index order. With fewer empty slots than pool_increment it adds
		// only what fits, and with none it falls through to checkPool.
		for (int i = 0; i < getMaximumConnections(); i++)
		{
			if (connection[i] == null)
			{
				connection[i] = createConnection();
				incrementcount++;
				if (incrementcount == pool_increment)
				{
					break;
				}
			}
		}

		c = findExistingConnection();
		if (c != null)
		{
			return (c);
		}

		//
		// Ok, now we break down and check the pool for idle and
		// closed connections
		//

		checkPool();

		c = findExistingConnection();
		if (c != null)
		{
			return (c);
		}

		//
		// If we get to here, the pool is at a maxiumum and
		// we will just have to tell them "no dice."
		//

		throw new DatabaseException("No connections available in pool '" + getPoolName() + "'");
	}

	/**
	 * This utility routine checks each connection in a pool. Non-dedicated
	 * connections idle for longer than the maximum inactivity are marked
	 * available again. Connections whose underlying JDBC connection was
	 * closed are re-established. If there are stale connections beyond the
	 * minimum pool size, one of them is released and dropped from the pool.
	 *
	 * @exception DatabaseException Thrown if the connection to the database
	 * cannot be re-established.
	 */

	public synchronized void checkPool() throws DatabaseException
	{
		// Reconnects closed entries and releases idle ones. It may drop at most one stale entry
		// per call, and only when more than the minimum are open.
		com.minozo.util.log.Log.debug("Cleaning " + getPoolName());

		// Rescheduled before any work, so a reconnect failure below still pushes the next run-loop
		// check one interval out.
		next_check = System.currentTimeMillis() + getCheckInterval();

		//
		// Loop through our pool looking for activity
		//

		int openConnections = 0;
		int staleConnections = 0;
		for (int i = 0; i < getMaximumConnections(); i++)
		{
			if (connection[i] != null)
			{
				openConnections++;

				// Dedicated connections are only logged here, never made available.
				if (System.currentTimeMillis() - connection[i].getLastActivity() > maximum_inactivity && !connection[i].isExecuting())
				{
					//
					// The connection has been idle longer than the maximum
					// inactivity - mark it available again unless it is dedicated
					//

					// NOTE : Should we still force activity here, if it's dedicated?

					if (!connection[i].isDedicated())
					{
						connection[i].setAvailable(true);
					}
					else {
						com.minozo.util.log.Log.warn("Clean() reports 'dedicated' Connection " + connection[i].getIdentifier() +
													" was idle more than " + maximum_inactivity + " milliseconds. " +
												    "Last SQL executed was \"" + connection[i].getSQL() + "\"");
					}
				}

				try
				{

					//
					// Has the underlying database connection been closed
					// due to network trouble, etc ? If so we re-establishing
					// it for the next person who checks it out.
					//

					if (connection[i].isClosed())
					{
						com.minozo.util.log.Log.warn("Clean() reports connection " + connection[i].getIdentifier() + " was closed - reconnecting");
						connection[i].disconnect();
						connection[i].setDriver(getDriver());
						connection[i].setURL(getURL());
						connection[i].setConnectStyle(getConnectStyle());
						connection[i].setPool(this);
						connection[i].setName(getPoolName());
						connection[i].setDescription(getPoolDescription());
						// A failed connect throws straight out of checkPool, so later slots are
						// not examined on this pass. The identifier is kept across the reconnect.
						connection[i].connect(getLogin(), getCredential());

						//
						// Pause between successive logins
						//

						try
						{
							Thread.sleep(login_interval);
						}
						catch (InterruptedException ie)
						{
						}
					}
					else if (System.currentTimeMillis() - connection[i].getLastActivity() > staleInterval && !connection[i].isExecuting())
					{
						staleConnections++;
					}

				}
				catch (SQLException e)
				{
					throw new DatabaseException("Could not reconnect closed connection", e);
				}
			}
		}

		//
		// If there are stale connections beyond the minimum, release one of them
		//

		if (staleConnections > 0 && (openConnections - getMinimumConnections()) > 0)
		{
			for (int i = 0; i < getMaximumConnections(); i++)
			{
				try
				{
					if (connection[i] != null && !connection[i].isClosed() && System.currentTimeMillis() - connection[i].getLastActivity() > staleInterval && !connection[i].isExecuting())
					{
						// The entry is detached and its slot nulled, the same order
						// findExistingConnection and shutdown use. The free slot lets
						// getConnection grow into it later.
						connection[i].setPool(null);
						connection[i].release();
						connection[i] = null;
						return;
					}
				}
				catch (SQLException e)
				{
					throw new DatabaseException("Could not release stale connection", e);
				}
			}
		}
	}

	/**
	 * Destroys the DatabasePool instance by closing all the active connections,
	 * setting the shutdown flag and notifying anyone else within that instance
	 * that the instance is going away.
	 */

	public void finalize() throws Throwable
	{
		super.finalize();
		// Runs only when the pool is garbage-collected, so callers should not rely on it for
		// shutdown.
		shutdown("Pool finalized");
	}

	/**
	 * Searches for a pre-existing, non-dedicated and available connection in the
	 * pool and returns it if it is found.
	 *
	 * @return A valid connection instance (an available, non-dedicated pool entry) or
	 * null if no entry can be found to match the request.
	 */

	private synchronized DatabaseConnection findExistingConnection()
	{
		for (int i = 0; i < getMaximumConnections(); i++)
		{
			// Dedicated entries are never handed out by this search.
			if (connection[i] != null && connection[i].isAvailable() && !connection[i].isDedicated())
			{
				//
				// Let's check the test query, if defined
				//

				if (getTestQuery() != null)
				{
					try
					{
						// Marked busy while the test query runs. The finally restores availability
						// if the slot is still filled, and the code below marks it busy again
						// before returning it.
						connection[i].setAvailable(false);
						connection[i].execute(getTestQuery());
					}
					catch (DatabaseException de)
					{
						//
						// We drop the connection from the pool and continue
						// to the next connection.
						//

						com.minozo.util.log.Log.debug("findExistingConnection: Connection " + connection[i].getIdentifier() + " failed test query (" + de.getMessage() + ") - removing connection from pool\r\n" + de.getMessage());
						// A failed test drops the entry and nulls its slot. The isClosed call
						// below then fails on the null slot, and the catch moves on to the next
						// slot.
						connection[i].setPool(null);
						try
						{

							connection[i].release();
						}
						catch (Exception e)
						{
							com.minozo.util.log.Log.debug("findExistingConnection: Unable to close connection that failed test query");
							e.printStackTrace(System.err);
						}
						finally
						{
							connection[i] = null;
						}
					}
					finally
					{
						if (connection[i] != null)
						{
							connection[i].setAvailable(true);
						}
					}
				}

				try
				{

					//
					// Make sure the underlying connection is still open
					//

					if (connection[i].isClosed())
					{
						// A closed entry stays in the array, available, and is skipped. checkPool
						// later finds it closed and reconnects it.
						connection[i].setAvailable(true);
						connection[i].disconnect();
						continue;
					}

					connection[i].setAvailable(false);
					connection[i].touch();
					return (connection[i]);
				}
				catch (Exception e)
				{

					//
					// Yes, this catch block does nothing. We move to
					// the next connection in the pool.
					//
				}
			}
		}

		return (null);
	}

	/**
	 * This routine is the maintenance loop of the pool. When started, it
	 * completes initialization of the database pool if needed, then
	 * periodically checks the pool until the pool is shutdown.
	 */

	public synchronized void run()
	{
		// An initialize failure goes to shutdown, which sets the shutdown flag and so ends the
		// loop below.
		if (!initialized)
		{
			try
			{
				initialize();
			}
			catch (DatabaseException de)
			{
				shutdown("Could not initialize when started - " + de.getMessage());
			}
		}

		com.minozo.util.log.Log.debug("DatabasePool '" + getPoolName() + "' is running");
		while (!shutdown)
		{

			if (next_check < System.currentTimeMillis())
			{
				try
				{
					// Errors are logged and the loop continues, so one failed check does not end
					// maintenance.
					checkPool();
				}
				catch (DatabaseException de)
				{
					com.minozo.util.log.Log.error("Cleaning connections on \"" + getPoolName() + "\" - DatabaseException: " + de.getMessage());
				}
			}

			//
			// Take a break
			//

			try
			{
				// wait gives up the monitor that run holds, so getConnection and the other
				// synchronized methods can proceed only during this pause. An interval of 0 makes
				// wait(0) block until shutdown's notifyAll.
				wait(getCheckInterval());
			}
			catch (InterruptedException e)
			{
			}
		}

		com.minozo.util.log.Log.debug("DatabasePool '" + getPoolName() + "' is shutdown");
	}

	/**
	 * Drops all the connections and stops the maintenance thre that is cleaning
	 * up abandoned connections. After shutting down the pool, you must recreate
	 * the pool instance to use it.
	 */

	public synchronized void shutdown(String reason)
	{
		// With no array, as before initialize, there is nothing to disconnect.
		if (connection != null)
		{
			for (int i = 0; i < getMaximumConnections(); i++)
			{
				if (connection[i] != null)
				{
					connection[i].setPool(null);
					// A failure on one connection is only printed, so the remaining connections
					// are still disconnected. Slots are left filled.
					try
					{
						connection[i].disconnect();
					}
					catch (Exception e)
					{
						System.err.println("Exception closing the connection to '" + getURL() + "': " + e.getClass() + " - " + e.getMessage());
					}
				}
			}
		}

		// Only the first call records its reason and wakes the run loop, with or without an
		// array. Later calls still disconnect every entry again.
		if (!shutdown)
		{
			shutdown = true;
			shutdown_reason = reason;
			notifyAll();
			com.minozo.util.log.Log.debug("Pool \"" + getPoolName() + "\" is shutting down - " + shutdown_reason);
		}
	}

	/**
	 * Drops all the connections and stops the maintenance thre that is cleaning
	 * up abandoned connections. After shutting down the pool, you must recreate
	 * the pool instance to use it.
	 */

	public void shutdown()
	{
		shutdown("No reason given for shutdown");
	}

	/**
	 * This method sets the name of the JDBC driver used by the connection
	 * pool. It must be used before the pool is initialized.
	 *
	 * @param driver The name of the JDBC driver
	 * @exception DatabaseException Thrown if the driver name is null.
	 */

	public synchronized void setDriver(String driver) throws DatabaseException
	{
		if (driver == null)
		{
			throw new DatabaseException("Database driver name cannot be null");
		}

		try
		{
			// Capsule rejections surface as the unchecked IllegalArgumentException, not
			// DatabaseException.
			capsule.setAttribute(JDBC_DRIVER_TAG, driver, true);
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the name of the JDBC driver used by the connection pool.
	 *
	 * @return The name of the JDBC driver
	 */

	public String getDriver()
	{
		return (capsule.getString(JDBC_DRIVER_TAG));
	}

	/**
	 * This method sets the URL of the JDBC URL used to connect to a database.
	 *
	 * @param url The JDBC URL
	 * @exception DatabaseException Thrown if the URL is null.
	 */

	public synchronized void setURL(String url) throws DatabaseException
	{
		if (url == null)
		{
			throw new DatabaseException("Database URL cannot be null");
		}

		try
		{
			capsule.setAttribute(JDBC_URL_TAG, url, true);
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the URL used to connect to a database
	 *
	 * @return The JDBC URL used by the connection pool
	 */

	public String getURL()
	{
		return (capsule.getString(JDBC_URL_TAG));
	}

	/**
	 * This method sets the account (user) name used to open a database connection.
	 * The login should exist for a database to which we are connecting.
	 *
	 * @param login The database user ID
	 * @exception DatabaseException Thrown if the login is null
	 */

	public synchronized void setLogin(String login) throws DatabaseException
	{
		if (login == null)
		{
			throw new DatabaseException("Database login cannot be null");
		}

		try
		{
			capsule.setAttribute(ACCOUNT_TAG, login, true);
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the login name used to create the pool of connections.
	 *
	 * @return The database login account (user ID)
	 */

	public String getLogin()
	{
		return (capsule.getString(ACCOUNT_TAG));
	}

	/**
	 * This method sets the password (credential) used to open a database connection.
	 * The account and credential pair should exist for a database to which we are connecting.
	 *
	 * @param password The database password text
	 * @exception DatabaseException Thrown if the password is null
	 */

	public synchronized void setCredential(String password) throws DatabaseException
	{
		if (password == null)
		{
			throw new DatabaseException("Database password cannot be null");
		}

		try
		{
			capsule.setAttribute(CREDENTIAL_TAG, password, true);
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the password used to connect to the database defined by the
	 * pool of database connections.
	 *
	 * @return The password used to connect to the database
	 */

	public String getCredential()
	{
		return (capsule.getString(CREDENTIAL_TAG));
	}

	/**
	 * This method sets the SQL text used to verify that a pool connection is
	 * still alive and connected to the database. It is best to use a query
	 * that is simple and easy to execute. The execution of the test query is
	 * done in a single attempt. An empty query clears the test query.
	 *
	 * @param query The SQL text used to verify a pool connection is alive
	 */

	public synchronized void setTestQuery(String query)
	{
		try
		{
			// query must be non-null. An empty string removes the attribute, so
			// findExistingConnection skips the test.
			if (query.equals(""))
			{
				capsule.setAttribute(TEST_QUERY_TAG, null);
			}
			else
			{
				capsule.setAttribute(TEST_QUERY_TAG, query, true);
			}
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the text of the SQL query used to verify a pool distance is
	 * alive
	 *
	 * @return The text of the test query
	 */

	public String getTestQuery()
	{
		return (capsule.getString(TEST_QUERY_TAG));
	}

	/**
	 * This method sets the type of cursor and update features supported.
	 * Valid values are 1 to 3.
	 *
	 * @param style The numeric code of the cursor type
	 * @exception DatabaseException Thrown if the type of cursor is invalid
	 */

	public synchronized void setConnectStyle(int style) throws DatabaseException
	{
		// Accepts 1, 2 or 3 only, and anything else throws.
		if (style > 0 && style < 4)
		{
			try
			{
				capsule.setAttribute(STYLE_TAG, new Integer(style), true);
			}
			catch (AttributeException ae)
			{
				throw new DatabaseException(ae.getMessage());
			}
		}
		else
		{
			throw new DatabaseException("Connection style of " + style + " is not supported - must be in the range of 1 to 3");
		}
	}

	/**
	 * Returns the type of cursor that is used to execute SQL queries.
	 * Falls back to style 1 if none or an invalid one is set.
	 *
	 * @see #setConnectStyle
	 * @return The numeric type of cursor
	 */

	public int getConnectStyle()
	{
		int returnStyle;
		if (capsule.contains(STYLE_TAG))
		{
			try
			{
				// Stored as an Integer but read back through getString and parsed. A missing or
				// unparsable value writes style 1 into the capsule, so this getter can modify the
				// configuration.
				returnStyle = Integer.parseInt(capsule.getString(STYLE_TAG));
			}
			catch (NumberFormatException nfe)
			{
				try
				{
					setConnectStyle(1);
					returnStyle = 1;
				}
				catch (Exception e)
				{
					returnStyle = 1;
				}

			}
		}
		else
		{
			try
			{
				setConnectStyle(1);
			}
			catch (
				Exception
				e)
			{
			}
			returnStyle = 1;
		}
		return returnStyle;
	}

	/**
	 * Sets the symbolic name of the connection. If no name is given it
	 * defaults to "Anonymous".
	 *
	 * @param name The name of the database connection pool
	 */

	public synchronized void setPoolName(String name)
	{
		if (name == null)
		{
			// The name is stored on the capsule itself rather than as an attribute, and toCapsule
			// copies it.
			capsule.setName("Anonymous");
		}
		else
		{
			capsule.setName(name);
		}
	}

	/**
	 * Returns the symbolic name assigned to the pool of connections.
	 *
	 * @return The name of the database pool
	 */

	public String getPoolName()
	{
		return (capsule.getName());
	}

	/**
	 * Sets description of the pool. The class allows the description to be set
	 * to null, and if null is assigned, the value "No description set" will be used.
	 * This allows the description value to always be a valid value.
	 *
	 * @param text The text description of the pool
	 */

	public synchronized void setPoolDescription(String text)
	{
		try
		{
			if (text == null)
			{
				capsule.setAttribute(DESCRIPTION_TAG, "No description set", true);
			}
			else
			{
				capsule.setAttribute(DESCRIPTION_TAG, text, true);
			}
		}
		catch (AttributeException ae)
		{
			throw new IllegalArgumentException(ae.getMessage());
		}
	}

	/**
	 * Returns the description assigned to the pool.
	 *
	 * @return The description of the pool
	 */

	public String getPoolDescription()
	{
		return (capsule.getString(DESCRIPTION_TAG));
	}

	/**
	 * Sets the minimum number of connections that must be defined in the
	 * pool.
	 *
	 * @param min The minimum number of connections that can be defined
	 */

	public synchronized void setMinimumConnections(int min)
	{

		// Clamped to the range 1 to 20, so 0 becomes 2 and 50 becomes 20. Capsule errors are
		// ignored.
		if (min < 1)
		{
			try
			{
				setMinimumConnections(DEFAULT_MIN_CONN);
			}
			catch (Exception e)
			{
			}
		}
		else if (min > 20)
		{
			try
			{
				setMinimumConnections(20);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				capsule.setAttribute(MIN_CONN_TAG, new Integer(min), true);
			}
			catch (AttributeException ae)
			{
			}
		}
	}

	/**
	 * Returns the minimum number of connections that will be
	 * created in the pool of connections
	 *
	 * @return The minimum number of connections
	 */

	public synchronized int getMinimumConnections()
	{
		try
		{
			return (capsule.getInt(MIN_CONN_TAG));
		}
		catch (DataCapsuleException dce)
		{
			// A missing or unreadable value is replaced by the default, so this getter also writes
			// to the capsule.
			setMinimumConnections(DEFAULT_MIN_CONN);
			return (DEFAULT_MIN_CONN);
		}
	}

	/**
	 * Sets the maximum number of connections that can be defined in the
	 * database pool.
	 *
	 * @param max The maximum number of connections allowed in the pool
	 */

	public synchronized void setMaximumConnections(int max)
	{
		// Forced to at least minimum + 1, so a maximum of 2 with a minimum of 2 is stored as 3.
		// There is no upper cap, and capsule errors are ignored.
		if (max <= getMinimumConnections())
		{
			max = getMinimumConnections() + 1;
		}

		try
		{
			capsule.setAttribute(MAX_CONN_TAG, new Integer(max), true);
		}
		catch (AttributeException ae)
		{
		}
	}

	/**
	 * Returns the maximum number of connections that can be exist
	 * in the pool at the same time.
	 *
	 * @return The maximum number of connections permitted in the pool.
	 */

	public synchronized int getMaximumConnections()
	{
		try
		{
			return (capsule.getInt(MAX_CONN_TAG));
		}
		catch (DataCapsuleException dce)
		{
			// The value stored is returned, which the setter raises above the minimum when needed.
			setMaximumConnections(DEFAULT_MAX_CONN);
			return (getMaximumConnections());
		}
	}

	/**
	 * Configures the database pool using the attributes found in the
	 * DataCapsule instance.
	 *
	 * @parm config DataCapsule with attributes that configure the database
	 * pool
	 */

	public void setCapsule(DataCapsule config)
	{
		if (config == null)
		{
			return;
		}

		// The old capsule is replaced before copying. A failure on any attribute stops the copy
		// silently, leaving a partly filled capsule, and attributes not listed here are not
		// copied.
		capsule = new DataCapsule();
		try
		{
			capsule.setType(CAPSULE_NODENAME);
			capsule.setName(config.getName());
			capsule.setClassName(config.getClassName());

			//
			// Now we pick up each possible attribute managed by this
			// class and add it to our internal capsule.
			//

			capsule.setAttribute(ACCOUNT_TAG, config.getAttributeValue(ACCOUNT_TAG), true);
			capsule.setAttribute(CREDENTIAL_TAG, config.getAttributeValue(CREDENTIAL_TAG), true);
			capsule.setAttribute(DESCRIPTION_TAG, config.getAttributeValue(DESCRIPTION_TAG), true);

			capsule.setAttribute(IDLE_TIMEOUT_TAG, config.getAttributeValue(IDLE_TIMEOUT_TAG), true);
			capsule.setAttribute(INCREMENT_TAG, config.getAttributeValue(INCREMENT_TAG), true);
			capsule.setAttribute(JDBC_DRIVER_TAG, config.getAttributeValue(JDBC_DRIVER_TAG), true);
			capsule.setAttribute(LOGIN_DELAY_TAG, config.getAttributeValue(LOGIN_DELAY_TAG), true);
			capsule.setAttribute(MAX_CONN_TAG, config.getAttributeValue(MAX_CONN_TAG), true);
			capsule.setAttribute(MIN_CONN_TAG, config.getAttributeValue(MIN_CONN_TAG), true);
			capsule.setAttribute(REFRESH_TAG, config.getAttributeValue(REFRESH_TAG), true);
			capsule.setAttribute(SHRINK_TAG, config.getAttributeValue(SHRINK_TAG), true);
			capsule.setAttribute(STYLE_TAG, config.getAttributeValue(STYLE_TAG), true);
			capsule.setAttribute(TEST_QUERY_TAG, config.getAttributeValue(TEST_QUERY_TAG), true);

			capsule.setAttribute(CHECK_INTERVAL_TAG, config.getAttributeValue(CHECK_INTERVAL_TAG), true);

			//
			// Accept the "JdbcUri" spelling in preference to "JdbcUrl"
			//

			if (config.contains(JDBC_URI_TAG))
			{
				capsule.setAttribute(JDBC_URL_TAG, config.getAttributeValue(JDBC_URI_TAG), true);
			}
			else
			{
				capsule.setAttribute(JDBC_URL_TAG, config.getAttributeValue(JDBC_URL_TAG), true);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the DataCapsule used to initialize the database pool
	 *
	 * @return The DataCapsule instance used to configure the pool
	 */

	public DataCapsule getCapsule()
	{
		// Returns the live capsule, so changes made through it change the pool's settings.
		return capsule;
	}

	/**
	 * Returns the configuration used to build this database pool
	 *
	 * @return The DataCapsule instance used to create the database pool
	 */

	public DataCapsule toCapsule()
	{
		DataCapsule retval = new DataCapsule();
		retval.setType(CAPSULE_NODENAME);
		retval.setName(capsule.getName());
		retval.setClassName(capsule.getClassName());
		try
		{
			// Sync failures are ignored and an empty copy with only type, name and class name is
			// returned.
			retval.sync(capsule);
		}
		catch (Exception e)
		{
		}

		return retval;
	}

	/**
	 * Sets the interval, in milliseconds, when infrequently used
	 * connections will be check to see if they still exist. If the connection
	 * still exists within the pool, it will simply be marked unused. If the
	 * connection has been closed, an attempt will be made to reconnect it.
	 *
	 * @param millis The number of millisecs between checks. If set to
	 * less than zero, the check interval will be set to zero.
	 */

	public synchronized void setCheckInterval(long millis)
	{
		if (millis < 0)
		{
			try
			{
				// Negative intervals are stored as 0, which makes the run loop wait until
				// notified.
				capsule.setAttribute(CHECK_INTERVAL_TAG, new Long(0), true);
			}
			catch (AttributeException ae)
			{
			}
		}
		else
		{
			try
			{
				capsule.setAttribute(CHECK_INTERVAL_TAG, new Long(millis), true);
			}
			catch (AttributeException ae)
			{
			}
		}
	}

	/**
	 * Returns the interval, in milliseconds, when the pool is checked for
	 * infrequent or unused connections that have been closed unexpectedly.
	 *
	 * @return The check interval, in milliseconds
	 */

	public synchronized long getCheckInterval()
	{
		try
		{
			return (capsule.getLong(CHECK_INTERVAL_TAG));
		}
		catch (DataCapsuleException e)
		{
			// A missing or unreadable value writes 60000 back into the capsule.
			setCheckInterval(this.DEFAULT_CHECK_INTERVAL);
			return (this.DEFAULT_CHECK_INTERVAL);
		}
	}
}
