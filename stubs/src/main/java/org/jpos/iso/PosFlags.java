// Stand-in for org.jpos.iso.PosFlags (jPOS), written from this project's callers.
package org.jpos.iso;

public class PosFlags {
    /** One bit (or mask) of a 4-byte group of a PosDataCode. */
    public interface Flag {
        int intValue();
        /** Offset of the flag's group inside the 16 bytes of field 22. */
        int getOffset();
    }
}
