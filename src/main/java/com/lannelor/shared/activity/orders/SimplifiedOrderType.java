/*
 * Shows the offered order types as tabs in a TabLayout for the simplified order entry view, and
 * keeps the type list, the selected tab and the controller's value in step. setData narrows
 * incoming types to limit and market (plus an optional extra filter) and rebuilds the tabs only
 * when the list really changed. update pushes an order's type into the selection with the tab
 * listener muted, so selecting a tab from code is not reported back. A tab the user picks goes
 * through the listener, which confirms pending input, sets the value and notifies the callback.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.ArrayUtils;
import utils.S;

public class SimplifiedOrderType extends SimpleController<OrderType>
{
    public final OrderEntryDataHolder m_holder;
    /**
     * Tab positions map one to one onto indices of this list, so the tabs must be rebuilt whenever
     * its contents change.
     */
    public final List m_orderTypes = new ArrayList();
    public final TabLayout m_tabView;
    public final ManagedSelectionListener m_tabsSelectionListener = new ManagedSelectionListener();
    public static final OrderType LIMIT = new OrderType(OrderTypeToken.LIMIT.key());
    /**
     * Keeps only types whose token is LIMIT or MARKET; setData applies it before any extra filter.
     */
    public final ICriteria<OrderType> LIMIT_MARKET = order_type -> BaseUtils.equals(order_type != null ? order_type.token() : null, OrderTypeToken.LIMIT) ||
            BaseUtils.equals(order_type != null ? order_type.token() : null, OrderTypeToken.MARKET);
    public utils.ICriteria m_dataFilter;

    public SimplifiedOrderType(OrderEntryDataHolder holder, View view, Activity activity, AOrderParamItem.OrderChangeCallback callback)
    {
        super(view, activity, callback, R.id.order_type_tabs, R.id.TextViewSimplifiedOTypeValue);
        m_holder = holder;
        m_tabView = (TabLayout) (super.editor());
        m_tabView.addOnTabSelectedListener(m_tabsSelectionListener);
    }

    @Override
    public void update(Object order)
    {
        // Muting first stops the select() call inside setValue from reaching onTabSelected and
        // reporting a change as if the user made it.
        m_tabsSelectionListener.stopListen();

        Object t = ((AbstractOrderData) order).getOrderType();
        if (t instanceof OrderType)
        {
            setValue(OrderTypeDropDown.syncWithRange((OrderType) t, m_orderTypes));
        }
        else if (t instanceof OrderTypeToken)
        {
            OrderTypeToken token = (OrderTypeToken) t;
            setValue(OrderTypeDropDown.syncWithRange(!OrderTypeToken.isNull(token) ? new OrderType(token.key()) : null, m_orderTypes));
        }
        else
        {
            // Any other object is matched by its string form against each type's key or display
            // name; when nothing usable comes back, the label shows the raw text instead.
            OrderType ot = t != null && !BaseUtils.isNull(t.toString()) ? getObject(t.toString()) : null;
            OrderType selected = !OrderType.isNull(ot) ? ot : null;
            setValue(selected);
            if (selected == null)
            {
                label().setText(t == null ? "" : t.toString());
            }
        }

        m_tabsSelectionListener.startListen();
    }

    @Override
    public String getString(OrderType enp)
    {
        return enp != null ? enp.token().displayName() : "";
    }

    @Override
    public OrderType getObject(String str)
    {
        for (int i = 0; i < m_orderTypes.size(); i++)
        {
            OrderType curr = (OrderType) m_orderTypes.get(i);
            OrderTypeToken currToken = curr.token();
            if (BaseUtils.equals(currToken.key(), str) || BaseUtils.equals(currToken.displayName(), str))
            {
                return curr;
            }
        }
        // Returns a NULL-token type rather than null, so callers test the result with
        // OrderType.isNull.
        return new OrderType(OrderTypeToken.NULL.key());
    }

    public void setData(List values)
    {
        // A null argument re-filters the current list, for example to apply a filter set through
        // filter().
        List data = values == null ? m_orderTypes : values;
        data = BaseUIUtil.filterList(data, LIMIT_MARKET);

        if (m_dataFilter != null)
        {
            data = BaseUIUtil.filterList(data, m_dataFilter);
        }

        if (S.isNull(data))
        {
            if (S.isNull(m_orderTypes))
            {
                return;
            }
            m_orderTypes.clear();
        }
        else
        {
            // When the filtered list equals the current one under the range comparator, the method
            // returns early and leaves tabs and selection untouched.
            boolean same = ArrayUtils.equals(m_orderTypes, data, OrderTypeDropDown.ORDER_TYPE_RANGE_COMPARATOR);
            if (!same)
            {
                m_orderTypes.clear();
                m_orderTypes.addAll(data);
            }
            else
            {
                return;
            }
        }

        // Tabs are added unselected (false); setValue picks the selected one later.
        m_tabView.removeAllTabs();
        for (int i = 0; i < m_orderTypes.size(); i++)
        {
            OrderType orderType = (OrderType) m_orderTypes.get(i);
            String displayedOrderType = orderType != null ? orderType.token().displayName() : null;
            String title = displayedOrderType + " " + L.getString(R.string.ORDER);
            m_tabView.addTab(m_tabView.newTab().setText(title), false);
        }

        for (int i = 0; i < m_tabView.getTabCount(); i++)
        {
            // Treats the TabLayout's first child as the strip that holds one view per tab, and
            // gives each tab a 50-pixel right margin.
            ViewGroup vg = (ViewGroup) m_tabView.getChildAt(0);
            View tab = vg.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            layoutParams.setMargins(0, 0, 50, 0);
            tab.requestLayout();
        }
    }

    @Override
    public void setLabel(boolean label)
    {
        // Label mode is forced when there are zero or one order types, since there is nothing to
        // choose.
        super.setLabel(label || S.isNull(m_orderTypes) || m_orderTypes.size() == 1);
    }

    public void setValue(OrderType value)
    {
        int index = m_orderTypes.indexOf(value);
        // Falls back to the LIMIT type; if LIMIT is not in the list either, index stays negative
        // and nothing is selected.
        if (index < 0)
        {
            OrderType oType = LIMIT;
            S.warning(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", value, oType));
            index = m_orderTypes.indexOf(oType);
        }

        if (index >= 0)
        {
            super.setValue((OrderType) m_orderTypes.get(index));
            // Calling select() here triggers the listener, so this runs with listening off unless
            // the listener itself called setValue.
            m_tabView.getTabAt(index).select();
        }

        this.setLabel(this.isLabel() || S.isNull(m_orderTypes) || m_orderTypes.size() == 1);
    }

    @Override
    public OrderType getValue()
    {
        return currentValue();
    }

    @Override
    public void checkVisibility()
    {
        // Visible only while the holder is in simplified order entry mode.
        setContainerVisible(m_holder.isSimplifiedOrderEntryView());
    }

    /**
     * Registered OnTabSelectedListener.
     * Be sure to call stopListen()/startListen() as necessary
     */
    public class ManagedSelectionListener implements TabLayout.OnTabSelectedListener
    {
        public boolean m_listening = true;

        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            if (!m_listening)
            {
                return;
            }

            // Pending user input is confirmed before the order type changes.
            m_holder.confirmUserInput();

            int tabPosition = tab.getPosition();
            // Guards against a position past the end of the list, which yields null and the error
            // log below.
            OrderType selectedOrderType = tabPosition < m_orderTypes.size() ? (OrderType) m_orderTypes.get(tabPosition) : null;

            if (!OrderType.isNull(selectedOrderType))
            {
                setValue(selectedOrderType);
                callback().onValueChanged(SimplifiedOrderType.this, selectedOrderType);
            }
            else
            {
                S.err(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", tabPosition, m_orderTypes));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
        }

        public void startListen()
        {
            m_listening = true;
        }

        public void stopListen()
        {
            m_listening = false;
        }
    }

    @Override
    public int simplifiedViewVerticalGap()
    {
        return L.getDimensionPixels(R.dimen.order_entry_row_extra_gap_simplified_view_order_type_tab);
    }

    public void filter(utils.ICriteria filter)
    {
        // Stored only; it takes effect on the next setData call.
        m_dataFilter = filter;
    }
}
