// Stand-in for TIBCO Rendezvous' Java library and daemon, which no registry serves.
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A message: subjects and an ordered list of typed fields. {@link #getAsBytes()} gives the
 * stand-in's own binary form, which is also what transports and the daemon exchange.
 * <p>
 * Java types map to field types as: TibrvMsg 1, Date 3, byte[] 7, String 8, Boolean 9, Byte 15,
 * Short 16, Integer 18, Long 20, Float 24, Double 25, TibrvIPPort 26, InetAddress or TibrvIPAddr 27
 * (read back as TibrvIPAddr), TibrvXml 47, and the arrays short[] 36, int[] 38, long[] 40,
 * float[] 44, double[] 45 (the element's type plus 20).
 */
public class TibrvMsg {

    private static final int MAGIC = 0x52564d31;
    private static final short[] TYPES = {1, 3, 7, 8, 9, 15, 16, 18, 20, 24, 25, 26, 27, 27, 47, 36, 38, 40, 44, 45};
    private static final Class<?>[] CLASSES = {TibrvMsg.class, Date.class, byte[].class, String.class,
        Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
        TibrvIPPort.class, InetAddress.class, TibrvIPAddr.class, TibrvXml.class, short[].class, int[].class,
        long[].class, float[].class, double[].class};

    private final List<TibrvMsgField> fields = new ArrayList<>();
    private String sendSubject;
    private String replySubject;
    /** Certified sequence number; 0 for a plain message. */
    long sequence;

    public TibrvMsg() {
    }

    /** Appends a field holding a copy of the value. */
    public void add(String name, Object data) throws TibrvException {
        short type = 0;
        for (int i = 0; i < TYPES.length && type == 0; i++) {
            type = CLASSES[i].isInstance(data) ? TYPES[i] : 0;
        }
        if (type == 0) {
            throw new TibrvException("Unsupported field value: " + (data == null ? null : data.getClass().getName()),
                    TibrvException.INVALID_ARG);
        }
        Object value = data;
        if (data instanceof InetAddress) {
            value = new TibrvIPAddr(((InetAddress) data).getAddress());
        } else if (type == 1) {
            value = decode(((TibrvMsg) data).getAsBytes());
        } else if (data.getClass().isArray()) {
            value = Array.newInstance(data.getClass().getComponentType(), Array.getLength(data));
            System.arraycopy(data, 0, value, 0, Array.getLength(data));
        }
        fields.add(new TibrvMsgField(name, 0, type, value));
    }

    public int getNumFields() {
        return fields.size();
    }

    /** @return a copy of the field descriptor at the index (the value itself is shared) */
    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size()) {
            throw new TibrvException("No field at index " + index, TibrvException.INVALID_ARG);
        }
        TibrvMsgField f = fields.get(index);
        return new TibrvMsgField(f.name, f.id, f.type, f.data);
    }

    public String getSendSubject() {
        return sendSubject;
    }

    /** Sets the subject to send on; null clears it. Wildcards are allowed here but refused by send. */
    public void setSendSubject(String subject) throws TibrvException {
        if (subject != null) {
            Rvd.elements(subject, true);
        }
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    /** Sets the subject replies go to; null clears it. */
    public void setReplySubject(String subject) throws TibrvException {
        if (subject != null) {
            Rvd.elements(subject, false);
        }
        replySubject = subject;
    }

    /** @return the message in the stand-in's wire form: subjects, sequence, then the fields */
    public byte[] getAsBytes() throws TibrvException {
        return encode(sendSubject, replySubject, sequence);
    }

    /** @return the charset of text in the wire form */
    public static String getStringEncoding() {
        // This stub always reports UTF-8, and readString and writeString always use UTF-8. In the
        // Rendezvous library the string encoding can be changed with the static
        // TibrvMsg.setStringEncoding.
        return StandardCharsets.UTF_8.name();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (TibrvMsgField f : fields) {
            String v = Arrays.deepToString(new Object[] {f.data});
            b.append(b.length() > 1 ? " " : "").append(f.name).append('=').append(v, 1, v.length() - 1);
        }
        return b.append('}').toString();
    }

    /** Encodes the message with the given subjects and sequence. */
    byte[] encode(String send, String reply, long seq) throws TibrvException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(MAGIC);
            writeString(out, send);
            writeString(out, reply);
            out.writeLong(seq);
            out.writeInt(fields.size());
            for (TibrvMsgField f : fields) {
                writeString(out, f.name);
                out.writeInt(f.id);
                out.writeShort(f.type);
                if (f.type >= 36 && f.type <= 45) {
                    out.writeInt(Array.getLength(f.data));
                    for (int i = 0; i < Array.getLength(f.data); i++) {
                        writeValue(out, f.type - 20, Array.get(f.data, i));
                    }
                } else {
                    writeValue(out, f.type, f.data);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new TibrvException("Cannot encode message: " + e, TibrvException.INVALID_ARG, e);
        }
        return bytes.toByteArray();
    }

    /** Rebuilds a message from its wire form. */
    static TibrvMsg decode(byte[] data) throws TibrvException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a message");
            }
            TibrvMsg msg = new TibrvMsg();
            msg.sendSubject = readString(in);
            msg.replySubject = readString(in);
            msg.sequence = in.readLong();
            for (int n = in.readInt(); n > 0; n--) {
                String name = readString(in);
                int id = in.readInt();
                short type = in.readShort();
                Object value;
                if (type >= 36 && type <= 45) {
                    value = Array.newInstance(CLASSES[Arrays.binarySearch(TYPES, 15, 20, type)].getComponentType(), in.readInt());
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Array.set(value, i, readValue(in, type - 20));
                    }
                } else {
                    value = readValue(in, type);
                }
                msg.fields.add(new TibrvMsgField(name, id, type, value));
            }
            return msg;
        } catch (IOException | RuntimeException e) {
            throw new TibrvException("Cannot decode message: " + e, TibrvException.INVALID_ARG, e);
        }
    }

    private static void writeValue(DataOutputStream out, int type, Object d) throws IOException, TibrvException {
        switch (type) {
            case 1 -> writeBytes(out, ((TibrvMsg) d).getAsBytes());
            case 3 -> out.writeLong(((Date) d).getTime());
            case 7 -> writeBytes(out, (byte[]) d);
            case 8 -> writeString(out, (String) d);
            case 9 -> out.writeBoolean((Boolean) d);
            case 15 -> out.writeByte((Byte) d);
            case 16 -> out.writeShort((Short) d);
            case 18 -> out.writeInt((Integer) d);
            case 20 -> out.writeLong((Long) d);
            case 24 -> out.writeFloat((Float) d);
            case 25 -> out.writeDouble((Double) d);
            case 26 -> out.writeInt(((TibrvIPPort) d).getPort());
            case 27 -> writeBytes(out, ((TibrvIPAddr) d).bytes());
            case 47 -> writeBytes(out, ((TibrvXml) d).getBytes());
            default -> throw new IOException("unknown field type " + type);
        }
    }

    private static Object readValue(DataInputStream in, int type) throws IOException, TibrvException {
        return switch (type) {
            case 1 -> decode(readBytes(in));
            case 3 -> new Date(in.readLong());
            case 7 -> readBytes(in);
            case 8 -> readString(in);
            case 9 -> in.readBoolean();
            case 15 -> in.readByte();
            case 16 -> in.readShort();
            case 18 -> in.readInt();
            case 20 -> in.readLong();
            case 24 -> in.readFloat();
            case 25 -> in.readDouble();
            case 26 -> new TibrvIPPort(in.readInt());
            case 27 -> new TibrvIPAddr(readBytes(in));
            case 47 -> new TibrvXml(readBytes(in));
            default -> throw new IOException("unknown field type " + type);
        };
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
