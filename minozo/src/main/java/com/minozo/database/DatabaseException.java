package com.minozo.database;

import com.minozo.util.ChainedException;

/**
 * Used to report various exceptions encountered while working with databases.
 *
 */

public class DatabaseException extends ChainedException
{
	/**
	 * Holds the database's own text, set only by the two-string constructor; while it stays null,
	 * getMessage returns the plain chained message.
	 */
	private String database_message = null;

	public DatabaseException()
	{
	}

	public DatabaseException(String text)
	{
		super(text);
	}

	public DatabaseException(String text, String message)
	{
		super(text);
		this.database_message = message;
	}

	public DatabaseException(String text, Throwable cause)
	{
		super(text, cause);
	}

	public DatabaseException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Returns the original or summary message of the database (e.g., Oracle).
	 *
	 * @return The SQL database message
	 */
	public String getDatabaseMessage()
	{
		return (database_message);
	}

	/**
	 * Returns the DatabaseException message, followed by the SQL database
	 * message if present.
	 */
	public String getMessage()
	{
		if (database_message == null)
		{
			return (super.getMessage());
		}
		else
		{
			// The exception text comes first and the database text is appended after it, so both
			// survive when only getMessage is logged.
			return (super.getMessage() + " - Database mesage: " + database_message);
		}
	}
}
