package com.minozo.util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI helpers.
 */
public class UriUtil {

    /**
     * @return the URI of the text, or null when the text is no URI
     */
    public static URI parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new URI(text.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static File getFile(URL url) {
        return getFile(parse(url.toString().replace(" ", "%20")));
    }

    /**
     * @return the file a file URI names; a relative path stays relative
     */
    public static File getFile(URI uri) {
        return new File(getFilePath(uri));
    }

    /**
     * @return the path part of a file URI, also for an opaque one such as "file:logs/x.log"
     */
    public static String getFilePath(URI uri) {
        return uri.getPath() != null ? uri.getPath() : uri.getSchemeSpecificPart();
    }

    /**
     * @return the address of the URI's host, or null when it has none or it does not resolve
     */
    public static InetAddress getHostAddress(URI uri) {
        if (uri.getHost() == null) {
            return null;
        }
        try {
            return InetAddress.getByName(uri.getHost());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPortString(URI uri) {
        return Integer.toString(uri.getPort());
    }

    /**
     * @return true when the URI names no host, or a host that is an address of this machine
     */
    public static boolean hasLocalHost(URI uri) {
        InetAddress address = getHostAddress(uri);
        if (address == null) {
            return uri.getHost() == null;
        }
        try {
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return true for a file: URI and for a URI with no scheme
     */
    public static boolean isFile(URI uri) {
        return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
    }
}
