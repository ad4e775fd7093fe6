/*
 * Shared singleton operator that adds two boxed Integers, e.g. 2 and 3 give 5.
 */
package unnamed;

import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

public final class IntSumOperator implements BinaryOperator {
    public static final IntSumOperator INSTANCE = new IntSumOperator();

    @Override
    public BiFunction andThen(Function function) {
        return BinaryOperator.super.andThen(function);
    }

    @Override
    public final Object apply(Object x, Object y) {
        // Non-Integer arguments throw ClassCastException, a null throws on unboxing, and large
        // sums wrap on int overflow.
        return (Integer) x + (Integer) y;
    }
}
