package com.minozo.bus;

import com.minozo.argos.Alert;
import com.minozo.argos.Argos;
import com.minozo.argos.IArgosListener;
import com.minozo.capsule.Attribute;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.util.ArrayUtil;
import com.minozo.util.FileUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.log.ILogger;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvNetTransport;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This transport class is meant to work in conjunction with an Argos and allow OAM to be
 * sent over TIBCO Rendezvous utilizing the Tibrv classes from the TIBCO Rendezvous
 * distribution.  For redundancy, include more than one service within
 * the configuration of the Argos.
 */
public class ArgosRvTransport 
	extends ThreadJob 
	implements TibrvMsgCallback, OamTransport, IArgosListener 
	{
	/**
	 * The class tag used for identifying the class of object that implements this transport
	 */
	public static final String CLASS_TAG = "ArgosRvTransport";

	/**
	 * The service tag used to define the connection to the underlying Rendezvous distribution.
	 * The format is the URI format where the URI scheme defines the communication interface.
	 * The URI schemes used are:
	 * <ul><li>rvd</li><li>rva</li></ul>
	 */
	public static final String SERVICE_TAG = "Service";
	private URI[] services = new URI[0];
	TibrvNetTransport transport = null;
	TibrvQueue trvq = null;
	String inbox = null;
	protected boolean dispatching = false;

	protected boolean initialized = false;

	/**
	 * The payload field used in the transport interface.
	 * This is the specific field in the RvMsg that will contain the XML for the capsule.
	 */
	public static final String PAYLOAD_FIELD = "DATA";

	/**
	 * The heartbeat tag
	 */
	public static final String HEARTBEAT_TAG = "HeartbeatInterval";
	private static final long DEFAULT_HEARTBEAT_INTERVAL = 5 * 60 * 1000;

	private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
	private long nextHeartbeat = 0;
	private long nextLogArchive = 0;
	private TibrvListener broadcastlistener = null;
	
	/**
	 * The attribute name under which the location of the rvbus.jar file is included
	 * with status reports.  The value is a file URI that points to the rvbus.jar file. 
	 */
	public static final String RVBUSJARLOC = "RvBusJar";

	/**
	 * The rvbus.jar file found on the class path, or null if it was not found
	 */
	private static File RVBUSJAR = null;
	
	static {
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),System.getProperty("path.separator"));
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			File file = new File(entry);
			if (file.exists() ||	    file.canRead()) {
				if (entry.endsWith("rvbus.jar")) {
					RVBUSJAR = file;
					break;
				}
			}
		}
	}
	
	
	/**
	 * Creates an empty transport and sets it as the default transport for the system
	 */
	public ArgosRvTransport() {
		super();
		if (Bus.oamTransport == null) Bus.oamTransport = this;
	}
	
	
	/** 
	 * Configure the transport and prepare it for operation.
	 * The configuration has a field that must be present for this to transport to work.
	 * If the Service field is missing from the configuration DataCapsule it is an INVALID configuration.
	 */
	public void configure (DataCapsule capsule) {
    	Log.debug("Being configured for operation with:\r\n" + capsule.toIndentedXML());
    	
    	Object obj = capsule.getAttributeValue(SERVICE_TAG);
    	if (obj != null) {
        	Log.debug("Found the '"+SERVICE_TAG+"' attribute");
    		if (obj instanceof Object[]) {
    			for (int i=0;i<((Object[])obj).length;i++) {
    				if(((Object[])obj)[i] instanceof URI) addService((URI)((Object[])obj)[i]); else
    				if(((Object[])obj)[i] instanceof String) {
    					try {addService(new URI((String)((Object[])obj)[i]));}
    					catch (Exception e) {
    			        	Log.error("Configuration attribute '"+SERVICE_TAG+"' index " + i + " contains a malformed URI '"+((Object[])obj)[i]+"'");	
    			    		services = new URI[0];
    					}	
    				}
    			}
    		} else {
    			if (obj instanceof URI) addService((URI)obj); else
    			if (obj instanceof String) {
    				try {addService(new URI((String)obj));}
        			catch (Exception e) {
        				Log.error("Configuration attribute '"+SERVICE_TAG+"' contains a malformed URI '"+obj.toString()+"'");	
    		    		services = new URI[0];
        			}	    				
    			} else 
    	        	Log.error("Did not recognize service attribute of " + obj.getClass().getName() + " type");
    		}
    	}

    	obj = capsule.getAttributeValue(HEARTBEAT_TAG);
    	if (obj != null) {
        	Log.debug("Found the '"+HEARTBEAT_TAG+"' attribute");
        	if (obj instanceof Long) 
        		heartbeatInterval = ((Long)obj).longValue(); 
        	else
        		if (obj instanceof String)
        			try {heartbeatInterval = Long.parseLong((String)obj);}
        			catch (NumberFormatException e) {
        				Log.warn("Could not parse heartbeat interval of " + obj +
								" - using default of " + DEFAULT_HEARTBEAT_INTERVAL);
        				heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
        			}
    	}

    	
    	Log.debug("Found " + services.length + " service URIs");
    	Log.debug("Heartbeat interval: " + heartbeatInterval + " milliseconds");
	}
	
	/**
	 * initialize the ArgosRvTransport.  This creates an RV transport from the configured services.
	 * This can result in a terminal error condition.
	 * This will also create the RV listener queue, create an inbox, subscribe to the broadcast
	 * query topic and publish a heartbeat to the system.
	 */
	public void initialize () {
		super.initialize();

		if (services.length < 1) {
			Log.error(this.getClass().getName() + " contains no services, can not initialize");
			shutdown = true;
			restart = false;
			return;
		}
		
		if (!initialized) {
			transport = initializeTibco();
			if (transport == null) {
				Log.error("Could not connect to any of the services for the Argos transport");
				shutdown = true;
				restart = false;
				return;
			}
			try {transport.setDescription("ArgosRvTransport");} catch (TibrvException trve) {Log.warn("Could not set transport description: " + trve.getMessage());}
			
			try {trvq = new TibrvQueue(); 
				 trvq.setLimitPolicy(TibrvQueue.DISCARD_NONE, 0, 0); 
				 trvq.setName("TibcoBusHandler");
				 trvq.setPriority(1); //set the priority higher than 0 so it jumps ahead of other events.
				}
				catch (TibrvException trve) {
					Log.error("Could not set create an event queue: " + trve.getMessage());
					shutdown = true;
					restart = false;
					return;
				}

			try {
				inbox = transport.createInbox();
				trvq.setName(inbox);
				new TibrvListener(trvq,this,transport,inbox,null);
				Log.debug("Inbox '" + inbox + "' established");
			} catch (TibrvException trve) {
				Log.warn("Could not set create an inbox: " + trve.getMessage());
			}
			
			try {
				broadcastlistener = new TibrvListener(trvq,this,transport,"Q.NETWMR3.NETWMR.STAT.REQU.ALL",null);
				Log.debug("Listening to 'Q.NETWMR3.NETWMR.STAT.REQU.ALL'");
			} catch (TibrvException trve) {
				Log.warn("Could not subscribe to 'Q.NETWMR3.NETWMR.STAT.REQU.ALL' - " + trve.getMessage());
			}
			
			setHyper(false);
			
			setIdle(true);
			super.idle_wait_time = 500;
			
			//set the fact that the initialization is complete - if the values are not setup by this point a retry must be attempted
			initialized = true;
			Argos.addArgosListener(this);
			
			//Send a heartbeat (birth announcement)
			sendHeartbeat();
			//calculate the heartbeat interval
			nextHeartbeat = System.currentTimeMillis() + heartbeatInterval;

			//calculate the time for the next log archive update
	    	Calendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.add(Calendar.HOUR,24);
	    	nextLogArchive = cal.getTimeInMillis();

			Argos.createAlert("OAM Transport initialized",0,0,0,"INIT",false);
			
		}
	}
	
	/**
	 * Opens the native Rendezvous environment and tries the RVD services, then the RVA services.
	 * If the native environment can not be opened, the lightweight environment is opened and
	 * only the RVA services are tried.
	 */
	public TibrvNetTransport initializeTibco() {
		try {
			Tibrv.open(2);
			Log.debug("Native (RVD) environment initialized");
			TibrvNetTransport retval = createRVDTransport();
			if (retval == null) {
				Log.info("Could not establish a native transport, trying RVA...");
				retval = createRVATransport();
			}
			if (retval == null) Tibrv.close();
			return retval;
		} catch (TibrvException ne) {
			try { Tibrv.close(); } catch (TibrvException ignore) {}
			Log.warn("Could not establish RVD transport - " + ne.getMessage());
			
			Log.debug("Native transport implementation (RVD) failed - " + ne.getMessage());
			Log.info("Attempting to establish an RVA transport");
			try {
				Tibrv.open(1);
				Log.info("Lightweight (RVA) environment initialized");
				return createRVATransport();
			} catch (TibrvException je) {
				Log.fatal("Failed to open lightweight RVA transport due to " +
								je.getClass().getName() + " exception being thrown: " +
								je.getMessage() + " - can not access topic\r\n" + BusException.stackTrace(je));
				shutdown = true;
				return null;				
			}
		}
	}

	/**
	 * Creates the RVD transport for the connection to the service.
	 * The transport scheme (rvd) is what makes this particular to 
	 * the use of an RVD service for access.  The first service that yields a
	 * transport is used; the default service port is 7500.
	 */
	public TibrvRvdTransport createRVDTransport() {
		TibrvRvdTransport retval = null;

		//temp values for holding the arguments while calling the transport creation method
		String service = null;
		String network = null;
		String daemon = null;

		//iterate through the services that have been added.  
		for (int i=0;i<services.length;i++) {
			URI server = services[i];

			try {
				if (server.getScheme().equalsIgnoreCase("rvd")) {

					if (server.getPort()>0)
						//get the service
						service = UriUtil.getPortString(server);
					else
						service = "7500";
					
					//get the specific daemon request
					//authoritative:  the daemon is the path without its leading slashes
					if (server.getPath()!=null) {
						daemon = server.getPath();
						while (daemon.startsWith("/")) daemon = daemon.substring(1);
					}
					else
						daemon = service;
					
					//MULTICAST
					if (UriUtil.getHostAddress(server)!=null && 
						UriUtil.getHostAddress(server).isMulticastAddress()) {
						network = ";"+server.getHost()+";";
						if (Log.isLogging("DEBUG"))
							Log.debug("Creating a multicast transport with network="+network+", daemon="+daemon+", service="+service);
						retval = new TibrvRvdTransport(service,network,daemon);
					} else
						//LOCAL
						if (UriUtil.hasLocalHost(server)) {
						network = server.getHost();
						if (Log.isLogging("DEBUG"))
							Log.debug("Creating a transport with network="+network+", daemon="+daemon+", service="+service);
						retval = new TibrvRvdTransport(service,network,daemon);
					} else
						//NETWORK
						{
						
						//create a regular remote transport - at this point the packet will
						//be directed to the host in the server.
						network = server.getHost();
						if (Log.isLogging("DEBUG"))
							Log.debug("Creating a remote transport with network="+network+", daemon="+daemon+", service="+service);
						retval = new TibrvRvdTransport(service,network,daemon);
					} 
					if (Log.isLogging("DEBUG"))
						Log.debug("RVD transport established to " + network +":"+ UriUtil.getPortString(server) + "("+server.toString()+")");
					}
			} catch (TibrvException e) {
				Log.warn("Could not create RVD transport on " + network + ":" + service +" daemon '" + daemon + "'  reason: " + e.getMessage() + " TIBCO error code:" + e.error);
				retval = null;
			}
			if (retval != null) break;
		}
		return retval;
	}

	public TibrvRvaTransport createRVATransport() {
		TibrvRvaTransport retval = null;

		//iterate through the services that have been added.  
		for (int i=0;i<services.length;i++) {
			URI server = services[i];
			try {
				if (server.getScheme().equalsIgnoreCase("rva")) {
					Log.info("Trying " + server);
					retval = new TibrvRvaTransport(server.getHost(),server.getPort());
					Log.debug("Remote RVA transport established");
				}
			} catch (TibrvException e) {
				retval = null;
				Log.info(server + " connection failed - " +e.getMessage());
			}
			if (retval != null) break;
		}
		return retval;
	}
	
	/**
	 * Dispatch the queued Rendezvous events, send the heartbeat when its interval has passed
	 * and archive the logs when the archive time has been reached.
	 */
	public void doWork() {
		dispatching = true;
		//process subscription events
		if (trvq.isValid()) {
			try {
				if (trvq.getCount() > 0) {
					while (trvq.getCount() > 0) trvq.poll();
				}
			} catch (InterruptedException ie) {	
				if (!shutdown)
					Log.debug(this.getClass().getName() + " experienced an interrupt during dispatch");
	        } catch (Exception e) {
				if (!shutdown)
					Log.debug(this.getClass().getName() + " experienced a '" + e.getClass().getName() 
							+ "' during dispatch: " + e.getMessage());
	        }
		} else {
			if (!shutdown) {
				Log.fatal("Listening queue '" + trvq.getName() + "' unexpectedly destroyed - shutting down the dispatch thread");
				shutdown = true; 
				Argos.createAlert("OAM Transport lost its listener queue - shutting down",3,0,0,"LOGIC",true);
				return;
			}
		}
		
		//this is a heartbeat publisher call - send the message on the interval
		if (System.currentTimeMillis() > nextHeartbeat) {
			sendHeartbeat();
			nextHeartbeat = System.currentTimeMillis() + heartbeatInterval;
		}

		//check the time for the archive log
		if (System.currentTimeMillis() > nextLogArchive) {
			Argos.archiveLogs();
	    	Calendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.add(Calendar.HOUR,24);
	    	nextLogArchive = cal.getTimeInMillis();
			Argos.createAlert("Logs have been archived",0,0,0,"INFO",false);
		}
	}	

	/**
	 * Shutdown the work for the Argos transport.
	 * The shutdown method publishes a message to the system that this is going down if it is still initialized.
	 */
	public void shutdown() {
		if (initialized) {
			Argos.removeArgosListener(this);
			sendShutdown("Q.NETWMR3.NETWMR.STAT.UPDA.ALL");
		}
		super.shutdown();
	}
	
	/**
	 * terminate and destroy structures created for rendezvous
	 */
	public void terminate() {
		dispatching = false;
		Log.debug(this.getClass().getName() + " terminating");
		if (initialized) {
			try {if (trvq!=null) {
				Log.debug("Destroying '"+trvq.getName()+"' queue, under dispatch thread " + current_thread);
				trvq.destroy(); 
				trvq = null;
				}
			} catch (java.lang.IllegalStateException ignore) {}

			try {if (transport!=null) {transport.destroy();transport=null;}} catch (Exception ignore) {}

			try {
				Tibrv.close();
				Log.debug(this.getClass().getName() + " Tibco environment closed properly");
			} catch (TibrvException trve) {
				if (!trve.getMessage().equals("Not initialized")) {
					Log.warn("Could not close the Tibco environment for ArgosTransport due to " + trve.getClass().getName() 
							+ " being thrown:\nMessage: " + trve.getMessage()+"\n"+BusException.stackTrace(trve));
				}
			}
		}
		initialized = false;
		Log.debug(this.getClass().getName() + " Bushandler for ArgosTransport has terminated normally");
		super.terminate();
	}
	
	/**
	 * handle messages that come in on the inbox and the broadcast
	 */
	public void onMsg(TibrvListener listener,TibrvMsg msg) {
		DataCapsule msgCapsule = TibrvUtil.createDataCapsule("OAM",msg);
		String xml = msgCapsule.get(PAYLOAD_FIELD);
		if (xml!=null) {
			try {
				DataCapsule oam = new DataCapsule(xml);

				//only commands with an inbox reply subject are processed
				if (msg.getReplySubject()!=null && msg.getReplySubject().startsWith("_INBOX.")) {
					
					if (listener == broadcastlistener)
					{
						if ("Query".equalsIgnoreCase(oam.getName())) sendAnswer(oam,msg.getReplySubject()); else
							Log.warn("Illegal command '"+oam.getName() + "' on broadcast channel" +
									" reply subject = " + msg.getReplySubject());
						return;
					}
					
					if ("Ping".equalsIgnoreCase(oam.getName())) sendProfile(msg.getReplySubject()); else
					if ("Report".equalsIgnoreCase(oam.getName())) sendStatus(msg.getReplySubject()); else 
					if ("SendLog".equalsIgnoreCase(oam.getName())) sendLog(msg.getReplySubject()); else
					if ("StartLog".equalsIgnoreCase(oam.getName())) startLogging(oam); else
					if ("StopLog".equalsIgnoreCase(oam.getName())) stopLogging(oam); else
					if ("Log".equalsIgnoreCase(oam.getName())) {
						Iterator it = oam.getAttributeIterator();
						while (it.hasNext()) {
							Attribute attr = (Attribute)it.next();
							Log.append(attr.getName(),attr.getValue());
						}
					} else
					if ("LastLog".equalsIgnoreCase(oam.getName())) sendLastLog(oam,msg.getReplySubject()); else
					if ("Query".equalsIgnoreCase(oam.getName())) sendAnswer(oam,msg.getReplySubject()); else
					if ("Pace".equalsIgnoreCase(oam.getName())) 
						Argos.createAlert("Received a PACE command from "+msg.getReplySubject(),1,0,0,"OAM",false); else 
						if ("Suspend".equalsIgnoreCase(oam.getName()))
						Argos.createAlert("Received a SUSPEND command from "+msg.getReplySubject(),1,0,0,"OAM",false); else
							if ("Resume".equalsIgnoreCase(oam.getName())) 
							Argos.createAlert("Received a RESUME command from "+msg.getReplySubject(),1,0,0,"OAM",false); else
							if ("Terminate".equalsIgnoreCase(oam.getName()))
							{
							Argos.createAlert("Received a TERMINATE command from "+msg.getReplySubject(),1,0,0,"OAM",false);
							BusOam.terminate(oam);
							} else 
						Log.warn("An unknown OAM of " + oam.getName()+ " was received on reply topic: '" + msg.getReplySubject() + "'");
				} else {
					Log.warn("A '" + oam.getName() +"' command was received with an invalid reply topic: '" + msg.getReplySubject() + "'");
				}
			} catch (IllegalArgumentException e) {Log.warn("Could not create a capsule from XML: " + e.getMessage() + "\r\n" + xml);}
		} else {Log.warn("Invalid message format - 'DATA' field was empty:\r\n" + msgCapsule.toIndentedXML());}
	}

	/**
	 * This is called with the local URI to set up for the transport
	 * The URI in message format is rvd://ip:service/network;/daemon:service
	 */
	public void addService(URI uri) {
		services = (URI[]) ArrayUtil.addElement(services,uri);
	}

	/**
	 * Send the heartbeat message to the network
	 */
	private void sendHeartbeat() {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject("Q.NETWMR3.NETWMR.STAT.UPDA.ALL");
        	msg.setReplySubject(inbox);
        	msg.add(PAYLOAD_FIELD,BusOam.createHeartbeat().toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send Bus OAM heartbeat: " +e.getMessage());}
	}
	
	/**
	 * Send the alert message to the network
	 * @param alert
	 */
	private void sendAlert(Alert alert) {
		if (!shutdown) {
			try {
	        	TibrvMsg msg = new TibrvMsg();
	        	msg.setSendSubject("Q.NETWMR3.NETWMR.ALER.NOTI.ALL");
	        	msg.setReplySubject(inbox);
	        	msg.add(PAYLOAD_FIELD,BusOam.createAlert(alert).toXML());
				transport.send(msg);
			} catch  (Exception e) {Log.error("Could not send Bus OAM alert: " +e.getMessage());}
		}
	}
	
	/**
	 * whenever a ping comes in, send the profile to the topic
	 * @param topic
	 */
	private void sendProfile(String topic) {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject(topic);
        	msg.setReplySubject(inbox);
        	msg.add(PAYLOAD_FIELD,BusOam.createProfile().toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send Bus OAM profile to '" + topic + "' : " +e.getMessage());}
	}

	/**
	 * send the log to the requested topic
	 * @param topic
	 */
	private void sendLog (String topic) {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject(topic);
        	msg.setReplySubject(inbox);
        	msg.add(PAYLOAD_FIELD,BusOam.createLogCapsule().toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send log file via Bus OAM reply to '" + topic + "' : " +e.getMessage());}
	}

	/**
	 * return the current status report for the local transport
	 * @param topic
	 */
	private void sendStatus(String topic) {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject(topic);
        	msg.setReplySubject(inbox);
        	DataCapsule capsule = BusOam.createStatus();
        	
        	DataCapsule buscap = capsule.getChild("Bus");
        	if (buscap != null && RVBUSJAR != null)
				buscap.set(RVBUSJARLOC,FileUtil.getFileURI(RVBUSJAR));

			//iterate through the workers for specific status information
        	for (int x=0;x<TibrvBusHandler.workers.length;x++) {
        		RvWorker worker = TibrvBusHandler.workers[x];

        		//create a component capsule to represent the worker
        		DataCapsule cap = new DataCapsule();
    			cap.setType("Component");
    			cap.setName(worker._wkr.getAccount());
    			cap.setIdentifier(worker.id);
    			cap.setClassName(worker._wkr.getClass().getName());

    			//add the subscriptions for the worker
        		String[] val = worker.getSubscriptions();
        		if (val.length == 1)
        			cap.set("Subscriptions", val[0]);
        		else if (val.length > 1)
        			cap.set("Subscriptions", val);

        		//add the subscription history for the worker
        		val = worker.getHistory();
        		if (val.length == 1)
    				cap.set("SubHistory", val[0]);
        		else if (val.length > 1)
        			cap.set("SubHistory", val);
        		
        		//add the worker to the capsule
        		try {
        			capsule.add(cap);
        		} catch (DataCapsuleException ignore) {ignore.printStackTrace();}
        	}
        	
        	//iterate through the physical channels
        	Iterator it = RvTransportManager.physicalMap.keySet().iterator();
        	while (it.hasNext()) {
        		DataCapsule cap = new DataCapsule();
    			cap.setType("Transport");
    			URI uri = (URI)it.next();
    			try {
    				cap.setClassName(RvTransportManager.physicalMap.get(uri).getClass().getName());
    				cap.set("Service",uri);
    				capsule.add(cap);
    			} catch (DataCapsuleException e) {
    				Log.error("Could not add transport capsule (" + uri + ") to Status OAM: \r\n" + BusException.stackTrace(e));
    			}
        	}

        	//iterate through the local ledger map
        	it = RvTransportManager.ledgerMap.keySet().iterator();
        	while (it.hasNext()) {
        		DataCapsule cap = new DataCapsule();
    			cap.setType("LedgerFile");
    			RvLedgerFile ledger = (RvLedgerFile)RvTransportManager.ledgerMap.get(it.next());
    			if (ledger!=null) {
    				try {
	    				cap.setName(ledger.getName());
	    				cap.set("Size",new Long(ledger.getLength()));
	    				cap.set("LastModified",new Date(ledger.getLastModified()));
	    				cap.set("LocalUri",ledger.getUri());
	    				capsule.add(cap);
    				} catch (DataCapsuleException e) {
    					Log.error("Could not add ledger file capsule (" + ledger.getName() + ") to Status OAM: \r\n" + BusException.stackTrace(e));
    				}
    			}
        	}
        	
        	//set the RV subjects in the capsule
        	String[] subs = RvTransportManager.getSubjectNames();
        	if (subs.length == 1)
        		capsule.set("Subject",subs[0]);
        	else 
  				if (subs.length>1) capsule.set("Subject",subs);
        	
			msg.add(PAYLOAD_FIELD,capsule.toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send Bus OAM profile to '" + topic + "' : " +e.getMessage());}
	}

	/**
	 * When an OAM Query comes into the Argos, the Argos uses the Status OAM
	 * to process the query and return the requested result.
	 * @param capsule - The OAM to be processed from the Argos
	 * @param topic - the topic for the response
	 */
	private void sendAnswer(DataCapsule capsule, String topic) {
		DataCapsule answer = BusOam.processQuery(capsule);
		if (answer!=null) {
    		try {
            	TibrvMsg msg = new TibrvMsg();
            	msg.setSendSubject(topic);
            	msg.setReplySubject(inbox);
            	msg.add(PAYLOAD_FIELD,answer.toIndentedXML());
    			transport.send(msg);
    		} catch  (TibrvException e) {Log.error("Could not send Bus OAM profile to '" + topic + "' : " +e.getMessage());}
		}
	}

	/**
	 * Send a shutdown message to the network before the transport goes down
	 */
	private void sendShutdown(String topic) {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject(topic);
        	msg.setReplySubject(inbox);
        	msg.add(PAYLOAD_FIELD,BusOam.createShutdownSummary().toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send shutdown to '" + topic + "' : " +e.getMessage());}
	}

	/**
	 * perform a lookup on the log archive and then return the most current archive if available
	 * @param capsule - the log request
	 * @param topic - the subject to return the answer on
	 */
	private void sendLastLog(DataCapsule capsule, String topic) {
		try {
        	TibrvMsg msg = new TibrvMsg();
        	msg.setSendSubject(topic);
        	msg.setReplySubject(inbox);
        	msg.add(PAYLOAD_FIELD,BusOam.createLastLog(capsule).toIndentedXML());
			transport.send(msg);
		} catch  (TibrvException e) {Log.error("Could not send Bus OAM profile to '" + topic + "' : " +e.getMessage());}
	}

	/**
	 * The ability to activate logging categories is built into loggers.  The Logger has
	 * to be enabled with the categories to be logged.  This call takes the capsule's request
	 * @param oam
	 */
	private void startLogging(DataCapsule oam) {
		Object obj = oam.getAttributeValue("Category");
		if (obj != null) {
			if (obj instanceof Object[]) {
				Object[] array = (Object[]) obj;
				for (int x=0;x<array.length;x++) 
					if (array[x] instanceof String) {
						if ("ALL".equalsIgnoreCase(((String)array[x]).trim())) {
							Enumeration en = Log.getLoggers();
							while (en.hasMoreElements()) {
								ILogger lgr = (ILogger)en.nextElement();
								lgr.setMask(Long.MAX_VALUE);
							}
						}
						else
							Log.startLogging(((String)array[x]).toUpperCase());
					}
			} else
				if (obj instanceof String) Log.startLogging(((String)obj).toUpperCase());
		} 
	}

	/**
	 * The ability to disable logging of already set up categories.  This method
	 * gets the stopLog message from the argos.
	 * @param oam
	 */
	private void stopLogging(DataCapsule oam) {
		Object obj = oam.getAttributeValue("Category");
		if (obj != null) {
			if (obj instanceof Object[]) {
				Object[] array = (Object[]) obj;
				for (int x=0;x<array.length;x++) 
					if (array[x] instanceof String) {
						if ("ALL".equalsIgnoreCase(((String)array[x]).trim())) {
							Enumeration en = Log.getLoggers();
							while (en.hasMoreElements()) {
								ILogger lgr = (ILogger)en.nextElement();
								lgr.setMask(0L);
							}
						}
						else
							Log.stopLogging(((String)array[x]).toUpperCase());						
					}
			} else
				if (obj instanceof String) Log.stopLogging(((String)obj).toUpperCase());
		} 
	}
	
	/**
	 * Handle the alert by placing it on the transport bus
	 */
	public void onAlert (Alert alert) {
		sendAlert(alert);
	}
	
	/**
	 * This is a static way of formulating a transport specification. The service to use is determined
	 * by looking at the network and service of the URI that is passed into it.  If no transport URI is
	 * known for that network, the result is null.
	 *  
	 * @param uri - URI in the format rvd://host;network:service/daemon:service
	 * @return the transport URI for the network, with the daemon of the original uri
	 */
	static URI calculateTransportUri(URI uri) {
		URI retval = null;
		String ntwrk = null;
		int svc = 0;
		
		if (uri!=null && uri.getAuthority()!=null) {
			String authority = uri.getAuthority();
			ntwrk = authority;

			//split the authority into the service field
			int mrk = authority.indexOf(':');
			if (mrk>-1) {
				ntwrk = authority.substring(0,mrk);
				String svctxt = authority.substring(mrk+1);
				try {svc = Integer.parseInt(svctxt); if (svc<0) svc = RvSubject.DEFAULT_SERVICE_PORT;}
				catch (Throwable t) {System.out.println(t.getMessage());}
			}
			String service = Integer.toString(svc);
			
			//split the authority into the address field
			String host = null;
			String network = null;
			mrk = ntwrk.indexOf(';');
			if (mrk>-1) {
				host = ntwrk.substring(0,mrk);
				network = ntwrk.substring(mrk+1);
			} else network = ntwrk;
			String daemon = uri.getPath();
			if (daemon!=null) {
				int ptr = daemon.indexOf(':');
				if (ptr>-1) daemon = daemon.substring(0,ptr);
				if (daemon.startsWith("/")) daemon = daemon.substring(1);
			}
			
			try { 
				if (network.startsWith("239.75.2.")) {
					if (service.startsWith("752"))
						retval = new URI("rvd://239.75.2.9:7529/"+daemon+":7529");
					else
						throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
				} else
					if (network.startsWith("239.85.2.")) {
						if (service.startsWith("852"))
							retval = new URI("rvd://239.85.2.9:8529/"+daemon+":8529");
						else
							throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
					} else
						if (network.startsWith("239.85.3.")) {
							if (service.startsWith("853"))
								retval = new URI("rvd://239.85.3.9:8539/"+daemon+":8539");
							else
								throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
						} else
							if (network.startsWith("239.85.4.")) {
								if (service.startsWith("854"))
									retval = new URI("rvd://239.85.4.9:8549/"+daemon+":8549");
								else
									throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
							} else 
								if (network.startsWith("239.65.2.")) {
									if (service.startsWith("652"))
										retval = new URI("rvd://239.65.2.9:6529/"+daemon+":6529");
									else
										throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
								} else 
									if (network.startsWith("239.95.2.")) {
										if (service.startsWith("952"))
											retval = new URI("rvd://239.95.2.9:9529/"+daemon+":9529");
										else
											throw new java.lang.IllegalArgumentException("Network argument '"+network+"' does not match service argument of '"+service+"'");
									} 
			} catch (Exception e) {Log.warn("Problems trying to guess default OAM Transport URI as '"+daemon+"' - " + e.getMessage());}
		}

		return retval;
	}
	
	/**
	 * Main integration for this as a component
	 */
	public static void main(String[] args) throws Exception {
		Log.startLogging("DEBUG");
		
		DataCapsule config = new DataCapsule();
		config.setType("Argos");
		config.setClassName(ArgosRvTransport.class.getName());
		config.putAttribute(SERVICE_TAG,new URI("rvd://239.75.2.3:7523/rvhost.example:7523"));
		
		Log.info("configuration:\n"+config.toIndentedXML());
		ArgosRvTransport transport= new ArgosRvTransport();
		transport.configure(config);
		transport.run();
	}
}
