/*
 * Maps int keys to values with two parallel arrays kept sorted by key, so get and put use a binary
 * search, and append skips the search for keys larger than all present ones. A slot holding
 * DELETED counts as absent. needsGc makes size and the index-based accessors compact such slots
 * through gc first, so their positions cover live entries only.
 */
package sparse;

public class IntSparseMap<E> implements Cloneable {

    /**
     * Sentinel value that marks a slot as removed; it is compared by identity.
     */
    private static final Object DELETED = new Object();

    /**
     * Number of used leading slots in keys and values, including DELETED ones until gc runs.
     */
    private int count;

    private boolean needsGc = false;

    private int[] keys;

    private Object[] values;

    public IntSparseMap() {
        this(10);
    }

    /**
     * A capacity of 0 starts from the shared empty arrays; the first insert then allocates new
     * ones.
     */
    public IntSparseMap(final int initialCapacity) {
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_INTS;
            values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            int capacity = ArrayHelpers.capacityFor(initialCapacity);
            keys = new int[capacity];
            values = new Object[capacity];
        }
    }

    // Compacts the arrays, dropping slots that hold DELETED.
    private void gc() {
        // For example, keys [1, 2, 3] with values [a, DELETED, c] become keys [1, 3] and values
        // [a, c] with count 2. Entries move forward in order, so keys stay sorted, and vacated
        // value slots are nulled.
        final int n = count;
        int o = 0;
        final int[] keys = this.keys;
        final Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            final Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        needsGc = false;
        count = o;
    }

    public void append(int key, E value) {
        // A key not above the last one may belong in the middle or replace an entry, so put
        // handles it; for keys [2, 5], append(9) lands at the end, while append(5) replaces the
        // existing value.
        if (count != 0 && key <= keys[count - 1]) {
            put(key, value);
            return;
        }
        if (needsGc && count >= keys.length) {
            gc();
        }
        int o = count;
        if (o >= keys.length) {
            // Grows both arrays together so that keys and values stay aligned by index.
            int n = ArrayHelpers.capacityFor(o + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);
            keys = nkeys;
            values = nvalues;
        }
        keys[o] = key;
        values[o] = value;
        count++;
    }

    public void clear() {
        final int n = count;
        final Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        count = 0;
        needsGc = false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IntSparseMap<E> clone() {
        IntSparseMap<E> map = null;
        try {
            map = (IntSparseMap<E>) super.clone();
            // The clone gets its own arrays, so later puts do not affect the original, but the
            // value objects themselves are shared.
            map.keys = keys.clone();
            map.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return map;
    }

    public E get(int key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int i = ArrayHelpers.binarySearch(keys, count, key);
        // A negative index means the key is absent.
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    /**
     * Compares by identity, not by equals.
     */
    public int indexOfValue(E value) {
        if (needsGc) {
            gc();
        }
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * index must be below size(); compacting first makes the index count live entries only.
     */
    public int keyAt(int index) {
        if (needsGc) {
            gc();
        }
        return keys[index];
    }

    public void put(int key, E value) {
        int i = ArrayHelpers.binarySearch(keys, count, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // A miss returns the complement of the insertion point; for keys [1, 4, 7], put(5)
            // gives 2, shifts 7 right and yields [1, 4, 5, 7]. A DELETED slot at that point is
            // reused without shifting.
            i = ~i;
            if (i < count && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            if (needsGc && count >= keys.length) {
                gc();
                // Compaction moves entries, so the insertion point is searched for again.
                i = ~ArrayHelpers.binarySearch(keys, count, key);
            }
            if (count >= keys.length) {
                int n = ArrayHelpers.capacityFor(count + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            if (count - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, count - i);
                System.arraycopy(values, i, values, i + 1, count - i);
            }
            keys[i] = key;
            values[i] = value;
            count++;
        }
    }

    public int size() {
        if (needsGc) {
            gc();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsGc) {
            gc();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        // size() compacts first, so count below holds only live entries.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map stored in itself prints a placeholder instead of recursing forever.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

}
