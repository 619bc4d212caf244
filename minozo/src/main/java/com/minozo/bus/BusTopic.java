package com.minozo.bus;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.AttributeException;
import com.minozo.capsule.DataCapsule;
import com.minozo.util.ArrayUtil;
import com.minozo.util.log.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
 * Bus Topics allow a structure for a mapped set of client URIs associated with
 * a string. A handler is also specified in order to process the message in a
 * specfic way.
 * 
 */
public class BusTopic
{
    public static final String CLASS_TAG = "BusTopic";

    /*
     * Stores the entire topic configuration
     */
    private DataCapsule configuration = new DataCapsule();

    /*
     * Tags specific to topics
     */
    public static final String DESC_TAG = "description";
    public static final String SERVICE_TAG = "service";

    /*
     * Services of this topic, kept alongside the configuration
     */
    private URI[] service = new URI[0];

    /**
     * Set only after the first reusable handler is created. After that, getHandlerInstance returns
     * it without building or reconfiguring.
     */
    private IBusHandler reusableHandler = null;

    /**
     * Unlike BusPolicy, a topic is not registered with Bus and its name is not checked for
     * duplicates.
     */
    public BusTopic(String name)
    {
        configuration.setType(CLASS_TAG);
        setName(name);
    } // end cnsltor - String

    /**
     * Configures this bus topic using the established configuration XML format
     * 
     * @exception BusException
     * 
     */
    public void configure(DataCapsule cap) throws BusException
    {
        // Logs the whole incoming capsule at debug level before merging.
        Log.debug("BusTopic Configuring with \r\n" + cap.toIndentedXML());
        try
        {
            // Any exception from the merge is rewrapped with this topic's name.
            configuration.merge(cap);
        } // end try
        catch (Exception e)
        {
            throw new BusException("Could not configure BusTopic '" + getName()
                    + "'", e);
        } // end catch

        try
        {
            // Resets the merged service attribute to the service array, so it can be rebuilt
            // below. The array itself is not reset, so services added earlier are kept and
            // written back along with the new ones, or alone when the capsule lists none.
            configuration.setAttribute(SERVICE_TAG, service.length == 0 ? null : service);
        }
        catch (Exception e)
        {
            throw new BusException("Could not configure BusTopic '" + getName()
                    + "'", e);
        } // end catch

        // now add the services listed in the given capsule

        Iterator it = cap.getAttributeIterator();
        // Names are matched ignoring case. Only the first service attribute is used, because of
        // the break below.
        while (it.hasNext())
        {
            Attribute attr = (Attribute) it.next();
            if (SERVICE_TAG.equalsIgnoreCase(attr.getName()))
            {
                Log.debug("BusTopic '" + getName()
                        + "' found a service");
                Object service = attr.getValue();
                if (service != null)
                {
                    // For an array, URI elements are added as they are and strings are parsed into
                    // URIs. Elements that do not parse, or are of another type, are logged and
                    // skipped.
                    if (service instanceof Object[])
                    {
                        // Support multiple services configured as an array
                        for (int i = 0; i < ((Object[]) service).length; i++)
                        {
                            if (((Object[]) service)[i] instanceof URI)
                            {
                                addService((URI) ((Object[]) service)[i]);
                            } // end if
                            else
                            {
                                if (((Object[]) service)[i] instanceof String)
                                {
                                    try
                                    {
                                        // create a uri
                                        addService(new URI(
                                                (String) ((Object[]) service)[i]));
                                    } // end try
                                    catch (URISyntaxException e1)
                                    {
                                        Log.warn("Invalid URI string found in "
                                                + cap.getName() + " at index "
                                                + i + " - '"
                                                + (((Object[]) service)[i]) + "'");
                                    } // end catch
                                } // end if
                                else
                                {
                                    Log.warn("Invalid URI encoding "
                                            + (((Object[]) service)[i]).getClass()
                                                    .getName() + " found in "
                                            + cap.getName() + " at index " + i
                                            + " - '" + service.toString()
                                            + "'");
                                } // end else
                            } // end else
                        } // end for
                    } // end if
                    else
                    {
                        if (service instanceof URI)
                        {
                            addService((URI) service);
                        } // end if
                        else
                        {
                            if (service instanceof String)
                            {
                                try
                                {
                                    // create a uri
                                    addService(new URI((String) service));
                                } // end try
                                catch (URISyntaxException e1)
                                {
                                    Log.warn("Invalid URI string found in "
                                            + cap.getName() + " - '"
                                            + service + "'");
                                } // end catch
                            } // end if
                            else
                            {
                                Log.warn("Invalid URI encoding "
                                        + service.getClass().getName()
                                        + " found in " + cap.getName() + " - '"
                                        + service.toString() + "'");
                            } // end else
                        } // end else
                    } // end else
                } // end if
                // Stops at the first service attribute, even when its value was null and nothing
                // was added.
                break;
            } // end if
        } // end while
    } // end configure

    /**
     * Creates the handler of this topic; reusable handlers are only
     * constructed once and then returned again.
     * 
     */
    public IBusHandler getHandlerInstance() throws BusException
    {
        IBusHandler retval = null;

        // A cached reusable handler is returned as is. setBusTopic is not called again.
        if (reusableHandler != null)
        {
            return reusableHandler;
        } // end if

        // A topic with no handler class configured yields null, not an exception.
        if (getHandler() == null)
        {
            return null;
        } // end if

        try
        {
            Class compClass = Class.forName(getHandler());
            // The class needs an accessible no-arg constructor. A class that does not implement
            // IBusHandler fails the cast below, and the general catch turns that into a
            // BusException.
            retval = (IBusHandler) compClass.newInstance();
        } // end try
        catch (ClassNotFoundException cnfe)
        {
            // warn if it appears to be classpath related
            if (!Bus.verifyClasspath())
            {
                Log.warn("Problems locating a class, classpath seems to have issues");
            }  // end if
            
            throw new BusException("Could not find the '" + getHandler()
                    + "' class (ClassNotFoundException)");

        } // end catch
        catch (InstantiationException ie)
        {
            throw new BusException("Could not instantiate an instance of '"
                    + getHandler() + "'");
        } // end catch
        catch (Exception e)
        {
            throw new BusException("Could not create an instance of '"
                    + getHandler() + "' due to an '" + (e.getClass().getName())
                    + "' exception", e);
        } // end catch

        // configure the topics handler appropriately
        if (retval != null)
        {
            // The topic is attached before caching, so a cached handler already knows its topic.
            retval.setBusTopic(this);
        } // end if

        // Non-reusable handlers are never cached, so each call builds a new instance.
        if (retval.isReusable())
        {
            reusableHandler = retval;
        } // end if

        return retval;
    } // end getHandlerInstance

    /**
     * @return the description associated with this topic, or its name if none
     */
    public String getDescription()
    {
        // Falls back to the topic name when no description is set.
        return (configuration.getString(DESC_TAG) != null ? configuration
                .getString(DESC_TAG) : configuration.getName());
    } // end getDescription

    /**
     * Set a description tag for this bus topic.
     * 
     * @param desc
     *            the description of this topic
     */
    public void setDescription(String desc)
    {
        try
        {
            configuration.setAttribute(DESC_TAG, desc);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setDescription

    /**
     * The name of the class associated with this topic and message handler
     * 
     * @return full name including package hierarchy
     */
    public String getHandler()
    {
        // The handler class is stored as the capsule's class name, not as an attribute.
        return configuration.getClassName();
    } // end getHandler

    /**
     * Sets the name of the class associated with this topic and message handler
     * 
     * @param classname
     *            full name including package hierarchy
     */
    public void setHandler(String classname)
    {
        configuration.setClassName(classname);
    } // end setHandler

    /**
     * The name of the topic
     * 
     * @return id name of topic
     */
    public String getName()
    {
        return configuration.getName();
    } // end getName

    /**
     * Sets the name of topic
     * 
     * @param text
     */
    public void setName(String text)
    {
        configuration.setName(text);
    } // end setName

    /**
     * Array of services of this topic
     * 
     * @return all services contained in this topic
     */
    public URI[] getService()
    {
        // Returns the held array itself, not a copy.
        return service;
    } // end getService

    /**
     * @return the total number of associated services
     */
    public int getServiceCount()
    {
        return service.length;
    } // end getServiceCount

    /**
     * Sets the services contained in this topic. Used to replace or start a set
     * of services
     * 
     * @param array
     *            all service URIs
     */
    public void setService(URI[] array)
    {
        // The given array is kept by reference, and the attribute is rewritten from it.
        service = array;

        try
        {
            configuration.setAttribute(SERVICE_TAG, service);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setService

    /**
     * Retrieve a specific service
     * 
     * @param index
     *            the element to return
     * @return URI associated with this index or null if none
     */
    public URI getServiceURI(int index)
    {
        // An out-of-range index, including a negative one, returns null instead of throwing.
        if (index > -1 && index < service.length)
        {
            return service[index];
        } // end if

        return null;
    } // end getServiceURI

    /**
     * Retrieve a specific service
     * 
     * @param index
     *            the element to return
     * @return String representation of service at this index or null if none
     */
    public String getServiceString(int index)
    {
        if (index > -1 && index < service.length)
        {
            return service[index].toString();
        } // end if

        return null;
    } // end getServiceString

    /**
     * Adds a service URI to this topic.
     * 
     * @param uri
     *            an endpoint to be a part of this topic
     */
    public void addService(URI uri)
    {
        Log.debug("BusTopic '" + getName() + "' adding a service of " + uri);
        // The array is replaced with ArrayUtil's result. The attribute is then rewritten from it
        // so the two agree.
        service = (URI[]) ArrayUtil.addElement(service, uri);

        try
        {
            configuration.setAttribute(SERVICE_TAG, service);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end addService

    /**
     * @return location of the specified service within this topic (the service
     *         array index)
     */
    public int getServiceIndex(URI uri)
    {
        return ArrayUtil.indexOf(uri, service);
    } // end getServiceIndex

    // ////////////////////////////////////////////////////////////////////////
    // required DataCapsule methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Puts a value with the specified key
     * 
     * @param key
     * @param value
     */
    public void put(String key, String value)
    {
        try
        {
            // Only AttributeException is swallowed. Any other exception reaches the caller.
            configuration.putAttribute(key, value);
        } // end try
        catch (AttributeException ae)
        {
            // Problems putting this attribute
        } // end catch
    } // end put

    public String getString(String key)
    {
        return configuration.getString(key);
    } // end getString

    public String getString(String key, String dflt)
    {
        return configuration.getString(key, dflt);
    } //end getString

    /**
     * @param key
     * @return the value of the key as a boolean, or false if it can not be read
     */
    public boolean getBoolean(String key)
    {
        try
        {
            return configuration.getBoolean(key);
        } // end try
        catch (Exception e)
        {
            return false;
        } // end catch
    }

    /**
     * @param key
     * @return the value of the key as a URI, or null if it can not be read
     */
    public URI getURI(String key)
    {
        try
        {
            return configuration.getURI(key);
        } // end try
        catch (Exception e)
        {
            return null;
        } // end catch
    }

    /**
     * @param key
     * @return the value of the key as a long, or 0 if it can not be read
     */
    public long getLong(String key)
    {
        try
        {
            return configuration.getLong(key);
        } // end try
        catch (Exception e)
        {
            return 0l;
        } // end catch
    }

    /**
     * @param key
     * @return the value of the key as an int, or 0 if it can not be read
     */
    public int getInteger(String key)
    {
        try
        {
            return configuration.getInt(key);
        } // end try
        catch (Exception e)
        {
            return 0;
        } // end catch
    }

    /**
     * @return A DataCapsule Object that has all of the declarations and
     *         initializations of this class.
     * 
     */
    public DataCapsule toCapsule()
    {
        // A new capsule parsed from the XML text, so changes to it do not reach this topic.
        return new DataCapsule(configuration.toXML());
    } // end toCapsule

    // ////////////////////////////////////////////////////////////////////////
    // Standard Methods
    // ////////////////////////////////////////////////////////////////////////
    public String toXML()
    {
        return configuration.toXML();
    }

    public DataCapsule getConfigurationCapsule()
    {
        // Returns the live capsule. Editing its service attribute directly does not update the
        // service array.
        return configuration;
    }
} // end BusTopic
