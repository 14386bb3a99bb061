/*
 * Joins two seek-bar adapters from one layout into a from/to range, with a reversed adapter for
 * the lower bound. Values are divided by m_multiplier on input and multiplied on output, so the
 * bars work in scaled units.
 */
package com.lannelor.shared.ui.component;

import android.view.View;

import com.lannelor.shared.R;

import mta.MtaDefaults;

public class RangeAdapter {

    public final SeekBarAdapter m_from, m_to;
    /**
     * For example, with multiplier 100, setTo(500) gives the bar 5 and getTo returns 5 × 100 =
     * 500.
     */
    public final int m_multiplier;

    public RangeAdapter(View view, int fromToControlId, SeekBarAdapter.OnChangedListener listener) {
        this(view, fromToControlId, 1, listener);
    }

    public RangeAdapter(View view, int fromToControlId, int multiplier, SeekBarAdapter.OnChangedListener listener) {
        View root = view.findViewById(fromToControlId);
        m_from = new SeekBarAdapter.ReverseSeekBarAdapter(root, R.id.start, R.id.start_value, true, listener, R.id.start_space);
        m_to = new SeekBarAdapter(root, R.id.end, R.id.end_value, true, listener, R.id.end_space);
        m_multiplier = multiplier;
    }

    public void applyValue() {
        m_from.applyValue();
        m_to.applyValue();
    }

    public void setDecimalDigits(int decimalDigits) {
        m_from.setDecimalDigits(decimalDigits);
        m_to.setDecimalDigits(decimalDigits);
    }

    public void setMinMaxStep(float minValue, float maxValue, float step) {
        // Both bars get the step as their first and last argument, and the reversed from bar gets
        // -minValue in the middle. With min -20, max 30, step 5 and multiplier 1 this gives
        // from(5, 20, 5) and to(5, 30, 5).
        m_from.setMinMaxStep(step / m_multiplier, -minValue / m_multiplier, step / m_multiplier);
        m_to.setMinMaxStep(step / m_multiplier, maxValue / m_multiplier, step / m_multiplier);
    }

    public void setMinMaxStep(MtaDefaults.IMinMaxStep range) {
        setMinMaxStep(range.min(), range.max(), range.step());
    }

    public void setSuffix(String suffix) {
        m_from.setSuffix(suffix);
        m_to.setSuffix(suffix);
    }

    public void setPrefix(String prefix) {
        m_from.setPrefix(prefix);
        m_to.setPrefix(prefix);
    }

    public void set(float from, float to) {
        setFrom(from);
        setTo(to);
    }

    public void setTo(float to) {
        m_to.set(to / m_multiplier);
    }

    public void setFrom(float from) {
        m_from.set(from / m_multiplier);
    }

    /**
     * Float division followed by multiplication can leave a small rounding error for multipliers
     * other than 1.
     */
    public float getTo() {
        return m_to.getValue() * m_multiplier;
    }

    public float getFrom() {
        return m_from.getValue() * m_multiplier;
    }
}
