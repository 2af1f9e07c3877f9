// Stand-in for the external system of record (an outside server reached through MUX ds-external-sor), written from this project's callers.
package com.prisma.externalsor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.iso.ISOUtil;

/**
 * Request listener of a QServer (deploy/17_external-sor.xml) answering the requests PrepareExternalSORRequest
 * builds from a balance per card (token 113.9) of its own, starting at zero; the first request that carries the
 * card's PAN (field 2) adds the amount that PAN has in the file of property {@code balances} (PAN=amount), keeping
 * the movements of requests before it (a 2220 carries no PAN). The amount is the
 * total amount 113.20 when present, else field 4. Processing codes 20, 21, 26 credit, 31 only answers,
 * the others debit: more than the balance is declined 1016, or approved 0002 for the balance (113.20) when
 * field 24 is 181. A reversal or void (24xx) gives back what the original (113.2) moved, a partial one
 * (30.1) the part above the replacement amount. Answers carry 38 and the balance (54, available and ledger).
 */
public class ExternalSystemOfRecord implements ISORequestListener, Configurable {
    private static final List<String> CREDITS = List.of("20", "21", "26");
    private final Properties opening = new Properties();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final Map<String, BigDecimal> moved = new HashMap<>();
    private final Set<String> opened = new HashSet<>();
    private int approvals;

    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        try (InputStream in = new FileInputStream(cfg.get("balances"))) {
            opening.load(in);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    public boolean process(ISOSource source, ISOMsg m) {
        try {
            ISOMsg r = (ISOMsg) m.clone();
            r.setResponseMTI();
            answer(m, r);
            source.send(r);
        } catch (IOException | ISOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private synchronized void answer(ISOMsg m, ISOMsg r) throws ISOException {
        String card = m.getString("113.9");
        BigDecimal balance = balances.getOrDefault(card, BigDecimal.ZERO);
        if (m.hasField(2) && opened.add(card))
            balance = balance.add(new BigDecimal(opening.getProperty(m.getString(2), "0.00")));
        ISOAmount amount = (ISOAmount) m.getComponent(m.hasField("113.20") ? "113.20" : "4");
        String type = m.getString(3).substring(0, 2), rc = "0000";
        BigDecimal change = amount.getAmount();
        if (m.getMTI().startsWith("24")) {
            BigDecimal original = moved.getOrDefault(m.getString("113.2"), BigDecimal.ZERO);
            BigDecimal kept = m.hasField("30.1") ? ((ISOAmount) m.getComponent("30.1")).getAmount()
              .multiply(BigDecimal.valueOf(original.signum())) : BigDecimal.ZERO;
            moved.put(m.getString("113.2"), kept);
            change = kept.subtract(original);
        } else if ("31".equals(type)) {
            change = BigDecimal.ZERO;
        } else if (!CREDITS.contains(type)) {
            if (change.compareTo(balance) > 0 && "181".equals(m.getString(24)) && balance.signum() > 0) {
                change = balance;
                rc = "0002";
                r.set("113.20", new ISOAmount(20, amount.getCurrencyCode(), balance));
            } else if (change.compareTo(balance) > 0) {
                change = BigDecimal.ZERO;
                rc = "1016";
            }
            change = change.negate();
        }
        balance = balance.add(change);
        balances.put(card, balance);
        moved.put(m.getString("113.1"), change);
        r.set(39, rc);
        if (!"1016".equals(rc))
            r.set(38, ISOUtil.zeropad(++approvals, 6));
        String slot = m.getString(3).substring(2, 4) + "%s" + amount.getCurrencyCodeAsString() + balance.scale()
          + (balance.signum() < 0 ? 'D' : 'C') + ISOUtil.zeropad(balance.abs().unscaledValue().toString(), 12);
        r.set(54, String.format(slot, "02") + String.format(slot, "01"));
    }
}
