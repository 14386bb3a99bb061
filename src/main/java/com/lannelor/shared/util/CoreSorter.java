/*
 * Adapts the utils sorting interface to java.util. sort orders a List in place through
 * Collections.sort, using the IComparator wrapped as a Comparator, and silently ignores any
 * non-List argument.
 */
package com.lannelor.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.ICollectionSorter;
import utils.IComparator;

public class CoreSorter implements ICollectionSorter {
    public void sort(Object paramList, final IComparator paramComparator) {
        if (paramList instanceof List)
            Collections.sort((List) paramList, wrapComparator(paramComparator));
    }

    /**
     * The wrapper only forwards calls. Collections.sort is stable, so elements that compare equal
     * keep their relative order.
     */
    public Comparator wrapComparator(final IComparator paramComparator) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return paramComparator.compare(o1, o2);
            }
        };
    }
}
