// Stand-in for org.jpos.iso.ISOMsg (jPOS), written from this project's callers.
package org.jpos.iso;

import java.io.PrintStream;
import java.util.TreeMap;

import org.jpos.util.Loggeable;

/**
 * ISO-8583 message: components by field number; dotted paths ("43.2", "200.38.1.1")
 * go through nested ISOMsg components, created on demand by set.
 */
public class ISOMsg extends ISOComponent implements Loggeable, Cloneable {
    private TreeMap<Integer, ISOComponent> fields = new TreeMap<>();
    private transient ISOPackager packager;
    private transient ISOSource source;

    public ISOMsg() {
        fieldNumber = -1;
    }
    public ISOMsg(int fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
    public ISOMsg(String mti) {
        this();
        set(0, mti);
    }

    public Object getValue() {
        return this;
    }
    public String getMTI() throws ISOException {
        String mti = getString(0);
        if (mti == null)
            throw new ISOException("MTI not available");
        return mti;
    }
    public void setMTI(String mti) throws ISOException {
        if (fieldNumber != -1)
            throw new ISOException("can't set MTI on inner message " + fieldNumber);
        set(0, mti);
    }
    /** 2100 becomes 2110, 2801 becomes 2810. */
    public void setResponseMTI() throws ISOException {
        String mti = getMTI();
        if (mti.length() != 4 || (mti.charAt(2) & 1) != 0)
            throw new ISOException("not a request MTI: " + mti);
        set(0, mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + (char) (mti.charAt(3) & ~1));
    }

    public void set(ISOComponent c) throws ISOException {
        fields.put(c.getFieldNumber(), c);
    }
    public void set(int fld, String value) {
        put(fld, value);
    }
    public void set(int fld, byte[] value) {
        put(fld, value);
    }
    private void put(int fld, Object value) {
        if (value == null)
            fields.remove(fld);
        else
            fields.put(fld, new ISOField(fld, value));
    }
    public void set(String path, String value) {
        int dot = path.lastIndexOf('.');
        int fld = Integer.parseInt(path.substring(dot + 1));
        if (dot < 0)
            set(fld, value);
        else if (value != null)
            parent(path.substring(0, dot)).set(fld, value);
        else if (getComponent(path.substring(0, dot)) instanceof ISOMsg)
            ((ISOMsg) getComponent(path.substring(0, dot))).unset(fld);
    }
    public void set(String path, ISOComponent c) throws ISOException {
        int dot = path.lastIndexOf('.');
        c.fieldNumber = Integer.parseInt(path.substring(dot + 1));
        (dot < 0 ? this : parent(path.substring(0, dot))).set(c);
    }
    /** Returns the sub-message at path, creating the missing ones. */
    private ISOMsg parent(String path) {
        ISOMsg m = this;
        for (String s : path.split("\\.")) {
            int fld = Integer.parseInt(s);
            ISOComponent c = m.fields.get(fld);
            if (!(c instanceof ISOMsg))
                m.fields.put(fld, c = new ISOMsg(fld));
            m = (ISOMsg) c;
        }
        return m;
    }

    public void unset(int... flds) {
        for (int f : flds)
            fields.remove(f);
    }
    public void unset(String... paths) {
        for (String p : paths)
            set(p, (String) null);
    }

    public ISOComponent getComponent(int fld) {
        return fields.get(fld);
    }
    public ISOComponent getComponent(String path) {
        ISOComponent c = this;
        for (String s : path.split("\\.")) {
            if (!(c instanceof ISOMsg))
                return null;
            c = ((ISOMsg) c).fields.get(Integer.parseInt(s));
        }
        return c;
    }
    public Object getValue(int fld) {
        ISOComponent c = fields.get(fld);
        return c != null ? c.getValue() : null;
    }
    public String getString(int fld) {
        return asString(fields.get(fld));
    }
    public String getString(String path) {
        return asString(getComponent(path));
    }
    private static String asString(ISOComponent c) {
        Object v = c != null ? c.getValue() : null;
        return v instanceof byte[] ? ISOUtil.hexString((byte[]) v) : v instanceof String ? (String) v : null;
    }
    public byte[] getBytes(int fld) {
        Object v = getValue(fld);
        return v instanceof byte[] ? (byte[]) v : v instanceof String ? ((String) v).getBytes(ISOUtil.CHARSET) : null;
    }
    public boolean hasField(int fld) {
        return fields.containsKey(fld);
    }
    public boolean hasField(String path) {
        return getComponent(path) != null;
    }
    public boolean hasAny(String... paths) {
        for (String p : paths)
            if (hasField(p))
                return true;
        return false;
    }
    public int getMaxField() {
        return fields.isEmpty() ? 0 : fields.lastKey();
    }

    /** Copies (replaces) every field of m into this message. */
    public void merge(ISOMsg m) {
        for (ISOComponent c : m.fields.values())
            fields.put(c.getFieldNumber(), c instanceof ISOMsg ? (ISOMsg) ((ISOMsg) c).clone() : c);
    }
    /** Deep copy: nested messages are copied, plain fields and amounts are immutable. */
    public Object clone() {
        try {
            ISOMsg m = (ISOMsg) super.clone();
            m.fields = new TreeMap<>();
            m.merge(this);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public ISOSource getSource() {
        return source;
    }
    public void setSource(ISOSource source) {
        this.source = source;
    }
    public void setPackager(ISOPackager packager) {
        this.packager = packager;
    }
    /**
     * Unlike jPOS ISOMsg.pack, which first recalculates the bitmap (field -1), this stub keeps no
     * bitmap component. It hands the fields to the packager exactly as they are.
     */
    public byte[] pack() throws ISOException {
        if (packager == null)
            throw new ISOException("packager not set");
        return packager.pack(this);
    }

    /** Writes the message in the XML form of the channel (binary fields as hex, amounts in CMF form). */
    public void dump(PrintStream p, String indent) {
        p.println(indent + (fieldNumber == -1 ? "<isomsg>" : "<isomsg id=\"" + fieldNumber + "\">"));
        for (ISOComponent c : fields.values()) {
            Object v = c.getValue();
            if (c instanceof ISOMsg)
                ((ISOMsg) c).dump(p, indent + "  ");
            else if (v != null)
                p.println(indent + "  <field id=\"" + c.getFieldNumber() + "\" value=\"" + escape(asString(c))
                  + (v instanceof byte[] ? "\" type=\"binary\"/>" : "\"/>"));
        }
        p.println(indent + "</isomsg>");
    }
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
