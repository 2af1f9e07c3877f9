/*
 * REST API consumer with an id, a stored hash and a set of permission names. hasPermission does an
 * exact, case-sensitive lookup in that set.
 */
package org.jpos.ee;

import java.io.Serializable;
import java.util.Set;

/** A REST API consumer: its secret (hash) and the permissions it holds. */
public class Consumer implements Serializable {
    private String id;
    private String hash;
    private Set<String> permissions;

    public void setId(String id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public String getHash() {
        return hash;
    }

    public boolean hasPermission(String permission) {
        // Throws NullPointerException if the permissions set was never assigned.
        return permissions.contains(permission);
    }
}
