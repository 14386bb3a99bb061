/*
 * Base for section fragments that render a market data record. updateUiFromRecord always stores
 * the latest record but renders only while resumed. It first shows or hides the root view
 * according to isSectionHidden. The stored record is replayed in onPostResumeGuarded, so updates
 * that arrived while not resumed are applied. Helpers parse price strings and read the security
 * type from the stored record.
 */
package com.lannelor.impact.contractdetails3;

import utils.StringUtils;

import android.widget.TextView;

import contract.SecType;

import views.ViewUtils;

import core.MarketDataRecord;

import logging.AppLogger;

import subscription.Subscription;

public abstract class BaseMarketDataFragment<T extends Subscription> extends BaseContractDetailsFragment<T> {
    private MarketDataRecord m_record;

    /**
     * Skips the update when the view is null, the text has no content, or it equals what is shown,
     * so an empty value never overwrites existing text.
     */
    public static void updateTextView(TextView textView, CharSequence text) {
        if (textView != null
                && StringUtils.hasText(text)
                && !StringUtils.contentEquals(text, textView.getText())) {
            textView.setText(text);
        }
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        if (m_record != null) {
            updateUiFromRecord(m_record);
        }
    }

    public double parsePrice(String price) {
        double res = Double.MAX_VALUE;
        if (!StringUtils.isEmpty(price)) {
            // Strips a leading C or H before parsing, so "C12.5" gives 12.5; empty or unparseable
            // input returns Double.MAX_VALUE.
            String value = price.startsWith("C") || price.startsWith("H") ? price.substring(1) : price;
            try {
                res = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                AppLogger.error("price parse error for string '" + price +"'") ;
            }
        }
        return res;
    }

    public SecType secType() {
        return m_record != null
                ? SecType.of(m_record.getSecTypeCode())
                : SecType.UNKNOWN;
    }

    @Override
    public final void updateUiFromRecord(MarketDataRecord record) {
        m_record = record;
        if (!isResumed()) {
            return;
        }

        boolean isVisible = !isSectionHidden();

        ViewUtils.setVisible(rootView(), isVisible);

        if (!isVisible) {
            return;
        }

        updateUiFromRecordImpl(record);
    }

    public abstract void updateUiFromRecordImpl(MarketDataRecord data);
    public abstract boolean isSectionHidden();
}
