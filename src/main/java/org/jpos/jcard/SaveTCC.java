/*
 * Derives the transaction category code and stores it as TCC. An explicit CMF_TCC field wins.
 * Otherwise the merchant category code is looked up through MccManager, and the Tcc linked to it
 * is used. TCC is put even when null.
 */
package org.jpos.jcard;

import java.util.Objects;

import org.jpos.cmf.CMFField;
import org.jpos.ee.Mcc;
import org.jpos.ee.MccManager;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class SaveTCC extends JCardTxnSupport {

	@Override
	protected int doPrepare(long id, Context ctx) throws Exception {
		ISOMsg m = (ISOMsg) ctx.get("REQUEST");
		String tcc = null;
		
		MccManager mccManager = getMccManager(ctx);
		
		if (m.hasField(CMFField.CMF_TCC.value())) {
			tcc = m.getString(CMFField.CMF_TCC.value());
			
		} else if (m.hasField(CMFField.CMF_MERCHANT_CATEGORY_CODE.value())) {
			String mccCode = m.getString(CMFField.CMF_MERCHANT_CATEGORY_CODE.value());
			// Either the lookup result or its Tcc may be missing; both are checked, and tcc then
			// stays null.
			Mcc mcc = mccManager.getTccByMccCode(mccCode);
			if(Objects.nonNull(mcc) && Objects.nonNull(mcc.getTcc())) {
				tcc = mcc.getTcc().getCode();
			}
		}
		ctx.put("TCC", tcc);

		// No NO_JOIN, so this participant stays joined for commit and abort.
		return PREPARED;
	}
	
	/**
	 * A new MccManager is built on each call from the context's DB; being protected, it can be
	 * overridden.
	 */
	protected MccManager getMccManager(Context ctx) {
		return new MccManager(getDB(ctx));
	}
}
