/*
 * Builds a BaseTableModel over a proxy adapter that logs each call. It then checks which calls row
 * changes produce, and that a paused model produces none.
 */
package com.lannelor.shared.ui.table;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BaseTableModel passes row changes on to its adapter as change or full-invalidate notices. */
@RunWith(RobolectricTestRunner.class)
public class BaseTableModelTest {
    private final List<String> m_calls = new ArrayList<>();
    private final BaseTableModel m_model = new BaseTableModel((IBaseTableModelAdapter) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IBaseTableModelAdapter.class}, (p, m, args) -> {
                m_calls.add(m.getName() + (args == null ? "" : Arrays.deepToString(args)));
                // Boolean methods get FALSE because returning null for a primitive boolean result
                // would throw a NullPointerException on unboxing; all other methods get null.
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }));

    @Test
    public void changesReachTheAdapter() {
        utils.ArrayList rows = new utils.ArrayList();
        rows.add("a");
        rows.add("b");
        m_model.addAllNoInvalidate(rows);
        m_model.fireRowUpdated(1);
        m_model.fireRowUpdated(new int[] {0, 1});
        // Index 5 is past the two rows, so no call is logged and the row count stays 2; removing
        // index 0 then gives the invalidate notice and leaves 1 row.
        m_model.removeItem(5);
        m_model.removeItem(0);
        assertEquals(Arrays.asList("notifyChange", "notifyChange[1]", "notifyChange[[0, 1]]", "notifyInvalidate"), m_calls);
        assertEquals(1, m_model.getSize());
    }

    @Test
    public void aPausedModelDropsChanges() {
        m_model.m_fireDataChangedEventPaused = true;
        m_model.fireRowUpdated(1);
        m_model.fireTableChanged();
        assertEquals(0, m_calls.size());
    }
}
