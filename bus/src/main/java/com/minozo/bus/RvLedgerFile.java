/*
 * Wraps a File that must not be an existing directory and reports its name, URI, size, timestamp
 * and full path. RvTransportManager keys its ledger registry by getFullName.
 */
package com.minozo.bus;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class RvLedgerFile
{
	private File _file = null;

	public RvLedgerFile(File file)
	{
		super();

		// A path that does not exist yet is accepted, because isDirectory is false for it.
		if (file == null)
		{
			throw new IllegalArgumentException("RvLedgerFile file reference is null");
		}
		else if (file.isDirectory())
		{
			throw new IllegalArgumentException("RvLedgerFile file reference is a directory");
		}

		_file = file;
	}

	public String getName()
	{
		return _file.getName();
	}

	public URI getUri()
	{
		return _file.toURI();
	}

	public String getUriString()
	{
		return _file.toURI().toASCIIString();
	}

	public long getLength()
	{
		return _file.length();
	}

	public long getLastModified()
	{
		return _file.lastModified();
	}

	public String getFullName()
	{
		try
		{
			// If the canonical path cannot be computed, the absolute path is returned instead.
			return _file.getCanonicalPath();
		}
		catch (IOException ignore)
		{
			return _file.getAbsolutePath();
		}
	}

}
