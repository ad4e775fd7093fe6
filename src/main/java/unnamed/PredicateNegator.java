/*
 * Wraps the predicate in its logical negation via QueryPredicate.not and returns it.
 */
package unnamed;

import com.amplifyframework.core.model.query.predicate.QueryPredicate;

public final class PredicateNegator {
    public static QueryPredicate negate(QueryPredicate p) {
        return QueryPredicate.not(p);
    }
}
