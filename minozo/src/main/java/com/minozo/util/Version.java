package com.minozo.util;

/**
 * A version numbered as major, minor, patch and build.
 */
public class Version {
    private final int major;
    private final int minor;
    private final int patch;
    private final int build;

    public Version(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    /**
     * @return the version as "major.minor.patch.build", e.g. "2.1.1.0"
     */
    public String toString() {
        return major + "." + minor + "." + patch + "." + build;
    }
}
