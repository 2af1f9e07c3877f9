// Stand-in for org.jpos.gl.GLTransaction (miniGL), written from this project's callers.
package org.jpos.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/** A set of entries posted together to a journal; entries keep their insertion order. */
public class GLTransaction {
    private Long id;
    private String detail;
    private Date timestamp;
    private Date postDate;
    private Journal journal;
    private List<GLEntry> entries = new ArrayList<>();

    public GLTransaction() { }

    public GLTransaction(String detail) { this.detail = detail; }

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public void setPostDate(Date postDate) { this.postDate = postDate; }
    public Journal getJournal() { return journal; }
    void setJournal(Journal journal) { this.journal = journal; }
    public List<GLEntry> getEntries() { return entries; }

    public GLEntry createGLEntry(FinalAccount acct, BigDecimal amount, String detail, boolean credit, short layer) {
        GLEntry e = credit ? new GLCredit() : new GLDebit();
        e.setAccount(acct);
        e.setAmount(amount);
        e.setDetail(detail);
        e.setLayer(layer);
        e.setTransaction(this);
        entries.add(e);
        return e;
    }

    public GLEntry createDebit(FinalAccount acct, BigDecimal amount, String detail, short layer) {
        return createGLEntry(acct, amount, detail, false, layer);
    }

    public GLEntry createCredit(FinalAccount acct, BigDecimal amount, String detail, short layer) {
        return createGLEntry(acct, amount, detail, true, layer);
    }

    /** New, unposted transaction with every entry copied on the same side and layer with its amount negated. */
    public GLTransaction createReverse() {
        GLTransaction rev = new GLTransaction(detail);
        for (GLEntry e : entries)
            rev.createGLEntry(e.getAccount(), e.getAmount().negate(), e.getDetail(), e.isCredit(), e.getLayer())
               .tags = e.tags;
        return rev;
    }

    /** Sum of the impacts of this transaction's entries on {@code acct} within {@code layers}. */
    public BigDecimal getImpact(Account acct, short[] layers) {
        BigDecimal impact = BigDecimal.ZERO;
        for (GLEntry e : entries)
            if (e.getAccount().equals(acct) && ArrayUtils.contains(layers, e.getLayer()))
                impact = impact.add(e.getImpact());
        return impact;
    }

    public String toXML(boolean deep) {
        // Builds a String by concatenation, whereas miniGL's toXML returns a JDOM element; this
        // stub writes only the id, post-date, detail and, when deep, each entry.
        StringBuilder sb = new StringBuilder("<transaction id='" + id + "' post-date='" + postDate + "'>\n");
        sb.append(" <detail>").append(detail).append("</detail>\n");
        if (deep) {
            for (GLEntry e : entries)
                sb.append(" <entry account='").append(e.getAccount().getCode())
                  .append("' type='").append(e.isCredit() ? "credit" : "debit")
                  .append("' layer='").append(e.getLayer()).append("'>")
                  .append(e.getAmount()).append("</entry>\n");
        }
        return sb.append("</transaction>").toString();
    }
}
