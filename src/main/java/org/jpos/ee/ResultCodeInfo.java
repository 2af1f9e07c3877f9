package org.jpos.ee;

import java.io.Serializable;

/** What a result code answers in one locale: DE-39, DE-63 text and an optional extended code. */
public class ResultCodeInfo implements Serializable {
    private Long id;
    private String resultCode;
    private String resultInfo;
    private String extendedResultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(String resultInfo) {
        this.resultInfo = resultInfo;
    }

    public String getExtendedResultCode() {
        return extendedResultCode;
    }

    public void setExtendedResultCode(String extendedResultCode) {
        this.extendedResultCode = extendedResultCode;
    }
}
