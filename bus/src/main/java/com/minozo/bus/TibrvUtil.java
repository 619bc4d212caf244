/*
 * Converts between TIBCO Rendezvous messages and DataCapsule trees, in both directions.
 * createDataCapsule reads a TibrvMsg's fields by index and switches on each field's numeric type
 * code. Depending on the code, it stores the field as an attribute or recurses into a nested
 * message as a child capsule. createTibrvMsg walks a capsule's children first, then its
 * attributes, switching on each attribute's type code. Both return null for null input and never
 * propagate exceptions: a failing field or attribute is logged or printed and dropped, so callers
 * can receive partial results.
 */
package com.minozo.bus;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.DataCapsule;
import com.minozo.util.ArrayUtil;
import com.minozo.util.ByteUtil;
import com.minozo.util.ChainedException;
import com.minozo.util.log.Log;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvIPAddr;
import com.tibco.tibrv.TibrvIPPort;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvXml;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

public class TibrvUtil
{
	private static byte[] cert = null;

	/**
	 * Private so the class is only used through its static methods.
	 */
	private TibrvUtil()
	{}

	/**
	 * Create a com.minozo.capsule.DataCapsule from a Tibrv Message
	 * 
	 * @param name The name for the source message
	 * @param msg The Tibrv msg to inspect
	 * @return A DataCapsule
	 */
	public static DataCapsule createDataCapsule(String name, TibrvMsg msg)
	{
		DataCapsule retval = null;
		if(msg != null)
		{
			retval = new DataCapsule();
			if(name != null)
			{
				retval.setType(name);
			}
			// Counts the unnamed fields seen in this message so that each synthesized name is
			// unique.
			long nameSequence = 0L;
			try
			{
				TibrvMsg.getStringEncoding();
				for(int i = 0; i < msg.getNumFields(); i++)
				{
					TibrvMsgField field = msg.getFieldByIndex(i);
					if(field != null)
					{
						if(field.name == null)
						{
							// For example, two nameless fields with id 5 become "unnamed.5.0" and
							// "unnamed.5.1", so the second does not overwrite the first attribute.
							field.name = "unnamed."+field.id+"."+(nameSequence++);
						}
						// Each field is converted inside its own try, so a bad cast or conversion
						// error only drops that field and the loop continues.
						try
						{
							switch(field.type)
							{
								case 1:
									// The nested message becomes a child capsule whose type is the
									// field name, built by the same recursive walk.
									retval.add(createDataCapsule(field.name, (TibrvMsg) field.data));
									break;
								case 9:
									retval.putAttribute(field.name, field.data);
									break;
								case 3:
									retval.putAttribute(field.name, field.data);
									break;
								case 0:
									Log.warn("DEFAULT type field '" + field.name + "' is type '" + field.type + "' and of class" + field.data.getClass().getName());
									break;
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
								case 21:
								case 24:
								case 25:
									retval.putAttribute(field.name, field.data);
									break;
								case 7:
									// The instanceof check turns a data mismatch into a warning
									// instead of a ClassCastException.
									if(field.data instanceof byte[])
									{
										Log.debug("TibrvUtil.createDataCapsule -  Message contains an OPAQUE field");
										Log.debug("TibrvUtil.createDataCapsule - Field name is " + field.name);
										retval.putAttribute(field.name, (byte[]) field.data);
									}
									else
									{
										Log.warn("Field '" + field.name + "' is type '" + field.type + "' OPAQUE but data object is of class" + field.data.getClass().getName());
									}
									break;
								case 2:
									if(field.data instanceof String)
									{
										retval.putAttribute(field.name, field.data);
									}
									else
									{
										Log.warn("Field '" + field.name + "' is type '" + field.type + "' STRING but data object is of class" + field.data.getClass().getName());
									}
									break;
								case 8:
									{
										// Values that look like URIs are stored as URI, everything else as plain text
										String fld = (String) field.data;
										URI uri = null;
										try
										{
											if(fld.indexOf("://") > -1)
											{
												uri = new URI(fld);
											}
										}
										catch(Exception ignore)
										{
										}
										finally
										{
											if(uri != null)
											{
												retval.putAttribute(field.name, uri);
											}
											else
											{
												retval.putAttribute(field.name, fld);
											}
										}
									}
									break;
								case 47:
									// XML bytes are decoded as UTF-8, the encoding XML has by default.
									retval.putAttribute(field.name, new String(((TibrvXml) field.data).getBytes(), StandardCharsets.UTF_8));
									break;
								case 32:
									// The bytes are stored as a hex string under the field name
									// with ".ENCRYPTED" appended, so a field "key" yields
									// attribute "key.ENCRYPTED".
									retval.putAttribute(field.name + ".ENCRYPTED", ByteUtil.bytesToHex((byte[]) field.data));
									break;
								case 27:
									retval.putAttribute(new Attribute(field.name, 10, ((TibrvIPAddr) field.data).getAsString()));
									break;
								case 26:
									// Only the port number is kept, boxed as an Integer.
									retval.putAttribute(field.name, new Integer(((TibrvIPPort) field.data).getPort()));
									break;
								case 34:
								case 35:
								case 36:
								case 37:
								case 38:
								case 39:
								case 40:
								case 41:
								case 44:
								case 45:
									// Array-valued fields are handed to
									// ArrayUtil.convertFromPrimitives, and its result is stored as
									// the attribute value.
									retval.putAttribute(field.name,  ArrayUtil.convertFromPrimitives(field.data));
									break;
								default:
									// Fields with any other type code are logged and skipped.
									Log.info("Unknown field type at field" + i + ": name=" + field.name + " type=" + field.type + " id=" + field.id + " class=" + field.data.getClass().getName());
							}

						}
						catch(Exception ex)
						{
							Log.warn("Problem creating attribute from field '" + field.name + "' is type '" + field.type + "' and of class='" + field.data.getClass().getName() + "' exception: " + ex.getMessage());
							Log.debug("Offending value string='" + field.data.toString() + "'");
							Log.debug("StackTrace:\n" + ChainedException.stackTrace(ex));
						}
					}
					else
					{
						Log.error("Field" + i + " was null");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}


		}
		return retval;
	}

	/**
	 * Creates a ravmsg structure using a DataCapsule as a source.
	 * The attribute names and values from the DataCapsule are used as a name/value
	 * structure in the ravmsg
	 * 
	 * @param capsule The DataCapsule to use as an information source
	 * @return A TibrvMsg representation of the DataCapsule
	 */
	public static TibrvMsg createTibrvMsg(DataCapsule capsule)
	{
		TibrvMsg msg = null;
		if(capsule != null)
		{
			msg = new TibrvMsg();
			// add DataCapsules
			Iterator it = capsule.getChildIterator();
			while(it.hasNext())
			{
				DataCapsule cap = (DataCapsule) it.next();
				try
				{
					// Each child capsule is converted recursively and added as a nested message
					// named by the child's type.
					msg.add(cap.getType(), createTibrvMsg(cap));
				}
				catch(TibrvException e1)
				{
					e1.printStackTrace();
				}
			}
			it = capsule.getAttributeIterator();
			while(it.hasNext())
			{
				Attribute attr = (Attribute) it.next();
				// A value whose class does not match its declared type throws ClassCastException
				// here; that is caught below, and only that attribute is skipped.
				try
				{
					switch(attr.getType())
					{
						case 12:
							Log.debug("TibrvUtil.createTibrvMsg() - BusMessage.DataCapsule has a byte-type " + attr.getName());
							msg.add(attr.getName(), (byte[]) attr.getValue());
							break;
						case 5:
							msg.add(attr.getName(), ((Boolean) attr.getValue()).booleanValue());
							break;
						case 8:
							msg.add(attr.getName(), ((Short) attr.getValue()).shortValue());
							break;
						case 2:
							msg.add(attr.getName(), ((Integer) attr.getValue()).intValue());
							break;
						case 7:
							msg.add(attr.getName(), ((Long) attr.getValue()).longValue());
							break;
						case 6:
							msg.add(attr.getName(), ((Float) attr.getValue()).floatValue());
							break;
						case 3:
							msg.add(attr.getName(), ((Double) attr.getValue()).doubleValue());
							break;
						case 10:
							msg.add(attr.getName(), (InetAddress) attr.getValue());
							break;
						case 1:
							msg.add(attr.getName(), (String) attr.getValue());
							break;
						case 9:
							// URIs are sent as their ASCII string form, so non-ASCII characters
							// are percent-encoded.
							msg.add(attr.getName(), ((URI) attr.getValue()).toASCIIString());
							break;
						case 4:
							msg.add(attr.getName(), (Date) attr.getValue());
							break;
						case 11:
						case 13:
							// These attribute types are logged and left out of the message.
							Log.error("Can not support an attribute of type " + attr.getTypeName() + " from attr '" + attr.getName() + "'");
							break;
						default:
							Log.error("Unknown attribute of type " + attr.getTypeName() + " from attr '" + attr.getName() + "'");
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// Null only when the capsule was null; otherwise a message containing whatever converted
		// successfully.
		return msg;
	}
}
