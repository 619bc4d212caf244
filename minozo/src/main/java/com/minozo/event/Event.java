/*
 * Builds an event as an ordered list of name/value fields, each event getting a fixed id when
 * made. The group and reply group are ordinary fields found by name: get returns the first field
 * with that name, and set replaces that field in place or appends a new one. toXml walks the
 * fields in order and renders nested events recursively.
 */
package com.minozo.event;

import java.util.ArrayList;
import java.util.List;

import com.minozo.util.GUID;
import com.minozo.util.StringUtil;

/**
 * An ordered list of fields sent through event channels. The group it is sent to and the group
 * to reply to are the fields GRP and RPY.
 */
public class Event {
    private static final String GROUP = "GRP";
    private static final String REPLY = "RPY";

    private final String id = new GUID().toString();
    private final List<EventField> fields = new ArrayList<EventField>();

    public void add(String name, Object value) {
        fields.add(new EventField(name, value));
    }

    /**
     * Adds a nested event without a name.
     */
    public void add(Event event) {
        // A null name never matches in get or set, and toXml writes no name attribute for it.
        add(null, event);
    }

    public EventField getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getGroup() {
        return (String) get(GROUP);
    }

    public void setGroup(String group) {
        set(GROUP, group);
    }

    public String getReplyGroup() {
        return (String) get(REPLY);
    }

    public void setReplyGroup(String group) {
        set(REPLY, group);
    }

    public String getIdString() {
        return id;
    }

    public String toXml() {
        StringBuffer buf = new StringBuffer("<Event id=\"" + id + "\">");
        for (EventField field : fields) {
            buf.append("<Field");
            if (field.getName() != null) {
                buf.append(" name=\"" + StringUtil.StringToXML(field.getName()) + "\"");
            }
            buf.append(" type=\"" + field.getType() + "\">");
            // A nested event becomes inline XML rather than escaped text, matching the field's
            // type of 1.
            if (field.getObjectValue() instanceof Event) {
                buf.append(((Event) field.getObjectValue()).toXml());
            } else {
                // String.valueOf renders a null value as "null".
                buf.append(StringUtil.StringToXML(String.valueOf(field.getObjectValue())));
            }
            buf.append("</Field>");
        }
        return buf.append("</Event>").toString();
    }

    private Object get(String name) {
        for (EventField field : fields) {
            // Calling equals on the lookup name lets unnamed fields be skipped; with duplicate
            // names added through add, the earliest wins.
            if (name.equals(field.getName())) {
                return field.getObjectValue();
            }
        }
        return null;
    }

    private void set(String name, Object value) {
        for (int i = 0; i < fields.size(); i++) {
            if (name.equals(fields.get(i).getName())) {
                // EventField is immutable, so the field is swapped at the same index and field
                // order is kept.
                fields.set(i, new EventField(name, value));
                return;
            }
        }
        add(name, value);
    }
}
