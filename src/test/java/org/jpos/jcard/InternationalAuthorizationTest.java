/*
 * Runs authorizations against the deployed jCard server, with the currency-exchange service put on
 * a free port first. It checks that a USD purchase is approved and holds its converted, taxed
 * amount on layer 1032, which lowers the available balance by the same sum. A second test checks
 * that two TaxData values with the same group but different codes stay apart in a Set.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jpos.cmf.AmountType;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.GLEntry;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.conversion.TaxData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** International authorization: CurrencyConverter asks the currency-exchange service (deploy/16) for the ARS amount. */
class InternationalAuthorizationTest extends DeployedJCard {
    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 picks a free port, and closing the socket frees it for the service; the
        // property has to be set before DeployedJCard.start.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("url-service.currency-exchange.port", Integer.toString(s.getLocalPort()));
        }
        DeployedJCard.start();
    }

    @Test
    void usdPurchaseHoldsTheConvertedAmountPlusTaxes() throws Exception {
        // A zero-amount request with processing code 310000 reads the balance first, so the hold
        // is checked as a difference.
        BigDecimal before = balance(send(request("6270030000000031", "310000", "0.00")), AmountType.ACCOUNT_AVAILABLE_BALANCE);
        ISOMsg m = request("6270030000000031", "000000", "10.00");
        m.set(new ISOAmount(4, 840, new BigDecimal("10.00")));
        m.set(19, "840");
        ISOMsg r = send(m);
        assertEquals("0000", r.getString(39));
        // USD 10.00 at 1000.00 = ARS 10000.00, plus Ley 27541 30% and RG 4815 45% (deploy/16_currency-exchange.xml)
        GLEntry hold = tranlog(r).getGlTransaction().getEntries().get(0);
        assertEquals(1032, hold.getLayer());
        // 10.00 × 1000.00 = 10000.00, and 3000.00 + 4500.00 of taxes gives 17500.00.
        assertEquals(new BigDecimal("17500.00"), hold.getAmount());
        assertEquals(before.subtract(new BigDecimal("17500.00")), balance(r, AmountType.ACCOUNT_AVAILABLE_BALANCE));
        // Characters 4 to 6 of the first balance slot are the currency, so the balance comes back
        // in ARS (032) rather than the request's 840.
        assertEquals("032", r.getString(54).substring(4, 7));
    }

    @Test
    void taxesOfOneGroupWithOtherCodesAreAllKept() {
        MoneyAmount ars = MoneyAmount.of(32, new BigDecimal("10.00"));
        assertEquals(2, Stream.of(new TaxData("901", "1", "AR_RET_IIBB", "IIBB CABA", ars, "amount", BigDecimal.ONE),
          new TaxData("902", "2", "AR_RET_IIBB", "IIBB Buenos Aires", ars, "amount", BigDecimal.ONE))
          .collect(Collectors.toSet()).size());
    }
}
