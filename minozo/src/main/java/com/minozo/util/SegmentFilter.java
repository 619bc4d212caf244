package com.minozo.util;

/**
 * A subject pattern of '.'-separated segments: '*' matches any one segment and a last '>'
 * matches one or more segments; every other segment matches itself.
 */
public class SegmentFilter {
    private final String pattern;
    private final String[] segments;

    /**
     * @throws IllegalArgumentException when the pattern is empty, holds an empty segment or has
     *  a '>' that is not its last segment
     */
    public SegmentFilter(String pattern) {
        if (pattern == null || pattern.length() == 0) {
            throw new IllegalArgumentException("Empty segment filter");
        }
        this.pattern = pattern;
        this.segments = pattern.split("\\.", -1);
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].length() == 0 || (segments[i].equals(">") && i < segments.length - 1)) {
                throw new IllegalArgumentException("Invalid segment filter '" + pattern + "'");
            }
        }
    }

    public String[] getSegments() {
        return segments;
    }

    public boolean matches(String subject) {
        return subject != null && matches(subject.split("\\.", -1));
    }

    public boolean matches(String[] subject) {
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals(">")) {
                return subject.length > i;
            }
            if (i >= subject.length || !(segments[i].equals("*") || segments[i].equals(subject[i]))) {
                return false;
            }
        }
        return subject.length == segments.length;
    }

    public String toString() {
        return pattern;
    }
}
