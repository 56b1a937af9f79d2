package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
public final class IntProgressionIterator extends IntIterator {
    private final int last;
    private final int step;
    private boolean hasNextValue;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = true;
        // The progression is empty when the step points away from last, for example first 1, last
        // 5, step -1.
        if (step > 0 ? first > last : first < last) {
            z = false;
        }
        this.hasNextValue = z;
        // When empty, next is set to last so that the first nextInt() throws.
        this.next = this.hasNextValue ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNextValue;
    }

    @Override
    public int nextInt() {
        int value = next;
        // The end is found only when next equals last, so last must be reachable from first in
        // whole steps.
        if (value == last) {
            if (!hasNextValue) {
                throw new NoSuchElementException();
            }
            hasNextValue = false;
        } else {
            // next is never moved past last, so the iterator cannot step beyond the Int bounds.
            next = step + value;
        }
        return value;
    }
}
