// Stand-in for org.jpos.gl.Account (miniGL), written from this project's callers.
package org.jpos.gl;

/** Node of a chart of accounts; the chart itself is the root (a CompositeAccount without parent). */
public abstract class Account {
    private Long id;
    private String code;
    private String description;
    private boolean debit;
    private CompositeAccount parent;
    private Account root;

    public Long getId() { return id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public void setDescription(String description) { this.description = description; }
    public boolean isDebit() { return debit; }
    public void setDebit(boolean debit) { this.debit = debit; }
    public Account getRoot() { return root; }

    /** Places this account under {@code parent}, in the parent's chart. */
    public void setParent(CompositeAccount parent) {
        this.parent = parent;
        this.root = parent.getRoot() != null ? parent.getRoot() : parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        return o instanceof Account && getId() != null && getId().equals(((Account) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + code + "]"; }
}
