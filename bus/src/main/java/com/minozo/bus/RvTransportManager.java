/*
 * Keeps process-wide static registries of Rendezvous subjects, named bus topics, physical
 * transports keyed by server URI, and ledger files, each guarded by locking on its own map. The
 * static initializer opens the Tibrv environment once when the class loads. It tries the native
 * implementation first and falls back to the Java one. Callers obtain transports through
 * retrieveTransport, which maps a subject name to a shared RvSubject. getCoreTransport builds or
 * reuses an RVD transport from an "rvd" URI and caches it in physicalMap.
 */
package com.minozo.bus;

import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

public class RvTransportManager
{
	static final HashMap subjectMap = new HashMap();
	static final HashMap topicMap = new HashMap();
	static final HashMap physicalMap = new HashMap();
	/**
	 * Set only when getRvSubject creates a new subject, and read by getSolitaryTransport.
	 */
	static RvSubject lastSubject = null;

	static final HashMap ledgerMap = new HashMap();

	private RvTransportManager()
	{
		try
		{
			// A failure here is logged, and then open(1) is tried. If both fail, the failure is
			// only logged as fatal and no exception leaves the class initializer.
			Tibrv.open(2);
		}
		catch (TibrvException e)
		{
			Log.warn("Failed to open Tibrv in native implementation:");
			Log.error(e);

			// Fall back to the pure Java implementation
			try
			{
				Tibrv.open(1);
				Log.info("Java (RVA) environment initialized");
			}
			catch (TibrvException e2)
			{
				Log.fatal("Could not initialize Tibco environment: " + e2.getMessage());
			}
		}
	}

	static
	{
		new RvTransportManager();
	}

	/**
	 * Performs a lookup only and never creates a transport; it returns null when nothing is cached
	 * for the URI.
	 */
	static TibrvNetTransport getExistingCoreTransport(URI server)
	{
		TibrvNetTransport retval = null;

		if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
		{
			Log.append("TIBCO", "RvTransportManager looking for an existing connection to "
							+ server + " in Physical Map " + physicalMap);
		}
		synchronized (physicalMap)
		{
			retval = (TibrvNetTransport) physicalMap.get(server);
		}

		return retval;
	}

	/**
	 * The method is synchronized on the class, so concurrent creations are serialized. physicalMap
	 * is still locked separately because getExistingCoreTransport reads it without the class lock.
	 * When reuse is false, a new transport is always attempted, and on success it replaces any
	 * cached entry for the URI.
	 */
	static synchronized TibrvNetTransport getCoreTransport(URI server, boolean reuse)
	{
		TibrvNetTransport retval = null;

		if (reuse)
		{
			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO", "RvTransportManager looking for an existing connection to "
								+ server + " in Physical Map " + physicalMap);
			}
			retval = (TibrvNetTransport) physicalMap.get(server);
		}

		if (retval == null)
		{
			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO", "RvTransportManager creating a new transport for " + server);
			}

			String service = null;
			String network = null;
			String daemon = null;

			if (server != null)
			{
				try
				{
					if (server.getScheme().equalsIgnoreCase("rvd"))
					{
						String authority = server.getAuthority();

						String ntwrk = null;
						String svctxt = null;
						int svc = RvSubject.DEFAULT_SERVICE_PORT;
						int mrk = -1;

						mrk = authority.indexOf(':');
						if (mrk > -1)
						{
							ntwrk = authority.substring(0, mrk);

							svctxt = authority.substring(mrk + 1);
							try
							{
								// If the number does not parse, the error is printed and the
								// default port is kept. A negative number is also replaced by the
								// default.
								svc = Integer.parseInt(svctxt);
								if (svc < 0)
									svc = RvSubject.DEFAULT_SERVICE_PORT;
							}
							catch (Throwable t)
							{
								System.out.println(t.getMessage());
							}
						}
						service = Integer.toString(svc);

						if (server.getPath() != null && server.getPath().length() > 0)
						{
							// Leading slashes are stripped, so the path "/tcp:7501" becomes daemon
							// "tcp:7501". With no path, the daemon is the service string.
							daemon = server.getPath();
							while (daemon.startsWith("/"))
								daemon = daemon.substring(1);
						}
						else
						{
							daemon = service;
						}

						if (UriUtil.getHostAddress(server) != null && UriUtil.getHostAddress(server).isMulticastAddress())
						{
							network = ";" + server.getHost() + ";";
							if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
							{
								Log.append("TIBCO", "Creating a multicast transport with network="
												+ network + ", daemon=" + daemon + ", service=" + service);
							}
							retval = new TibrvRvdTransport(service, network, daemon);
						}
						else
						{
							network = ntwrk;
							if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
							{
								Log.append("TIBCO",
												"Creating a remote transport with network=" + network + ", daemon="
																+ daemon + ", service=" + service);
							}
							retval = new TibrvRvdTransport(service, network, daemon);
						}

						if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
						{
							Log.append("TIBCO", "RVD transport established to " + network + ":"
											+ UriUtil.getPortString(server) + "(" + server.toString() + ")");
						}
					}
					else if (!server.getScheme().equalsIgnoreCase("rva"))
					{
						Log.error("Can not support a URI scheme of '" + server.getScheme() + "'");
					}
				}
				catch (TibrvException e)
				{
					Log.warn("Could not create RVD transport on " + network + ":" + service + " daemon '" + daemon + "'  reason: "
									+ e.getMessage() + " TIBCO error code:" + e.error);
					retval = null;
				}
			}

			// Only successful creations are cached, so a failed attempt is retried on the next
			// call.
			if (retval != null)
			{
				synchronized (physicalMap)
				{
					physicalMap.put(server, retval);
				}
			}
		}
		else
		{
			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO",
								"RvTransportManager re-using existing physical connection of " + retval + " for uri "
												+ server);
			}
		}

		return retval;
	}

	public static TibrvTransport retrieveTransport(String subject, BusPolicy policy, IBusWorker worker,
					boolean reuseInbox) throws BusException
	{
		TibrvTransport retval = null;
		RvSubject rvSubject = null;

		// When reuseInbox is set, every call shares the single "_INBOX" subject and the subject
		// argument is ignored. Transport selection is then delegated to RvSubject.getTransport.
		if (reuseInbox)
			rvSubject = getRvSubject("_INBOX");
		else
			rvSubject = getRvSubject(subject);

		if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
		{
			Log.append("TIBCO", "Retrieved a RvSubject of " + rvSubject + ", getting transport");
		}
		retval = rvSubject.getTransport(policy, worker);

		return retval;
	}

	static void putTopic(BusTopic topic)
	{
		// Topics with blank names are silently ignored. A name that is already registered throws
		// IllegalArgumentException.
		if (topic != null && topic.getName().trim().length() > 0)
		{
			synchronized (topicMap)
			{
				if (topicMap.containsKey(topic.getName()))
					throw new IllegalArgumentException("BusTopic named " + topic.getName()
									+ " already exists in configuration.");
				topicMap.put(topic.getName(), topic);
			}
		}
	}

	static BusTopic getTopic(String name)
	{
		BusTopic retval = null;
		if (name != null)
		{
			synchronized (topicMap)
			{
				retval = (BusTopic) topicMap.get(name);
			}
		}
		return retval;
	}

	static RvSubject getRvSubject(String name)
	{
		RvSubject retval = null;

		synchronized (subjectMap)
		{
			retval = (RvSubject) subjectMap.get(name);
			if (retval == null)
			{
				// Any name beginning with "_INBOX", such as "_INBOX.x", resolves to the one
				// "_INBOX" instance and is never stored under its own name.
				if (name.startsWith("_INBOX"))
				{
					// For INBOX, we always re-use a single instance.
					retval = (RvSubject) subjectMap.get("_INBOX");
					if (retval == null)
					{
						retval = new RvSubject("_INBOX");
						subjectMap.put("_INBOX", retval);
						lastSubject = retval;
					}
				}
				else
				{
					retval = new RvSubject(name);
					subjectMap.put(name, retval);
					lastSubject = retval;
				}
			}
		}
		return retval;
	}

	public TibrvTransport getSolitaryTransport()
	{
		TibrvTransport retval = null;
		// Returns a transport only when exactly one subject exists and that subject holds exactly
		// one transport; otherwise it returns null.
		if (subjectMap.size() == 1 && lastSubject.transportMap.size() == 1)
			retval = lastSubject.lastTransport;
		return retval;
	}

	public static String[] getSubjectNames()
	{
		synchronized (subjectMap)
		{
			// The names are copied under the lock, so the array is a snapshot in HashMap order.
			String[] retval = new String[subjectMap.size()];
			int indx = 0;
			for (Iterator it = subjectMap.keySet().iterator(); it.hasNext();)
				retval[indx++] = (String) it.next();
			return retval;
		}
	}

	public static void addLedgerFile(RvLedgerFile ledger)
	{
		synchronized (ledgerMap)
		{
			// Keyed by canonical path, so registering the same file through a different path
			// replaces the earlier entry.
			ledgerMap.put(ledger.getFullName(), ledger);
		}
	}

	public static RvLedgerFile[] getLedgerFiles()
	{
		RvLedgerFile[] retval;
		synchronized (ledgerMap)
		{
			retval = new RvLedgerFile[ledgerMap.size()];
			int indx = 0;
			for (Iterator it = ledgerMap.keySet().iterator(); it.hasNext(); indx++)
			{
				retval[indx] = (RvLedgerFile) ledgerMap.get(it.next());
			}
		}
		return retval;
	}
}
