package org.jpos.jcard.sm;

import org.jpos.cmf.CMFField;
import org.jpos.core.Environment;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.security.SMException;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

/**
 * Records a ValidationResult under CHECK_CVV2_RESULT and always votes PREPARED. Any decline is
 * left to later participants that read that key.
 */
public class CheckCVV2 extends JCardTxnSupport {

	public static final String CHECK_CVV2_RESULT = "CHECK_CVV2_RESULT";
	private static final String MOTO_REASON_CODE = "08";
	private final SMClient smClient;

	/**
	 * The SM client is resolved once here. A missing registration fails construction.
	 */
	public CheckCVV2() throws NameRegistrar.NotFoundException {
		SMClientProvider smClientProvider = new SMClientProvider(Environment.getEnvironment());
		smClient = smClientProvider.get();
	}

	@Override
	protected int doPrepare(long id, Context ctx) {
		String pan = ctx.getString("PAN");
		String exp = ctx.getString("EXP");
		ISOMsg m = (ISOMsg) ctx.get("REQUEST");

		// Gives the same NOT_FOUND outcome as the next check, but logs it so MOTO orders without
		// CVV2 stay visible.
		if (isMotoWithoutCVV2(m)) {
			ctx.log("CVV2 Omitted");
			ctx.put(CHECK_CVV2_RESULT, ValidationResult.NOT_FOUND);
			return PREPARED | NO_JOIN;
		}

		if (!CMFField.CMF_CARD_VERIFICATION_DATA.isPresent(m)) {
			ctx.put(CHECK_CVV2_RESULT, ValidationResult.NOT_FOUND);
			return PREPARED | NO_JOIN;
		}

		if (isCVV2Omitted(m)) {
			ctx.log("CVV2 Omitted");
			ctx.put(CHECK_CVV2_RESULT, ValidationResult.NOT_FOUND);
			return PREPARED | NO_JOIN;
		}

		try {
			String cvv2 = CMFField.CMF_CARD_VERIFICATION_DATA.get(m);
			boolean isValid = isValidCVV2(cvv2, pan, exp);
			if (isValid) {
				ctx.put(CHECK_CVV2_RESULT, ValidationResult.SUCCESS);
			} else {
				ctx.log("CVV2 Invalid");
				ctx.put(CHECK_CVV2_RESULT, ValidationResult.FAILED);
			}
		} catch (SMException e) {
			// An SM error is recorded as FAILED, not as a separate result.
			ctx.log("CVV2 verification failed due to an ex being thrown");
			ctx.put(CHECK_CVV2_RESULT, ValidationResult.FAILED);
			ctx.log(e);
		}

		return PREPARED | NO_JOIN;
	}

	private boolean isValidCVV2(String cvv2, String pan, String exp) throws SMException {
		return smClient.verifyCVV2(pan, exp, cvv2);
	}

	/**
	 * Identifies a MOTO transaction (reason code 08) that has no POS
	 * environment and no card verification data.
	 * 
	 * @param m,
	 *            ISO message
	 * @return true if this is a MOTO transaction without CVV2
	 */
	private boolean isMotoWithoutCVV2(ISOMsg m) {
		return MOTO_REASON_CODE.equals(m.getString(CMFField.CMF_REASON_CODE.value()))
				&& m.getString(CMFField.POS_ENVIRONMENT.value()) == null
				&& !m.hasField(CMFField.CMF_CARD_VERIFICATION_DATA.value());
	}

	/**
	 * Checks whether the CVV2 presence indicator has value 9, which
	 * corresponds to an omitted value
	 * 
	 * @param m,
	 *            ISO message
	 * @return true if the CVV2 presence indicator is 9 (omitted)
	 */
	private boolean isCVV2Omitted(ISOMsg m) {
		// A missing indicator defaults to "0", so only an explicit "9" skips verification.
		return "9".equals(CMFField.CVV2_PRESENCE_INDICATOR.get(m, "0"));
	}
}
