/*
 * Represents a closed Int range as an IntProgression with step 1. Emptiness, equality and hashing
 * are decided only from getFirst() and getLast(). Every empty range counts as equal to every other
 * empty range, whatever its bounds. A single shared empty instance is reachable through getEMPTY()
 * or Companion.getEmpty().
 */
package app.range;

import internal.DefaultConstructorMarker;

/**
 * A range of values of type `Int`.
 */

public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * The range 1..0 is empty because 1 > 0, and both accessors return this same object.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    /**
     * Returns the shared empty range.
     */
    public static final IntRange getEMPTY() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Bounds are compared unless both ranges are empty. For example, IntRange(5, 3) equals
            // IntRange(1, 0). An empty range never equals a non-empty one, since their bounds
            // cannot both match.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                int first = getFirst();
                IntRange intRange = (IntRange) other;
                if (first != intRange.getFirst() || getLast() != intRange.getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (isEmpty()) {
            // Every empty range shares this hash, which keeps hashCode consistent with equals for
            // empty ranges with different bounds.
            return -1;
        }
        int first = getFirst();
        // For example, 2..5 hashes to 2*31 + 5 = 67.
        return (first * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        // An empty range still prints its raw bounds, for example "1..0".
        return getFirst() + ".." + getLast();
    }

    public Integer getLastBoxed() {
        return getLast();
    }


    public Integer getFirstBoxed() {
        return getFirst();
    }

    /**
     * A companion object that specifies an empty range of values of type [Int].
     */
    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }

        public final IntRange getEmpty() {
            return IntRange.getEMPTY();
        }
    }
}
