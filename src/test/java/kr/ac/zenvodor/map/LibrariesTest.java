/*
 * Plain JUnit checks, run without Robolectric, of IntSparseMap and RandomSource.
 */
package kr.ac.zenvodor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import random.RandomSource;
import sparse.IntSparseMap;

/** The small libraries: the int-keyed sparse map and the random source. */
public class LibrariesTest {

    @Test
    public void sparseMapKeepsKeysSortedAcrossGrowth() {
        // Starting at capacity 0 with keys out of order, the map must grow and insert each key in
        // place; append(15) below the largest key still lands sorted, and put(20) replaces.
        IntSparseMap<String> map = new IntSparseMap<>(0);
        for (int k : new int[]{50, 10, 40, 20, 30, 60, 5}) {
            map.put(k, "v" + k);
        }
        map.append(70, "v70");
        map.append(15, "v15");
        map.put(20, "twenty");
        assertEquals(9, map.size());
        assertEquals("{5=v5, 10=v10, 15=v15, 20=twenty, 30=v30, 40=v40, 50=v50, 60=v60, 70=v70}", map.toString());
        assertEquals("twenty", map.get(20));
        assertNull(map.get(25));
        assertEquals("x", map.get(25, "x"));
        assertEquals(3, map.indexOfValue(map.get(20)));
        // The clone is separate: putting key 1 into it leaves map at 9 entries.
        IntSparseMap<String> copy = map.clone();
        copy.put(1, "one");
        assertEquals(9, map.size());
        assertEquals(1, copy.keyAt(0));
        map.clear();
        assertEquals("{}", map.toString());
    }

    @Test
    public void randomSourceGivesTheAskedNumberOfBits() {
        RandomSource random = RandomSource.getCurrent();
        for (int i = 0; i < 200; i++) {
            // With RandomProvider.nextInt, bitCount 4 shifts right by 28 and leaves 0 to 15.
            int v = random.nextInt(4);
            assertTrue(v >= 0 && v < 16);
            int d = RandomSource.defaultSource.nextInt(1);
            assertTrue(d == 0 || d == 1);
        }
        // In RandomProvider.nextInt the mask -0 >> 31 is 0, so the result is 0, whereas a shift by
        // 32 alone would leave the int whole.
        assertEquals(0, random.nextInt(0));
    }
}
