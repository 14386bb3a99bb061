/*
 * Keeps the contract details screen subscribed to market data for a contract and, when one is set,
 * its underlying, and starts the options permission request flow. When the subscription starts,
 * the underlying record is bound to the fragment's underlying listenable; if no fragment is
 * attached yet, a flag defers that binding until preBind. Unsubscribing detaches the underlying
 * listener before the base cleanup. The permission request hands three dialog states to a helper,
 * each of which is shown once and only on a FragmentActivity.
 */
package com.lannelor.impact.contractdetails3;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails2.BaseContractDetailsSubscription;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.contractdetails3.components.OptionsUserCapabilitiesHelper;
import com.lannelor.impact.promo.ImpactPromoWebAppType;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.interfaces.IOptionsUserCapabilitiesHelper;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.md.RecordListener;

import control.Control;
import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

public class ContractDetailsSubscription3 extends BaseContractDetailsSubscription implements IOptionsUserCapabilitiesHelper {

    /**
     * Underlying record from the last subscribeUnderlyingRecord call; while it is null,
     * onSubscribe skips the underlying entirely.
     */
    public Record m_underlyingRecord;
    /**
     * A single listener is reused for every underlying record; subscribeUnderlyingRecord only
     * points it at a new view.
     */
    public final RecordListener m_underlyingRecordListener = new RecordListener();
    /**
     * Set when onSubscribe had an underlying but no fragment; preBind reads it with
     * getAndSet(false), so the deferred subscribe runs only once.
     */
    public final AtomicBoolean m_subscribeUnderlying = new AtomicBoolean(false);

    public ContractDetailsSubscription3(BaseSubscription.SubscriptionKey key, Record initialRecord) {
        super(key, initialRecord);

        // Each new instance registers itself with the subscription manager as soon as it is
        // created.
        SubscriptionMgr.setSubscription(this);
    }

    @Override
    public ChildSubscription createChildSubscription() {
        return new ChartSubscription(this, false, ChartView.Mode.impactApp);
    }

    @Override
    public void preBind(@NonNull IBaseFragment iBaseFragment) {
        Fragment fragment1 = iBaseFragment.getFragment();
        // Only contract details fragments get the record listenable and the underlying binding;
        // any other fragment takes the plain base binding.
        if(fragment1 instanceof ContractDetailsFragment) {
            ContractDetailsFragment fragment = (ContractDetailsFragment) fragment1;
            super.preBind(iBaseFragment, fragment.getRecordListenable());

            boolean abSub = m_subscribeUnderlying.getAndSet(false);
            if (abSub)
                subscribeUnderlyingRecord(m_underlyingRecord, fragment.getUnderLyingRecordListenable(), false);
        } else {
            super.preBind(iBaseFragment);
        }
    }

    /**
     * Points the shared listener at viewToBind and subscribes it to record, which must not be
     * null. If subscribe returns true and additive is set, additive market data is requested;
     * otherwise the listener is handed the record at once so the view gets its current values.
     * Both callers here pass additive false, so they always take the immediate-update branch.
     */
    public void subscribeUnderlyingRecord(Record record, IRecordListenableWithFlags viewToBind, boolean additive){
        m_underlyingRecord = record;
        m_underlyingRecordListener.listenableWithFlags(viewToBind);

        if (m_underlyingRecord.subscribe(m_underlyingRecordListener, true) && additive) {
            Control.instance().requestAdditiveMktData(m_underlyingRecord);
        } else {
            m_underlyingRecordListener.onRecordChanged(m_underlyingRecord);
        }
    }

    @Override
    public void onSubscribe() {
        // With no underlying record, only the base subscribe runs.
        if (m_underlyingRecord != null) {
            IBaseFragment fragment = fragment();
            if (fragment != null) {
                Fragment fragment1 = fragment.getFragment();
                if(fragment1 instanceof ContractDetailsFragment) {
                    ContractDetailsFragment fragment2 = (ContractDetailsFragment) fragment1;
                    subscribeUnderlyingRecord(m_underlyingRecord, fragment2.getUnderLyingRecordListenable(), false);
                }
            } else
                m_subscribeUnderlying.set(true);
        }

        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        Record underlying = underlyingRecord();
        // Unsubscribes with the same true flag that subscribeUnderlyingRecord used when
        // subscribing.
        if (underlying != null && m_underlyingRecordListener != null) {
            underlying.unsubscribe(m_underlyingRecordListener, true);
        }

        super.onUnsubscribe();
    }

    public Record underlyingRecord() {
        return m_underlyingRecord;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsSubscription3";
    }

    // IOptionsUserCapabilitiesHelper
    @Override
    public void requestOptionsPermissionsWithAccountSelectionIfNeeded() {
        try {
            IBaseFragment baseFragment = this.fragment();
            // A null fragment throws NullPointerException here, and the catch below logs it; a
            // null activity just skips the request.
            AppCompatActivity activity = (AppCompatActivity) baseFragment.getActivityIfSafe();

            if (activity != null) {
                // Each callback starts a new single-pass UI state: request dialog, pending dialog,
                // then legacy fallback dialog.
                OptionsUserCapabilitiesHelper.Companion.sendRequestWithAccountSelectionIfNeeded(
                        activity,
                        new OptionsUserCapabilitiesHelper.Callbacks(
                                new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_REQUEST)::startAction,
                                new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_PENDING)::startAction,
                                new OptionPermissionsFallbackState()::startAction
                        )
                );
            }
        }
        catch (NullPointerException ex) {
            logger().err("ContractDetailsSubscription3.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    /**
     * Shows the legacy options trading permissions dialog; it needs a FragmentActivity for the
     * support fragment manager and logs an error otherwise.
     */
    public class OptionPermissionsFallbackState extends StatefullSubscription.SinglePassUiState {

        @Override
        public void showImpl(@NonNull Activity activity) {
            if(activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog(fm);
            }
            else {
                String msg = "PromoFallbackState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: " + activity;
                ContractDetailsSubscription3.this.logger().err(msg);
            }
        }
    }

    /**
     * Shows the options trading permissions dialog for the web app type it was built with, request
     * or pending in the flow above.
     */
    public class OptionPermissionsShowState extends StatefullSubscription.SinglePassUiState {

        public final ImpactPromoWebAppType webAppType;

        public OptionPermissionsShowState(ImpactPromoWebAppType webAppType) {
            this.webAppType = webAppType;
        }

        @Override
        public void showImpl(@NonNull Activity activity) {
            if(activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog(fm, webAppType);
            }
            else {
                String msg = "OptionPermissionsShowState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: " + activity;
                ContractDetailsSubscription3.this.logger().err(msg);
            }
        }
    }

}
