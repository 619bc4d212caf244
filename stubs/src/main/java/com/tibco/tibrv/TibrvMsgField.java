// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

/**
 * One field of a message: its name (may be null), id, type code and value.
 */
public class TibrvMsgField {

    public String name;
    public int id;
    public short type;
    public Object data;

    TibrvMsgField(String name, int id, short type, Object data) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
