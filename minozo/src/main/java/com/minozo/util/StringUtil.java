package com.minozo.util;

/**
 * String helpers.
 */
public class StringUtil {

    /** The line separator of this platform. */
    public static final String LINE_FEED = System.getProperty("line.separator", "\n");

    /**
     * @return the class name without its package, "C" for "a.b.C"
     */
    public static String getLocalJavaName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @return the text with the XML markup characters replaced by their entities
     */
    public static String StringToXML(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
