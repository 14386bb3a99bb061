/*
 * Defines the common contract for fragments in the converter flow: each one reports its step type,
 * title and toolbar behavior, and can refresh its data.
 */
package com.lannelor.impact.converter;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.shared.activity.base.BaseSubscription;

public abstract class ImpactConverterBaseFragment extends BaseFragment<BaseSubscription> {

    public enum Type {
        FROM,
        TO,
        CONVERT,
        POST
    }

    public abstract Type type();
    public abstract void refreshData();
    public abstract String title();
    public abstract BaseFragmentActivity.ToolbarBehavior toolbarBehavior();

    /**
     * Returns null by default, so the toolbar expansion state is left unspecified unless a
     * subclass overrides this.
     */
    public Boolean toolbarExpanded() {
        return null;
    }
}
