/*
 * Draws the underlying contract panel: company logo, symbol, last price and price change. Tapping
 * the panel opens contract details for the underlying. The fragment creates its subscription
 * before the base view is built, then builds the panel and resets the logo flag for each new view.
 * Underlying record updates are stored in the subscription and drawn on the panel. When a fragment
 * is bound again, the subscription's preBind replays the last stored record, so the panel refills
 * without waiting for new data. Updates to the section's own record are ignored.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.BaseMarketColoredWrapper;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.logos.CompanyLogoLoader;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ContractDetailsOpenLogic;

import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;

/**
 * Fragment to draw the underlying section of Contract Details
 */
public class ContractDetailsUnderlyingFragment extends
        BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription> {

    /**
     * Returned from underlyingMktDataFlags, so these fields are requested for the underlying
     * contract rather than the displayed contract.
     */
    private final static FlagsHolder UNDERLYING_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.SEC_TYPE,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.IS_EVENT_TRADING
    );

    private UnderlyingPanel m_underlyingPanel;
    /**
     * Makes sure the company logo is requested at most once for each created view, whatever
     * the number of record updates.
     */
    private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);

    @Override
    public View onCreateViewGuarded(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Creates the subscription before the base class builds the view, so getSubscription has a
        // value for the click handler and record updates.
        getOrCreateSubscription();

        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState)
            throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_underlyingPanel = new UnderlyingPanel((ViewGroup) view);
        // Reset for every new view, so a recreated view requests its logo again even if an earlier
        // view already loaded one.
        m_logoRequested.set(false);

        // The whole root view opens the underlying's details. Without a subscription, the tap only
        // logs an error.
        view.setOnClickListener(v -> {
            UnderlyingSubscription subscription = getSubscription();
            if (subscription != null) {
                subscription.openContractDetails();
            } else {
                logger().err(".onViewCreatedGuarded can't open contract details due "
                        + "subscription is null");
            }
        });
    }

    @Override
    public void updateFromUnderlyingRecordUi(@NonNull Record underlyingRecord) {
        UnderlyingSubscription subscription = getSubscription();
        // The record is stored in the subscription before drawing, so a later preBind can replay
        // it into a recreated fragment.
        if (subscription != null) {
            subscription.record(underlyingRecord);
        }

        if (m_underlyingPanel != null) {
            m_underlyingPanel.updateFromRecordUi(underlyingRecord);
        }
    }

    /**
     * Left empty, because the panel is driven only by updateFromUnderlyingRecordUi.
     */
    @Override
    public void updateUiFromRecordImpl(Record record) {}

    @Override
    public UnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey key,
                                                     Object... args) {
        return new UnderlyingSubscription(key);
    }

    @Override
    public FlagsHolder underlyingMktDataFlags() {
        return UNDERLYING_FLAGS;
    }

    @Override
    public boolean isSectionHidden() {
        // This section is never hidden.
        return false;
    }

    /**
     * Declared non-static so it can read the outer fragment's m_logoRequested flag and logger.
     */
    public class UnderlyingPanel extends BaseMarketColoredWrapper {

        public TextView m_symbol;
        public TextView m_lastPrice;
        public TextView m_priceChange;
        public ImageView m_companyLogo;
        public final ViewGroup m_root;

        public UnderlyingPanel(ViewGroup contractDetailsUnderlyingFragment) {
            super(contractDetailsUnderlyingFragment.getContext());
            this.m_root = contractDetailsUnderlyingFragment;
            initSection();
        }

        private void initSection() {
            m_companyLogo = m_root.findViewById(R.id.companyLogo);
            m_symbol = m_root.findViewById(R.id.symbol);
            m_lastPrice = m_root.findViewById(R.id.lastPrice);
            m_priceChange = m_root.findViewById(R.id.priceChange);
        }

        /**
         * Returns early when there is no logo view, no conid object, or a logo was already
         * requested. getAndSet marks the request on the first call that gets past the first two
         * checks. So a record without a conid does not use up the single request, and a later
         * record that has one still loads the logo.
         */
        public final void setCompanyLogo(@NonNull Record record) {
            if (m_companyLogo == null
                    || record.conidExchObj() == null
                    || m_logoRequested.getAndSet(true)) {
                return;
            }

            // The callback scales and shows the bitmap when one arrives. It hides the logo view
            // when the bitmap is null. Then it requests a layout, because the view's size or
            // visibility may have changed.
            CompanyLogoLoader.instance().getCachedLogoByConid(
                    record.conidExchObj().conid(),
                    CompanyLogoLoader.CompanyLogoType.ORIGINAL,
                    m_companyLogo.hashCode(),
                    (Bitmap bitmap) -> {
                        if (bitmap != null) {
                            ImageView imageView = m_companyLogo;
                            if (imageView != null) {
                                imageView.setImageBitmap(BaseUIUtil.companyLogoSizer(bitmap, imageView));
                            }
                        }
                        BaseUIUtil.visibleOrGone(m_companyLogo, bitmap != null);
                        m_root.requestLayout();
                    }
            );
        }

        public void updateFromRecordUi(@NonNull Record record) {
            setCompanyLogo(record);
            // The symbol text comes from the contract details' underlying value, not from the
            // SYMBOL market data field.
            updateTextView(m_symbol, record.getOrCreateContractDetails().underlying());
            updateTextView(m_lastPrice, BaseUIUtil.forceLTRTextDirection(record.lastPrice()));

            // Guarded because findViewById returns null when the layout has no priceChange view.
            if (m_priceChange != null) {
                setPriceChange(m_priceChange, record);
            } else {
                ContractDetailsUnderlyingFragment.this.logger().err(".updateFromRecordUi can't update price change. "
                        + "Text field was not initialized");
            }
        }
    }

    /**
     * Declared static, so the subscription holds no reference to a fragment instance. It can
     * outlive fragment recreation and replay its record in preBind.
     */
    public static class UnderlyingSubscription extends StatefullSubscription {

        public UnderlyingSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
            SubscriptionMgr.setSubscription(this);
        }

        /**
         * Does nothing when the activity is not a FragmentActivity or when no underlying record
         * has arrived yet.
         */
        public void openContractDetails() {
            Activity activity = activity();
            if (!(activity instanceof FragmentActivity)) {
                return;
            }

            Record underlyingRecord = m_underlyingRecord;
            if (underlyingRecord == null) {
                return;
            }

            new ContractDetailsOpenLogic().open(
                    new StatefullSubscription.MdRequestHourglassState(),
                    (FragmentActivity) activity,
                    underlyingRecord.conidExch(),
                    underlyingRecord.secType()
            );
        }

        /**
         * Both hooks are empty, because this subscription manages no data stream itself. It only
         * holds the last underlying record.
         */
        @Override
        public void onSubscribe() { }

        @Override
        public void onUnsubscribe() {}

        /**
         * Set through record() on each underlying update, and read by openContractDetails and
         * preBind.
         */
        public Record m_underlyingRecord;

        public void record(@NonNull Record underlyingRecord) {
            m_underlyingRecord = underlyingRecord;
        }

        @Override
        public void preBind(@NonNull IBaseFragment fragment) {
            super.preBind(fragment);
            Record record = this.m_underlyingRecord;
            if (record == null) {
                return;
            }

            // Replays the stored record only into fragments that implement
            // IContractDetailsFragment.
            if (fragment instanceof IContractDetailsFragment) {
                ((IContractDetailsFragment) fragment).updateFromUnderlyingRecordUi(record);
            }
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsUnderlyingFragment";
    }
}
