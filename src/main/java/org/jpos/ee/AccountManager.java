/*
 * Resolves general-ledger accounts from codes kept in system configuration: the chart name comes
 * from the GL_CHART key and the account code from a caller-given key, and each lookup opens a new
 * GLSession on the shared DB. Empty configuration values and accounts missing under a
 * configuration key raise BLException with code SYSCONFIG_ERROR. It also rejects duplicate account
 * codes and numbers a card holder's next account.
 */
package org.jpos.ee;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.Query;
import org.jpos.gl.CompositeAccount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;

public final class AccountManager {

    private static final String MESSAGE_EXCEPTION_SYS_CONFIG_NOT_FOUND = "%s Not found in SysConfig";
    private static final String MESSAGE_EXCEPTION_ACCOUNT_NOT_FOUND =
            "Account code: %s not found";

    private final SysConfigManager sysConfigManager;
    private final DB db;

    public AccountManager(DB db) {
        this.db = db;
        sysConfigManager = new SysConfigManager(db);
    }

    public FinalAccount findFinalAcctBySysConfigKey(String code)
            throws BLException, GLException {

        String chart = getChartName();

        String acctCode = findValueSysConfig(code);

        FinalAccount account = new GLSession(db).getFinalAccount(chart, acctCode);

        if (account == null) {
            throw new BLException("SYSCONFIG_ERROR",
                    String.format(MESSAGE_EXCEPTION_ACCOUNT_NOT_FOUND, acctCode));
        }
        return account;
    }

    public CompositeAccount findCompositeAcctBySysConfigKey(String code)
            throws BLException, GLException {
        String chart = getChartName();

        String acctCode = findValueSysConfig(code);

        CompositeAccount account = new GLSession(db).getCompositeAccount(chart, acctCode);

        if (account == null) {
            throw new BLException("SYSCONFIG_ERROR",
                    String.format(MESSAGE_EXCEPTION_ACCOUNT_NOT_FOUND, acctCode));
        }
        return account;
    }

    public String getChartName() throws BLException {
        return findValueSysConfig("GL_CHART");
    }

    /**
     * StringUtils.isEmpty treats both null and "" as not configured, so a missing key and a blank
     * value fail the same way; a value of only spaces passes.
     */
    private String findValueSysConfig(String key) throws BLException {
        String value = sysConfigManager.get(key);

        if (StringUtils.isEmpty(value)) {
            throw new BLException("SYSCONFIG_ERROR",
                    String.format(MESSAGE_EXCEPTION_SYS_CONFIG_NOT_FOUND, key));
        }
        return value;
    }

    /**
     * The query has no chart filter, so a code already used by any account in any chart is
     * rejected.
     */
    public void validateCodeAcct(FinalAccount newAcct) throws BLException {
        Query query = db.session()
                .createQuery("from org.jpos.gl.Account as account where account.code =:code ")
                .setParameter("code", newAcct.getCode());

        List result = query.list();

        if (!result.isEmpty()) {
            throw new BLException("card.account.already.exists",
                    "duplicate.card.account:" + newAcct.getCode());
        }
    }

    /**
     * count(acc.id) over a left join skips cards that have no accounts, so a holder with two cards
     * and three accounts in total gets 4, and a holder with no accounts, or a realId matching no
     * holder, gets 1.
     */
    public Number getNextAccountSequenceNumber(String realId) {
        Query<Long> query = db.session().createQuery(
                " select count(acc.id) "
                        + " from Card c "
                        + " inner join c.cardHolder ch "
                        + " left join c.accounts acc "
                        + "where ch.realId = :cardHolderRealId",
                Long.class);
        query.setParameter("cardHolderRealId", realId);

        return query.uniqueResult() + 1;
    }

    /**
     * Unlike the SysConfig lookups, the code is used as given, and a missing account raises
     * resource.not.found.
     */
    public FinalAccount findAccountByCode(String code) throws BLException, GLException {
        String chart = getChartName();

        FinalAccount account = new GLSession(db).getFinalAccount(chart, code);

        if (account == null) {
            throw new BLException("resource.not.found",
                    String.format(MESSAGE_EXCEPTION_ACCOUNT_NOT_FOUND, code));
        }
        return account;
    }
}
