/*
 * Client-side entry point to the bus. Each connector built through the no-argument or worker
 * constructor registers itself with the static Bus. Before handing a message to the IBusHandler
 * that Bus.getHandler returns for the topic, it fills in a default worker and policy and registers
 * unknown policies. While the shared disabledMessage is set, publish, request, respond and
 * subscribe fail. The connector is also an IBusWorker, so by default it receives and rejects
 * unclaimed messages itself by logging them.
 */
package com.minozo.bus;

import com.minozo.capsule.DataCapsule;
import com.minozo.util.GUID;
import com.minozo.util.StringUtil;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;

import java.net.URI;
import java.util.List;
import java.util.Map;

public final class BusConnector extends ThreadJob implements IBusWorker
{
	public static final String CLASS_TAG = "BusConnector";

	private volatile boolean initialized = false;
	/**
	 * Created once when the class loads, so every connector in the process returns the same value
	 * from getCredential.
	 */
	static final String GUID = (new GUID()).toString();
	/**
	 * Worker filled into messages and handlers that have none; it starts as this connector, so
	 * unclaimed messages reach receive and reject here.
	 */
	private IBusWorker defaultWorker = null;
	/**
	 * Shared by all connectors; while it is non-null, publish, request, respond and subscribe
	 * throw a BusException with this text, but sendAcknowledgement and unsubscribe still run.
	 */
	static String disabledMessage = null;

	public BusConnector()
	{
		super();
		defaultWorker = this;
		Bus.addBusConnector(this);
	}

	public BusConnector(IBusWorker worker)
	{
		this();
		if(worker != null)
			setDefaultWorker(worker);
	}

	public void configure()
		throws BusException
	{}

	public void configure(DataCapsule capsule)
		throws BusException
	{
		Bus.configure(capsule);
	}

	/**
	 * Does not chain to this(), so it only configures Bus from the map: the connector is not
	 * registered with Bus and defaultWorker stays null.
	 */
	public BusConnector(Map config)
		throws BusException
	{
		Bus.configure(config);
	}

	public void initialize()
	{}

	/**
	 * If building the log text throws, for instance inside dump, the fallback entry uses toString
	 * plus the exception type, message and stack trace, so the rejection is still recorded.
	 */
	public synchronized void reject(BusMessage message, int rejectCode)
	{
		if(message != null)
		{
				try
				{
					Log.error(message.getTopic()
						+" rejected the following event reason: "+RejectCode.getMessage(rejectCode)
						+"\r\n"+message.dump());
				}
				catch(Exception e)
				{
					Log.error(message.toString()
						+" could not be published and attempts to access it contents generated an '"
						+e.getClass().getName()
						+"' exception - "+e.getMessage()
						+"\r\n"+BusException.stackTrace(e));
				}
		}
	}

	/**
	 * Called for messages whose worker is this connector; it only logs the message.
	 */
	public synchronized void receive(BusMessage message)
	{
		Log.info("BusConnector: No default worker to handle message from "
			+message.getTopic()+"\r\n"+message.dump());
	}

	public void sendAcknowledgement(BusMessage message)
		throws BusException 
	{
		// Unlike publish, this path does not check disabledMessage, and it needs a non-empty topic
		// because the handler is looked up by topic.
		if(message.getTopic() == null || message.getTopic().equals(""))
			throw new BusException("Can not confirm message that has a null or empty topic");
		if(message.getWorker() == null)
			message.setWorker(defaultWorker);
		IBusHandler bushandler = getHandler(message.getTopic());
		Log.debug("BusConnector.sendAcknowledgement() - before confirm");
		if(bushandler != null)
		{
			bushandler.sendAcknowledgement(message);
			Log.debug("BusConnector.sendAcknowledgement() - end");
			return;
		} else
		{
			throw new BusException("Could not get a reference to a BusHandler for the topic '"+message.getTopic()+"'");
		}
	}

	/**
	 * Checks run in order: disabled bus, then a null message, which returns silently, then an
	 * empty topic, then worker and policy defaults. The handler therefore gets the message with
	 * worker and policy already filled in.
	 */
	public void publish(BusMessage message) throws BusException
	{
		if(disabledMessage != null)
			throw new BusException(disabledMessage);
		if(message == null)
			return;
		if(message.getTopic() == null || message.getTopic().equals(""))
			throw new BusException("Can not publish on a null or empty topic");
		if(message.getWorker() == null)
			message.setWorker(defaultWorker);
		if(message.getPolicy() == null)
			message.setPolicy((BusPolicy)Bus.policymap.get("DEFAULT_POLICY"));
		if(!Bus.policymap.containsKey(message.getPolicy().getName()))
			/* Add the policy as one so that the transports can find it */
			Bus.addPolicy(message.getPolicy());
		IBusHandler bushandler = getHandler(message.getTopic());
		Log.debug("BusConnector.publish() - before publish");
		if(bushandler != null)
		{
			bushandler.publish(message);
			Log.debug("BusConnector.publish() - end");
			return;
		} else
		{
			throw new BusException("Could not get a reference to a BusHandler for the topic '"+message.getTopic()+"'");
		}
	}

	 /**
	  * Unlike publish, a null request throws, and an unset worker becomes this connector rather
	  * than defaultWorker. A missing handler is logged and null is returned instead of an
	  * exception.
	  */
	 public BusMessage request(BusMessage request) throws BusException
	{
		if(disabledMessage != null)
			throw new BusException(disabledMessage);
		if(request == null)
			throw new BusException("Request message was null");
		if(request.getTopic() == null || request.getTopic().length() == 0)
			throw new BusException("Can not publish on a null or empty topic");
		if(!initialized)
			initialize();
		if(request.getWorker() == null)
			request.setWorker(this);
		IBusHandler bushandler = getHandler(request.getTopic());
		if(bushandler != null)
		{
			return bushandler.request(request);
		}
		else
		{
			Log.error("Could not find a handler for '"+request.getTopic()+"'");
			Log.debug("BusConnector.request() - success");
			return null;
		}
	}

	public void respond(BusMessage response) throws BusException
	{
		if(disabledMessage != null)
			throw new BusException(disabledMessage);
		if(response == null)
			return;
		// A response can only go back through the handler its request came in on, which
		// BusMessage.createResponse copies across.
		final IBusHandler h = response.getHandler();
		if(h != null)
		{
			if(response.getWorker() == null)
				response.setWorker(defaultWorker);
			// A policy is added to Bus only when the response already carried one; the default
			// policy is taken from the map itself.
			if(response.getPolicy() == null)
				response.setPolicy((BusPolicy)Bus.policymap.get("DEFAULT_POLICY"));
			else if(!Bus.policymap.containsKey(response.getPolicy().getName()))
				/* Add the policy as one so that the transports can find it */
				Bus.addPolicy(response.getPolicy());
			// Locking the handler makes concurrent responses through the same handler publish one
			// at a time.
			synchronized(h)
			{
				h.publish(response);
			}
		} else
		{
			throw new BusException("Handler reference not set in response message");
		}
	}

	public void subscribe(String topic) throws BusException
	{
		subscribe(topic, defaultWorker, Bus.DEFAULT_POLICY);
	}

	public void subscribe(String topic, IBusWorker worker) throws BusException
	{
		subscribe(topic, worker, Bus.DEFAULT_POLICY);
	}

	/**
	 * The worker is passed on as given, even when null; only the policy is defaulted or registered
	 * with Bus before the handler subscribes.
	 */
	public void subscribe(String topic, IBusWorker worker, BusPolicy policy)
		throws BusException
	{
		if(disabledMessage != null)
			throw new BusException(disabledMessage);
		if(topic == null || topic.length() == 0)
		{
			Log.error("BC Subscribe: Our topic is null or empty");
			throw new BusException("Can not subscribe to a null or empty topic");
		}
		if(!initialized)
			initialize();
		if(policy == null)
			policy = Bus.DEFAULT_POLICY;
		else if(!Bus.policymap.containsKey(policy.getName()))
			/* Add the policy as one so that the transports can find it */
			Bus.addPolicy(policy);
		IBusHandler bushandler = getHandler(topic);
		if(bushandler != null)
		{
			bushandler.subscribe(topic, worker, policy);
			return;
		} else
		{
			throw new BusException("Could not get a reference to a BusHandler for the topic '"+topic+"'");
		}
	}

	public void unsubscribe(String topic, IBusWorker worker)
		throws BusException
	{
		unsubscribe(topic, worker, Bus.DEFAULT_POLICY);
	}

	public void unsubscribe(String topic, IBusWorker worker, BusPolicy policy)
		throws BusException
	{
		IBusHandler bushandler = getHandler(topic);
		if(bushandler != null)
		{
			bushandler.unsubscribe(topic, worker, policy);
			return;
		} else
		{
			throw new BusException("Could not get a reference to a BusHandler for the topic '"+topic+"'");
		}
	}

	public String getAttribute(String name)
	{
		return Bus.getAttribute(name);
	}

	public void shutdown()
	{
		shutdown(null);
	}

	public void shutdown(String reason)
	{
		if(reason != null)
			Log.debug("Shutting down, reason given: '"+reason+"'");
		else
			Log.debug("Shutting down");
		// Resets the flag that request and subscribe test to decide whether to call initialize.
		initialized = false;
		super.shutdown();
	}

	/**
	 * Walks the stack from the outermost frame inward, keeping each class name until it meets Bus,
	 * BusConnector or BusMessage. The result is the class that made the outermost call into the
	 * bus. Example: frames getAccount, Bus.publish, App.send, App.main are scanned as App.main,
	 * App.send, then Bus stops the loop, giving App. If the outermost frame is itself a bus class,
	 * CLASS_TAG is returned.
	 */
	public String getAccount()
	{
		StackTraceElement stack[] = (new Exception()).fillInStackTrace().getStackTrace();
		String callingClass = BusConnector.CLASS_TAG;
		for(int x = stack.length - 1; x >= 0; x--)
		{
			final String className = StringUtil.getLocalJavaName(stack[x].getClassName());
			if((!className.equals("Bus")) && (!className.equals(BusConnector.CLASS_TAG)) && (!className.equals("BusMessage")))
				 callingClass = className;
			else
				break;
		}
		return callingClass;
	}

	public String getCredential()
	{
		return BusConnector.GUID;
	}

	public final synchronized IBusWorker getDefaultWorker()
	{
		return defaultWorker;
	}

	public final synchronized void setDefaultWorker(IBusWorker worker)
	{
		defaultWorker = worker;
	}

	public List getTopicNameList()
	{
		return Bus.getTopicNameList();
	}

	public synchronized IBusHandler getHandler(String topicName)
		throws BusException
	{
		// Gives the shared handler this connector's default worker only when it has no worker yet.
		IBusHandler retval = Bus.getHandler(topicName);
		if(retval.getBusWorker() == null)
			retval.setBusWorker(defaultWorker);
		return retval;
	}

	public void terminate()
	{
		Bus.removeBusConnector(this);
		super.terminate();
	}

	public DataCapsule toCapsule()
	{
		// Returns a clone of Bus.configuration, whereas getConfiguration returns the shared object
		// itself.
		return (DataCapsule)Bus.configuration.clone();
	}
	
	public String toXML()
	{
		return toCapsule().toXML();
	}

	public DataCapsule createBusTopic(String transportName, URI[] serverurl, String topicName)
		throws BusException
	{
		return Bus.createBusTopic(transportName, serverurl, topicName);
	}

	public DataCapsule createBusTopic(String transportName, URI serverurl, String topicName)
		throws BusException
	{
		URI urls[] = new URI[1];
		urls[0] = serverurl;
		return Bus.createBusTopic(transportName, urls, topicName);
	}

	public void log(String msg)
	{}

	public String createInbox(IBusWorker wkr)
		throws BusException
	{
		return Bus.createInbox(wkr);
	}

	public DataCapsule getConfiguration()
	{

		return Bus.configuration;
	}
}
