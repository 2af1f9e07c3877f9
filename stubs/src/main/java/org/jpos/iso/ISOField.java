// Stand-in for org.jpos.iso.ISOField/ISOBinaryField (jPOS), written from this project's callers.
package org.jpos.iso;

/** A plain field: its value is a String, or a byte[] for binary fields. Immutable. */
public class ISOField extends ISOComponent {
    private final Object value;

    public ISOField(int fieldNumber, Object value) {
        this.fieldNumber = fieldNumber;
        this.value = value;
    }
    public Object getValue() {
        return value;
    }
}
