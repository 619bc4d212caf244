package com.minozo.bus;

import com.minozo.util.log.Log;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvSdContext;

import java.net.InetAddress;

/**
 * RvsdContext maintains state relating to RVSD authentication
 */
// ---------------------------------------------------------------------------------------------------------------------
public class RvsdContext
{
	/**
	 * availableFlag is set only by the static probe below. validFlag holds the outcome of the last
	 * validate() that reached the transport step. Both are volatile so other threads see the
	 * latest value.
	 */
	private static volatile boolean availableFlag = false;
	private static volatile boolean validFlag = false;

	/**
	 * The defaults accept any daemon name and certificate. The setters restore these defaults when
	 * given null.
	 */
	private static String daemon = TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_NAME;
	private static String certificate = TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_CERT;

	private static String userName = null;
	private static String userPassword = null;

	private static String userPassphrase = null;
	private static byte[] userCertificate = null;

	/**
	 * Probes for the secure daemon class by name. If loading it throws, availableFlag stays false.
	 */
	static
	{
		try
		{
			Class.forName("com.tibco.tibrv.TibrvSdContext");

			availableFlag = true;

			if(Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO",
						"Secure RV is available; The libraries for RVSD have been detected");
			}
		}
		catch (Exception e)
		{
			if(Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO",
						"Secure RV is not available; RVSD libraries are not on the class path");
			}
		}
	}

	private RvsdContext()
	{
	}

	/**
	 * isAvailable() will return a boolean as to weather RVSD is available to the Bus Handler.
	 */
	public static boolean isAvailable()
	{
		return availableFlag;
	}

	/**
	 * isValid() will return a boolean as to weather the current context of RVSD is valid and ready for transpot
	 * creation.
	 */
	public static boolean isValid()
	{
		return validFlag;
	}

	/**
	 * getDaemon() will return the name of the daemon used for RVSD authentication.
	 */
	public static String getDaemon()
	{
		return daemon;
	}

	/**
	 * setDaemon() will set the daemon name to be used for RVSD authentication. Passing a null will result in
	 * TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_NAME being used.
	 * 
	 * @param daemon
	 */
	public static void setDaemon(String daemon)
	{
		if (daemon != null)
			RvsdContext.daemon = daemon;
		else
			RvsdContext.daemon = TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_NAME;
	}

	/**
	 * getDaemonCertificate() will return the certificate used for RVSD authentication.
	 */
	public static String getDaemonCertificate()
	{
		return certificate;
	}

	/**
	 * setDaemonCertificate() will set the certificate to be used for RVSD authentication. Passing a null will result
	 * in TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_CERT being used.
	 * 
	 * @param certificate
	 */
	public static void setDaemonCertificate(String certificate)
	{
		if (certificate != null)
			RvsdContext.certificate = certificate;
		else
			RvsdContext.certificate = TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_CERT;
	}

	/**
	 * getUserName() will return the user name used for RVSD user authentication.
	 */
	public static String getUserName()
	{
		return userName;
	}

	/**
	 * setUserName() will set the user name for RVSD user authentication.
	 */
	public static void setUserName(String userName)
	{
		RvsdContext.userName = userName;
	}

	/**
	 * getUserPassphrase() will return the passphrase used for RVSD user authentication
	 */
	public static String getUserPassphrase()
	{
		return userPassphrase;
	}

	/**
	 * setUserPassphrase() will set the passphrase for RVSD user authentication
	 */
	public static void setUserPassphrase(String userPassphrase)
	{
		RvsdContext.userPassphrase = userPassphrase;
	}

	/**
	 * getUserPassword() will return the password for RVSD user authentication
	 */
	public static String getUserPassword()
	{
		return userPassword;
	}

	/**
	 * setUserPassword() will set the password for RVSD user authentication
	 */
	public static void setUserPassword(String userPassword)
	{
		RvsdContext.userPassword = userPassword;
	}

	/**
	 * getUserCertificate() will return the user X.509 certificate used for RVSD authentication. The certificate must
	 * be formatted in PKCS#12 as a binary.
	 */
	public static byte[] getUserCertificate()
	{
		return userCertificate;
	}

	/**
	 * setUserCertificate() will set the user X.509 certificate used for RVSD authentication. The certificate must be
	 * formatted in PKCS#12 as a binary.
	 */
	public static void setUserCertificate(byte[] userPKCS12)
	{
		RvsdContext.userCertificate = userPKCS12;
	}

	/**
	 * validate() will validate weather the current RVSD context is valid and ready for transport creation. If the
	 * context is not valid, a BusException will be thrown.
	 */
	static void validate(String net, String ser, String dmn) throws BusException
	{
		TibrvRvdTransport transport = null;

		if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
		{
			Log.append("TIBCO", "Validating secure context with network=" + net + " service="
							+ ser + " daemon=" + dmn);
		}

		try
		{
			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				String dc = "null";
				if (certificate != null)
					dc = new String(certificate);

				Log.append("TIBCO", "Setting daemon certificate; daemon=" + daemon
								+ " certificate:\r\n" + dc);
			}
			TibrvSdContext.setDaemonCert(daemon, certificate);

			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
				Log.append("TIBCO", "Setting user credentials");

			if (userCertificate != null)
			{
				if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
				{
					Log.append("TIBCO", "Setting user certificate of " + userCertificate.length
									+ " bytes and passphrase");
				}
				// The certificate bytes and passphrase are passed through as set. No check is made
				// here that the passphrase is non-null.
				TibrvSdContext.setUserCertWithKeyBin(userCertificate, userPassphrase);
			}
			else if (userName != null)
			{
				if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
					Log.append("TIBCO", "No user certificate found checking for username/password");

				if (userPassword != null)
				{
					if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
					{
						Log.append("TIBCO", "Setting user name of '" + userName
										+ "' and password");
					}
					TibrvSdContext.setUserNameWithPassword(userName, userPassword);
				}
				else
				{
					throw new BusException(
									"Could not establish security context: incomplete credentials (username and/or password) specified");
				}
			}
			else
			{
				throw new BusException(
								"Could not establish security context: no credentials (certificate or user name) specified");
			}

			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO", "Attempting to create a test transport with service='" + ser
								+ "' network='" + net + "' daemon='" + dmn + "'");
			}

			String netwk = net;
			try
			{
				InetAddress addr = InetAddress.getByName(net);
				if (addr.isMulticastAddress())
					netwk = ";" + net + ";";
			}
			catch (Exception ignore)
			{
			}
			// This transport exists only to prove the context works, and the finally block
			// destroys it on every path.
			transport = new TibrvRvdTransport(ser, netwk, dmn);

			// Set only after the test transport was created without error.
			validFlag = true;

			if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
			{
				Log.append("TIBCO", "Successfully created a test transport of " + transport
								+ " security context is valid and operational");
			}
		}
		catch (TibrvException e)
		{
			// A Rendezvous failure marks the context invalid and is rethrown as a BusException
			// carrying the cause.
			Log.error("Error: " + e.error + " - " + e.getMessage());
			validFlag = false;
			throw new BusException("Could not establish security context via '" + daemon
							+ "' with existing credentials for network=" + net + " service=" + ser + " daemon=" + dmn
							+ " reason: " + e.getMessage(), e);
		}
		finally
		{
			if (transport != null)
			{
				if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
					Log.append("TIBCO", "Removing test transport of " + transport);

				transport.destroy();
			}
		}

		if (Log.isLogging(TibrvBusHandler.TIBCO_EVENTS))
		{
			Log.append("TIBCO", "Validation procedure complete");
		}
	}
}
// ---------------------------------------------------------------------------------------------------------------------
