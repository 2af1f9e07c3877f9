/*
 * Persistent issuer record holding a name, an institution id, an active flag, a
 * partial-authorization flag and the ledger Journal its cards post to. Authorization fails with
 * sys.error.db when that journal is null.
 */
package org.jpos.ee;

import java.io.Serializable;

import org.jpos.gl.Journal;

/** Card issuer: its cards post to the issuer's ledger journal. */
public class Issuer implements Serializable {
    private Long id;
    private String name;
    private String institutionId;
    private boolean active;
    /**
     * Authorization checks the PARTIAL_AUTHORIZATION_SUPPORT context entry rather than reading
     * this field directly.
     */
    private boolean partialAuthSupport;
    private Journal journal;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPartialAuthSupport() {
        return partialAuthSupport;
    }

    public void setPartialAuthSupport(boolean partialAuthSupport) {
        this.partialAuthSupport = partialAuthSupport;
    }

    public Journal getJournal() {
        return journal;
    }

    public void setJournal(Journal journal) {
        this.journal = journal;
    }
}
