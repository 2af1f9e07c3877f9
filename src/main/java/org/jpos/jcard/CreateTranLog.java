/*
 * Builds a TranLog record from context values and the REQUEST ISO message, saves and flushes it
 * unless dry-run is set, and publishes it as TRANLOG and CAPTURE_DATE for later participants.
 * setConfiguration resolves the capture-date source, and setTransactionManager supplies the
 * manager used for the outstanding-transaction count. doPrepare dereferences both, so both must be
 * set before it runs. Because prepare returns NO_JOIN, the empty commit and abort are not called
 * for this participant.
 */
package org.jpos.jcard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.CMFField;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.CaptureDate;
import org.jpos.ee.CardAcceptor;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.transaction.Context;
import org.jpos.transaction.TransactionManager;
import org.jpos.util.Loggeable;
import org.jpos.util.NameRegistrar;

/**
 * create TRANLOG object
 * @jpos.tx-participant
 * @jpos.property name="capture-date" value="capture-date"
 */
public class CreateTranLog extends JCardTxnSupport {
    /**
     * Resolved in setConfiguration: either the registered capture-date bean or a default
     * CaptureDate when none is registered.
     */
    CaptureDate captureDate;
    /**
     * Injected by the transaction manager and read in doPrepare to record how many transactions
     * were outstanding at capture time.
     */
    TransactionManager txnmgr;

    protected int doPrepare (long id, Context ctx) throws Exception {
        DB db = getDB (ctx);
        TranLog tl = new TranLog();
        tl.setDate ((Date)ctx.get ("TIMESTAMP"));
        tl.setLocalTransactionDate((Date)ctx.get("LOCAL_TRANSACTION_TIMESTAMP"));
        tl.setTransmissionDate((Date)ctx.get("TRANSMISSION_TIMESTAMP"));
        tl.setNode (cfg.get ("node"));
        tl.setSs (ctx.getString ("SS"));
        String txnName = ctx.getString("TXNNAME");
        String itcShort = tl.getItcShort(txnName);
        tl.setItc (txnName);
        String originalItc = ctx.getString("ORIGINAL_MTI");
        // Keeps the short ITC from index 3 onward and puts ORIGINAL_MTI in front. For example,
        // ORIGINAL_MTI "200" and short ITC "100.30" give "200.30". A short ITC of three characters
        // or fewer leaves the original ITC unset.
        if(originalItc != null && itcShort != null && itcShort.length() > 3) {
            tl.setOriginalItc(originalItc + itcShort.substring(3));
        }
        tl.setLocalId (id);
        tl.setOutstanding (txnmgr.getOutstandingTransactions());
        tl.setCurrencyCode (ctx.getString ("CURRENCY"));
        tl.setAmount ((BigDecimal) ctx.get ("AMOUNT"));
        tl.setTransactionAmount((BigDecimal)ctx.get ("TRANSACTION_AMOUNT"));
        tl.setTransactionCurrencyCode((String)ctx.get ("TRANSACTION_CURRENCY"));
        tl.setExchangeRate((BigDecimal)ctx.get ("CARDHOLDER_BILLING_EXCHANGE_RATE"));
        tl.setSettlementAmount((BigDecimal)ctx.get ("SETTLEMENT_AMOUNT"));
        tl.setSettlementCurrencyCode((String)ctx.get ("SETTLEMENT_CURRENCY"));

        // Absent or empty additional amounts leave the field unset. When several amounts are
        // present, findAny stores only one of them, and which one is not specified.
        Optional.ofNullable(ctx.get("ADDITIONAL_AMOUNT"))
                .map(AdditionalAmountsWrapper.class::cast)
                .flatMap(set -> set.stream().findAny())
                .ifPresent(additionalAmount -> tl.setAdditionalAmount(additionalAmount.getAmount()));
        tl.setReplacementAmount((BigDecimal) ctx.get("REPLACEMENT_AMOUNT"));
        // The capture date comes from the capture-date bean, not from the context, and is
        // republished below as CAPTURE_DATE.
        tl.setCaptureDate (captureDate.getCaptureDate());

        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
        if (m != null) {
            tl.setMttIdentifier(TransactionChannelHelper.isMTT(m));
            // The context's PosDataCode is changed here before its bytes are taken further down,
            // so the RECURRING environment ends up in the stored POS data.
            if (TransactionChannelHelper.isRecurrent(m)){
                tl.setRecurrent(true);
                if (pdc != null)
                    pdc.setPOSEnvironments(true,new PosDataCode.POSEnvironment[] { PosDataCode.POSEnvironment.RECURRING });
            }

            // Missing acquiring-institution data falls back to "000000", and a missing country
            // code falls back to an empty string.
            tl.setAcquirer(CMFField.CMF_ACQUIRING_INSTITUTION_IDENTIFICATION_CODE.get(m,"000000"));
            tl.setAcquirerCountryCode(CMFField.ACQUIRING_INSTITUTION_COUNTRY_CODE.get(m,""));
            tl.setRrn (m.getString (37));
            tl.setMid (m.getString (42));
            tl.setTid (m.getString (41));
            tl.setStan (m.getString (11));
            tl.setApprovalNumber (m.getString (38));
            tl.setResponseCode (m.getString(39));
            if(m.hasField("200.38.1.1")){
                // A non-numeric risk level makes parseInt throw, which fails the whole prepare
                // step.
                tl.setRiskLevel(Integer.parseInt(m.getString("200.38.1.1")));
            }
            if (m.hasField (21)) {
                tl.setLifecycleIndicator (m.getString("21.0"));
                tl.setLifecycleTrace (m.getString("21.1"));
                tl.setLifecycleSequence (m.getString("21.2"));
            }
            if (m.hasField (15)) {
                // Field 15 carries only a date, so a fixed 12:00:00 time is appended to make a
                // full value that ISODate can parse.
                tl.setSettlementDate (
                    ISODate.parseISODate (m.getString (15)+"120000")
                );
            }
            tl.setFunctionCode(m.getString(24));
            tl.setReasonCode(m.getString(25));
            tl.setMcc (m.getString (26));
            // The file name is recorded only for transaction names starting with "304".
            if (m.getString (101) != null && txnName.startsWith("304")) {
                tl.setFileName (m.getString (101));
            }
            ISOMsg m112 = (ISOMsg) m.getComponent (112);
            if (m112 != null) {
                // The private-use sub-message in field 112 is stored as its textual dump rather
                // than as structured data.
                tl.setSsData (dumpToString(m112));
            }
            tl.setCardAcceptor(new CardAcceptor(m));

            if(m.hasField(CMFField.TRANSACTION_ID.value())) {
                tl.setBrandIdentifier(m.getString(CMFField.TRANSACTION_ID.value()));
            }

            saveBusinessAplicationIdentifier(m, tl);
        }
        if (pdc != null)
            tl.setPdc (pdc.getBytes());

        // A missing dry-run flag counts as false, so the record is persisted. With dry-run true,
        // the TranLog is still built and placed in the context, but it is never saved.
        Boolean dryRun = (Boolean) ctx.get ("dry-run");
        if (dryRun == null || !dryRun.booleanValue()) {
            db.save (tl);
            // Flushing sends the insert now, so database errors surface during prepare instead of
            // later in the session.
            db.session().flush();
        }
        ctx.put ("TRANLOG",        tl);
        ctx.put ("CAPTURE_DATE",   tl.getCaptureDate());
        return PREPARED|NO_JOIN;
    }

    private void saveBusinessAplicationIdentifier(ISOMsg m, TranLog tl){
        // The business application identifier is copied only when field 200.25 is present.
        if(m.hasField("200.25")){
            tl.setBai(m.getString("200.25"));
        }
    }

    public void commit (long id, Serializable context) {
    }

    public void abort (long id, Serializable context) {
    }

    public void setConfiguration (Configuration cfg)
        throws ConfigurationException
    {
        // The capture-date property names the registered bean to look up and defaults to
        // "capture-date".
        String captureDateName = cfg.get("capture-date", "capture-date");
        try {
            captureDate = (CaptureDate) NameRegistrar.get(captureDateName);
        } catch (NameRegistrar.NotFoundException ex) {
            warn (captureDateName + " qbean not found - using default (15:45:00)");
            // A missing bean falls back to a plain CaptureDate, as the warning says, instead of
            // failing configuration.
            captureDate = new CaptureDate();
        }
        super.setConfiguration (cfg);
    }

    public void setTransactionManager (TransactionManager txnmgr) {
        this.txnmgr = txnmgr;
    }

    /**
     * Renders a Loggeable's dump with an empty indent into a string, using the platform default
     * charset.
     */
    public String dumpToString (Loggeable loggeable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream p = new PrintStream (baos);
        loggeable.dump (p, "");
        return baos.toString();
    }
}
