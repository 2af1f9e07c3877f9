/*
 * Base for jCard transaction participants: prepare runs the subclass's doPrepare and turns any
 * exception into a result code plus an HTTP status in the context, checkpointing on every path. It
 * also holds shared helpers: amount, currency and fee extraction, surcharge calculation from
 * configured fees, a per-context GL session, and real/pending layer arithmetic with a balance
 * check built on it. Further helpers cover key and crypto lookups from configuration, the
 * environment or the NameRegistrar, revision logging and date formatting. The GL session, merge
 * response and status code live in the Context, so participants in one transaction share them.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jpos.cmf.AmountFee;
import org.jpos.cmf.AmountFeesWraper;
import org.jpos.cmf.CMFAmount;
import org.jpos.cmf.FeeType;
import org.jpos.core.Environment;
import org.jpos.crypto.CryptoService;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.Constants;
import org.jpos.ee.DB;
import org.jpos.ee.Fee;
import org.jpos.ee.FeeManager;
import org.jpos.ee.RevisionManager;
import org.jpos.ee.TranLog;
import org.jpos.ee.User;
import org.jpos.gl.Account;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.jcard.helper.AmountHelper;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.helper.CurrencyHelper;
import org.jpos.jcard.helper.HandlerStatusCode;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.BeanDiff;
import org.jpos.util.NameRegistrar;

public abstract class JCardTxnSupport extends TxnSupport
                                      implements Constants {
    /**
     * One generator shared by all subclass instances, used for approval numbers.
     */
    static Random random = new SecureRandom();

    /**
     * Pattern for environment lookups; getDEKByName fills in the key name and the suffix "key",
     * then upper-cases the result.
     */
    private static final String ENV_KEY_NAME_FORMAT = "${jcard_%s_%s}";


    public int prepare (long id, Serializable o) {
        Context ctx = (Context) o;
        // Only a successful doPrepare returns its own flags; any exception yields ABORTED after
        // the result code is set, and checkPoint runs either way.
        try {
            return doPrepare(id, ctx);
        } catch (BLException e) {
            // Business errors keep their own code and detail, GL errors map to gl.exception.error,
            // and anything else is logged to the context with its message used as the code.
            setResultCode(ctx, e.getMessage(), e.getDetail());
        } catch (GLException e) {
            setResultCode(ctx, "gl.exception.error", e.getMessage());
        } catch (Throwable t){
            ctx.log("prepare exception in " + this.getClass().getName());
            ctx.log(t);
            setResultCode(ctx, t.getMessage());
        } finally {
            checkPoint(ctx);
        }
        return ABORTED;
    }

    protected short getCurrency (Context ctx) throws BLException {
        return (short) CurrencyHelper.getCurrency(ctx).getNumericCode();
    }
    protected BigDecimal getAmount (Context ctx) throws BLException {
        return AmountHelper.getAmountCtx(ctx);
    }
    protected boolean isInternationalTransaction (Context ctx) throws BLException {
        return ContextHelper.isInternationalTransaction(ctx);
    }
    protected boolean isInternationalTransaction (String transactionBorder) throws BLException {
        return ContextHelper.isInternationalTransaction(transactionBorder);
    }

    /**
     * Sums the acquirer fees in field 46 that are in the transaction currency, preferring the
     * settlement amount and falling back to the local fee amount; fees in neither currency are
     * ignored. The sum is then negated, so fees must arrive negative: -1.50 becomes 1.50, while
     * 1.50 becomes -1.50 and is rejected. No field 46 gives zero.
     */
    protected BigDecimal getAcquirerFee (ISOMsg m, Context ctx) throws BLException {
        BigDecimal acquirerFee = ZERO;
        if (m.hasField(46)) {
            String curr = (String) ctx.get("CURRENCY");
            for (AmountFee fee : new AmountFeesWraper(m.getString(46))) {
                if (fee.getFeeType() == FeeType.ACQUIRER_FEE) {
                    CMFAmount feeSettlement = fee.getSettlementFee();
                    if (feeSettlement.getCurrency().equals(curr)) {
                        acquirerFee = acquirerFee.add(feeSettlement.getAmount());
                    } else {
                        CMFAmount feeLocal = fee.getFee();
                        if (feeLocal.getCurrency().equals(curr)) {
                            acquirerFee = acquirerFee.add(feeLocal.getAmount());
                        }
                    }
                }
            }
        }
        acquirerFee = acquirerFee.negate();
        if (acquirerFee.compareTo(ZERO)<0) //sign change
            throw new BLException ("invalid.request", "negative acquirer fee");
        return acquirerFee;
    }

    @SuppressWarnings("ConstantConditions")
    protected synchronized String getRandomAuthNumber() {
        try {
            return ISOUtil.zeropad
                    (Integer.toString(Math.abs(random.nextInt())%1000000), 6);
        } catch (ISOException e) { }

        return null;
    }

    /**
     * @param ctx as is
     * @param card for which to apply any surcharge
     * @param amount to use for percentage check against % surcharge rate
     * @param feePrefix prefix to partially select the type of fee configured
     * @param detail to record what fee/surcharge was applied
     * @return the applied fee/surcharge
     */
    protected BigDecimal calcSurcharge (Context ctx, Card card, BigDecimal amount, String feePrefix, StringBuilder detail) {
        Date currentDate = (Date) ctx.get("TIMESTAMP");
        BigDecimal issuerFee = ZERO;
        FeeManager feeMgr  = new FeeManager ((DB) ctx.get("DB"));
        // Fees are looked up by card product and a type built from the prefix, the kind (flat or
        // %) and the context CURRENCY, valid at the TIMESTAMP date.
        Fee flatFee = feeMgr.findByType(card.getCardProduct(), feePrefix+".flat."+ctx.getString("CURRENCY"), currentDate);
        Fee percentageFee = feeMgr.findByType(card.getCardProduct(), feePrefix+".%."+ctx.getString("CURRENCY"), currentDate);
        if (flatFee != null) {
            issuerFee = issuerFee.add(flatFee.getAmount().setScale(2, ROUNDING_MODE));
            detail.append ("Surcharge: $");
            detail.append (flatFee);
        }
        if (percentageFee != null) {
            // The percentage is stored as a whole number and shifted two places, so 1.5 on 200.00
            // adds 3.00. Each part is rounded to two decimals before being summed, and detail gets
            // "Surcharge: " followed by whichever fees apply, joined by +.
            issuerFee = issuerFee.add(amount.multiply(percentageFee.getAmount().movePointLeft(2))
                    .setScale(2, ROUNDING_MODE));
            if (flatFee != null) detail.append('+');
            else detail.append("Surcharge: ");
            detail.append(percentageFee);
            detail.append('%');
        }
        return issuerFee;
    }

    /**
      * @param ctx as is
      * @return the <code>GLSession</code> for this transaction
      */
    public synchronized GLSession getGLSession (Context ctx) throws GLException {
        // Created lazily on the context's DB and cached under GLSESSION, so every participant in
        // the same transaction shares one session.
        GLSession gls = (GLSession) ctx.get("GLSESSION");
        if (gls == null) {
            gls = new GLSession (
                getDB (ctx)
            );
            ctx.put ("GLSESSION", gls);
        }
        return gls;
    }

    /**
     * Layers 1000 to 1999 are pending and anything below 1000 is real; toReal and toPending map
     * 840 and 1840 to each other and leave layers of 2000 and above unchanged.
     */
    protected boolean isPending (short layer) {
        return layer >= 1000 && layer < 2000;
    }

    protected boolean isReal (short layer) {
        return layer < 1000;
    }

    protected short toReal (short layer) {
        return isPending(layer) ? (short) (layer-1000) : layer;
    }

    protected short toPending (short layer) {
        return isReal(layer) ?  (short)(layer+1000) : layer;
    }

    /**
     * @param gls as is
     * @param journal against which to check balances
     * @param txn that is to be checked
     * @param errorCode to use for the BLException
     * @param accounts to check
     * @throws BLException if any of the accounts go to a negative net balance
     */
    protected void checkBalances(GLSession gls, Journal journal, GLTransaction txn, String errorCode, List<Account> accounts) throws BLException, GLException {
        Map<Account,BigDecimal> impacts = new HashMap<Account, BigDecimal>();
        for (GLEntry entry : txn.getEntries ()) {
            if (accounts.contains(entry.getAccount())) {
                BigDecimal impact = impacts.get(entry.getAccount());
                if (impact == null)
                    impact = ZERO;
                impacts.put (entry.getAccount(), impact.add(entry.getImpact()));
            }
        }
        // For each entry on a listed account, adds the whole transaction's impact on that account,
        // over the entry's real and pending layers, to the current balance of those layers. It
        // throws errorCode if the sum is below zero; an account with several entries is checked
        // once per entry.
        for (GLEntry entry : txn.getEntries ()) {
            if (accounts.contains(entry.getAccount())) {
                short[] realAndPending = getAvailableLayers(entry);
                BigDecimal currentBalance = gls.getBalance(journal, entry.getAccount(), realAndPending);
                    if (currentBalance.add(txn.getImpact(entry.getAccount(), realAndPending)).compareTo(BigDecimal.ZERO) < 0) {
                    throw new BLException(errorCode, "account " + entry.getAccount().getCode() + " balance=" + currentBalance + " impact=" + entry.getImpact()+" layers="+realAndPending[0]+","+realAndPending[1]);
                }
            }
        }
    }

    /**
     * @param entry to get all available layers from (given balance will be active in real and pending layers)
     * @return all balance layers that will be checked/updated by given entry
     */
    protected short[] getAvailableLayers (GLEntry entry) {
        // An entry on layer 840 or 1840 yields {840, 1840}, so balances cover both real and
        // pending amounts.
        return new short[]{toReal(entry.getLayer()), toPending(entry.getLayer())};
    }

    /**
      * @return the current DEK
      * @throws SecureKeyStore.SecureKeyStoreException
      */
    protected SecureKey getCurrentDEK() throws SecureKeyStore.SecureKeyStoreException {
        return getDEKByName(getCurrentDEKName());
    }

    /**
      * @return the name of the current DEK
      */
    protected String getCurrentDEKName () {
        // Read from the participant's kid property, with no default.
        return cfg.get("kid", null);
    }

    /**
     * Instantiates a <code>SecureDESKey</code> using the name and
     * the key values from an environment variable.
     *
     * @param name of the key to be retrieved
     * @return the <code>SecureDESKey</code>
     * @throws SecureKeyStore.SecureKeyStoreException in case of error
     */
    protected SecureKey getDEKByName(String name)
            throws SecureKeyStore.SecureKeyStoreException {
        Environment env = Environment.getEnvironment();
        // A name like my.key becomes ${JCARD_MY_KEY_KEY}: dots turn into underscores, the suffix
        // key is added and the whole string is upper-cased.
        String envName = String.format(ENV_KEY_NAME_FORMAT, name.replace(".","_"), "key").toUpperCase();
        String key = env.getProperty(envName);
        if (StringUtils.isBlank(key))
            throw new SecureKeyStore.SecureKeyStoreException(String.format("Key %s not found in environment (%s)", name, envName));

        // The hex value is decoded and its bit length becomes the key length, so 32 hex digits
        // give a 128-bit key; no check value is set.
        byte[] keyBytes = ISOUtil.hex2byte(key);
        SecureDESKey value = new SecureDESKey((short) (keyBytes.length*8), "DEK", keyBytes, null);
        value.setKeyName(name);

        return value;
    }

    /**
     * @return our SSM instance (as is using NameRegistrar for that)
     * @throws NameRegistrar.NotFoundException
     */
    protected SSM getSSM() throws NameRegistrar.NotFoundException {
        // The registry name comes from the ssm property, defaulting to "ssm".
        return (SSM) NameRegistrar.get (
                cfg.get ("ssm", "ssm")
        );
    }

    /**
     * @param tl as is
     * @return the list of accounts involved in tl (0, 1 or 2)
     */
    protected List<Account> getAccounts (TranLog tl) {
        // Holds at most two accounts, in account-then-account2 order, skipping nulls.
        List<Account> accounts = new ArrayList<Account>();
        if (tl.getAccount() != null)
            accounts.add (tl.getAccount());
        if (tl.getAccount2() != null)
            accounts.add (tl.getAccount2());
        return accounts;
    }

    protected  ISOMsg getMergeResponse (Context ctx) {
      // Created on first use and stored under MERGE_RESPONSE, so later calls in the same context
      // return the same message.
      ISOMsg m = (ISOMsg) ctx.get ("MERGE_RESPONSE");
      if (m == null) {
        m = new ISOMsg ();
        ctx.put ("MERGE_RESPONSE", m);
      }
      return m;
    }

    protected boolean isTrusted(Context ctx) {
        // True only when the context's SS value equals TRUSTED.
        return "TRUSTED".equals(ctx.get("SS"));
    }

    protected String getHSMName() {
        return cfg.get("hsm", "Excrypt");
    }

    protected String getWorkingKey() throws NameRegistrar.NotFoundException, SMException {
        Space sp = SpaceFactory.getSpace();
        // Reads, without removing, the value cached in the default space under .WKEY. plus the HSM
        // name.
        String cacheKey = ".WKEY." + getHSMName();
        String wk = (String) sp.rdp (cacheKey);
        if (wk == null) {
            /**
             * Clear working key cache every 24h
             */
            sp.out (cacheKey, wk, 24*3600*1000L);
        }
        return wk;
    }

    protected void revisionCreated (DB db, User author, String entityName, String ref) {
        RevisionManager mgr  = new RevisionManager(db);
        // The revision is keyed as entityName.ref with a fixed "created" note.
        mgr.createRevision(author, entityName + "." + ref, entityName + " created");
    }
    protected void revisionChanged (DB db, User author, String entityName, String ref, Object oldObj, Object newObj, String[] props) {
        // The revision text is the BeanDiff of the listed properties between the old and new
        // objects.
        BeanDiff diff = new BeanDiff (oldObj, newObj, props);
        RevisionManager mgr = new RevisionManager(db);
        mgr.createRevision(author, entityName + "." + ref, diff.toString());
    }

    protected DateFormat getDateFormat () {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe to share.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    protected DateFormat getDateTimeFormat(){
        DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Formats in UTC, with the Z suffix written as a literal.
        datetimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return datetimeFormat;
    }

    protected String formatDate (Date d) {
        // A null date gives null rather than an exception.
        return d != null ? getDateFormat().format(d) : null;
    }

    protected String formatDateTime (Date d) {
        return d != null ? getDateTimeFormat().format(d) : null;
    }

    /**
     * @return the crypto service instance (as is using NameRegistrar for that)
     * @throws NameRegistrar.NotFoundException
     */
    protected CryptoService getCryptoService () throws NameRegistrar.NotFoundException {
        return (CryptoService) NameRegistrar.get(
                cfg.get("crypto-service", "crypto-service"));
    }

    @Override
    public void setResultCode(Context ctx, String rc, String detail) {
        // Besides the base result code, stores the HTTP status derived from rc and detail under
        // status-code.
        super.setResultCode(ctx, rc, detail);
        Response.Status status = HandlerStatusCode.detectStatusCode(rc, detail);
        ctx.put("status-code", status);
    }

    /**
     * Joins only non-empty parts and trims the trailing separator: (",", "a", null, "", "b") gives
     * "a,b", and all-empty input gives an empty string.
     */
    protected String joinPosibleNulls (String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!StringUtils.isEmpty(part))
                sb.append(part).append(sep);
        }
        if (sb.length() > 0)
            sb.setLength(sb.length()-sep.length());
        return sb.toString();
    }

}
