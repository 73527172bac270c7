/*
 * Immutable three-part version: compareTo fixes the order, equals is defined through it so the two
 * always agree, and both string forms read the same parts.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import java.io.Serializable;

/**
 * A version number major.minor.revision, ordered numerically part by part. Serializable, as the
 * database stores it that way.
 */
public class Version implements Comparable<Version>, Serializable {
    /**
     * Kept fixed so versions already stored in the database can still be deserialized.
     */
    private static final long serialVersionUID = 1L;

    private final int _major;
    private final int _minor;
    private final int _revision;

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    @Override
    public int compareTo(Version other) {
        if (_major != other._major) {
            // Compares instead of subtracting, so nothing can overflow, and parts order as
            // numbers: 29.2.0 comes before 29.10.0.
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        if (_revision != other._revision) {
            return _revision < other._revision ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // For example, 29.2.0 gives (29*31+2)*31+0 = 27931; equal versions always hash alike.
        return (_major * 31 + _minor) * 31 + _revision;
    }

    /**
     * All three parts, e.g. "29.2.0".
     */
    @Override
    public String toString() {
        return _major + "." + _minor + "." + _revision;
    }

    /**
     * Leaves out a zero revision, e.g. "29.2" for 29.2.0 and "29.2.1" for 29.2.1.
     */
    public String toCompactString() {
        return _revision == 0 ? _major + "." + _minor : toString();
    }
}
