package com.minozo.bus;

import com.minozo.util.Version;

/**
 * Holds the core version, numbered as major, minor, patch and build.
 */
public class BusVersion
{
    /*
     * Core version: major, minor, patch, build
     */
    public static final Version VERSION = new Version(2, 1, 1, 0);

    /**
     * @return a cloned copy of the core version data
     */
    public static Version getVersion()
    {
        // Builds a new Version from the four parts, so callers never hold the shared constant.
        return new Version(VERSION.getMajor(), VERSION.getMinor(), VERSION
                .getPatch(), VERSION.getBuild());
    }

    public static String getVersionString()
    {
        return VERSION.toString();
    } //end getVersionString

    public static void main(String[] args)
    {
        // Prints the version string on the console.
        System.out.println("BusConnector v" + VERSION.toString());
    }
} // end class BusVersion
