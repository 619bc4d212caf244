/*
 * Resolves and caches Rendezvous transports for one named subject. getTransport first turns the
 * subject's topic configuration, falling back to a "DEFAULT" topic, into a connection URI by
 * trying each service URI until RvTransportManager hands back a core transport; for "ssl:" daemons
 * it first fills the static RvsdContext with a daemon certificate and the worker's credentials and
 * validates it. The URI found is kept in _connectionUri and reused on later calls. On top of the
 * core transport it then builds, per policy, a certified transport with a ledger file, a
 * distributed-queue transport, or the core transport itself, starts advisory listeners for the
 * enabled advisory classes, and caches non-temporary results in transportMap. The static read
 * helpers load the certificate bytes from jar, file or other URLs.
 */
package com.minozo.bus;

import com.minozo.argos.Argos;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class is an abstraction for a "Subject" in Rendezvous. It caches the
 * transports it creates, keyed by bus policy.
 */
public class RvSubject {
    /**
     * Subject name, guaranteed non-blank by the constructor; it selects the topic configuration
     * and is the subject given to pre-registered CM listeners.
     */
    private String _name = null;
    /**
     * Used when a service URI's authority has no port suffix, one that does not parse as an int,
     * or a negative one.
     */
    static final int DEFAULT_SERVICE_PORT = 7500;
    /**
     * Set only inside the service loop once a core transport was obtained. While it is non-null,
     * later calls skip the topic lookup, the security setup and the service loop; while it is
     * null, every call retries them.
     */
    private URI _connectionUri = null;
    /**
     * Keyed by BusPolicy, so lookups depend on BusPolicy's equals and hashCode. Writes happen
     * under both the method's lock on this object and a lock on the map itself.
     */
    final HashMap transportMap  = new HashMap();
    /**
     * Updated together with each transportMap put, so it holds the transport most recently cached
     * by this subject.
     */
    TibrvTransport lastTransport = null;
    /**
     * Policy keys read by getTransport: the DQ ones tune the queue transport, CMTimeLimit the
     * certified time limit, and the advisory ones decide which advisory listeners start and where
     * advisories are republished.
     */
    private static final String DQ_WEIGHT_TAG = "DQWeight";
    private static final String DQ_SHEDULER_WEIGHT_TAG = "DQSchedulerWeight";
    private static final String DQ_SHEDULER_TASK_QUEUE_LIMIT = "DQSchedulerTaskQueueLimit";
    private static final String DQ_WORKER_TASKS_TAG = "DQWorkerTasks";
    private static final String CM_TIME_LIMIT_TAG = "CMTimeLimit";
    private static final String RV_ADVISORY_CLASS_TAG = "AdvisoryClass";
    private static final String RV_ADVISORY_REPUBLISH_TOPIC_TAG = "AdvisoryRepublishTopic";
    /**
     * Both values are passed unchanged to every TibrvCmQueueTransport built here; no policy key
     * overrides them.
     */
    private double dqSchedulerHeartbeat    = 1; // Heart beat in seconds
    private double dqSchedulerActivation   = 3.5; // Activation in seconds
    /**
     * 86400 seconds is 24 × 60 × 60. It replaces zero or negative limits and is also the threshold
     * above which a warning is logged.
     */
    private static final double DEFAULT_CM_TIME_LIMIT = 86400; //one day; 
    /**
     * These flags are only ever set to true, by setAdvLogLevel, so a class enabled by one policy
     * stays enabled for every transport later built on this subject.
     */
    private boolean logWarnAdv = false;
    private boolean logInfoAdv = false;
    private boolean logErrorAdv = false;
    /**
     * Hold the last values read from a policy; advRepublishTopic keeps an earlier policy's value
     * when the current policy has none, and is handed to every advisory listener created.
     */
    private String advClass;
    private String advRepublishTopic;

    /**
     * CTOR
     */
    RvSubject(String name) {
        // Rejects null, empty and whitespace-only names; for example "  " trims to length 0 and
        // throws.
        if (name == null || name.trim().length() == 0) {
            //  Cannot accept an empty string
            throw new IllegalArgumentException("Empty name passed to constructor");
        }
        // Stored as given, not trimmed, so " A" and "A" look up different topics.
        _name = name;
    }

    /**
     * Returns a transport based on policy. If a transport reference exists in cache, use that instead.
     */
    synchronized TibrvTransport getTransport(BusPolicy policy, IBusWorker worker) throws BusException {

        // Runs in three phases: resolve the connection URI, get a core transport, then return or
        // build the policy's transport. It is synchronized on this object, so calls for one
        // subject never interleave. It returns null when no topic matches, no core transport can
        // be had, a CM policy lacks a CM name or the queue setup fails, and throws BusException
        // when a secured daemon has no certificate or the certified transport cannot be built.
        TibrvTransport coreTransport = null;
        // Flag passed to RvTransportManager.getCoreTransport; it starts true only when the policy
        // names no queue and is cleared again for "ssl:" daemons.
        boolean reuse = policy.getQueueName() == null;

        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
            Log.append("TIBCO", "Reuse is set to " + reuse + " because QoS specifies a queue name of "+ policy.getQueueName());


        // Resolution happens here only until a call succeeds; afterwards _connectionUri
        // short-circuits this whole block.
        if (_connectionUri == null) {
            if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                Log.append("TIBCO", "Getting connection URI");
            // An exact topic for this subject wins; "DEFAULT" is consulted only when none exists.
            BusTopic busTopic = RvTransportManager.getTopic(_name);

            if (busTopic == null) {
                busTopic = RvTransportManager.getTopic("DEFAULT");
            }
            if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                Log.append("TIBCO", "Checking BusTopic: " + busTopic);
            if (busTopic == null) {
                Log.error("This handler was never configured with a topic matching '" 
                          + _name + "' or DEFAULT");
                // _connectionUri stays null, so the next call repeats the lookup, for example once
                // the topic has been configured.
                _connectionUri = null;
                return null;

            } else {
                // topic found
                String ntwrk = null;
                String srvc = null;
                if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                    Log.append("TIBCO", "Getting services from BusTopic: "+ busTopic.toXML());
                // Service URIs are tried in list order and the first one that yields a core
                // transport ends the loop; if none does, both coreTransport and _connectionUri
                // stay null.
                for (int i = 0; i < busTopic.getServiceCount(); i++) {
                    URI server = busTopic.getServiceURI(i);
                    if (server != null) {
                        // Check for the port suffix; if it exists, it is popped out and used
                        String authority = server.getAuthority();
                        int svc = DEFAULT_SERVICE_PORT;
                        int mrk = authority.indexOf(':');
                        if (mrk > -1) {
                            // ntwrk and srvc are declared outside the loop, so the values from the
                            // service being tried are the ones passed to RvsdContext.validate.
                            ntwrk = authority.substring(0, mrk);
                            String svctxt = authority.substring(mrk + 1);
                            try {
                                svc = Integer.parseInt(svctxt);
                            } catch (Throwable t) {
                                // keep the default service port
                            }
                            // A parsed negative such as "-1" falls back to 7500, while 0 is kept
                            // as given.
                            if (svc < 0) {
                                svc = DEFAULT_SERVICE_PORT;
                            }
                        } else {
                            // Keep the entire authority as the network name
                            ntwrk = authority;
                        }
                        srvc = Integer.toString(svc);
                        server = UriUtil.parse(server.getScheme() + "://" + ntwrk + ":" + srvc + server.getPath());
                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "Trying URI " + i + " - " + server);

                        // The daemon is the path text, so "/ssl:host:7500" yields "ssl:host:7500"
                        // once the leading separators are removed.
                        String daemon = server.getPath().trim();

                        // Strip leading path separators to get the daemon
                        while (daemon.startsWith("/") || daemon.startsWith("\\")) {
                            daemon = daemon.substring(1);
                        }

                        // The "ssl:" prefix is matched case-insensitively, so "SSL:host" also
                        // takes the secured branch.
                        if (daemon.toLowerCase().startsWith("ssl:")) {
                            if (reuse) {
                                if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                    Log.append("TIBCO","Cancelling reuse due to security requirements");
                                reuse = false;
                            }
                            // RvsdContext is used only through static calls, so the daemon,
                            // certificates and credentials set here are not tied to this subject.
                            // The block runs only while the context is available and not yet
                            // valid, so once validation succeeds later secured services skip it.
                            if (RvsdContext.isAvailable() && !RvsdContext.isValid()) {
                                // We are using certificates - there are a *lot* of conditional possiblities here
                                // and we will try to divine what the user really meant by examining the capsule

                                if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                    Log.append("TIBCO","Attempting to initialize secured Rendezvous context for '"+daemon+"'");

                                // For SSL operations, the "true" daemon target needs to be set
                                RvsdContext.setDaemon(daemon);

                                String cert = null;

                                try {
                                    // "CertURI" takes precedence over "Cert". A read failure is
                                    // logged and then refused the same as having no certificate.
                                    if (busTopic.getConfigurationCapsule().contains("CertURI")) {
                                        // The certificate bytes are turned into text with the
                                        // platform default charset.
                                        cert = new String(read(busTopic.getConfigurationCapsule().getURI("CertURI")));
                                    } else if (busTopic.getConfigurationCapsule().contains("Cert")) {
                                        cert = busTopic.getConfigurationCapsule().getString("Cert");
                                    }
                                } catch (Exception e) {
                                    Log.error(e);
                                }

                                // Without a daemon certificate the daemon could not be
                                // authenticated, so no secure context is set up.
                                if (cert == null || cert.length() == 0) {
                                    throw new BusException("Could not establish security context: no daemon certificate ("
                                                           + TibrvBusHandler.CERT_URI_TAG + " or " + TibrvBusHandler.CERT_TAG + ") for '" + daemon + "'");
                                } else {
                                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                        Log.append("TIBCO", "Setting certificate of "+ cert.length()+" bytes in security context");
                                    RvsdContext.setDaemonCertificate(cert);
                                }


                                // User authorization uses the worker's certificate and passphrase
                                // only when the worker is an ICertifiedBusWorker that returns a
                                // non-null certificate; every other case falls back to the
                                // worker's account and credential.
                                if (worker instanceof ICertifiedBusWorker) {
                                    // Use the cert (if it exists) in the worker and QoS
                                    byte[] ucert = ((ICertifiedBusWorker)worker).getCertificate();
                                    if (ucert != null) {
                                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                            Log.append("TIBCO", "Setting certificate of "+ ucert.length + " bytes for user authorization");
                                        RvsdContext.setUserCertificate(ucert);
                                        RvsdContext.setUserPassphrase(((ICertifiedBusWorker)worker).getCertificatePassphrase());
                                    } else {
                                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                            Log.append("TIBCO", "No user certificate found, defaulting to username/password user authorization scheme");
                                        RvsdContext.setUserName(worker.getAccount());
                                        RvsdContext.setUserPassword(worker.getCredential());
                                    }
                                } else {
                                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                        Log.append("TIBCO", "Setting account and credential of bus worker for username/password authorization");

                                    // We will be using a username/password scheme
                                    RvsdContext.setUserName(worker.getAccount());
                                    RvsdContext.setUserPassword(worker.getCredential());
                                }

                                if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                    Log.append("TIBCO", "Validating security context with presently set credentials");

                                // Validation runs after the daemon, daemon certificate and user
                                // credentials have all been set above, using the network and
                                // service split from this service URI.
                                RvsdContext.validate(ntwrk, srvc, daemon);
                            }
                        }
                        // End security code
                        coreTransport = RvTransportManager.getCoreTransport(server, reuse);
                        if (coreTransport == null) {
                            if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                Log.append("TIBCO", "Core transport is NULL");
                        }
                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "RvSubject received from the RvTransportManager a core transport of "+ coreTransport);
                        if (coreTransport != null) {
                            // Recording the URI only on success is what lets a failed call retry
                            // resolution on its next invocation.
                            _connectionUri = server;

                            // A description is set only when the transport has none. A second,
                            // shorter format is applied further down if it is still blank.
                            if ((coreTransport.getDescription() == null) || (coreTransport.getDescription().trim().length() < 1)) {
                                try {
                                    // The description joins the handler version, the worker
                                    // account, the host name and the Argos id.
                                    coreTransport.setDescription("BC." + TibrvBusHandler.VERSION+"-" + ":"+worker.getAccount()+"-"+Argos.getHostname()+"-"+Argos.getId());
                                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                        Log.append("TIBCO", "Set description on transport: " + coreTransport.getDescription());
                                } catch (TibrvException e) {
                                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                        Log.append("TIBCO", "Could not set description on transport: " + e.getMessage());
                                }
                            }

                            // Later service URIs are never tried once one succeeds, even if the
                            // chosen daemon later becomes unreachable.
                            break; // got what we wanted; cancel loop
                        } else {
                            if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                                Log.append("TIBCO", "Core transport is NULL");
                            // Continue
                        }
                    } else {
                        // A null service URI is skipped rather than ending the search.
                        Log.error("Could not retrieve service # '" + i + "' from BusTopic " + busTopic.getName());
                        // Try the next one in the list
                    }
                } // for (int i = 0; i < busTopic.getServiceCount(); i++)

            } // topic found section
        } // (_connectionUri == null)

        // Connection URI known, but no core transport obtained yet
        if (_connectionUri != null && coreTransport == null) {
            // The service loop is skipped once the URI is known, so an "ssl:" daemon cancels reuse
            // here as well.
            coreTransport = RvTransportManager.getCoreTransport(_connectionUri,
                    reuse && !_connectionUri.getPath().replaceFirst("^[/\\\\]+", "").toLowerCase().startsWith("ssl:"));
        }
        // Reaching this point with a null core transport means either that no service in the loop
        // worked or that the manager returned null for the known URI.
        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
            Log.append("TIBCO", "RvSubject using a connection URI of " + _connectionUri
                       + " and a core transport of" + coreTransport);

        Object transport = null;

        if (coreTransport == null) {
            // Nothing is cached and the method goes on to return null.
            Log.error("Could not obtain a core physical transport for '" + _name + "'");
        } else {
            // On the call that resolved the URI the longer description has normally been set
            // already, so this shorter one mostly applies to core transports obtained on later
            // calls.
            if ((coreTransport.getDescription() == null) || (coreTransport.getDescription().trim().length() < 1)) {
                try {
                    coreTransport.setDescription("BC21:" + Argos.getId() + ":" + worker.getAccount());
                } catch (TibrvException e) {
                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                        Log.append("TIBCO", "Could not set description on transport: " + e.getMessage());
                }
            }

            if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                Log.append("TIBCO", "RvSubject '" + _name + "' Getting a transport on core transport of "
                           + coreTransport + " via " + _connectionUri + " checking transport map of "
                           + transportMap.size() + " entries.");

            // See if an object (real or temporatory) exists. If so , don't make a new one
            transport = transportMap.get(policy);

            // A cache hit returns the stored transport directly, without re-reading the advisory
            // settings or starting new listeners.
            if (transport == null) {
                if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                    Log.append("TIBCO", "No cached transport for given policy(" + policy + ") on this subject(" + _name + "), creating a new one");

                // AdvisoryClass is a comma-separated list; "WARN, error" sets logWarnAdv and
                // logErrorAdv, and an unknown token such as "DEBUG" is only logged.
                if (policy.get(RV_ADVISORY_CLASS_TAG) != null) {
                    advClass = policy.get(RV_ADVISORY_CLASS_TAG).trim();
                    StringTokenizer stk = new StringTokenizer(advClass, ",");
                    while (stk.hasMoreTokens()) {
                        setAdvLogLevel(stk.nextToken().trim());
                    }
                }

                if (policy.get(RV_ADVISORY_REPUBLISH_TOPIC_TAG) != null) {
                    advRepublishTopic = policy.get(RV_ADVISORY_REPUBLISH_TOPIC_TAG);
                    Log.debug("Advisories will be republished on topic " + advRepublishTopic + "for BusPolicy " + policy.getName());
                }

                // The branch order decides the transport: guaranteed with no queue gives a CM
                // transport, any queue name gives a queue transport whether guaranteed or not, and
                // everything else reuses the core transport.
                if (policy.isGuaranteed() && policy.getQueueName() == null) {
                    // Create a CM transport
                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                        Log.append("TIBCO", "Policy indicates guaranteed and no queuing, setting up CM listener.");

                    // The ledger path is bus.home, the file separator, the upper-cased CM name and
                    // ".ldg"; with bus.home "/opt/bus" and CM name " orders " it is
                    // "/opt/bus/ORDERS.ldg".
                    StringBuffer ledgerName = new StringBuffer(System.getProperty("bus.home"));
                    ledgerName.append(System.getProperty("file.separator"));
                    worker.getAccount();

                    String cmName = null;

                    // Returning here leaves nothing cached, so a corrected policy can succeed on a
                    // later call.
                    if (policy.getCMName() == null) {
                        Log.error("Can not establish a CM transport for a worker with no CM name.");
                        return null;
                    } else {
                        cmName = policy.getCMName().trim().toUpperCase();
                    }
                    ledgerName.append(cmName);
                    ledgerName.append(".ldg");
                    Log.info("Certified name is '"+cmName+"'");
                    Log.info("Ledger file name is '"+ledgerName.toString()+"'");

                    try {
                        // The core transport is cast to TibrvRvdTransport, so this branch expects
                        // the manager to return that type.
                        transport = new TibrvCmTransport((TibrvRvdTransport) coreTransport, cmName, true,
                                                 ledgerName.toString(), true);

                        // adding the ability to pre-register listeners while Cmtransport has not started
                        if (policy.getListenerName() != null) {
                            // Listener names are comma separated; each trimmed name is registered
                            // for this subject before the transport is handed out.
                            String preRegisteredListeners = policy.getListenerName().trim();
                            StringTokenizer stk = new StringTokenizer(preRegisteredListeners, ",");
                            while (stk.hasMoreTokens()) {
                                ((TibrvCmTransport) transport).addListener(stk.nextToken().trim(), _name);
                            }
                            Log.info("Successfully pre-registered listeners '" + preRegisteredListeners.toString() + "'");
                        }

                        // Value in seconds, default = 1 day
                        double cmlimit = policy.getInteger(CM_TIME_LIMIT_TAG);

                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "We are attempting to set the CM Time Limit to a value of " + cmlimit);
                        // The limit is normalised in order: -5 becomes 86400, 0 becomes 86400, 30
                        // becomes 60, 3600 is kept, and 90000 is kept with a warning.
                        if (cmlimit < 0) {
                            // negativ case
                            Log.warn("CM time limit option was negative, using default value of one day (24hrs)");
                            cmlimit = DEFAULT_CM_TIME_LIMIT;
                        }
                        if (cmlimit == 0) {
                            // zero option 
                            Log.warn("Either CM time limit was zero or not set at all , using default value of one day (24hrs)");
                            cmlimit = DEFAULT_CM_TIME_LIMIT;
                        }
                        if (cmlimit > 0 && cmlimit < 60) {
                            // to low option
                            Log.warn("CM time limit option was less than 60 seconds, setting limit to 1 minute");
                            cmlimit = 60;
                        } else if (cmlimit > DEFAULT_CM_TIME_LIMIT) {
                            // to high option
                            Log.warn("CM time limit option was greater than the default value of one day (24 hrs) , this should have been approved by your Bus Engineer");
                        }
                        // setting the CM Time Limit value
                        ((TibrvCmTransport) transport).setDefaultTimeLimit(cmlimit);
                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "CM Time Limit has been set by the user; cmlimit = " + cmlimit);

                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "Certified Message transport set up; cmName = " + cmName + " cmLedgername = " + ledgerName.toString());

                        // The ledger file is registered with RvTransportManager once the CM
                        // transport and its time limit are in place.
                        RvTransportManager.addLedgerFile(new RvLedgerFile(new File(ledgerName.toString())));
                        // Start the advisory listeners
                        if (logWarnAdv) {
                            // The certified branch listens for SYSTEM and RVCM advisories per
                            // enabled class, the queue branch adds RVFT, and the plain branch
                            // listens for SYSTEM only.
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.RVCM.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM and RVCM advisories for the WARN class");
                        }
                        if (logErrorAdv) {
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.RVCM.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM and RVCM advisories for the ERROR class");
                        }
                        if (logInfoAdv) {
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.RVCM.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM and RVCM advisories for the INFO class");
                        }
                    } catch (TibrvException trve) {
                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "Could not setup CM transport: " + trve.getMessage());
                        // Only the message of the Rendezvous error is carried over, and nothing is
                        // cached for the policy.
                        throw new BusException("Could not setup CM transport: " + trve.getMessage());
                    } catch (Exception ex) {
                        // Only TibrvException is turned into a BusException. Anything else is
                        // logged as a warning, and transport keeps whatever was assigned before the
                        // failure. If the CM transport was already built, it is still cached and
                        // returned below.
                        Log.warn(ex.getClass().getName() + " thrown while creating CM transport:\r\n" + BusException.stackTrace(ex));
                    }
                } else if (policy.getQueueName() != null) {
                    // handling for Distributed Queuing
                    // Means that the worker is part of a queue. Take the settings and populate
                    // a TibrvCmQueueTransport

                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                        Log.append("TIBCO", "Policy indicates queuing, setting up CMQ/DQ listener.");

                    try {
                        // Zero weight, scheduler weight and task counts become 1; negative values
                        // for these are passed on unchanged.
                        int dqWorkerWeight = policy.getInteger(DQ_WEIGHT_TAG);
                        if (dqWorkerWeight == 0) dqWorkerWeight = 1; // Sane default

                        int dqSchedulerWeight = policy.getInteger(DQ_SHEDULER_WEIGHT_TAG);
                        if (dqSchedulerWeight == 0) dqSchedulerWeight = 1; // Sane default
                        int dqSchedulerTaskQueueLimit = policy.getInteger(DQ_SHEDULER_TASK_QUEUE_LIMIT);
                        // A negative backlog limit becomes 0, and because the limit is only
                        // applied when it is above 0, a value of 0 leaves the transport's own
                        // setting untouched.
                        if (dqSchedulerTaskQueueLimit < 0) dqSchedulerTaskQueueLimit = 0; // Sane default = 0; = infinite
                        int dqWorkerTasks = policy.getInteger(DQ_WORKER_TASKS_TAG);
                        if (dqWorkerTasks == 0) dqWorkerTasks = 1; // Sane default

                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "Creating TibrvCmQueueTransport on core transport: cmname='"
                                       + policy.getQueueName() + "' workerWeight=" + dqWorkerWeight + " workerTasks=" + dqWorkerTasks + " schedulerWeight=" + dqSchedulerWeight
                                       + " schedulerHeartbeat=" + dqSchedulerHeartbeat + " schedulerActivation=" + dqSchedulerActivation);

                        // The policy's queue name doubles as the CM name of the queue transport,
                        // and the core transport is cast to TibrvRvdTransport as in the certified
                        // branch.
                        transport = new TibrvCmQueueTransport((TibrvRvdTransport) coreTransport, policy.getQueueName(),
                                                      dqWorkerWeight, dqWorkerTasks, dqSchedulerWeight, dqSchedulerHeartbeat, dqSchedulerActivation);
                        if (dqSchedulerTaskQueueLimit > 0) {
                            ((TibrvCmQueueTransport) transport).setTaskBacklogLimitInMessages(dqSchedulerTaskQueueLimit);
                            Log.debug("Scheduler Task BackLog Limit set to " + dqSchedulerTaskQueueLimit + " messages, 0 being infinite");
                        }
                        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                            Log.append("TIBCO", "DQ transport set up; DQName = " + policy.getQueueName());

                        if (logWarnAdv) {
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.RVCM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.RVFT.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM, RVCM and RVFT advisories for the WARN class");
                        }
                        if (logErrorAdv) {
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.RVCM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.RVFT.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM, RVCM and RVFT advisories for the ERROR class");
                        }
                        if (logInfoAdv) {
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.SYSTEM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.RVCM.>", advRepublishTopic);
                            TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.RVFT.>", advRepublishTopic);
                            Log.info("Listening for SYSTEM, RVCM and RVFT advisories for the INFO class");
                        }
                    } catch (Exception e) {
                        // Any failure in this branch, including one while starting advisory
                        // listeners, drops the transport, so null is returned and nothing is
                        // cached.
                        Log.error("Could not setup DQ transport: " + e.getMessage());
                        transport = null;
                    }
                } else {
                    if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
                        Log.append("TIBCO", "Just re-using core transport.");

                    // The core transport itself is returned and cached under this policy, so every
                    // plain policy on the same core transport shares one object.
                    transport = coreTransport; 	// just multiplex
                    // Start the advisory listeners
                    if (logWarnAdv) {
                        TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.WARN.SYSTEM.>", advRepublishTopic);
                        Log.info("Listening for SYSTEM advisories for the WARN class");
                    }
                    if (logErrorAdv) {
                        TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.ERROR.SYSTEM.>", advRepublishTopic);
                        Log.info("Listening for SYSTEM advisories for the ERROR class");
                    }
                    if (logInfoAdv) {
                        TibrvBusHandler.createAdvisoryListener((TibrvRvdTransport) coreTransport, _connectionUri, "_RV.INFO.SYSTEM.>", advRepublishTopic);
                        Log.info("Listening for SYSTEM advisories for the INFO class");
                    }

                }

                // Temporary policies are never cached, so each call with one builds a new
                // transport and starts its advisory listeners again.
                if (transport != null && !policy.isTemporary()) {
                    synchronized (transportMap) {
                        transportMap.put(policy, transport);
                        lastTransport = (TibrvTransport) transport;
                    }
                }

            } // transport map didn't have an object (can be temporary) for policy
        } // coreTransport != null

        if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
            Log.append("TIBCO", "RvSubject returning a transport of " + transport);

        if (transport == null) {
            Log.error("Could not create a transport for '" + _name + "'");
        }

        // May return null on any of the failure paths above; callers must check before use.
        return (TibrvTransport) transport;
    }

    /**
     * Matching is case-insensitive and only ever turns a flag on, so tokens add to the classes
     * already enabled.
     */
    private void setAdvLogLevel(String level) {
        if (level.equalsIgnoreCase("WARN")) {
            logWarnAdv = true;
        } else if (level.equalsIgnoreCase("INFO")) {
            logInfoAdv = true;
        } else if (level.equalsIgnoreCase("ERROR")) {
            logErrorAdv = true;
        } else {
            Log.warn("User attempted to set unknown RV advisory level - " + level);
        }
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        // Produces "RvSubject[" plus the name plus "]", for example "RvSubject[ORDERS]".
        StringBuffer retval = new StringBuffer("RvSubject[");
        retval.append(_name);
        retval.append("]");
        return retval.toString();
    }

    /**
     * The URI is converted through its string form, so a scheme with no URL handler fails here
     * with an exception.
     */
    private static byte[] read(URI uri) throws Exception {
        return read(new URL(uri.toString()));
    }

    /**
     * Dispatches on the lower-cased URL prefix: "jar:" reads the named entry, "file:" reads the
     * local file in one piece, and any other scheme reads through a plain URLConnection.
     */
    private static byte[] read(URL url) throws IOException {
        byte[] retval = new byte[0];

        String text = url.toString().toLowerCase();
        if (text.startsWith("jar:")) {
            // If the jar URL names no entry, the result stays the zero-length array and the caller
            // treats that as having no certificate.
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            jarConnection.setDoInput(true);
            jarConnection.setUseCaches(false);
            jarConnection.connect();
            if (jarConnection.getEntryName() != null) {
                retval = readFully(jarConnection.getInputStream());
            }
            jarConnection.getInputStream().close();
        } else if (text.startsWith("file:")) {
            // A missing file and an unreadable file both raise IOException, which the certificate
            // code logs before refusing the empty certificate.
            File file = UriUtil.getFile(url);
            if (file.exists()) {
                if (!file.canRead()) {
                    throw new IOException("Can not read file: " + file.getAbsolutePath());
                }

                DataInputStream dis = null;

                // The buffer is sized from the file length and readFully fills it exactly, so the
                // whole file is returned.
                byte[] bytes = new byte[new Long(file.length()).intValue()];

                try {
                    dis = new DataInputStream(new FileInputStream(file));
                    dis.readFully(bytes);
                    return bytes;
                } catch (IOException ex) {
                    // Rethrowing keeps the caller's error while the finally block still closes the
                    // stream.
                    throw ex;
                } finally {
                    try {
                        if (dis != null) {
                            dis.close();
                            dis = null;
                        }
                    } catch (Exception ignore) {
                        //  Ignored
                    }

                }

            } else {
                throw new IOException("File Not Found: " + file.getAbsolutePath());
            }
        } else {
            // Covers schemes such as http, where the whole response body becomes the result.
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            retval = readFully(conn.getInputStream());
            conn.getInputStream().close();
        }
        return retval;
    }

    /**
     * Reads 4096-byte chunks until read returns -1 and returns everything gathered; an empty
     * stream gives a zero-length array and the stream is left open for the caller to close.
     */
    private static byte[] readFully(InputStream inputstream) throws IOException {
        byte[] bytes = new byte[4096];
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        do {
            int i = inputstream.read(bytes, 0, bytes.length);
            if (i == -1) {
                break;
            }
            bytearrayoutputstream.write(bytes, 0, i);
        } while (true);
        return bytearrayoutputstream.toByteArray();
    }

}
