// Stand-in for org.jpos.iso.ISOComponent (jPOS), written from this project's callers.
package org.jpos.iso;

import java.io.Serializable;

/** Common supertype of what an ISOMsg holds: plain fields, amounts and nested messages. */
public abstract class ISOComponent implements Serializable {
    protected int fieldNumber;

    public int getFieldNumber() {
        return fieldNumber;
    }
    /** String or byte[] for plain fields, CMF text for amounts, the message itself for composites. */
    public abstract Object getValue();
}
