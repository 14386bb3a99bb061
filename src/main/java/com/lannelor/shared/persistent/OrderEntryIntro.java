/*
 * Each constant is an order-entry feature intro with Config keys for an intro flag, a new-badge
 * flag and a first-shown timestamp, plus title and text resource ids. A missing flag is first
 * written from the upgrade state, and a flag can be shown only while allowed() holds and the
 * 14-day window has not expired, after which it is written false. The intro and badge share one
 * timestamp, so one window covers both.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;

import control.AllowedFeatures;

import java.util.Arrays;
import java.util.Calendar;

public enum OrderEntryIntro {
    CONDITIONAL_ORDERS("OE_COND_ORDERS_INTRO", "OE_COND_ORDERS_NEW_BADGE", "OE_COND_ORDERS_INTRO_SHOW_TIME", R.string.INTODUCING_CONDITION_ORDERS, R.string.INTRODUCING_CONDITION_ORDERS_DESC) {
        @Override
        public boolean allowed() {
            return AllowedFeatures.s_allowOrderConditions.simulated(true);
        }
    },
    OCA("OE_OCA_INTRO", "OE_OCA_NEW_BADGE", "OE_OCA_INTRO_SHOW_TIME", R.string.INTRODUCING_OCA, R.string.INTRODUCING_OCA_DESC) {
        @Override
        public boolean allowed() {
            return AllowedFeatures.s_allowOCA.simulated(true);
        }
    };

    private final String m_Field;
    private final String m_firstShownTimeField;
    private final String m_newBadgeField;
    private final int m_textRes;
    private final int m_titleRes;

    public boolean allowed() {
        return true;
    }

    /**
     * Only absent flags get the default; existing flags and the timestamp are left untouched.
     */
    public static void initDefaults(boolean upgrade) {
        Config config = Config.INSTANCE;
        Arrays.stream(values()).forEach(f -> {
            f.initAndGet(f.m_Field, config, upgrade);
            f.initAndGet(f.m_newBadgeField, config, upgrade);
        });
    }

    OrderEntryIntro(String intoField, String firstShownField, String badgeField, int title, int text) {
        m_Field = intoField;
        m_firstShownTimeField = firstShownField;
        m_newBadgeField = badgeField;
        m_titleRes = title;
        m_textRes = text;
    }

    public boolean canBeShown() {
        return canBeShown(m_Field);
    }

    public boolean badgeCanBeShown() {
        return canBeShown(m_newBadgeField);
    }

    public void close() {
        Config.INSTANCE.put(m_Field, false);
    }

    public void hideNewBadge() {
        Config.INSTANCE.put(m_newBadgeField, false);
    }

    /**
     * Removing all three keys makes the next check reinitialize the flags and restart the window.
     */
    public void reset() {
        Config config = Config.INSTANCE;
        config.remove(m_Field);
        config.remove(m_firstShownTimeField);
        config.remove(m_newBadgeField);
    }

    /**
     * When allowed() is false this returns false without touching the stored flag or timestamp.
     * Once expired, the flag is written false, so later calls stop before the expiry check.
     */
    private boolean canBeShown(String field) {
        Config config = Config.INSTANCE;
        boolean canBeShown = initAndGet(field , config, BaseTwsPlatform.UpgradeState.isUpgrade());
        if (allowed() && canBeShown) {
            if (isExpired(config)) {
                config.put(field, false);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The first call stores the current time, so the window starts at the first check. Example:
     * first checked on day 0, a check on day 13 passes and one on day 15 expires.
     */
    private boolean isExpired(Config config) {
        long firstShown = config.getLong(m_firstShownTimeField, 0);

        if (firstShown == 0) {
            firstShown = System.currentTimeMillis();
            config.put(m_firstShownTimeField, firstShown);
        }

        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, -14);
        return firstShown < expiry.getTimeInMillis();
    }

    private boolean initAndGet(String field, Config config, boolean defVal) {
        if (!config.hasValue(field)) {
            config.put(field, defVal);
        }
        return config.getBool(field);
    }

    public int textRes() {
        return m_textRes;
    }

    public int titleRes() {
        return m_titleRes;
    }
}
