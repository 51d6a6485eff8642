/*
 * A fixed Collection over an array, so that an ArrayList can start with the array's items.
 */
package collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class ArrayCollection<E> extends AbstractCollection<E> {
    private final E[] values;

    public ArrayCollection(E[] values) {
        this.values = values;
    }

    @Override
    public Iterator<E> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }
}
