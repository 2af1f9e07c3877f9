// Stand-in for org.jpos.gl.GLEntry (miniGL), written from this project's callers.
package org.jpos.gl;

import java.math.BigDecimal;

import org.jpos.util.Tags;

/** A signed amount on one side (debit or credit) of a final account, in one layer. */
public abstract class GLEntry {
    private Long id;
    private GLTransaction transaction;
    private FinalAccount account;
    private String detail;
    private boolean credit;
    private short layer;
    private BigDecimal amount;
    String tags;

    protected GLEntry(boolean credit) { this.credit = credit; }

    public void setTransaction(GLTransaction transaction) { this.transaction = transaction; }
    public FinalAccount getAccount() { return account; }
    public void setAccount(FinalAccount account) { this.account = account; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public boolean isCredit() { return credit; }
    public void setCredit(boolean credit) { this.credit = credit; }
    public short getLayer() { return layer; }
    public void setLayer(short layer) { this.layer = layer; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public void setTags(Tags tags) { this.tags = tags != null ? tags.toString() : null; }

    /** Effect on the account's balance: positive when the entry is on the account's natural side. */
    public BigDecimal getImpact() {
        return credit != account.isDebit() ? amount : amount.negate();
    }
}
