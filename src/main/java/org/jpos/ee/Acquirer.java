package org.jpos.ee;

import java.io.Serializable;

import org.jpos.gl.FinalAccount;

/** Acquiring institution (TranLog.acquirer) and the ledger accounts its transactions post to. */
public class Acquirer implements Serializable {
    private Long id;
    private String name;
    private String institutionId;
    private FinalAccount transactionAccount;
    private FinalAccount feeAccount;
    private FinalAccount refundAccount;
    private FinalAccount depositAccount;

    public FinalAccount getTransactionAccount() {
        return transactionAccount;
    }

    public FinalAccount getFeeAccount() {
        return feeAccount;
    }

    public FinalAccount getRefundAccount() {
        return refundAccount;
    }

    public FinalAccount getDepositAccount() {
        return depositAccount;
    }
}
