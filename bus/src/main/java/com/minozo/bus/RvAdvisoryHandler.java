/*
 * Receives Rendezvous advisory messages as a listener callback, logs each one at a level picked
 * from its send subject, and can optionally re-send it on a fixed topic. The topic is checked
 * once, in the two-argument constructor, which sets the republish flag; onMsg only reads that
 * flag.
 */
package com.minozo.bus;

import com.minozo.util.log.Log;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import java.net.URI;

public class RvAdvisoryHandler implements TibrvMsgCallback
{
	public static final String RVD_DISCONNECTED		= "_RV.WARN.SYSTEM.RVD.DISCONNECTED";
	public static final String RVD_CONNECTED		= "_RV.INFO.SYSTEM.RVD.CONNECTED";

	public static final String APPID				= null;
	public static final String SYSID				= null;
	public static final String CMPID				= "BC";
	public static final String CATEGORY				= "INFRASTRUCTURE";

	private URI rvdUri								= null;
	private String advisoryTopic					= null;

	private boolean rePublish						= false;

	private StringBuffer message 					= new StringBuffer(1024);
	
	RvAdvisoryHandler(URI uri)
	{
		rvdUri = uri;
		rePublish=false;
	}

	/**
	 * A null or empty topic leaves republishing off without any log entry. A topic containing "*"
	 * or ">" is only warned about, so for example "ADV.>" also leaves republishing off.
	 */
	RvAdvisoryHandler(URI uri, String topic)
	{
		rvdUri = uri;

		if (topic != null && !topic.isEmpty())
		{
			if (topic.indexOf("*") != -1 || topic.indexOf(">") != -1)
			{
				Log.warn("Cannot republish advisories onto a wild-carded topic");
			}
			else
			{
				advisoryTopic = topic;
				rePublish = true;
				Log.debug("RvAdvisoryHandeler() - RV Advisories will be republished on topic " + advisoryTopic);
			}
		}
	}

	/**
	 * The three substring checks are independent, so a subject containing both "INFO" and "WARN"
	 * is logged twice.
	 */
	public void onMsg(TibrvListener listener, TibrvMsg msg)
	{
		if (msg.getSendSubject().indexOf("INFO") != -1)
		{
			Log.info("Received INFO advisory message " + msg.toString() + " on topic name " + msg.getSendSubject());
		}
		if (msg.getSendSubject().indexOf("WARN") != -1)
		{
			Log.warn("Received WARN advisory message " + msg.toString() + " on topic name " + msg.getSendSubject());
		}
		if (msg.getSendSubject().indexOf("ERROR") != -1)
		{
			Log.error("Received ERROR advisory message " + msg.toString() + " on topic name " + msg.getSendSubject());
		}

		if (rePublish)
		{
			Log.debug("Attempting to republish advisories on topic " + advisoryTopic + "on transport" + listener.getTransport().toString());
			listener.getTransport();
			// The received message itself is re-addressed rather than a new one being built, so
			// its send subject is overwritten by the set on the next line.
			TibrvMsg advMsg = msg;
			try
			{
				advMsg.setSendSubject(advisoryTopic);
				// The message is sent on the same transport the advisory arrived on.
				listener.getTransport().send(advMsg);
				Log.debug("Advisory successfully republished");
			}
			catch (Exception e)
			{
				// Send failures are logged and swallowed, so one failed republish does not stop
				// later advisories from being handled.
				Log.warn("Exception thrown publishing advisory message: "
						+ e.getClass().getName() + " - " + e.getMessage());
				if (msg != null)
					Log.warn("RV message being sent was:" + msg);
			}
		}

	}
}
