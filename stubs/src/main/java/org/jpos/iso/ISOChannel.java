// Stand-in for org.jpos.iso.ISOChannel (jPOS), written from this project's callers.
package org.jpos.iso;

public interface ISOChannel extends ISOSource {
}
