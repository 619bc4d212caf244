/*
 * Checked exception for failures writing values into a message's capsule; BusMessage.set rethrows
 * capsule errors as this type with their message.
 */
package com.minozo.bus;

import com.minozo.util.ChainedException;

public final class BusMessageException extends ChainedException
{
	public BusMessageException()
	{}
	
	public BusMessageException(String message)
	{
		super(message);
	}
	
	public BusMessageException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	public BusMessageException(Throwable throwable)
	{
		super(throwable);
	}
}
