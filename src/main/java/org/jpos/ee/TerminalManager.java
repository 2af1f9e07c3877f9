/*
 * Finds a Terminal from its merchant's merchant id and its own terminal id through an HQL path on
 * the DB session. Unlike the other managers, it does not extend DBManager.
 */
package org.jpos.ee;

import org.hibernate.HibernateException;
import org.hibernate.Query;

public class TerminalManager {

	DB db;

	public TerminalManager(DB db) {
		this.db = db;
	}

	public Terminal getTerminal(String mid, String tid) throws HibernateException {

		Terminal terminal = null;
		// If either id is null, returns null without querying; more than one match makes
		// uniqueResult throw.
		if (mid != null && tid != null) {
			Query query = db.session().createQuery(
					"from org.jpos.ee.Terminal as terminal where terminal.merchant.merchantId=:mid and terminal.terminalId=:tid");
			query.setParameter("mid", mid);
			query.setParameter("tid", tid);
			terminal = (Terminal) query.uniqueResult();
		}
		return terminal;
	}
}
