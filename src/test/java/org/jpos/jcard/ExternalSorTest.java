/*
 * Runs the deployed program with issuer.external-sor=true. It checks that the available balance in
 * field 54 follows the external system's balance through authorizations, financials, refunds,
 * deposits, partial approvals, reversals and OCT confirmation. This class's static start() hides
 * DeployedJCard.start, so JUnit runs only this one; it sets the system properties and then calls
 * the parent to deploy. Each test reads a balance first and asserts the later ones relative to it.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.net.ServerSocket;

import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * External-SOR mode (issuer.external-sor=true): the flows with an *Esor participant ask the external system of
 * record stand-in (deploy/17, opening balances cfg/external-sor.properties) through MUX ds-external-sor.
 */
class ExternalSorTest extends DeployedJCard {
    static final String CARD = "6270030000000023";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("issuer.external-sor", "true");
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("external-sor.port", Integer.toString(s.getLocalPort()));
            System.setProperty("external-sor.stand-in.port", Integer.toString(s.getLocalPort()));
        }
        DeployedJCard.start();
    }

    static ISOMsg request(String mti, String pcode, String amount) throws Exception {
        ISOMsg m = DeployedJCard.request(CARD, pcode, amount);
        m.setMTI(mti);
        return m;
    }

    static BigDecimal available(ISOMsg r) {
        return FlowsTest.available(r);
    }

    static ISOMsg answered(ISOMsg m, String rc, BigDecimal available) throws Exception {
        ISOMsg r = send(m);
        // Field 63 of the response is the assertion message, which shows the reason when the code
        // is wrong.
        assertEquals(rc, r.getString(39), r.getString(63));
        assertEquals(available, available(r));
        return r;
    }

    static ISOMsg reversal(ISOMsg auth) throws Exception {
        ISOMsg m = request("2400", "000000", "30.00");
        // Field 56 names the original by MTI 2100, its STAN and its local date-time. The
        // reversal's own amount is 30.00 in every case.
        m.set(56, "2100" + auth.getString(11) + auth.getString(12));
        return m;
    }

    @Test
    void balanceInquiryAuthorizationAndFinancialsAnswerTheExternalBalance() throws Exception {
        ISOMsg r = FlowsTest.approved(request("2100", "310000", "0.00"));
        // Even a balance inquiry records the external system's transaction id.
        assertNotNull(tranlog(r).getExternalSorTxnId());
        BigDecimal available = available(r);
        // Trace from available A: a 10.00 authorization gives A-10, a 20.00 financial A-30, a 5.00
        // refund A-25, a 7.00 deposit A-18 and a 4.00 refund authorization A-14.
        r = answered(request("2100", "000000", "10.00"), "0000", available.subtract(new BigDecimal("10.00")));
        assertEquals(1032, tranlog(r).getGlTransaction().getEntries().get(0).getLayer());
        // The approval code answered in field 38 is stored on the TranLog.
        assertEquals(r.getString(38), tranlog(r).getApprovalNumber());
        r = answered(request("2200", "000000", "20.00"), "0000", available.subtract(new BigDecimal("30.00")));
        // The financial is expected on layer 32; the authorization above is on 1032, and the
        // refund authorization below on 6032.
        assertEquals(32, tranlog(r).getGlTransaction().getEntries().get(0).getLayer());
        answered(request("2200", "200000", "5.00"), "0000", available.subtract(new BigDecimal("25.00")));
        answered(request("2200", "210000", "7.00"), "0000", available.subtract(new BigDecimal("18.00")));
        r = answered(request("2100", "200000", "4.00"), "0000", available.subtract(new BigDecimal("14.00")));
        assertEquals(6032, tranlog(r).getGlTransaction().getEntries().get(0).getLayer());
    }

    @Test
    void notSufficientFundsDeclinesOrApprovesPartially() throws Exception {
        ISOMsg m = DeployedJCard.request("6270030000000049", "000000", "25.00");
        // Card 0049 is expected to have 10.00 available. A 25.00 request is declined with 1016
        // both as a 2100 and as a 2200, and the balance is untouched.
        answered(m, "1016", new BigDecimal("10.00"));
        m = DeployedJCard.request("6270030000000049", "000000", "25.00");
        m.setMTI("2200");
        answered(m, "1016", new BigDecimal("10.00"));
        m = DeployedJCard.request("6270030000000049", "000000", "25.00");
        // With field 24 set to 181, the same 25.00 is approved with 0002 for the 10.00 available,
        // which leaves 0.00 and a GL entry of 10.00.
        m.set(24, "181");
        ISOMsg r = answered(m, "0002", new BigDecimal("0.00"));
        assertEquals(new BigDecimal("10.00"), tranlog(r).getGlTransaction().getEntries().get(0).getAmount());
    }

    @Test
    void reversalPartialReversalAndVoidGiveBackWhatTheyReverse() throws Exception {
        BigDecimal available = available(FlowsTest.approved(request("2100", "310000", "0.00")));
        BigDecimal thirty = new BigDecimal("30.00");
        // From A: an authorization gives A-30, a full reversal A, an authorization A-30, a partial
        // reversal to 10.00 A-10 (20.00 returned), an authorization A-40, and a reversal with
        // field 25 set to 4000 A-10 (30.00 returned).
        ISOMsg auth = answered(request("2100", "000000", "30.00"), "0000", available.subtract(thirty));
        answered(reversal(auth), "0000", available);
        auth = answered(request("2100", "000000", "30.00"), "0000", available.subtract(thirty));
        ISOMsg m = reversal(auth);
        m.set("30.1", new ISOAmount(1, 32, new BigDecimal("10.00")));
        answered(m, "0000", available.subtract(new BigDecimal("10.00")));
        auth = answered(request("2100", "000000", "30.00"), "0000", available.subtract(new BigDecimal("40.00")));
        m = reversal(auth);
        m.set(25, "4000");
        answered(m, "0000", available.subtract(new BigDecimal("10.00")));
    }

    @Test
    void octConfirmationCreditsTheExternalBalance() throws Exception {
        ISOMsg r = FlowsTest.approved(DeployedJCard.request("6270030000000015", "310000", "0.00"));
        BigDecimal available = available(r);
        r = send(DeployedJCard.request("6270030000000015", "260000", "6.00"));
        // The OCT is first answered 8444; only the job's confirmation credits the 6.00.
        assertEquals("8444", r.getString(39));
        confirmByTheJob(r);
        assertNotNull(tranlog(r).getCompletionId());
        r = FlowsTest.approved(DeployedJCard.request("6270030000000015", "310000", "0.00"));
        assertEquals(available.add(new BigDecimal("6.00")), available(r));
    }
}
