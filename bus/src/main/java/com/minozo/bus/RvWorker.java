/*
 * Wraps an IBusWorker and holds its topic subscriptions as SegmentFilter patterns, guarded by
 * locking on this instance. dispatch delivers a clone of a message only when wants finds a
 * matching filter, and it first bumps Argos counters when subject tracking is on. unsubscribe
 * removes a filter and its listener, then records the topic once in subHistory. That lets
 * getHistory report topics that were dropped.
 */
package com.minozo.bus;

import com.minozo.argos.Argos;
import com.minozo.util.ArrayUtil;
import com.minozo.util.GUID;
import com.minozo.util.SegmentFilter;
import com.minozo.util.log.Log;
import com.tibco.tibrv.TibrvListener;

import java.util.HashMap;

public class RvWorker
{
	IBusWorker _wkr = null;

	SegmentFilter[] subscription = new SegmentFilter[0];
	/**
	 * Topics that were unsubscribed at least once, with each topic stored no more than once.
	 */
	String[] subHistory = new String[0];

	final String id = (new GUID()).toString();

	private String sentCounterTag = null;
	private String receivedCounterTag = null;

	private HashMap listeners = new HashMap();

	public RvWorker(IBusWorker worker)
	{
		_wkr = worker;
		// For example, account "ops" gives the prefix "Bus.ops.R.", to which dispatch appends the
		// topic.
		receivedCounterTag = "Bus." + worker.getAccount() + ".R.";
	}

	public void subscribe(String topic)
	{
		synchronized (this)
		{
			// Null or blank topics are ignored. A duplicate is detected by comparing the topic
			// with each filter's toString, and in that case nothing changes.
			if (topic != null && topic.trim().length() > 0)
			{
				for (int x = 0; x < subscription.length; x++)
				{
					if (topic.equals(subscription[x].toString()))
						return;
				}
				if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
					Log.append("TIBCO", "RvWorker adding subscription");
				subscription = (SegmentFilter[]) ArrayUtil.addElement(subscription, new SegmentFilter(
								topic));
				if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
					Log.append("TIBCO", "RvWorker has " + subscription.length + " subscriptions");
				
			}
		}
	}

	public synchronized void subscribe(String topic,TibrvListener listener)
	{
		subscribe(topic);
		// Only the first listener registered for a topic is kept. The nested subscribe call
		// re-enters the same monitor.
		if (!listeners.containsKey(topic))
			listeners.put(topic, listener);
	}
	
	public void unsubscribe(String topic)
	{
		if (topic != null && topic.trim().length() > 0)
		{
			synchronized (this)
			{
				// Only the first matching filter is removed. For example, with three filters and a
				// match at index 1, elements 0 and 2 are copied into a two-element array, keeping
				// their order.
				for (int x = 0; x < subscription.length; x++)
				{
					if (topic.equals(subscription[x].toString()))
					{
						removeListener(topic);
						if (subscription.length == 1)
							subscription = new SegmentFilter[0];
						else
						{
							int length = subscription.length;
							SegmentFilter[] newarray = new SegmentFilter[length-1];
							System.arraycopy(subscription,0,newarray,0,x);
							System.arraycopy(subscription,x+1,newarray,x,length-x-1);
							subscription = newarray;
						}
						for (int y =0; y < subHistory.length; y++)
						{
							if (topic.equals(subHistory[y]))
								return;
						}
						subHistory = (String[]) ArrayUtil.addElement(subHistory, topic);
						return;
					}
				}
			}
		}
	}

	private void removeListener(String topic)
	{
		if(listeners.containsKey(topic))
			listeners.remove(topic);
	}
		
	public synchronized boolean containsListener(TibrvListener listener)
	{
		return listeners.containsValue(listener);
	}
	
	public boolean wants(String topic)
	{
		synchronized (this)
		{
			// A topic is wanted if any filter matches it as a pattern, not just by equal text.
			for (int x = 0; x < subscription.length; x++)
			{
				if (subscription[x].matches(topic))
					return true;
			}
		}
		return false;
	}

	public void dispatch(BusMessage message)
	{
		if (wants(message.topic))
		{
			try
			{
				if (TibrvBusHandler.isTrackingSubjects())
				{
					// All inbox replies share one "INBOX" counter. Every other topic gets its own
					// counter, and counters are scrubbed once their count passes
					// COUNTER_CHECK_LIMIT.
					if (message.topic.startsWith("_INBOX"))
						Argos.increment(receivedCounterTag + "INBOX");
					else
					{
						Argos.increment(receivedCounterTag + message.topic);
						if (Argos.getCounterCount() > TibrvBusHandler.COUNTER_CHECK_LIMIT)
							TibrvBusHandler.scrubCounters();
					}
				}

				// Anything thrown by counting or by the worker's receive is swallowed and only
				// counted under "Bus.DspchExcpn", so one failing worker does not break the
				// caller's dispatch loop.
				_wkr.receive((BusMessage) message.clone());
			}
			catch (Throwable t)
			{
				Argos.increment("Bus.DspchExcpn");
			}
		}

	}

	public String[] getSubscriptions()
	{
		String[] retval;
		synchronized (this)
		{
			retval = new String[subscription.length];
			for (int x = 0; x < subscription.length; x++)
			{
				retval[x] = subscription[x].toString();
			}
		}
		return retval;
	}

	public String[] getHistory()
	{
		String[] retval;
		synchronized (this)
		{
			retval = new String[subHistory.length];
			// Returns a copy, so callers cannot alter the stored history.
			System.arraycopy(subHistory, 0, retval, 0, subHistory.length);
		}
		return retval;
	}
	
	@Override
	public String toString()
	{
		// Produces text such as "RvBusWorker@1a2b:ops:subs[3]", showing the hash in hex, the
		// account and the subscription count.
		StringBuffer b = new StringBuffer("RvBusWorker@");
		b.append(Integer.toHexString(this.hashCode()));
		b.append(":");
		b.append(_wkr.getAccount());
		b.append(":subs[");
		b.append(subscription.length);
		b.append("]");
		return b.toString();
	}
}
