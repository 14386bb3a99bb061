/*
 * Extends the debug counters with a second measure counter and two text counters, and appends them
 * to the overlay text. Resetting also clears the three extra counters.
 */
package com.lannelor.shared.ui.component;

import com.connection.util.StatDataNano;

public class UiTextStatDataNano extends UiStatDataNano {

    public StatDataNano m_measureStat2 = new StatDataNano();

    public StatDataNano m_textStat = new StatDataNano();

    public StatDataNano m_textStat2 = new StatDataNano();

    public UiTextStatDataNano(int aFontColor) {
        super(aFontColor);
    }

    @Override
    public void resetStat() {
        super.resetStat();
        m_measureStat2.reset();
        m_textStat.reset();
        m_textStat2.reset();
    }

    /**
     * This static method hides the parent's get. Calling UiStatDataNano.get still yields the base
     * type, so text views must call it through this class.
     */
    public static UiTextStatDataNano get(final int aFontColor) {
        return s_enabled ? new UiTextStatDataNano(aFontColor) : null;
    }

    @Override
    public String getText() {
        // Produces text such as "d:3 m:5:1 l:2 i:7 t:4:0", where the second measure counter
        // follows the first.
        return super.getText() + " t:" + m_textStat.m_counter + ":" + m_textStat2.m_counter;
    }

    @Override
    public String getMeasureText() {
        return super.getMeasureText() + ":" + m_measureStat2.m_counter;
    }
}
