/*
 * Maps each search destination to the activity class it opens and the localized title for the
 * search screen. Each constant supplies both through its own overrides. Activity classes are
 * looked up through SharedFactory on every call, so its providers must be ready before
 * getRedirectClass is used. Companion helpers turn a filter string or an argument name into a
 * constant, falling back to DEFAULT, and test for the default or options targets.
 */
package com.lannelor.shared.selectcontract

import android.app.Activity
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.connection.util.BaseUtils
import contract.SecType

enum class RedirectTarget {
    DEFAULT {
        // DEFAULT and CONTRACT_DETAILS open the same activity with the same title; they differ
        // only as constants, which isNullOrDefault tells apart.
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().contractDetailsActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_SYMBOL)
    },
    CONTRACT_DETAILS {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().contractDetailsActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_SYMBOL)
    },
    OPTIONS {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getOptionsHelper().optionsActivityClass
        override fun title() = L.getString(R.string.SEARCH_TITTLE_OPTIONS)
    },
    OPTIONS_WIZARD {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getOptionsHelper().optionsWizardActivityClass
        override fun title() = L.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD)
    },
    BOOK_TRADER {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().alraFenActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_ALRAFEN)
    },
    ORDER_EDIT {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().orderEditActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_ORDER)
        // ORDER_EDIT is the only constant that names extra keys for the intent.
        override fun intentExtrasKeys(): List<String> = listOf("com.lannelor.act.order.oca_group_id")
    },
    TAX_OPTIMIZER {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().taxOptimizerWebActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_TAX_LOTS)
    },
    CALENDAR {
        override fun getRedirectClass(): Class<out Activity> = SharedFactory.getClassProvider().calendarActivity
        override fun title() = L.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR)
    };

    abstract fun getRedirectClass(): Class<out Activity>

    abstract fun title(): String

    /**
     * Null means the target carries no extras.
     */
    open fun intentExtrasKeys(): List<String>? = null

    companion object {
        fun fromFilteredSecTypes(s: String?): RedirectTarget {
            return when {
                // A substring test, so a filter string holding the OPT key anywhere gives OPTIONS;
                // a null string or one without it gives DEFAULT. The !! relies on the isNotNull
                // check before it.
                BaseUtils.isNotNull(s) && s!!.contains(SecType.OPT.key()) -> OPTIONS
                else -> DEFAULT
            }
        }

        /**
         * Matches the constant name without regard to case, so "options_wizard" gives
         * OPTIONS_WIZARD; a null or unknown argument gives DEFAULT.
         */
        fun fromArgument(argument: String?) = values().firstOrNull { it.name.equals(argument, ignoreCase = true) } ?: DEFAULT
        fun isNullOrDefault(target: RedirectTarget?) = target == null || target == DEFAULT
        /**
         * Both options screens count as options; null gives false.
         */
        fun isOptions(target: RedirectTarget?) = target == OPTIONS || target == OPTIONS_WIZARD
    }
}
