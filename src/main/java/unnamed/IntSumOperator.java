package unnamed;

import j$.util.function.BiFunction;
import j$.util.function.BiFunction$_CC;
import j$.util.function.BinaryOperator;
import j$.util.function.Function;

public final class IntSumOperator implements BinaryOperator {
    public static final IntSumOperator INSTANCE = new IntSumOperator();

    @Override
    public BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object x, Object y) {
        // Unboxes both operands, so null or non-Integer input throws; sums past Integer.MAX_VALUE
        // wrap negative.
        return Integer.valueOf(((Integer) x).intValue() + ((Integer) y).intValue());
    }
}
