/*
 * Shows the legs of a combo contract inside an order edit screen. Each record update hides the
 * legs view when the record has no legs. Otherwise it draws the legs using the order side of the
 * enclosing order edit fragment. That fragment is looked up on the first visible update and
 * dropped on detach.
 */
package com.lannelor.impact.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;
import control.Side;

public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {

    // Parent order edit fragment, looked up lazily to get the order side for the legs
    BaseOrderEditFragment m_orderEitFragment = null;

    /**
     * Inflates the legs layout directly and skips the base implementation; the lint warning about
     * the missing super call is suppressed on purpose.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_3_legs, container, false);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        // A record with an empty legs list hides the view, so a single-leg contract shows no legs
        // section.
        boolean visible = !record.getLegsList().isEmpty();
        BaseUIUtil.visibleOrGone(m_legsView, visible);
        if (visible && m_legsView != null) {
            // The parent is cached only when it is a BaseOrderEditFragment. With any other parent
            // the view stays visible but its legs are never set.
            if (m_orderEitFragment == null) {
                Fragment parent = getParentFragment();
                if (parent instanceof BaseOrderEditFragment) {
                    m_orderEitFragment = (BaseOrderEditFragment) parent;
                }
            }
            if (m_orderEitFragment != null) {
                // The parent's side value is turned into a Side, so legs are drawn from the side
                // of the order being edited.
                m_legsView.setLegs(record, Side.get(m_orderEitFragment.side()));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the cached parent stops this fragment from holding a detached fragment, and a
        // later attach looks the parent up again.
        m_orderEitFragment = null;
    }
}
