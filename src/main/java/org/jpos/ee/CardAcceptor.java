/*
 * Captures the name, city, region and country subfields of DE-43 from an ISO message. The
 * no-argument constructor leaves every field null.
 */
package org.jpos.ee;

import java.io.Serializable;

import org.jpos.iso.ISOMsg;

/** Card acceptor name and location (DE-43) of a TranLog. */
public class CardAcceptor implements Serializable {
    private String name;
    private String city;
    private String region;
    private String country;

    public CardAcceptor() { }

    public CardAcceptor(ISOMsg m) {
        name = m.getString("43.2");
        city = m.getString("43.4");
        region = m.getString("43.5");
        country = m.getString("43.7");
    }
}
