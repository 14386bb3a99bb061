/*
 * Lists the supported recurring investment frequencies. Each one has a server code string and a
 * localized display name. getByCodeName turns a code from the server into its constant, and
 * displayName reads the matching string resource through L when it is called.
 */
package com.lannelor.shared.recurringinvestment;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.Arrays;

public enum RecurringInvFrequency {

    DAILY("DAILY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_DAILY);
        }
    },

    WEEKLY("WEEKLY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_WEEKLY);
        }
    },

    BIWEEKLY("BIWEEKLY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_BIWEEKLY);
        }
    },

    MONTHLY("MONTHLY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_MONTHLY);
        }
    },

    QUARTERLY("QUARTERLY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_QUARTERLY);
        }
    },

    SEMIANNUAL("SEMIANNUAL") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_SEMIANNUAL);
        }
    },

    YEARLY("YEARLY") {
        @Override
        public String displayName() {
            return L.getString(R.string.RI_YEARLY);
        }
    };

    private final String m_codeName;

    RecurringInvFrequency(final String codeName) {
        m_codeName = codeName;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals codeName,
     * or null if none matches; for example, "MONTHLY" gives MONTHLY.
     */
    public static RecurringInvFrequency getByCodeName(final String codeName) {
        return Arrays.stream(values())
                .filter(recurringInvFrequency -> BaseUtils.equals(codeName, recurringInvFrequency.m_codeName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each constant overrides this to fetch its own localized string resource.
     */
    public abstract String displayName();
}
