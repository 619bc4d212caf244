package com.minozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ISO 8601 date formats.
 */
public class ISO8601 {

    /**
     * @return the date in the basic format, e.g. "20261217T161141.123+0000"
     */
    public static String toBasic(Date date) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ").format(date);
    }
}
