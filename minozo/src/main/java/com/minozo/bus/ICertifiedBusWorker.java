package com.minozo.bus;

/**
 * Worker that also supplies a certificate and its passphrase for login.
 */
public interface ICertifiedBusWorker extends IBusWorker {

    /**
     * return the certificate password to be used in
     * login to bus
     */

    String getCertificatePassphrase();

    /**
     * return the certificate used in 
     * login to bus
     */
    byte[] getCertificate();

}//ICertifiedBusWorker
