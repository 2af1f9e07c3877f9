// Stand-in for org.jpos.ee.SysConfig (jPOS-EE), written from this project's callers.
package org.jpos.ee;

/** A named configuration value stored in the database. */
public class SysConfig {
    private String id;
    private String value;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
