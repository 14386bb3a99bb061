/*
 * Holds an id and a label. Fixed entries take the id as their value, while custom entries start
 * with no value until value(String) sets one.
 */
package com.lannelor.shared.persistent;

import com.connection.util.BaseUtils;

public abstract class TranslatedValue {
    public String m_id;
    public String m_label;
    public String m_value;
    public boolean m_isCustomValue;

    public TranslatedValue(final String id, final String label, final boolean userValue) {
        m_id = id;
        m_label = label;
        m_isCustomValue = userValue;

        if(!m_isCustomValue) {
            m_value = id;
        }
    }

    public String id() {
        return m_id;
    }

    public String label() {
        // A custom entry with label "Other" and value "5" shows "Other: 5". Without a value it
        // shows only the label.
        return m_isCustomValue && BaseUtils.isNotNull(m_value) ? m_label + ": " + m_value : m_label;
    }

    public boolean isCustomValue() {
        return m_isCustomValue;
    }

    public String value() {
        return m_value;
    }

    public void value(String userValue) {
        m_value = userValue;
    }
}
