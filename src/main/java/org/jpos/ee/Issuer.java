package org.jpos.ee;

import java.io.Serializable;

import org.jpos.gl.Journal;

/** Card issuer: its cards post to the issuer's ledger journal. */
public class Issuer implements Serializable {
    private Long id;
    private String name;
    private String institutionId;
    private boolean active;
    private boolean partialAuthSupport;
    private Journal journal;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPartialAuthSupport() {
        return partialAuthSupport;
    }

    public Journal getJournal() {
        return journal;
    }
}
