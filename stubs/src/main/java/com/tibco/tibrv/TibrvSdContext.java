// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * Credentials for secure daemons. A transport whose daemon parameter starts with "ssl:" can be
 * created only after a user name with password, or a user certificate, has been set here.
 */
public final class TibrvSdContext {

    /** Daemon name that makes a daemon certificate apply to any secure daemon. */
    public static final String TIBRV_SECURE_DAEMON_ANY_NAME = "*";
    /** Daemon certificate that accepts whatever certificate the daemon shows. */
    public static final String TIBRV_SECURE_DAEMON_ANY_CERT = "*";

    private static String daemonName;
    private static String daemonCert;
    private static String userName;
    private static String password;
    private static byte[] userCert;

    private TibrvSdContext() {
    }

    public static synchronized void setDaemonCert(String name, String cert) throws TibrvException {
        if (name == null || name.isEmpty() || cert == null || cert.isEmpty()) {
            throw new TibrvException("Daemon name and certificate are required", TibrvException.INVALID_ARG);
        }
        daemonName = name;
        daemonCert = cert;
    }

    /** Identifies the user by a certificate with private key (PKCS#12 bytes) and its passphrase. */
    public static synchronized void setUserCertWithKeyBin(byte[] cert, String passphrase) throws TibrvException {
        if (cert == null || cert.length == 0) {
            throw new TibrvException("User certificate is empty", TibrvException.INVALID_ARG);
        }
        userCert = cert.clone();
        userName = null;
    }

    public static synchronized void setUserNameWithPassword(String name, String pwd) throws TibrvException {
        if (name == null || name.isEmpty() || pwd == null) {
            throw new TibrvException("User name and password are required", TibrvException.INVALID_ARG);
        }
        userName = name;
        password = pwd;
        userCert = null;
    }

    /** Refuses a secure daemon while no user credentials are set. */
    static synchronized void checkCredentials(String daemon) throws TibrvException {
        if (userCert == null && userName == null) {
            throw new TibrvException("No credentials for secure daemon '" + daemon + "'"
                    + (daemonName == null ? "" : " (daemon certificate set for " + daemonName + ")"),
                    TibrvException.NOT_PERMITTED);
        }
    }
}
