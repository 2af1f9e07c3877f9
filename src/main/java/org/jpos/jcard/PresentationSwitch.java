/*
 * Chooses the participant groups for a presentation from configuration. It picks with-original
 * when the tran log's approval number is neither blank nor all zeros, and without-original
 * otherwise, then stores the choice in parentheses under PRESENTATION-SWITCH.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;
import org.jpos.transaction.GroupSelector;

public class PresentationSwitch extends JCardTxnSupport implements GroupSelector {
    
    @Override
    public int prepare(long id, Serializable context) {
        return PREPARED | READONLY | NO_JOIN;
    }

    @Override
    public String select(long id, Serializable ser) {
        Context ctx = (Context) ser;
        TranLog tl  = (TranLog) ctx.get("TRANLOG");

        boolean hasApprovalNumber = !StringUtils.isBlank(tl.getApprovalNumber())
                                        && !StringUtils.containsOnly(tl.getApprovalNumber(), '0');
        String groups = hasApprovalNumber ? cfg.get("with-original") : cfg.get("without-original");

        ctx.put("PRESENTATION-SWITCH", " (" + groups + ")");
        return groups;
    }


}
