/*
 * Drives SortingModel with two test columns, price and name, over a stub adapter whose answer to a
 * sort request can be switched. It checks header clicks, refused sorts, required tags and the row
 * order that results.
 */
package com.lannelor.shared.ui.table.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import amc.table.BaseTableRow;

import android.view.View;


import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IBaseTableAdapter;
import com.lannelor.shared.ui.table.ViewHolder;

import java.util.Arrays;
import java.util.List;

import messages.tags.FixTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Table sorting: the header click cycle and the row order it gives. */
@RunWith(RobolectricTestRunner.class)
public class SortingModelTest {
    static class Row extends BaseTableRow {
        /**
         * The fake flag is what the stub adapter reports from isFakeRow, and such rows are
         * expected last in either direction.
         */
        final String name; final Double price; final boolean fake;
        Row(String name, Double price, boolean fake) { this.name = name; this.price = price; this.fake = fake; }
        @Override public String toString() { return name; }
    }

    static Column column(Sorter sorter, boolean byName) {
        Column c = new Column(byName ? "name" : "price", 100, 0, -1, "") {
            @Override public ViewHolder createViewHolder(View row) { return null; }
            // The sort value is the name or the price as given; a null price serves as an empty
            // value.
            @Override public Object getValueForSort(BaseTableRow row) { return byName ? ((Row) row).name : ((Row) row).price; }
        };
        c.sorter(sorter);
        return c;
    }

    /**
     * When false, the adapter refuses every sort request, so a test can check that a refused click
     * changes nothing.
     */
    boolean m_accept = true;
    final IBaseTableAdapter m_adapter = new IBaseTableAdapter() {
        @Override public boolean onSort(Column column, Boolean sortingBy, boolean append, boolean scroll) { return m_accept; }
        @Override public boolean isFakeRow(BaseTableRow row) { return ((Row) row).fake; }
        @Override public void adjustHeaders() { }
    };
    final Column m_price = column(Sorter.DOUBLE_SORTER, false);
    final Column m_name = column(Sorter.STRING_SORTER, true);

    SortingModel model(boolean allowNoSort) {
        return new SortingModel(RuntimeEnvironment.getApplication(), m_adapter, allowNoSort);
    }

    static String names(List rows) {
        StringBuilder sb = new StringBuilder();
        for (Object r : rows) sb.append(r).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void headerClicksCycleForwardReverseAndOff() {
        SortingModel m = model(true);
        m.onSort(m_price);
        assertTrue(m.m_forwardSorted);
        m.onSort(m_price);
        assertFalse(m.m_forwardSorted);
        // With allowNoSort true, the third click on the same column turns sorting off, and a
        // fourth starts forward again.
        m.onSort(m_price);
        assertFalse(m.isSorted());
        m.onSort(m_price);
        assertTrue(m.m_forwardSorted);

        SortingModel noOff = model(false);
        noOff.onSort(m_price);
        noOff.onSort(m_price);
        noOff.onSort(m_price);
        // Without allowNoSort the cycle is only forward and reverse, so three clicks end forward.
        assertTrue(noOff.m_forwardSorted);
    }

    @Test
    public void aSortTheAdapterRefusesLeavesTheOrderAsItWas() {
        SortingModel m = model(true);
        m.onSort(m_price);
        m_accept = false;
        m.onSort(m_name);
        assertSame(m_price, m.sortColumn());
        assertTrue(m.m_forwardSorted);
        // No previous column or direction is kept either, because the refused click on name never
        // took effect.
        assertNull(m.m_prevSortColumn);
        assertNull(m.m_prevForwardSorted);
    }

    @Test
    public void theOrderSortAsksForParentIdAndTime() {
        assertTrue(model(true).requiredTags().containsAll(Arrays.asList(FixTags.PARENT_ORDER_ID.fixId(), FixTags.ORDER_TIME.fixId())));
    }

    @Test
    public void rowsSortBothWaysWithEmptyValuesAndFakeRowsLast() {
        List rows = Arrays.asList(new Row("fake", 0d, true), new Row("b", 2d, false), new Row("none", null, false),
                new Row("a", 1d, false), new Row("c", 3d, false));
        SortingModel m = model(true);
        m.onSort(m_price);
        assertEquals("a b c none fake", names(m.sort(rows)));
        m.onSort(m_price);
        assertEquals("c b a none fake", names(m.sort(rows)));
        // Sorting leaves the input list in its original order.
        assertEquals("fake b none a c", names(rows));
        m.onSort(m_price);
        // Once sorting is off, sort hands back the very list it was given.
        assertSame(rows, m.sort(rows));
    }

    @Test
    public void tiesFollowThePreviousColumnInItsOwnDirection() {
        List rows = Arrays.asList(new Row("x", 1d, false), new Row("z", 1d, false), new Row("y", 2d, false));
        SortingModel m = model(true);
        m.onSort(m_name);
        m.onSort(m_name);
        m.onSort(m_price);
        // Two name clicks make name-reverse the previous sort. Price then ties x and z at 1, and
        // they fall back to name reversed, z before x; y at 2 comes last.
        assertEquals("z x y", names(m.sort(rows)));
    }
}
