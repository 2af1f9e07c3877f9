// Stand-in for org.jpos.ee.DBFilter (jPOS-EE), written from this project's callers.
package org.jpos.ee;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

@FunctionalInterface
public interface DBFilter<T> {
    Predicate createPredicate(CriteriaBuilder cb, Root<T> root);
}
