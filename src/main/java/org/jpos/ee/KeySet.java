/*
 * Mutable bean grouping an id and a name with six key values held as strings. Each value is read
 * and written through its own getter and setter, and it is marked Cloneable and Serializable.
 */
package org.jpos.ee;

import java.io.Serializable;

public class KeySet implements Cloneable, Serializable {
    
    /**
     * Null until assigned, so a new KeySet has no identity.
     */
    private Long id;
    private String name;
    /**
     * The key fields are plain strings with no format or length check; any value, including null,
     * is accepted and returned unchanged.
     */
    private String cvk;
    private String mdkAc;
    private String pek;
    private String pvkA;
    private String pvkB;
    private String pvkI;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getCvk() {
        return cvk;
    }

    public void setCvk(String cvk) {
        this.cvk = cvk;
    }

    public String getMdkAc() {
        return mdkAc;
    }

    public void setMdkAc(String mdkAc) {
        this.mdkAc = mdkAc;
    }

    public String getPek() {
        return pek;
    }

    public void setPek(String pek) {
        this.pek = pek;
    }

    public String getPvkA() {
        return pvkA;
    }

    public void setPvkA(String pvkA) {
        this.pvkA = pvkA;
    }

    public String getPvkB() {
        return pvkB;
    }

    public void setPvkB(String pvkB) {
        this.pvkB = pvkB;
    }

    public String getPvkI() {
        return pvkI;
    }

    public void setPvkI(String pvkI) {
        this.pvkI = pvkI;
    }

  
}
