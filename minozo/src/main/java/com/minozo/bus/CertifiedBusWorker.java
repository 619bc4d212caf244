package com.minozo.bus;

import com.minozo.util.FileUtil;
import com.minozo.util.UriUtil;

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

/**
 * A bus worker that also holds a certificate, loaded as raw bytes from a file name or a URI.
 */
public class CertifiedBusWorker extends BusWorker implements
        ICertifiedBusWorker
{
	
    /*
     * Authentication certificate of this worker
     */
    protected byte[] certificate = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.ICertifiedBusWorker#readCertificate(java.lang.String)
     */
    public void readCertificate(String fileName) throws IOException
    {
        try
        {
            this.certificate = FileUtil.read(new File(fileName));
        } // end try
        catch (Exception e)
        {
            // A failed read clears any certificate loaded earlier. Only the cause's message is
            // carried into the IOException.
            this.certificate = null;
            throw new IOException(e.getMessage());
        }
    } // end readCertificate

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.ICertifiedBusWorker#readCertificate(java.net.URI)
     */
    public void readCertificate(URI fileUri) throws IOException
    {
        try
        {
            this.certificate = read(fileUri);
        } // end try
        catch (Exception e)
        {
            this.certificate = null;
            throw new IOException(e.getMessage());
        }
    } // end readCertificate

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.ICertifiedBusWorker#getCertificate()
     */
    public byte[] getCertificate()
    {
        return certificate;
    } // end getCertificate

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.ICertifiedBusWorker#getCertificatePassphrase()
     */
    public String getCertificatePassphrase()
    {
        // Always null here, so the certificate is used without a passphrase.
        return null;
    } // end getCertificatePassphrase

    /**
     * Internal read function - simplistic way for unconditional loading without
     * formatting data
     * 
     * @param uri
     * @return binary data
     * @throws Exception
     */
    private static byte[] read(URI uri)
        throws Exception
    {
        // Goes through the string form. A URI that URL cannot handle throws here, and
        // readCertificate wraps it into an IOException.
        return read(new URL(uri.toString()));
    } //end read - URI
    
    /**
     * Internal read function - simplistic way for unconditional loading without
     * formatting data
     * 
     * @param url
     * @return binary data
     * @throws IOException
     */
    private static byte[] read(URL url)
        throws IOException
    {
        // Returned as is, with zero length, for a jar URL that names only the archive and no
        // entry.
        byte[] dat = new byte[] {};
        // Lower-cased so the scheme checks below ignore case.
        String lowerUrl = url.toString().toLowerCase();

        if (lowerUrl.startsWith("jar:"))
        {
            // JAR URLS
            JarURLConnection juc = (JarURLConnection) url.openConnection();
            juc.setDoInput(true);
            // Caching is off so each read fetches current content instead of a cached copy.
            juc.setUseCaches(false);
            juc.connect();
            if (juc.getEntryName() != null)
            {
                dat = readFully(juc.getInputStream());
            }
            // getInputStream is called again only to close the stream.
            juc.getInputStream().close();
        } // end if
        else
        {
            if (lowerUrl.startsWith("file:"))
            {
                // FILE URLS
                File f = UriUtil.getFile(url);
                if (f.exists())
                {
                    if (f.canRead())
                    {
                        DataInputStream in = null;
                        // files larger than an int can hold are not supported
                        byte[] b = new byte[new Long(f.length()).intValue()];
                        try
                        {
                            in = new DataInputStream(new FileInputStream(f));
                            // Reads exactly the length taken before opening. A file that shrinks
                            // in between ends in an EOFException.
                            in.readFully(b);
                            return b;
                        } // end try
                        catch (IOException ie)
                        {
                            // Rethrown unchanged. The finally block still closes the stream, and
                            // any close error is ignored.
                            throw ie;
                        } // end catch
                        finally
                        {
                            try
                            {
                                if (in != null)
                                {
                                    in.close();
                                } // end if
                            } // end try
                            catch (Exception e)
                            {
                                // Ignored
                            } // end catch
                        } // end finally
                    } // end if
                    else
                    {
                        throw new IOException("Can not read file: "
                                + f.getAbsolutePath());
                    } // end else
                } // end if
                else
                {
                    throw new IOException("File Not Found: " + f.getAbsolutePath());
                } // end else
            } // end if
            else
            {
                // the rest
                URLConnection uc = url.openConnection();
                uc.setDoInput(true);
                uc.setUseCaches(false);
                uc.connect();
                dat = readFully(uc.getInputStream());
                uc.getInputStream().close();
            } // end escalation into other URLConnections
        } // end else

        return dat;
    } //end read - URL

    /**
     * Reads a stream completely
     * 
     * @param in
     * @return all bytes of the stream
     * @throws IOException
     */
    private static byte[] readFully(InputStream in)
        throws java.io.IOException
    {
        // Reads in 4096-byte chunks until end of stream. The stream is not closed here, so the
        // caller must close it.
        byte[] buf = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int x;
        while ((x = in.read(buf, 0, buf.length)) != -1)
        {
            baos.write(buf, 0, x);
        } // end while
        return baos.toByteArray();
    } //end readFully

} // end class CertifiedBusWorker
