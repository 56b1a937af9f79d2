package app.range;

import internal.Intrinsics;

/**
 * Static helpers for comparing, coercing and building integer ranges.
 */
class RangesKt extends RangesKtBase {

    public static int maxOf(int a, int b) {
        // On a tie, a is returned.
        return a >= b ? a : b;
    }

    public static long maxOf(long a, long b) {
        return a >= b ? a : b;
    }

    public static int minOf(int a, int b) {
        return a <= b ? a : b;
    }

    public static long minOf(long a, long b) {
        return a <= b ? a : b;
    }

    /**
     * Ensures that this value lies between [minimum] and [maximum].
     *
     * @return this value if it's in the range, or [minimum] if this value is less than minimum,
     * or [maximum] if this value is greater than maximum.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        // An inverted range throws before any clamping. Example: coerceIn(-3, 0, 10) gives 0, and
        // coerceIn(15, 0, 10) gives 10.
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        } else if (value < minimum) {
            return minimum;
        } else {
            return value > maximum ? maximum : value;
        }
    }

    public static long coerceIn(long value, long minimum, long maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        } else if (value < minimum) {
            return minimum;
        } else {
            return value > maximum ? maximum : value;
        }
    }

    /**
     * Returns a progression from this value down to the given value, with step -1.
     */
    public static IntProgression downTo(int start, int endInclusive) {
        // The end is included and the step is -1. Example: downTo(5, 2) covers 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(start, endInclusive, -1);
    }

    /**
     * Returns a progression that goes over the same range with the given step,
     * keeping the direction of the original progression.
     */
    public static IntProgression step(IntProgression progression, int step) {
        Intrinsics.checkNotNullParameter(progression, "<this>");
        // The step must be positive. The sign is taken from the original progression, so a
        // descending one with step 2 gets step -2.
        RangesKtBase.checkStepIsPositive(step > 0, step);
        return IntProgression.Companion.fromClosedRange(progression.getFirst(), progression.getLast(), progression.getStep() <= 0 ? -step : step);
    }

    /**
     * Returns a range from this value up to but not including [endExclusive].
     */
    public static IntRange intRangeUntil(int start, int endExclusive) {
        // Nothing lies below Int.MIN_VALUE, so such a range is empty
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEmpty();
        }
        // Subtracting 1 cannot underflow because MIN_VALUE is handled above. Example:
        // intRangeUntil(0, 3) is 0..2.
        return new IntRange(start, endExclusive - 1);
    }

}
