/*
 * Defines integer rejection codes 0 through 7 and a parallel table of explanatory messages indexed
 * by code. getMessage looks a code up in that table and falls back to generic text for codes
 * outside it.
 */
package com.minozo.bus;

/** Definitions for bus message rejection codes. */

public class RejectCode
{
    public static final int UNKNOWN  = 0;
    public static final int NO_ACK   = 1;
    public static final int NACK     = 2;
    public static final int SHUTDOWN = 3;
    public static final int NO_PUBLISHER = 4;
    public static final int NO_TRANSPORT = 5;
    public static final int NOT_ALLOWED = 6;
    public static final int WIRE_FORMAT_ERROR = 7;

    /**
     * Sized to hold one slot per code, with each constant serving as its own index.
     */
    public static final String[] message = new String[8];

    static {
        message[UNKNOWN]  = "The handler could not determine the problem";
        message[NO_ACK]   = "No acknowledgement was recieved for the event";
        message[NACK]     = "The event was negatively acknowledged";
        message[SHUTDOWN] = "BusHandler is in a shutdown state";
        message[NO_PUBLISHER] = "BusHandler could not initialize a publisher " +
                                "component to send data";
        message[NO_TRANSPORT] = "BusHandler did not have a reference to " +
                                "a valid transport upon which to send data";
        message[NOT_ALLOWED] = "BusHandler did not have sufficient permissions" +
                               " to send the message" ;
        message[WIRE_FORMAT_ERROR] = "BusHandler could not create or encode " +
                                     "message for transport over network or " +
                                     "other media";
    }

    /**
     * An in-range code returns its table entry, so 3 gives the shutdown text. A code outside the
     * range, such as -1 or 8, gives "Unknown reject code '8'" in the case of 8.
     */
    public static final String getMessage(int code){
        if (code > -1 && code < message.length)
        try{
            return message[code];
        }catch(Exception e){
            return new String("ERROR: " + e.getClass().getName() + " was thrown, " +
                              "code=" + code + " message.length=" + message.length);
        }
        return  "Unknown reject code '" + code + "'";
    }
}
