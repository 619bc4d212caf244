package com.minozo.bus;

import com.minozo.argos.Argos;
import com.minozo.argos.Counter;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.event.Event;
import com.minozo.event.EventChannel;
import com.minozo.event.EventSink;
import com.minozo.util.FileUtil;
import com.minozo.util.StringUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Singleton entry point created during class initialization. It holds the shared configuration and
 * the topic, policy and handler maps, and acts as the worker for the messages it publishes itself.
 */
public class Bus implements EventSink,IBusWorker {
    /** The tag used for quick lookup of logging events in this class */
    public static final String CLASS_TAG = "Bus";

    static Bus bus = null;

    /**
     * The local singleton BusConnector instance that all messages are
     * passed to.
     */
    private static BusConnector busconnector;

    /**
     * A static <code>List</code> that is used as a registry for BusConnector
     * objects.
     */
    private static ArrayList connectors = new ArrayList();

    /**
     * A static <code>String</code> representing the Log Category used for
     * output from the BusConnector.
     */
    public static final String LOG_CATEGORY = "BUS";

    private static final long LOG_CODE = Log.getCode( "BUS" );

    /** Flag to indicate whether this instance has been initialized */
    private volatile boolean initialized = false;

    /** The name of the system property holding the bus home directory */
    public static final String BUS_HOME = "bus.home";

    private static final String GLOBAL_CFG_PATH = "/Bus/BusConnector";

    /** The OAM transport (if any) used by the application */
    static OamTransport oamTransport = null;

    /** The configuration object containing all defined topics */
    public static final DataCapsule configuration = new DataCapsule();

    /** The end of line character for the local platform */
    public static final String EOL = System.getProperty( "line.separator" );

    /** Attribute containing the location of the local configuration file */
    public static final String LOCAL_CFG_TAG = "cfg.uri";

    /** The URI of the configuration file */
    private static URI CONFIG_FILE;

    static HashMap topicmap = new HashMap();

    static HashMap policymap = new HashMap();

    /**
     * The configuration key holding the service URI.
     */
    public static final String SERVICE_TAG = "Service";

    static HashMap handlermap = new HashMap();

    /**
     * The name of the default topic outlined in the BusConnector configuration.
     */
    public static final String DEFAULT_TOPIC_NAME = "DEFAULT";

    /**
     * The implementation class name of the default handler.
     */
    private static final String DEFAULT_HANDLER = "com.minozo.bus.DefaultBusHandler";

    /** The default service used if no configuration exists */
    private static final URI[] DEFAULT_SERVICE_URI_ARRAY = {
            UriUtil.parse( "tcp://127.0.0.1:55290" ) };

    public static final String DEFAULT_CONFIG_DIR = "cfg";

    public static final String DEFAULT_CONFIG_FILE = "busconnector.xml";

    public static final String DEFAULT_POLICY_NAME = "DEFAULT_POLICY";

    private static long _started = 0;

    public static BusPolicy DEFAULT_POLICY;

    // Declared before the static initializer so the values read during initialization are not reset afterwards
    private static boolean _noArgosFlag = false;
    private static String _account = null;
    private static String _credential = null;

    static {
        try {
            // The shared default policy times out after 5000 ms.
            DEFAULT_POLICY = new BusPolicy( DEFAULT_POLICY_NAME );
            DEFAULT_POLICY.setTimeout( 5000 );
        } catch(Exception ignore) {
            // If construction fails, DEFAULT_POLICY is left null.
            DEFAULT_POLICY = null;
        }
        // Constructing the singleton here runs the whole of initialize() while the class itself is
        // still being initialized. Any static field that initialize() or its helpers touch must be
        // declared above this block. A field declared below would have its initializer run
        // afterwards and overwrite whatever initialization stored in it.
        new Bus();
    }

    /**
     * Create a new instance of this class.
     */
    private Bus() {
        // The constructor is private and called only from the static block, so bus refers to the
        // first instance.
        if (bus==null) {
            bus = this;
        }

        //Set the Capsule Type
        configuration.setType("BusConnector");
        Argos.getId();
        
        try {
            // The hook locks on the interned string literal "Bus", a lock shared with any other
            // code that synchronizes on that literal. It shuts down only while initialized is
            // true, and terminate() clears the flag at its end.
            Runtime.getRuntime().addShutdownHook(new Thread("BusShutdown") { public void run() { synchronized(CLASS_TAG) { if(initialized) { shutdown("Shutdown called by the VM"); } } } } );
        }
        catch( NoSuchMethodError nsme ) { Log.warn( "Could not add shutdown hook: not supported in this JVM" ); }
        catch( Throwable e ) { Log.error( "Could not add shutdown hook " + e.getClass().getName() + " - " + e.getMessage() ); }

        bus.initialize();
    }
    
    public void onEvent( Event event ) {
        Log.info( event.toXml() );
    }

    public static void addPolicyToConfiguration(BusPolicy pol){
        DataCapsule defPolicy = new DataCapsule();
        if(pol!=null)defPolicy = pol.toCapsule();
        if(defPolicy!=null)defPolicy.setType("BusPolicy");
        try{
            if(defPolicy!=null)getConfiguration().add(defPolicy);
            Log.debug("Bus.addPolicyToConfiguration() - Bus.Configuration = "+getConfiguration().toIndentedXML());
        }catch(Exception be){
            Log.error(be.getMessage()+" - could not add ");
        }
    }
    /**
     * Initialize the library, setting up the configuration, creating a
     * connector, loading topics and policies, etc.
     *
     */
    private synchronized void initialize() {
        // The flag is set before any work is done. A re-entrant call during initialization returns
        // at once, and an exception partway through leaves the flag set, so there is no second
        // attempt and the shutdown hook still sees it set.
        if( initialized ) { return; }
            else { initialized = true; }
        
        _started = System.currentTimeMillis();

        // bus.home must be settled before initConfig(), which builds the default config path from
        // it.
        initBusHome();
        
        DataCapsule globalConfig = Argos.getConfigCapsule( GLOBAL_CFG_PATH );
        if ( globalConfig != null )
        {
            if( Log.isLogging( Log.DEBUG_EVENTS ) ) { Log.debug( "Found a global configuration at path '" + GLOBAL_CFG_PATH + "'" ); }
            globalConfig.setType(configuration.getType());
            configuration.merge( globalConfig );
        }

        // Read the configuration file named "busconnector.xml" if it exists
        initConfig();

        // Initialize the OAM transport
        DataCapsule transportConfig = configuration.getChild( "OamTransport" );
        //Check to see if Argos should be enabled.
        try{
            // Read after the global and local configurations are merged, so either can set
            // disableArgos. If reading throws, the flag stays false and the transport is started.
            _noArgosFlag = configuration.getBoolean("disableArgos");
            Log.debug("Bus.initialize() - _noArgosFlag = "+_noArgosFlag);
        }catch(Exception e){
            Log.error("Bus.initialize() - Exception reading useArgos flag" );
        }
        //Start the OAM transport unless Argos is disabled
        if(!_noArgosFlag){
            // Check for the legacy name and create OamTransport from ArgosTransport legacy config
            if( transportConfig == null )
            {
                // The legacy ArgosTransport child is used only when there is no OamTransport
                // child.
                transportConfig = configuration.getChild( "ArgosTransport" );
            }

            if( transportConfig != null )
            {
                try { initOamTransport( transportConfig ); }
                catch( BusException be ) { Log.warn( "Could not initialize OAM Transport: " + be.getMessage() ); }
            }
        }
        
        //Check for any specified account; blank values count as none
        _account = configuration.getString(ACCOUNT_TAG);
        // Blank account and credential values are stored as null, so getAccount() falls back to
        // the caller's class name and getCredential() returns null.
        if(_account!=null){
            _account = _account.trim();
            if(_account.length()==0){
                _account = null;
            }
        }

        _credential = configuration.getString(CREDENTIAL_TAG);
        if(_credential!=null){
            _credential = _credential.trim();
            if(_credential.length()==0){
                _credential = null;
            }
        }

        // Load the Topics
        populateTopicMap();

        // Load the Policies
        populatePolicyMap();

            // The connector is created only after topics and policies have been loaded.
            busconnector = new BusConnector();
            // Initialize the logging mechanism
            initLogging();
            busconnector.initialize();
            addBusConnector(busconnector);

        Log.info( "BusConnector " + BusVersion.VERSION.toString() + " initialized with " + topicmap.size() + " topics" );
    }

    /**
     * Sets up the home directory for the bus, falling back to the working
     * directory if none, "." or a blank value was provided.
     */
    private void initBusHome() {
        // An unset, blank or "." bus.home becomes the working directory. For example, bus.home=" .
        // " takes the value of user.dir before normalization.
        if( System.getProperty( BUS_HOME ) == null ) {
            System.setProperty( BUS_HOME, System.getProperty( "user.dir" ) );
        }
        else if( System.getProperty( BUS_HOME ).trim().equals( "." ) ) {
            System.setProperty( BUS_HOME, System.getProperty( "user.dir" ) );
        }
        else if( System.getProperty( BUS_HOME ).trim().length() == 0 ) {
            System.setProperty( BUS_HOME, System.getProperty( "user.dir" ) );
        }
        
        System.setProperty( BUS_HOME, FileUtil.normalizePath( System.getProperty( BUS_HOME ) ) );
        
        Log.debug( "Bus home directory set to " + System.getProperty( BUS_HOME ) );
    }
    
    /**
     * Initialize the library configuration from the default location.
     */
    private void initConfig() {
        configuration.setType("BusConnector");
        
        //Set the Config File URI to default
        try { CONFIG_FILE = FileUtil.getFileURI(new File(System.getProperty( BUS_HOME ).trim() + "\\" + DEFAULT_CONFIG_DIR + "\\" + DEFAULT_CONFIG_FILE)); }
        catch(Exception e) { System.err.println("Default location for config failed due to " + e.getClass().getName() + " being thrown:" + EOL + "Message:" + e.getMessage() + EOL + BusException.stackTrace( e ) ); }

        // If the default URI could not be built, CONFIG_FILE keeps its earlier value (null on the
        // first run) unless cfg.uri supplies one.
        Log.debug( "Looking for config file in " + CONFIG_FILE );

        // Allow the operator to over-ride the config file uri.
        if( System.getProperty( LOCAL_CFG_TAG ) != null && System.getProperty( LOCAL_CFG_TAG ).trim().length() > 0 ) {
            try {
                // An unparsable cfg.uri is reported on stderr and the default path built above is
                // kept.
                CONFIG_FILE = new URI(System.getProperty( LOCAL_CFG_TAG ));
                if( Log.isLogging( Log.DEBUG_EVENTS ) ) { Log.debug( "Operator has over-ridden the config file URI, using " + CONFIG_FILE ); }
            }
            catch(Exception e) { System.err.println("Local configuration failed due to " + e.getClass().getName() + " being thrown:" + EOL + "Message:" + e.getMessage() + EOL + BusException.stackTrace( e ) ); }
        }
        
        try {
            DataCapsule localConfig = DataCapsule.read( CONFIG_FILE );
            localConfig.setType(configuration.getType());

            if(Log.isLogging(Log.DEBUG_EVENTS)) { Log.debug( "Found local configuration file:\r\n" + localConfig.toIndentedXML() ); }
            //Merge over any global value
            configuration.merge( localConfig );
        } catch( Exception ex ) {
            
            // TODO - we could look elsewhere in the classpath in the future
            try {
                // Reached on any failure to read the file, including a missing one. The fallback
                // is busconnector.xml loaded as a resource relative to this class, in the
                // com.minozo.bus package.
                configuration.merge( DataCapsule.read( com.minozo.bus.Bus.class.getResource(DEFAULT_CONFIG_FILE) ) );
            } catch( Exception e ) {
                Log.info( "No local configuration file found in classpath" );
                // The reason logged is from the file read, not from the classpath attempt.
                if(Log.isLogging(Log.DEBUG_EVENTS)) { Log.debug("Local configuration file was not loaded due to: " + ex.getMessage() ); }
            }
        }
    }
    
    /**
     * Hook for initializing the logging mechanism; currently does nothing.
     */
    private void initLogging() {
    }

    public static void initOamTransport( DataCapsule config ) throws BusException {
        // Only one OAM transport per JVM. A second call throws, even if the first transport came
        // from configuration.
        if( oamTransport != null ) { throw new BusException( "OAM Transport is already initialized" ); }
        
        Class transportclass = null;

        String javaClass = config.get( "JavaClass" );
        // The JavaClass attribute takes precedence over the capsule's class name.
        if( javaClass == null ) { javaClass = config.getClassName(); }
        
        if( javaClass != null )
        {
            try {
                transportclass = Class.forName( javaClass );
                // The named class must be an OamTransport with a public no-argument constructor.
                oamTransport = (OamTransport)transportclass.newInstance();
                
                if( oamTransport != null )
                {
                    oamTransport.configure( config );

                    Thread oamThread = new Thread( oamTransport );
                    oamThread.setName( "OamTransport" );
                    // A daemon thread does not keep the JVM running once the application's own
                    // threads have ended.
                    oamThread.setDaemon( true );
                    
                    oamThread.start();
                    
                    if( Log.isLogging( Log.DEBUG_EVENTS ) ) { Log.debug( "Started OAM Transport in " + oamThread ); }
                }
            }
            catch( Exception e ) {
                Log.warn( "Could not initialize OAM Transport '" + config.getClassName() + "' due to " + e.getClass().getName() + " being thrown" );
                if(Log.isLogging(Log.DEBUG_EVENTS)) { Log.debug( BusException.stackTrace( e ) ); }

                // Any failure while loading, configuring or starting clears the field so a later
                // call may try again. The failure is logged, not thrown.
                oamTransport = null;
            }
        }
        else { Log.warn( "No class name given for the OAM Transport attribute" ); }
    }
    
    /**
     * Terminate the instance in preparation for GC.
     *
     */
    private synchronized void terminate() {
        if( oamTransport != null ) {
            oamTransport.shutdown();
            oamTransport = null;
        }
        
        busconnector.join();
        
        initialized = false;
    }
    
    /**
     * Shut down all handlers and connectors, logging the given message
     * or a default one if none is given.
     */
    private void shutdown(String sdmsg) {
        String msg = sdmsg;
        if(msg==null)msg = "Normal termination";
        Log.append( LOG_CODE, msg );

        // Handlers are shut down first, then connectors, then the OAM transport in terminate().
        Iterator it = handlermap.keySet().iterator();
        String key = null;
        IBusHandler handler = null;
        while(it.hasNext()) {
            key = (String)it.next();
            handler = (IBusHandler)handlermap.get(key);
            handler.shutdown();
        }

        for(int i = 0;i < connectors.size();i++) {
            ( (BusConnector)connectors.get(i) ).shutdown(msg);
        }
        // Cleared so a later shutdown does not shut the same connectors down a second time.
        connectors.clear();

        terminate();
    }

    /**
     * Shutdown the BusConnector instance and close all connections in
     * order to allow garbage collection.
     *
     */
    private void shutdown() {
        shutdown( null );
    }

    /**
     * Get a reference to the singleton BusConnector instance that is shared by
     * by all applications within the same Jvm.  This cannot be null as the
     * static constructor should create an instance if none currently exists.
     *
     * @return A reference to the singleton BusConnector instance.
     */
    public static BusConnector getBusConnector() {
        return busconnector;
    }

    /**
     * Publish the message.
     *
     * @param   message
     *              The message that you wish to publish (this must not be null).
     *
     * @throws  BusException
     *              Thrown if any errors occur during the request, including an
     *              invalid topic name, null paramter, or delivery failure.
     */
    public static void publish(BusMessage message) throws BusException {
        if(message == null) { throw new BusException("Message was null"); }
        if(message.getTopic() == null || message.getTopic().length() == 0) { throw new BusException("Can not publish on a null or empty topic"); }
        
        if( message.getWorker() == null )
        {
            throw new BusException( "BusMessage did not contain a reference to a worker" );
        }

        getBusConnector().publish(message);
    }
    
    /**
     * Subscribe to messages from a BusTopic, without confirmation of successful
     * delivery.  This method uses the default publishing policy.
     *
     * @param   topic
     *              The name of the topic that you want to subscribe to.
     *
     * @param   worker
     *              A reference to the class that implements the IBusWorker interface
     *              that will actually recieve the message.
     *
     * @throws  BusException
     *              Thrown by the underlying subscribe method.
     */
    public static void subscribe(String topic, IBusWorker worker) throws BusException {
        subscribe(topic, worker, DEFAULT_POLICY);
    }

    /**
     * Subscribe to messages from a BusTopic, optionally requiring a confirmation
     * from the worker before releasing the messages from the low-level queue.
     * This methods uses a custom policy, for controlling timeouts and
     * confirmation.
     *
     * @param   topic
     *              The name of the topic that you want to subscribe to.
     *
     * @param   worker
     *              A reference to the class that implements the IBusWorker interface
     *              that will actually recieve the message.
     *
     * @throws  BusException
     *              Thrown by the underlying subscribe method.
     */
    public static void subscribe(String topic, IBusWorker worker, BusPolicy policy) throws BusException {
        if(topic  == null || topic.length() == 0) { throw new BusException("Can not subscribe to a null or empty topic"); }
        if(worker == null) { throw new BusException("No worker specified to receive messages"); }
        if(policy.get("explicitConfirm")!=null){
                if((policy.get("explicitConfirm")=="true")||(policy.get("explicitConfirm").equals("true"))) Log.debug("Bus.subscribe.blah");
        }
        getBusConnector().subscribe(topic, worker, policy);
    }
    
    /**
     * Unsubscribe a worker from a BusTopic.
     *
     * @param   topic
     *              The name of the topic that you want to unsubscribe from.
     *
     * @param   worker
     *              A reference to the class that implements the IBusWorker interface
     *              that would have recieved the message.
     *
     * @throws  BusException
     *              Thrown by the underlying removeWorker method.
     */
    public static void unsubscribe(String topic, IBusWorker worker) throws BusException {
        if(topic  == null || topic.length() == 0) { throw new BusException("Can not unsubscribe from a null or empty topic"); }
        if(worker == null) { throw new BusException("No worker to unsubscribe"); }

        // Guard for the case where the bus has already been shut down
        if( busconnector != null ) { busconnector.unsubscribe( topic, worker ); }
        else { Log.warn( "Bus already shut down - can not unsubscribe" ); }
    }

    /**
     * Publish one message to the specified topic.
     *
     * @param   topic
     *              The name of the topic to publish to.
     *
     * @param   data
     *              The message data to be sent to the subscribers of the topic.
     *
     * @return  The BusMessage object including the topic and data that us sent.
     *
     * @throws BusException
     *              On an error with the bus.
     */
    public static BusMessage publish(String topic, String data) throws BusException, BusMessageException {
        BusMessage msg = new BusMessage(topic);
        msg.setString( "DATA", data );
        // With the Bus as worker, a rejected message reaches reject() below, which only logs it.
        msg.setWorker( bus );
        
        msg.publish();

        return msg;
    }
    
    /**
     * Publish one message to the specified topic.
     *
     * @param   topic
     *              The name of the topic to publish to.
     *
     * @param   data
     *              The message data to be sent to the subscribers of the topic.
     *
     * @return  The BusMessage object including the topic and data that us sent.
     *
     * @throws BusException
     *              On an error with the bus.
     */
    public static BusMessage publish( String topic, byte[] data ) throws BusException, BusMessageException {
        BusMessage msg = new BusMessage(topic);
        msg.setBytes( "DATA", data );
        msg.setWorker( bus );
        
        msg.publish();

        return msg;
    }

    public static BusMessage request( String topic, String data, int timeout ) throws BusException {
        if(data  == null || data.length() == 0) { throw new BusException("Can not publish null or empty data"); }
        if(topic == null || topic.length() == 0) { throw new BusException("Can not publish request on a null or empty topic"); }

        BusMessage message = new BusMessage(topic);

        // Combine this environment's defaults with the single-instance quick-request overrides
        BusPolicy policy = (BusPolicy)DEFAULT_POLICY.clone();
        message.setPolicy( policy );
        // The timeout is set on the clone, so the shared DEFAULT_POLICY used by every other caller
        // keeps its own timeout.
        policy.setTimeout( timeout );

        try { message.set("DATA", data );}
        catch( Exception e ) { throw new BusException( e );}
      
        return request(message);
    }
    /**
     * Send the String data to the given topic.
     *
     * @param   topic
     *              The name of the topic to publish to.
     *
     * @param   data
     *              The String object that you wish to publish.
     *
     * @throws  BusException
     *              Thrown if any errors occur during the request, including an
     *              invalid topic name or a null parameter.
     *
     * @return  The BusMessage reply, without attempting to decode the data.
     */
    public static BusMessage request(String topic, String data) throws BusException {
        if(data  == null || data.length() == 0) { throw new BusException("Can not publish null or empty data"); }
        if(topic == null || topic.length() == 0) { throw new BusException("Can not publish request on a null or empty topic"); }

        BusMessage message = new BusMessage(topic);

        // Combine this environment's defaults with the single-instance quick-request overrides
        BusPolicy policy = (BusPolicy)DEFAULT_POLICY.clone();
        message.setPolicy( policy );

        try { message.set( "DATA", data ); }
        catch( Exception e ) { throw new BusException( e ); }
      
        return request(message);
    }

    /**
     * Send the message to the topic indicated in the BusMessage's properties.
     *
     * @param   message
     *              The message containing both the topic and the data that are
     *              needed to send a request.
     *
     * @throws BusException
     *              Thrown if any errors occur during the request, including an
     *              invalid topic name, null parameter, or delivery failure.
     *
     * @return The BusMessage reply, which may not have any payload.
     */
    public static BusMessage request(BusMessage message) throws BusException {
        if(message == null) { throw new BusException("Request message was null"); }
        if(message.getTopic() == null || message.getTopic().length() == 0) { throw new BusException("Can not publish request on a null or empty topic"); }

        // Ensure that a policy will exist in this message
        if( message.getPolicy() == null )
        {
            // Here the message is given the shared DEFAULT_POLICY object itself, not a clone as in
            // the String overloads.
            message.setPolicy( DEFAULT_POLICY );
        }

        Log.debug("Bus.request() - calling BusConnector.request()");
        return getBusConnector().request(message);
    }

    /**
     * Add a connector to the registry of all connectors publishing and
     * subscribing in the JVM.
     *
     * @param   connector
     *              The new connector to add to the registry.
     */
    public static void addBusConnector(BusConnector connector) {
        synchronized( connectors ) {
            // A connector already registered, judged by equals, is not added twice.
            if( ! connectors.contains( connector ) )
                connectors.add(connector);
        }
    }
    
    /**
     * Remove a connector that has been shut down.
     *
     * @param   connector
     *              The connector that you wish to remove.
     */
    static void removeBusConnector(BusConnector connector) {
        synchronized( connectors ) {
            connectors.remove(connector);
        }
    }

    public static URI getLogTarget() {
        return Argos.getLogTarget();
    }
    
    public static void configure( DataCapsule capsule ) throws BusException {
        // First, attempt to read from the last set location
        try {
            // Re-reads the file that initConfig() settled on and merges it again, so file values
            // are restored before the capsule is applied. A missing or unreadable file is only
            // logged.
            configuration.merge( DataCapsule.read( CONFIG_FILE ) );
        }
        catch(Exception ignore ) { if(Log.isLogging(Log.DEBUG_EVENTS)) { Log.debug( "No configuration file at " + CONFIG_FILE + " - " + ignore.getMessage() ); } }

        // configure(null) therefore just reloads the file.
        if( capsule == null ) { return; }   // Quietly bail, since it could be a typical sequence
        // The capsule is applied by parsing its XML into the configuration, so its values are laid
        // over the file values.
        try { configuration.parse( null, capsule.toXML() ); }
        catch( IllegalArgumentException iae ) { throw new BusException( "Capsule was invalid", iae ); }
    }

    /**
     * Set configuration values from program call-ins using a Map 
     */
    public static void configure( Map config ) throws BusException
    {
        if( config != null )
        {
            Iterator it = config.entrySet().iterator();
            Map.Entry entry;
            String key;
            String value;
            
            while( it.hasNext() )
            {
                entry = (Map.Entry)it.next();
                // Keys and values are stored in their toString() form, so entries must be
                // non-null.
                key = entry.getKey().toString();
                value = entry.getValue().toString();
                
                configuration.set( key, value );
            }
        }

        // Make sure the service URI is a valid URI
        if( configuration.get( SERVICE_TAG ) != null && UriUtil.parse( configuration.get( SERVICE_TAG ) ) == null )
        {
            throw new BusException( "The '" + SERVICE_TAG + "' value of '" + configuration.get( SERVICE_TAG ) + "' is not a valid URI" );
        }
    }

    /**
     * Create a new Bus Topic using information provided and insert it into the Bus 
     * configuration;
     *
     * @param   name
     *              The name of the BusTopic
     * @param   services
     *              A URI[] representing the location of the service to be accessed.
     * @param   classname
     *              The class name of the service
     * @return DataCapsule
     * @throws BusException
     */

    public static DataCapsule createBusTopic(String name, URI[] services, String classname) throws BusException {
        if(name == null || name.trim().length()<=0) { throw new BusException("Topic name is null or empty"); }
        if(name.equals("DEFAULT")){
            if(topicmap.containsKey("DEFAULT")){
                // An auto-inserted DEFAULT topic, recognised by DEFAULT_HANDLER, is dropped so the
                // caller's DEFAULT can take its place. A DEFAULT with any other handler stays and
                // triggers the duplicate error below.
                if(((BusTopic)topicmap.get("DEFAULT")).getHandler().equals(DEFAULT_HANDLER))synchronized(topicmap){topicmap.remove("DEFAULT");}
            }
        }
        if(topicmap.containsKey(name.trim()) ){ throw new BusException("Configuration already contains a topic named '" + name + "'");}
        try{
            DataCapsule topic = new DataCapsule();
            topic.setType("BusTopic");
            topic.setName(name);
            topic.setClassName(classname);
            topic.putAttribute("service",services);
            BusTopic bustopic = new BusTopic(topic.getName());
            synchronized(topicmap) {
                try {
                    bustopic.configure(topic);
                    topicmap.put(topic.getName(),bustopic);
                    configuration.add(topic);
                } catch(BusException be) {
                    // On a configure failure the topic is neither mapped nor added to the
                    // configuration, but the capsule is still returned.
                    Log.error(be.getMessage()+" - topic skipped");
                }
            }
            if(Log.isLogging(Log.DEBUG_EVENTS)) Log.debug("CreateBusTopic: added topic \'"+name+"\'\r\n"+configuration.toIndentedXML());

            return topic;
        }catch (Exception e){
                // Other failures are rethrown carrying only the message, not the original
                // exception.
                throw new BusException(e.getMessage());
        }
    }

    /**
     * Convenience Method used to create a topic
     * @param name
     * @param service
     * @param classname
     * @return
     * @throws BusException
     */
    public static DataCapsule createBusTopic(String name, URI service, String classname) throws BusException{
        // A single service becomes a one-element array, so a null service gives an array holding
        // null.
        URI[] ary = {service};
        return createBusTopic(name, ary, classname);
    }

    /**
     * Get and instance of the handler to cope with 'topic' if one has been
     * specified in the configuration file.
     */
    public static IBusHandler getHandler( String topic ) throws BusException
    {
        IBusHandler retval = null;
        // A null or empty topic, or the literal "null" in any case, yields null with no error.
        if(topic == null || topic.equalsIgnoreCase("null") || topic.length() == 0){ return retval; }

        // Synchronize on the topic map, as createBusTopic does, just in case new entries are being added
        synchronized(topicmap)
        {
            retval = (IBusHandler)handlermap.get( topic );

            if( retval == null )
            {
                BusTopic bustopic = (BusTopic)topicmap.get( topic );

                // Fall back to the default topic if the topic is unknown
                if( bustopic == null )
                {
                    // An unknown topic is served by the DEFAULT topic, which is recreated here if
                    // it is missing from the map.
                    bustopic = (BusTopic)topicmap.get( DEFAULT_TOPIC_NAME );
                    if( bustopic == null )
                    {
                        insertDefaultTopic();
                        bustopic = (BusTopic)topicmap.get( DEFAULT_TOPIC_NAME );
                    }
                    else if( Log.isLogging( Log.DEBUG_EVENTS ) ) { Log.debug( "Using default handler for '" + topic + "'" ); }
                }

                // Create an instance of the handler class and add it to the map
                retval = bustopic.getHandlerInstance();
                if( retval != null )
                {
                    if( retval.isReusable() )
                    {
                        // Only reusable handlers are cached, keyed by the requested topic name, so
                        // each unknown topic gets its own cache entry holding a default-topic
                        // handler. Non-reusable handlers are created afresh on every call.
                        handlermap.put( topic, retval );
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Creates a new inbox using the default handler
     *
     * @param wkr the worker that receives messages for the inbox
     * @throws com.minozo.bus.BusException if there is no handler
     */
    public static String createInbox(IBusWorker wkr) throws BusException {
        IBusHandler bushandler = getHandler(DEFAULT_TOPIC_NAME);
        if(bushandler!=null){
            return bushandler.createInbox(wkr);
        }
        throw new BusException("Could not get a reference to the default BusHandler");
    }

    /**
     * Get a list of topics available in this instance of the Bus.
     */
    public static List getTopicNameList() {
        // Returns a copy whose order follows HashMap iteration, which is unspecified.
        Vector retval = new Vector();
        
        Iterator it = topicmap.keySet().iterator();
        while( it.hasNext() ) { retval.add( (String)it.next() ); }
        
        return retval;
    }
    
    /**
     * Returns an attribute that was specified either in the configuration file, or
     * as part of the call-in Map in the configure method
     *
     * @param key the attribute key to retrieve
     * @return the attribute value.
     */
    public static String getAttribute(String key) {
        return configuration.getString(key);
    }

    //Load the topicmap with any configuration specified Topics
    private static void populateTopicMap(){
        synchronized(topicmap) {
            Iterator it = configuration.getChildIterator("BusTopic");
            DataCapsule cap = null;

            while(it.hasNext()) {
                cap   = (DataCapsule)it.next();
                BusTopic topic = new BusTopic(cap.getName());

                try {
                    topic.configure(cap);
                    topicmap.put(topic.getName(),topic);
                }
                catch(BusException be) {
                    // A topic that fails to configure is left out of the map but remains in the
                    // configuration capsule.
                    Log.error(be.getMessage()+" - topic skipped: "+be.getMessage());
                }
            }
        }

        // If no topics are defined, default to 1 topic that allows the library to be used
        if( topicmap.size() == 0 )
        {
            if(Log.isLogging(Log.DEBUG_EVENTS)) { Log.debug( "No topics defined, setting up a default topic" ); }
            insertDefaultTopic();
            if( Log.isLogging( Log.DEBUG_EVENTS ) )
            {
                Log.debug("Using the following as the default configuration:" + EOL + configuration.toXML() );
            }
        }
    }
    
    private static void insertDefaultTopic()
    {
        BusTopic topic = new BusTopic( DEFAULT_TOPIC_NAME );
        topic.setHandler( DEFAULT_HANDLER );
        topic.setService( DEFAULT_SERVICE_URI_ARRAY );
        
        topicmap.put( topic.getName(), topic );
        try {
            configuration.add( topic.toCapsule() );
        } catch (DataCapsuleException e) {
            e.printStackTrace();  // TODO - decide what a better approach to this practical impossibility would be
        }
    }
    //Load any policies specified in the configuration.
    private void populatePolicyMap(){
        Iterator i = configuration.getChildIterator("BusPolicy");
        DataCapsule cap = null;

        while(i.hasNext()) {
            cap = (DataCapsule)i.next();
            try {
                BusPolicy policy = new BusPolicy(cap.getName());
                policy.configure(cap);
                policymap.put(policy.getName(),policy);
            }
            catch(BusException be) {
                Log.error(be.getMessage()+" - policy '"+cap.getName()+"' not added");
            }
        }
        try{
            // This replaces any configured policy of the same name with a freshly constructed one.
            // It is also a different object from the static DEFAULT_POLICY, which carries the 5000
            // ms timeout.
            policymap.put(DEFAULT_POLICY_NAME,new BusPolicy(DEFAULT_POLICY_NAME));
        }catch(BusException be){}

    }
    /**
     * Returns a policy based on its name;
     *
     * @param name the name of the Policy
     * @return the requested BusPolicy;
     */
    public static BusPolicy getPolicy(String name){
        return (BusPolicy)policymap.get(name);
    }

    /**
     * Returns a true or False value if a requested policy exists in Policymap
     *
     * @param name the name of the Policy
     * @return boolean representing whether policy exists in Policymap or not
     */
    public static boolean containsPolicy(String name) throws BusException{
        if(name==null) throw new BusException("Policy Name cannot be null");
        // The name is trimmed before the lookup.
        if(policymap.containsKey(name.trim())){
            return true;
        }
        return false;
    }

    /**
     * Adds a busPolicy to the Policymap
     *
     * @param policy a busPolicy
     */
    public static void addPolicy(BusPolicy policy){
        if(policy!=null){
            // Null, blank or already-present names are ignored, so the first policy registered
            // under a name is kept.
            if( (policy.getName()!=null)&&(policy.getName().trim().length()>0)&&
                    (!policymap.containsKey(policy.getName().trim())) ){
                synchronized(policymap){
                    policymap.put(policy.getName(),policy);
                }
            }
        }
    }
    /**
     * Retrieves the current Account Name Set in the Bus Configuration, or the
     * name of the calling class if none is set.
     * @return
     */
    public String getAccount(){
        if(_account!=null) return _account;
        StackTraceElement[] stack = new Exception().fillInStackTrace().getStackTrace();
        String callingClass = CLASS_TAG;
        // Look for the span of classes associated with this class
        for(int x = stack.length - 1;x >= 0;x--) {
            String className = StringUtil.getLocalJavaName( stack[x].getClassName() );
            if( className.equals( CLASS_TAG ) )
            {
                break;
            }
            if( className.equals( "BusConnector" ) )
            {
                break;
            }
            if( className.equals( "BusMessage" ) )
            {
                break;
            }
            else{
                callingClass = className;
            }
        }
        return callingClass;
    }

    /**
     * Returns the credential set in the Bus configuration, or null.
     * @return
     */
    public String getCredential(){
        if(_credential!=null)return _credential;
        return null;
    }
    public void reject( BusMessage msg, int code ) {
        Log.warn( "Could not publish an anonymous message: " + RejectCode.getMessage( code ) + "\r\n" + msg.dump() );
    }

    public void receive(BusMessage message){
        Log.info("Bus: No default worker to handle message from "+message.getTopic()+message.get());
    }
    //Sends a response back on the bus.
    public static void respond( BusMessage message ) throws BusException
    {
        if(message.getTopic() == null || message.getTopic().length() == 0) { throw new BusException("Can not respond on a null or empty topic"); }
        getBusConnector().respond(message);
    }

    /**
     * Returns the time the Bus started.
     *
     * @return the _started time in milliseconds.
     */
    public static long getStartedTime(){
        // Zero until initialize() runs, and then set at its start rather than its end.
        return _started;
    }

    //Accessor for the topic information
    public static BusTopic getTopic(String name){
        return (BusTopic)topicmap.get(name);
    }

    /** An accessor for the channel related to a specific worker from the BusConnector enclosed in the Bus Class */
    static EventChannel getChannel(EventSink inbound) {
        return Argos.getChannel(inbound);
    }
    
    public static boolean verifyClasspath()
    {
        boolean retval = true;
        
        StringTokenizer st = new StringTokenizer( System.getProperty( "java.class.path" ), System.getProperty( "path.separator" ) );
        while( st.hasMoreTokens() )
        {
            String entry = st.nextToken();
            File file = new File( entry );
            if( file.exists() )
            {
                if( file.canRead() )
                {
                    JarFile jarfile;
                    // Suffixes are matched case-sensitively and without a dot. Entries ending in
                    // neither "jar" nor "zip", such as directories, are checked only for existence
                    // and readability.
                    if( entry.endsWith( "jar" ) )
                    {
                        jarfile = null;
                        try
                        {
                            jarfile = new JarFile( file );
                            Enumeration en = jarfile.entries();
                        
                            while( en.hasMoreElements() )
                            {
                                JarEntry jentry = (JarEntry)en.nextElement();

                                // Attempt to read the stream - if an exception is thrown we know something is wrong
                                try
                                {
                                    // Each entry is read to the end so that a damaged entry
                                    // surfaces as an exception, and the bytes are discarded. The
                                    // first bad entry ends the scan of that archive only.
                                    InputStream entryStream = jarfile.getInputStream( jentry );
                                    byte[] buffer = new byte[1024];
                                    int bytesRead = 0;
                                    do
                                    {
                                        bytesRead = entryStream.read( buffer );
                                    } while( bytesRead != -1 );
                                }
                                catch( Exception ex )
                                {
                                    Log.error( "Classpath entry '" + entry + "' is not a valid archive, problems accessing '" + jentry.getName() + "' - " + ex.getMessage() );
                                    retval = false;
                                    break;
                                }
                            }
                            // Closing the archive closes the entry streams read from it as well.
                            jarfile.close();
                        }
                        catch( IOException e )
                        {
                            Log.error( "Classpath entry '" + entry + "' is not a valid java archive: " + e.getMessage() );
                            retval = false;
                        }
                    }
                    else if( entry.endsWith( "zip" ) )
                    {
                        ZipFile zipfile = null;
                        try
                        {
                            zipfile = new ZipFile( file );
                            Enumeration en = zipfile.entries();
                        
                            while( en.hasMoreElements() )
                            {
                                ZipEntry zentry = (ZipEntry)en.nextElement();

                                // Attempt to read the stream - if an exception is thrown we know something is wrong
                                try
                                {
                                    InputStream entryStream = zipfile.getInputStream( zentry );
                                    byte[] buffer = new byte[1024];
                                    int bytesRead = 0;
                                    do
                                    {
                                        bytesRead = entryStream.read( buffer );
                                    } while( bytesRead != -1 );
                                }
                                catch( Exception ex )
                                {
                                    Log.error( "Classpath entry '" + entry + "' is not a valid archive, problems accessing '" + zentry.getName() + "' - " + ex.getMessage() );
                                    retval = false;
                                    break;
                                }
                            }
                            zipfile.close();
                        }
                        catch( IOException e )
                        {
                            Log.error( "Classpath entry '" + entry + "' is not a valid zip archive: " + e.getMessage() );
                            retval = false;
                        }
                    }
                }
                else
                {
                    Log.error( "Classpath entry '" + entry + "' is not readable" );
                    retval = false;
                }
            }
            else
            {
                Log.error( "Classpath entry '" + entry + "' does not appear to exist on file system" );
                retval = false;
            }
        }
        
        // Every classpath entry is checked, and the result is false if any one of them failed.
        return retval;
    }
   
    private static HashSet heartbeatCounters = new HashSet();
    private static HashSet heartbeatStates = new HashSet();
    
    public static void addHeartbeatCounter( String name ) {
        synchronized( heartbeatCounters ) {
            heartbeatCounters.add( name );
        }
    }
    
    public static Counter[] getHeartbeatCounters() {
        ArrayList counters = new ArrayList();
        
        // A copy made under the set's lock is walked, so a name added meanwhile breaks nothing.
        Iterator it;
        synchronized( heartbeatCounters ) { it = new ArrayList( heartbeatCounters ).iterator(); }
        
        Counter counter;
        while( it.hasNext() )
        {
            counter = Argos.getCounter( (String)it.next() );
            // Names with no counter in Argos are skipped, so the array can be shorter than the set
            // of registered names. The same holds for states below.
            if( counter != null ) {
                counters.add( counter );
            }
        }
        
        Counter[] retval = new Counter[counters.size()];
        
        for( int x = 0;x < retval.length;x++ )
        {
            retval[x] = (Counter)counters.get( x );
        }
        
        return retval;
    }
    
    public static void addHeartbeatState( String name ) {
        synchronized( heartbeatStates ) {
            heartbeatStates.add( name );
        }
    }
    
    public static com.minozo.argos.State[] getHeartbeatStates() {
        ArrayList states = new ArrayList();
        
        Iterator it;
        synchronized( heartbeatStates ) { it = new ArrayList( heartbeatStates ).iterator(); }
        
        com.minozo.argos.State state;
        while( it.hasNext() )
        {
            state = Argos.getState( (String)it.next() );
            if( state != null ) {
                states.add( state );
            }
        }
        
        com.minozo.argos.State[] retval = new com.minozo.argos.State[states.size()];
        
        for( int x = 0;x < retval.length;x++ )
        {
            retval[x] = (com.minozo.argos.State)states.get( x );
        }
        
        return retval;
    }
    
    /**
     * Facilite get access to the Bus Configuration
     */
    public static DataCapsule getConfiguration(){
        return configuration;
    }

    /**
     * This method returns the current local OAM Transport Instance.
     */
    public static OamTransport getOamTransport(){
        return oamTransport;
    }

    /**
     * Allows access to the current Topic Map
     */
    public static HashMap getTopicmap(){
        // Returns the live map, so changes made through it alter topic lookup in getHandler() and
        // createBusTopic().
        return topicmap;
    }

    /**
     *	Removes a policy from the policymap.
     */
     public static void removePolicy(String policyName){
        if(policymap.containsKey(policyName)){
            policymap.remove(policyName);
        }
     }
     
     /**
      * These are compile-time constants, so initialize() can read them during static
      * initialization even though they are declared below the static block.
      */
     public static final String ACCOUNT_TAG = "Account";
     public static final String CREDENTIAL_TAG = "Credential";
     
     /**
      * Returns the account name of the local Bus.
      * @return
      */
     public static String getDefaultAccount(){
         // With no account configured, this yields the class that called into the bus, as found by
         // getAccount().
         return bus.getAccount();
     }

     public static String getDefaultCredential(){
         return bus.getCredential();
     }
     private static boolean trackingSubjects = true;
		public static boolean isTrackingSubjects() {
			return trackingSubjects;
		}
		
		public static void setTrackingSubjects(boolean trackingSubjects) {
			Bus.trackingSubjects = trackingSubjects;
		}

}
