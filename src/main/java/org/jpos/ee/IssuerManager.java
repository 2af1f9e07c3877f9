/*
 * Loads Issuer entities by institution id, by numeric id, or as a list with optional paging and
 * sorting. The list is built with a Criteria API query that also applies the inherited
 * buildFilters hook.
 */
package org.jpos.ee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.query.criteria.internal.OrderImpl;

public class IssuerManager extends DBManager<Issuer> {
	
	public IssuerManager(final DB db){
		super(db, Issuer.class);
	}

	public Issuer getIssuerByInstitutionId(final String institutionId){
		// The meaning of the boolean flag is decided by the inherited getItemByParam.
		return super.getItemByParam("institutionId", institutionId, true);
	}
	
	public Issuer getIssuerById(String id){
		// Long.valueOf throws NumberFormatException for a null or non-numeric id.
		return super.byId(Long.valueOf(id));
	}

	/**
	 * Each map entry names an Issuer attribute, with true for ascending order; sort keys apply in
	 * the map's iteration order, and an unknown attribute fails at root.get.
	 */
	public List<Issuer> getAll(int offset, int limit, Map<String, Boolean> orders) {
		 var criteriaBuilder = db.session().getCriteriaBuilder();
		 var query = criteriaBuilder.createQuery(Issuer.class);
		 var root = query.from(Issuer.class);
		 List<javax.persistence.criteria.Order> orderList = new ArrayList<>();

		if (orders != null) {
			for (Map.Entry<String, Boolean> entry : orders.entrySet()) {
				var order = new OrderImpl(root.get(entry.getKey()), entry.getValue());
				orderList.add(order);
			}
		}
		// A null result from the hook leaves the query without a where clause.
		var predicates = buildFilters(root);

		 if (predicates != null) {
			 query.where(predicates);
		 }

		 query.select(root);
		 query.orderBy(orderList);
		 var queryImp = db.session().createQuery(query);
		 // -1 means no limit
		 if (limit != -1) {
			queryImp.setMaxResults(limit);
		 }
		 // The offset always applies: offset 20 with limit 10 returns the 21st to 30th issuers in
		 // the chosen order.
		 return queryImp.setFirstResult(offset).getResultList();
	}

	public List<Issuer> getAll() {
		// Offset 0, no limit and no ordering return every issuer in database order.
		return this.getAll(0, -1, null);
	}
}
