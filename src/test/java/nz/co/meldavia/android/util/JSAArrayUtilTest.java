/*
 * Tests the array helpers on small lists and arrays, checking each result by value. The cases
 * cover null and empty input, order after map and filter, set results from difference and
 * intersection, that reverse leaves its input unchanged, and where join puts separators.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The array utilities the app calls: isEmpty, map, filter, difference, intersection, reverse and
 * join.
 */
public class JSAArrayUtilTest {

    /**
     * Parses decimal strings to Long; a string that is not a number would make Long.parseLong
     * throw NumberFormatException.
     */
    private static final JSAArrayUtil.MapFunction<String, Long> PARSE = new JSAArrayUtil.MapFunction<String, Long>() {
        @Override
        public Long map(String value) {
            return Long.parseLong(value);
        }
    };

    @Test
    public void isEmptyIsTrueOnlyForNullOrNoElements() {
        // The casts choose the list or the array overload, since a bare null would fit both.
        assertTrue(JSAArrayUtil.isEmpty((List<String>) null));
        assertTrue(JSAArrayUtil.isEmpty(new ArrayList<String>()));
        assertFalse(JSAArrayUtil.isEmpty(Collections.singletonList("a")));
        assertTrue(JSAArrayUtil.isEmpty((String[]) null));
        assertTrue(JSAArrayUtil.isEmpty(new String[0]));
        assertFalse(JSAArrayUtil.isEmpty(new String[] { "a" }));
    }

    @Test
    public void mapKeepsOrderAndGivesNullForNull() {
        // Duplicates keep their places: "7" twice gives 7L twice, in input order.
        assertEquals(Arrays.asList(7L, 12L, 7L), JSAArrayUtil.map(new String[] { "7", "12", "7" }, PARSE));
        assertEquals(Arrays.asList(3L, 1L), JSAArrayUtil.map(Arrays.asList("3", "1"), PARSE));
        // A null array gives null, not an empty list.
        assertNull(JSAArrayUtil.map((String[]) null, PARSE));
    }

    @Test
    public void filterKeepsMatchingItemsInOrder() {
        List<Integer> filtered = JSAArrayUtil.filter(Arrays.asList(5, 2, 8, 1, 6), new JSAArrayUtil.FilterFunction<Integer>() {
            @Override
            public boolean filter(Integer item) {
                return item > 4;
            }
        });

        assertEquals(Arrays.asList(5, 8, 6), filtered);
    }

    @Test
    public void differenceAndIntersectionFollowSetRules() {
        List<Long> correct = Arrays.asList(1L, 2L, 3L);
        // answered holds 3 twice, but the results compare as sets, so duplicates collapse: correct
        // minus answered is {1}, answered minus correct is {4}, and the two share {2, 3}.
        List<Long> answered = Arrays.asList(2L, 3L, 3L, 4L);

        assertEquals(new HashSet<Long>(Arrays.asList(1L)), JSAArrayUtil.difference(correct, answered));
        assertEquals(new HashSet<Long>(Arrays.asList(4L)), JSAArrayUtil.difference(answered, correct));
        // Every element of {2, 3} is in answered, so nothing is left over.
        assertTrue(JSAArrayUtil.difference(Arrays.asList(2L, 3L), answered).isEmpty());
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 3L)), JSAArrayUtil.intersection(correct, answered));
    }

    @Test
    public void reverseReturnsReversedCopy() {
        String[] lines = { "a", "b", "c", "d", "e" };

        assertArrayEquals(new String[] { "e", "d", "c", "b", "a" }, JSAArrayUtil.reverse(lines, String.class));
        // The source array still reads a to e after the call, so reverse builds a new array of the
        // given element class.
        assertArrayEquals(new String[] { "a", "b", "c", "d", "e" }, lines);
    }

    @Test
    public void joinPutsSeparatorOnlyBetweenItems() {
        assertEquals("c+b+a", JSAArrayUtil.join(new String[] { "c", "b", "a" }, "+"));
        assertEquals("x", JSAArrayUtil.join(Collections.singletonList("x"), "+"));
        // An empty array gives an empty string, and a single item gives just that item with no
        // separator.
        assertEquals("", JSAArrayUtil.join(new String[0], "+"));
    }
}
