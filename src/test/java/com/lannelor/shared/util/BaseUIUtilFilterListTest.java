/*
 * Checks filterList with each of the two criteria types over one list of integers, and its answer
 * when there is no list.
 */
package com.lannelor.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** BaseUIUtil.filterList keeps, in order, the items that either kind of criteria accepts. */
public class BaseUIUtilFilterListTest {
    private final List<Integer> m_values = Arrays.asList(5, 2, 8, 3, 6);

    @Test
    public void keepsTheAcceptedItemsInOrder() {
        utils.ICriteria<Integer> even = o -> o % 2 == 0;
        com.lannelor.shared.ui.table.ICriteria<Integer> big = o -> o > 4;
        assertEquals(Arrays.asList(2, 8, 6), BaseUIUtil.filterList(m_values, even));
        assertEquals(Arrays.asList(5, 8, 6), BaseUIUtil.filterList(m_values, big));
        // The source list is left as it was.
        assertEquals(Arrays.asList(5, 2, 8, 3, 6), m_values);
    }

    @Test
    public void noListGivesAnEmptyList() {
        // Each cast picks one of the two filterList overloads, since a bare lambda would fit both.
        assertTrue(BaseUIUtil.filterList(null, (utils.ICriteria) o -> true).isEmpty());
        assertTrue(BaseUIUtil.filterList(null, (com.lannelor.shared.ui.table.ICriteria) o -> true).isEmpty());
    }
}
