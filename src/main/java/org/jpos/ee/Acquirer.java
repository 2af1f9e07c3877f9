/*
 * Persistent acquirer record holding a name, an institution id and four ledger accounts for
 * transactions, fees, refunds and deposits. Authorization reads the fee account and puts it into
 * the context as ACQUIRER_FEE_ACCOUNT. The other accounts are only reachable through their getters
 * and setters here.
 */
package org.jpos.ee;

import java.io.Serializable;

import org.jpos.gl.FinalAccount;

/** Acquiring institution (TranLog.acquirer) and the ledger accounts its transactions post to. */
public class Acquirer implements Serializable {
    /**
     * Has no setter or getter in this class.
     */
    private Long id;
    private String name;
    private String institutionId;
    private FinalAccount transactionAccount;
    private FinalAccount feeAccount;
    private FinalAccount refundAccount;
    private FinalAccount depositAccount;

    public void setName(String name) {
        this.name = name;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public FinalAccount getTransactionAccount() {
        return transactionAccount;
    }

    public void setTransactionAccount(FinalAccount transactionAccount) {
        this.transactionAccount = transactionAccount;
    }

    public FinalAccount getFeeAccount() {
        return feeAccount;
    }

    public void setFeeAccount(FinalAccount feeAccount) {
        this.feeAccount = feeAccount;
    }

    public FinalAccount getRefundAccount() {
        return refundAccount;
    }

    public void setRefundAccount(FinalAccount refundAccount) {
        this.refundAccount = refundAccount;
    }

    public FinalAccount getDepositAccount() {
        return depositAccount;
    }

    public void setDepositAccount(FinalAccount depositAccount) {
        this.depositAccount = depositAccount;
    }
}
