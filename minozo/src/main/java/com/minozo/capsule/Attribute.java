package com.minozo.capsule;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.minozo.util.ArrayUtil;
import com.minozo.util.ByteUtil;
import com.minozo.util.ISO8601;
import com.minozo.util.StringUtil;

/**
 * A named, typed value of a DataCapsule. Type codes: 1 String, 2 Integer, 3 Double, 4 Date, 5 Boolean,
 * 6 Float, 7 Long, 8 Short, 9 URI, 10 InetAddress, 11 array (Object[]), 12 byte[], 13 any other object.
 * In XML it is {@code <Attribute name="x" type="Integer">3</Attribute>}; a String leaves the type out,
 * and an array holds one {@code <Item>} per element, written the same way without the name.
 */
public class Attribute {
    private static final int STRING = 1, INTEGER = 2, DOUBLE = 3, DATE = 4, BOOLEAN = 5, FLOAT = 6,
            LONG = 7, SHORT = 8, URI_TYPE = 9, INET = 10, ARRAY = 11, BYTES = 12, OTHER = 13;
    private static final String[] TYPE_NAMES = {null, "String", "Integer", "Double", "Date", "Boolean",
            "Float", "Long", "Short", "URI", "InetAddress", "Array", "Bytes", "Object"};

    private String name;
    private int type;
    private Object value;

    private Attribute() {
    }

    /**
     * Builds the value of the type from its text, e.g. (name, 2, " 3") holds the Integer 3. A Date is
     * read in the ISO 8601 basic form, bytes as hex, an array as text split at ','.
     *
     * @throws IllegalArgumentException when the name or text is null, the type unknown or the text
     *  does not convert
     */
    public Attribute(String name, int type, String text) {
        if (name == null) {
            throw new IllegalArgumentException("An attribute needs a name");
        }
        this.name = name;
        this.type = type;
        this.value = fromText(type, text);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the name of the type as XML writes it, e.g. "Integer", "URI", "Array", "Bytes"
     */
    public String getTypeName() {
        return type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown";
    }

    /**
     * @return the value as text: a Date in the ISO 8601 basic form, bytes as hex, an InetAddress as
     *  its address, an array as its elements joined by ','
     */
    public String getStringValue() {
        return toText(value);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        write(buf, "Attribute", name, type, value);
        return buf.toString();
    }

    /**
     * @return true for an attribute of the same name (case ignored), type and value (arrays by content)
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Attribute)) {
            return false;
        }
        Attribute other = (Attribute) obj;
        return key(name).equals(key(other.name)) && type == other.type && Objects.deepEquals(value, other.value);
    }

    public int hashCode() {
        return key(name).hashCode() * 31 + type;
    }

    /**
     * @return the attribute for a value: an Attribute gives its type and value, a primitive array
     *  other than byte[] is boxed, any other value takes the type of its class
     */
    static Attribute of(String name, Object value) {
        if (value instanceof Attribute) {
            return make(name, ((Attribute) value).type, ((Attribute) value).value);
        }
        if (value != null && value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()
                && !(value instanceof byte[])) {
            value = ArrayUtil.convertFromPrimitives(value);
        }
        return make(name, typeOf(value), value);
    }

    /**
     * @return a copy whose Date, byte[] and array values are copies as well
     */
    Attribute copy() {
        return make(name, type, copyValue(value));
    }

    /**
     * @return the attribute an {@code <Attribute>} element describes
     */
    static Attribute read(Element element) {
        if (!element.hasAttribute("name")) {
            throw new IllegalArgumentException("<Attribute> without a name");
        }
        String name = element.getAttribute("name");
        try {
            int type = typeCode(element);
            return make(name, type, readValue(element, type));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Attribute '" + name + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return the lower case form names are matched by
     */
    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException unless the text is "true" or "false", case ignored
     */
    static boolean parseBoolean(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return "true".equalsIgnoreCase(text);
        }
        throw new IllegalArgumentException("'" + text + "' is no boolean");
    }

    /**
     * @return the date of text in the ISO 8601 basic form ISO8601.toBasic writes
     */
    static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ");
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            throw new IllegalArgumentException("'" + text + "' is no date like 20261217T161141.123+0000");
        }
        return date;
    }

    private static Attribute make(String name, int type, Object value) {
        Attribute attr = new Attribute();
        attr.name = name;
        attr.type = type;
        attr.value = value;
        return attr;
    }

    private static int typeOf(Object value) {
        Class<?>[] classes = {null, String.class, Integer.class, Double.class, Date.class, Boolean.class,
                Float.class, Long.class, Short.class, URI.class, InetAddress.class, Object[].class, byte[].class};
        for (int i = 1; i < classes.length; i++) {
            if (classes[i].isInstance(value)) {
                return i;
            }
        }
        return OTHER;
    }

    private static Object fromText(int type, String text) {
        if (text == null) {
            throw new IllegalArgumentException("No value text");
        }
        String t = text.trim();
        switch (type) {
            case STRING:
            case OTHER: return text;
            case INTEGER: return Integer.valueOf(t);
            case DOUBLE: return Double.valueOf(t);
            case DATE: return parseDate(t);
            case BOOLEAN: return Boolean.valueOf(parseBoolean(t));
            case FLOAT: return Float.valueOf(t);
            case LONG: return Long.valueOf(t);
            case SHORT: return Short.valueOf(t);
            case URI_TYPE: return URI.create(t);
            case INET:
                try {
                    return InetAddress.getByName(t);
                } catch (UnknownHostException e) {
                    throw new IllegalArgumentException("Unknown host '" + t + "'", e);
                }
            case ARRAY: return t.length() == 0 ? new String[0] : t.split(",", -1);
            case BYTES: return HexFormat.of().parseHex(t);
            default: throw new IllegalArgumentException("Unknown attribute type " + type);
        }
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return ISO8601.toBasic((Date) value);
        }
        if (value instanceof byte[]) {
            return ByteUtil.bytesToHex((byte[]) value);
        }
        if (value instanceof InetAddress) {
            return ((InetAddress) value).getHostAddress();
        }
        if (value instanceof Object[]) {
            StringBuilder buf = new StringBuilder();
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                buf.append(i > 0 ? "," : "").append(array[i] == null ? "" : toText(array[i]));
            }
            return buf.toString();
        }
        return value.toString();
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Object[]) {
            Object[] array = ((Object[]) value).clone();
            for (int i = 0; i < array.length; i++) {
                array[i] = copyValue(array[i]);
            }
            return array;
        }
        return value;
    }

    /**
     * Writes a value as an element; a null array element is {@code <Item null="true"/>}.
     */
    private static void write(StringBuilder buf, String tag, String name, int type, Object value) {
        buf.append('<').append(tag);
        if (name != null) {
            buf.append(" name=\"").append(StringUtil.StringToXML(name)).append('"');
        }
        if (value == null) {
            buf.append(" null=\"true\"/>");
            return;
        }
        if (type != STRING) {
            buf.append(" type=\"").append(TYPE_NAMES[type]).append('"');
        }
        buf.append('>');
        if (type == ARRAY) {
            for (Object element : (Object[]) value) {
                write(buf, "Item", null, typeOf(element), element);
            }
        } else {
            buf.append(StringUtil.StringToXML(toText(value)));
        }
        buf.append("</").append(tag).append('>');
    }

    private static int typeCode(Element element) {
        String name = element.getAttribute("type");
        if (name.length() == 0) {
            return STRING;
        }
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown type '" + name + "'");
    }

    /**
     * An array element holding {@code <Item>} elements gives an array of their common class (Object
     * when they differ); any other element is read from its text.
     */
    private static Object readValue(Element element, int type) {
        List<Object> items = new ArrayList<Object>();
        Class<?> common = null;
        for (Node node = element.getFirstChild(); type == ARRAY && node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "Item".equals(node.getNodeName())) {
                Element item = (Element) node;
                Object value = "true".equals(item.getAttribute("null")) ? null : readValue(item, typeCode(item));
                if (value != null) {
                    common = common == null || common == value.getClass() ? value.getClass() : Object.class;
                }
                items.add(value);
            }
        }
        if (items.isEmpty()) {
            return fromText(type, element.getTextContent());
        }
        return items.toArray((Object[]) Array.newInstance(common == null ? Object.class : common, items.size()));
    }
}
