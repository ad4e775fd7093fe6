package unnamed;

import com.amplifyframework.core.model.query.predicate.QueryPredicate;
import com.amplifyframework.core.model.query.predicate.QueryPredicateGroup;

import java.util.Collections;

public final class PredicateNegator {
    /**
     * Wraps p as the sole operand of a NOT group, in an immutable list.
     */
    public static QueryPredicate negate(QueryPredicate p) {
        return new QueryPredicateGroup(QueryPredicateGroup.Type.NOT, Collections.singletonList(p));
    }
}
