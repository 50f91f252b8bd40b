/*
 * LongBinaryOperator that returns the larger of its two arguments.
 */
package online.norvador.app.plugins;

import java.util.function.LongBinaryOperator;

public final class MaxLongOperator implements LongBinaryOperator {
    @Override // java.util.function.LongBinaryOperator
    public final long applyAsLong(long left, long right) {
        return Math.max(left, right);
    }
}
