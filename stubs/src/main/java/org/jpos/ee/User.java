// Stand-in for org.jpos.ee.User (jPOS-EE), written from this project's callers.
package org.jpos.ee;

/** A back-office user, author of revisions. */
public class User {
    private Long id;
}
