/*
 * Base for sections fed by a market-data Record. updateUiFromRecord always caches the latest
 * record, but only passes it to updateUiFromRecordImpl while the fragment is resumed and the
 * section is not hidden. onPostResumeGuarded replays the cached record, so an update that arrived
 * while paused is drawn after resume.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.widget.TextView;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.Record;

import utils.S;

public abstract class BaseMarketDataFragment<T extends BaseSubscription> extends BaseContractDetailsFragment<T> {
    private Record m_record;

    public static void updateTextView(final TextView textView, final CharSequence text) {
        // Null text or text equal to what is shown is skipped, so the previous text stays and no
        // redundant setText happens.
        if (textView != null && BaseUtils.isNotNull(text) && !BaseUtils.equals(text, textView.getText())) {
            textView.setText(text);
        }
    }

    public SecType secType() {
        final AbstractRecord record = m_record;
        // UNKNOWN until a record has been received.
        return record != null ? SecType.get(record.secType()) : SecType.UNKNOWN;
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        if (m_record != null) {
            updateUiFromRecord(m_record);
        }
    }

    @Override
    public final void updateUiFromRecord(final Record record) {
        // The record is stored before the resumed check, so onPostResumeGuarded can replay it
        // later.
        m_record = record;
        if (!isResumed()) {
            return;
        }
        final boolean isHidden = isSectionHidden();
        // A hidden section collapses its root and skips the subclass update.
        BaseUIUtil.visibleOrGone(rootView(), !isHidden);
        if (isHidden) {
            return;
        }
        updateUiFromRecordImpl(record);
    }

    public abstract void updateUiFromRecordImpl(Record record);

    /**
     * Strips one leading "C" or "H" before parsing; "C12.5" gives 12.5. Null or unparsable input
     * gives Double.MAX_VALUE as a no-price marker.
     */
    public double parsePrice(final String price) {
        if (BaseUtils.isNull(price)) {
            return Double.MAX_VALUE;
        }
        final String cleanedValue = price.startsWith("C") || price.startsWith("H") ? price.substring(1) : price;
        try {
            return Double.parseDouble(cleanedValue);
        } catch (NumberFormatException e) {
            S.err("price parse error for string '" + price + "'");
            return Double.MAX_VALUE;
        }
    }

    public abstract boolean isSectionHidden();
}
