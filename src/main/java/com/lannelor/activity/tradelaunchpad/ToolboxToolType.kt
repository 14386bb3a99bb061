/*
 * Defines the tools a trade toolbox can offer, each with an optional label string resource and
 * icon drawable resource. Each constant's allowed() decides at call time whether the tool is
 * available. Most of these checks query the feature permissions from Control, and a few ask other
 * managers or cached data. activeTools() runs every constant through allowed(), and getString()
 * turns the label resource into text through L.
 */
package com.lannelor.activity.tradelaunchpad

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.uar.UARDataManager
import control.AllowedFeatures
import control.Control
import links.LinksDescriptor
import utils.FeaturesHelper

/**
 * Both resources default to null. A constant without stringRes gets a null label from getString
 * unless it overrides getString, as EVENT_TRADER does.
 */
enum class ToolboxToolType(@StringRes val stringRes: Int? = null, @DrawableRes val iconRes: Int? = null) {
    /**
     * BUY and SELL pass no resources, so getString returns null for them, and they keep the
     * default allowed() of true.
     */
    BUY,
    SELL,
    OPTION_CHAIN(R.string.OPTIONS_CHAIN, R.drawable.ic_trade_launchpad_options),
    OPTION_WIZARD(R.string.OPTION_WIZARD, R.drawable.ic_trade_launchpad_options_wizard) {
        override fun allowed(): Boolean = Control.instance().allowedFeatures().allowOptionWizard()
    },
    STOCK_SCANNER(R.string.STOCK_SCANNER, R.drawable.ic_trade_launchpad_scanner_stock) {
        override fun allowed(): Boolean = Control.instance().allowedFeatures().allowStockScanners()
    },
    ADVANCED_SCANNER(R.string.ADVANCED_SCANNER, R.drawable.ic_trade_launchpad_scanner_custom) {
        override fun allowed(): Boolean {
            val allowed = Control.instance().allowedFeatures().allowCCPScanners()

            // Both checks must pass, so the CCP scanner permission on its own does not enable this
            // tool.
            return allowed && AllowedFeatures.s_allowAdvancedScannerInToolbox.simulated(true)
        }
    },
    EVENT_CALENDAR(R.string.CALENDAR_LONG, R.drawable.ic_trade_launchpad_calendar) {
        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().allowCalendar()
        }
    },
    BOOK_TRADER(R.string.BOOK_TRADER, R.drawable.ic_trade_launchpad_book) {
        override fun allowed(): Boolean {
            // This check is inverted: the tool is hidden for lite users and allowed for everyone
            // else.
            return !Control.instance().allowedFeatures().liteUser()
        }
    },
    RECURRING_INVESTMENT(
        R.string.RECURRING_INVESTMENTS,
        R.drawable.ic_trade_launchpad_recurring_investments
    ) {
        override fun allowed(): Boolean {
            return RecurringInvestmentManager.instance().isEligibleForRecurringInvestments
        }
    },
    /**
     * Only an icon is given here, so the label comes from the getString override below and not
     * from a string resource.
     */
    EVENT_TRADER(iconRes = R.drawable.ic_trade_launchpad_event_trader) {
        override fun getString(): String {
            return FeaturesHelper.ABStrings.forecastTraderLabel(true)
        }

        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().eventContractsAllowed()
        }
    },
    TAX_OPTIMIZER(R.string.TAX_OPTIMIZER, R.drawable.ic_trade_launchpad_tax_optimizer) {
        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().allowWebTaxOpt()
        }
    },

    CRYPTO_PLUS(R.string.CRYPTO_PLUS, R.drawable.ic_trade_launchpad_crypto) {
        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().allowCrypto()
                    && Control.instance().allowedFeatures().allowCryptoPlus()
        }
    },
    IPO_SUBSCRIPTIONS(R.string.IPO_SUBSCRIPTIONS, R.drawable.ic_trade_launchpad_ipo_center) {
        override fun allowed(): Boolean {
            // The tool is allowed only when the links cached under "trade" contain an entry whose
            // id equals the IPO subscription link id. When getCachedLinks returns null, the elvis
            // falls back to false.
            return UARDataManager.getCachedLinks("trade")
                ?.any { it.id() == LinksDescriptor.IPO_SUBSCRIPTION.linkId() } ?: false
        }
    },
    ASK_IBOT(R.string.ASK_IBOT_TXT, R.drawable.ic_trade_launchpad_ibot) {
        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().allowIBBot()
        }
    },
    TRADING_ASSISTANT(R.string.TRADING_ASSISTANT, R.drawable.ic_trade_launchpad_assistant) {
        override fun allowed(): Boolean {
            return Client.instance().isMobileTradingAssistantAllowed
        }
    },
    TRADING_SETTINGS(R.string.TRADING_PRESETS, R.drawable.ic_trade_launchpad_trade_settings) {
        override fun allowed(): Boolean {
            return Control.instance().allowedFeatures().allowTradingSettings()
        }
    },
    IA_PORTFOLIOS(R.string.IA_PORTFOLIOS, R.drawable.ic_ia_portfolios) {
        override fun allowed(): Boolean {
            return FeaturesHelper.instance().showIAAds()
        }
    },
    ;

    @VisibleForTesting
    open fun getString(): String? {
        // The resource is resolved through L on each call rather than cached, and a null stringRes
        // gives a null label.
        return stringRes?.let {
            L.getString(it)
        }
    }

    @VisibleForTesting
    open fun allowed(): Boolean {
        return true
    }

    companion object {
        /**
         * The checks are re-evaluated on every call, and entries keeps declaration order. For
         * example, with every check true the list starts BUY, SELL, OPTION_CHAIN.
         */
        fun activeTools(): List<ToolboxToolType> = entries.filter { it.allowed() }
    }
}
