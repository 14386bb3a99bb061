/*
 * Drop-down for the allocation method of a group order, mapping AllocationMethods values to and
 * from their display strings. It is shown only while the shared OrderEntryDataHolder reports a
 * group allocation selected.
 */
package com.lannelor.shared.activity.orders;

import account.AllocationMethods;

import android.view.View;

import androidx.annotation.NonNull;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import java.util.List;

import orders.AbstractOrderData;

public class AllocationMethodsDropDown extends OrderParamItemDropDown<AllocationMethods> {
    public final OrderEntryDataHolder m_oeDataHolder;

    public AllocationMethodsDropDown(OrderEntryDataHolder oeDataHolder,
                                     List displayValues,
                                     View view,
                                     OrderChangeCallback orderChangeCallback) {
        super(oeDataHolder.provider(), displayValues, view, R.id.SpinnerAllocationMethod,
            R.id.TextViewAllocationMethodValue, R.id.SpinnerAllocationMethodLabel, orderChangeCallback);
        m_oeDataHolder = oeDataHolder;
    }

    @Override
    public String getString(AllocationMethods allocationMethods) {
        return allocationMethods == null ? null : allocationMethods.getDisplayValue();
    }

    @Override
    public AllocationMethods getObject(@NonNull String value) {
        // findByString maps a display string back to its enum; a null value gives null.
        return BaseUtils.isNull(value) ? null : AllocationMethods.findByString(value);
    }

    @Override
    public AllocationMethods createInvalid(String value) {
        // The argument is ignored; every invalid value is the single INVALID constant.
        return AllocationMethods.INVALID;
    }


    @Override
    public void checkVisibility() {
        // Visibility is read from the data holder on each check, not from this item's value.
        setContainerVisible(m_oeDataHolder.isGroupAllocationSelected());
    }

    @Override
    public void update(Object data) {
        AbstractOrderData odData = (AbstractOrderData) data;
        Object allocationMethod = odData.allocationMethod();
        if (allocationMethod instanceof AllocationMethods) {
            setValue((AllocationMethods) allocationMethod);
        } else if (allocationMethod != null) {
            // A non-enum value is looked up by the first character of its string form; a null
            // method keeps the current value.
            setValue(AllocationMethods.findByKey(allocationMethod.toString().charAt(0)));
        }
    }
}
