/*
 * Finds a Merchant by merchant id with an HQL query on the DB reference kept in its own field.
 */
package org.jpos.ee;

import org.hibernate.HibernateException;
import org.hibernate.Query;

public class MerchantManager extends DBManager<Merchant> {
	DB db;

	public MerchantManager(DB db) {
		super(db, Merchant.class);
		this.db = db;
	}

	public Merchant getMerchant(String mid) throws HibernateException {
		Merchant merchant = null;

		// A null mid skips the query and returns null.
		if (mid != null) {
			Query query = db.session()
					.createQuery("from org.jpos.ee.Merchant as merchant where merchant.merchantId=:mid");
			query.setParameter("mid", mid);
			// uniqueResult gives null when nothing matches and throws when more than one merchant
			// has this id.
			merchant = (Merchant) query.uniqueResult();
		}
		return merchant;
	}
}
