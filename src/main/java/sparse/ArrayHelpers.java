package sparse;

/**
 * Array helpers for IntSparseMap: shared empty arrays, growth sizes and a binary search over the
 * used part of a sorted key array.
 */
final class ArrayHelpers {

    static final int[] EMPTY_INTS = new int[0];

    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {
    }

    /**
     * A capacity of at least needed, with room to grow so that appends do not reallocate each time.
     */
    static int capacityFor(int needed) {
        return needed <= 4 ? 4 : needed + (needed >> 1);
    }

    /**
     * Searches the first size keys, sorted ascending. Returns the index of key, or ~insertion point
     * when it is absent.
     */
    static int binarySearch(int[] keys, int size, int key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int midVal = keys[mid];
            if (midVal < key) {
                lo = mid + 1;
            } else if (midVal > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
