/*
 * Checked exception for bus failures such as a disabled bus, an empty topic or a missing handler;
 * every constructor defers to ChainedException.
 */
package com.minozo.bus;

import com.minozo.util.ChainedException;

public final class BusException extends ChainedException
{
	public BusException()
	{}
	
	public BusException(String message)
	{
		super(message);
	}
	
	public BusException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	public BusException(Throwable throwable)
	{
		super(throwable);
	}
	
}
