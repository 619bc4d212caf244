package com.minozo.bus;

import com.minozo.capsule.DataCapsule;

import java.util.Iterator;

/**
 * A named set of message delivery settings. Every value except the pre-registered listeners lives
 * in one DataCapsule typed "BusPolicy".
 */
public class BusPolicy
{
    // The configuration that is used for this bus policy
    DataCapsule configuration = new DataCapsule();

    // internal policy tracking of whether this was a compiled policy or was
    // created at runtime
    private boolean temporaryFlag = true;

    /**
     * Held outside the configuration, so clone and toXML never carry it. It reaches the
     * configuration only through setListenerName while the policy is guaranteed.
     */
    private String preRegisteredListeners = null;

    /**
     * Tags used to access content out of a bus policy
     */
    public static final String CLASS_TAG = "BusPolicy";
    public static final String DESC_TAG = "description";
    public static final String ACK_TAG = "acknowledged";
    public static final String DURABLE_TAG = "durable";
    public static final String PRIORITY_TAG = "priority";
    public static final String QUEUE_TAG = "queue";
    public static final String GUARANTEED_TAG = "guaranteed";
    public static final String FORMAT_TAG = "format";
    public static final String TIMEOUT_TAG = "timeout";
    public static final String CM_TAG = "CMName";
    public static final String LISTENER_TAG = "listener"; // For pre-registered
    // listeners

    /**
     * Construct an empty BusPolicy
     * 
     */
    BusPolicy()
    {
        // Does not register with Bus or check the name, and leaves the policy temporary. clone
        // relies on this so a copy never collides with the registered original.
        configuration.setType(CLASS_TAG);
    } // end constructor

    /**
     * Construct a BusPolicy to be used by the bus during run-time
     * configurations
     * 
     * @param name
     *            the name associated with this BusPolicy
     */
    public BusPolicy(String name) throws BusException
    {
        // Duplicate names are rejected before anything is set, so a failed construction leaves Bus
        // unchanged.
        if (Bus.containsPolicy(name))
        {
            throw new BusException("Policy already exists with the name of '"
                    + name + "'");
        }
        // The name must be set before addPolicy so Bus never holds an unnamed policy. setName
        // repeats the duplicate check against the trimmed name.
        setName(name);
        configuration.setType(CLASS_TAG);
        // Only policies built by name start non-temporary. Those made through the no-arg
        // constructor or clone stay temporary unless setTemporary changes them.
        temporaryFlag = false;
        // Registration comes last, after name and type are in place.
        Bus.addPolicy(this);
    } // end cnsltor - String

    // ////////////////////////////////////////////////////////////////////////
    // DataCapsule required methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Clones this policy by cloning its configuration
     * 
     * @return a clone of this object
     */
    public Object clone()
    {
        // The copy is unregistered and temporary, and has no pre-registered listeners. Only the
        // configuration is cloned.
        BusPolicy retval = new BusPolicy();
        retval.configuration = (DataCapsule) configuration.clone();
        return retval;
    } // end clone

    /**
     * Configures this bus policy using the established data capsule XML format
     * 
     * @exception BusException
     * 
     */
    public void configure(DataCapsule cap) throws BusException
    {
        // The mismatch BusException thrown inside is caught below and rewrapped, so callers always
        // get the "Could not configure BusPolicy '<name>'" form with the cause attached.
        try
        {
            if (!configuration.merge(cap))
            {
                throw new BusException("Could not configure BusPolicy '"
                        + cap.getName() + "' does not match our (" + getName()
                        + ") root node");
            }
        }
        catch (Exception e)
        {
            throw new BusException("Could not configure BusPolicy '" + getName()
                    + "'", e);
        }
    } // end configure

    /**
     * Tables must match identically in order to be equal.
     */
    public boolean equals(Object obj)
    {
        // Attributes are compared by value. A key present on one side only still matches when its
        // value there reads as null.
        if (obj instanceof BusPolicy)
        {
            BusPolicy policy = (BusPolicy) obj;
            // Counts own keys that are absent on the other side with a null value. These are
            // excluded when the attribute counts are compared.
            int num_empty = 0;

            Iterator keys = configuration.getAttributeNameIterator();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                if (policy.configuration.contains(key))
                {
                    if (!policy.configuration.getAttribute(key).equals(
                            configuration.getAttribute(key)))
                    {
                        return false;
                    } // end if
                } // end if
                else
                {
                    // an attribute missing on the other side only matches an
                    // empty value here
                    if (configuration.getString(key) != null)
                    {
                        return false;
                    } // end if
                    num_empty++;
                } // end else
            } // end while

            // The second pass runs only when the other side has keys this side has not checked.
            // Example: own {a=1, b=null}, other {a=1} gives num_empty 1, and 1 == 2 - 1, so they
            // are equal without the second pass. If other is {a=1, c=null}, its count 2 differs,
            // so c is checked and matches because its value is null.
            if (policy.configuration.getAttributeCount() != configuration
                    .getAttributeCount()
                    - num_empty)
            {
                keys = policy.configuration.getAttributeNameIterator();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    if (configuration.contains(key))
                    {
                        if (!policy.configuration.getAttribute(key).equals(
                                configuration.getAttribute(key)))
                        {
                            return false;
                        } // end if
                    } // end if
                    else
                    {
                        // an attribute missing here only matches an empty
                        // value on the other side
                        if (policy.configuration.getString(key) != null)
                        {
                            return false;
                        } // end if
                    } // end else
                } // end while
            } // end if
        } // end if
        else
        {
            return false;
        } // end else
        return true;
    } // end equals

    /**
     * @return The name associated with this bus policy
     */
    public String getName()
    {
        return configuration.getName();
    } // end getName

    /**
     * Set the name associated with this bus policy. This will throw an
     * exception if a policy is already registered with this name.
     * 
     * @param name
     *            the name of This policy
     */
    public void setName(String name) throws BusException
    {
        // A null name throws NullPointerException from trim() before any lookup.
        if (Bus.containsPolicy(name.trim()))
        {
            throw new BusException("Policy already exists with the name of '"
                    + name + "' - rename failed");
        }
        configuration.setName(name);
    } // end setName

    /**
     * @return the description associated with this policy
     */
    public String getDescription()
    {
        return configuration.getString(DESC_TAG);
    } // end getDescription

    /**
     * Set a description tag for this bus policy.
     * 
     * @param desc
     *            the description of this policy
     */
    public void setDescription(String desc)
    {
        // A failed set is swallowed, so the previous description stays and the caller is not told.
        try
        {
            configuration.setAttribute(DESC_TAG, desc);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setDescription

    public void setGuaranteed(boolean flag)
    {
        try
        {
            configuration.setAttribute(GUARANTEED_TAG, new Boolean(flag));
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setGuaranteed

    public boolean isGuaranteed()
    {
        try
        {
            // An unset or unreadable value reads as false, so a new policy is never guaranteed.
            return configuration.getBoolean(GUARANTEED_TAG);
        } // end try
        catch (Exception ignore)
        {
            return false;
        } // end catch
    } // end isGuaranteed

    public String getCMName()
    {
        return configuration.getString(CM_TAG);
    } // end getCMName

    /**
     * Sets the name of the Configuration Manager the message is destined to.
     * Only required if the message is guaranteed, otherwise it is ignored.
     * 
     * @param cmName
     *            the name of the Configuration Manager to send the message to
     */
    public void setCMName(String cmName)
    {
        // Order matters: setGuaranteed(true) must come first, or the name is silently dropped.
        if (isGuaranteed())
        {
            try
            {
                configuration.setAttribute(CM_TAG, cmName);
            } // end try
            catch (Exception e)
            {
                // Do nothing
            } // end catch
        } // end if
    } // end setCMName

    /**
     * Sets the pre-registered listeners. They are always remembered, but only
     * stored in the configuration if the message is guaranteed.
     * 
     * @param listOfCMListeners
     *            the listeners to address directly
     */
    public void setListenerName(String listOfCMListeners)
    {

        // Kept even when not guaranteed, so getListenerName returns it either way.
        this.preRegisteredListeners = listOfCMListeners;

        // As with setCMName, the configuration copy is written only if setGuaranteed(true) came
        // first.
        if (isGuaranteed())
        {
            try
            {
                configuration.setAttribute(LISTENER_TAG, listOfCMListeners);
            } // end try
            catch (Exception e)
            {
                // Do nothing
            } // end catch
        } // end if
    } // end setListenerName

    /**
     * Get the name of the directly addressed Listener
     * 
     * @return the name of the listener
     */
    public String getListenerName()
    {
        return this.preRegisteredListeners;
    }

    /**
     * @return the priority, 0 if unset or not a number
     */
    public int getPriority()
    {
        try
        {
            // Integer.parseInt(null) throws NumberFormatException, so an unset priority also reads
            // as 0. Other exceptions from getString propagate.
            return Integer.parseInt(configuration.getString(PRIORITY_TAG));
        } // end try
        catch (NumberFormatException nfe)
        {
            return 0;
        } // end catch
    } // end getPriority

    /**
     * Sets the priority level of messages under this policy
     * 
     * @param priority
     *            the priority level
     */
    public void setPriority(int priority)
    {
        try
        {
            // Stored as an Integer and read back through its string form by getPriority.
            configuration.setAttribute(PRIORITY_TAG, new Integer(priority));
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setPriority

    /**
     * @return the timeout in milliseconds, 0 if unset or not a number
     */
    public int getTimeout()
    {
        try
        {
            // As with priority, unset or non-numeric text gives 0, which cannot be told apart from
            // a timeout of 0.
            return Integer.parseInt(configuration.getString(TIMEOUT_TAG));
        } // end try
        catch (NumberFormatException nfe)
        {
            return 0;
        } // end catch
    } // end getTimeout

    /**
     * Sets the timeout in milliseconds for messages to be considered
     * non-acknowledged
     * 
     * @param millis
     *            the timeout in milliseconds
     */
    public void setTimeout(int millis)
    {
        try
        {
            configuration.setAttribute(TIMEOUT_TAG, new Integer(millis));
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setTimeout

    /**
     * @return whether messages should be saved in a durable queue
     */
    public boolean getDurable()
    {
        try
        {
            // Catches Throwable, so any failure, including an unset value, reads as not durable.
            return configuration.getBoolean(DURABLE_TAG);
        } // end try
        catch (Throwable ignore)
        {
            return false;
        } // end catch
    } // end getDurable

    /**
     * Sets whether messages under this policy should be durable
     * 
     * @param flag
     *            true for durable
     */
    public void setDurable(boolean flag)
    {
        try
        {
            configuration.setAttribute(DURABLE_TAG, new Boolean(flag));
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setDurable

    public boolean isAcknowledged()
    {
        try
        {
            return configuration.getBoolean(ACK_TAG);
        } // end try
        catch (Throwable ignore)
        {
            return false;
        } // end catch
    } // end isAcknowledged

    public void setAcknowledged(boolean flag)
    {
        try
        {
            configuration.setAttribute(ACK_TAG, new Boolean(flag));
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setAcknowledged

    public DataCapsule toCapsule()
    {
        // Returns a new capsule built from the XML text. Changes to it do not reach this policy.
        return new DataCapsule(configuration.toXML());
    } // end toCapsule

    /**
     * @return the message format associated with this access
     */
    public String getMessageFormat()
    {
        try
        {
            return configuration.getString(FORMAT_TAG);
        } // end try
        catch (NumberFormatException nfe)
        {
            return null;
        } // end catch
    }

    /**
     * Sets the format of message this policy accepts
     * 
     * @param fmt
     */
    public void setMessageFormat(String fmt)
    {
        try
        {
            configuration.setAttribute(FORMAT_TAG, fmt);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setMessageFormat

    public String getQueueName()
    {
        try
        {
            return configuration.getString(QUEUE_TAG);
        } // end try
        catch (NumberFormatException nfe)
        {
            return null;
        } // end catch
    } // end getQueueName

    /**
     * Sets the name of the queue to execute this BusPolicy - can be null to not
     * specfy any queue.
     * 
     * @param name
     */
    public void setQueueName(String name)
    {
        try
        {
            configuration.setAttribute(QUEUE_TAG, name);
        } // end try
        catch (Exception e)
        {
            // Do nothing
        } // end catch
    } // end setQueueName

    // ////////////////////////////////////////////////////////////////////////
    // Standard Methods
    // ////////////////////////////////////////////////////////////////////////
    public String toXML()
    {
        return configuration.toXML();
    }

    public String toIndentedXML()
    {
        return configuration.toIndentedXML();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Accessor Methods
    // ////////////////////////////////////////////////////////////////////////
    public int getInteger(String key)
    {
        try
        {
            // Any read failure gives 0, the same as a stored 0.
            return configuration.getInt(key);
        } // end try
        catch (Exception e)
        {
            return 0;
        } // end catch
    }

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

    public void set(String name, Object value)
    {
        // Unlike the typed setters, this passes straight through without catching anything.
        configuration.set(name, value);
    }

    public String get(String name)
    {
        return configuration.get(name);
    }

    /**
     * @return Returns the temporaryFlag.
     */
    public boolean isTemporary()
    {
        // True for policies from the no-arg constructor or clone unless setTemporary changed them.
        return temporaryFlag;
    } // end isTemporary

    /**
     * @param flag
     *            set the temporaryFlag to true or false.
     */
    void setTemporary(boolean flag)
    {
        // Package-private, so only classes in com.minozo.bus can change the flag.
        temporaryFlag = flag;
    }

} // end BusPolicy
