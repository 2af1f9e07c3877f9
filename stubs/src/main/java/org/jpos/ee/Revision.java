// Stand-in for org.jpos.ee.Revision (jPOS-EE), written from this project's callers.
package org.jpos.ee;

import java.util.Date;

/** Audit record: who changed which entity reference, when, and how. */
public class Revision {
    private Long id;
    private Date date;
    private User author;
    private String ref;
    private String info;

    protected Revision() { }

    public Revision(User author, String ref, String info) {
        this.date = new Date();
        this.author = author;
        this.ref = ref;
        this.info = info;
    }
}
