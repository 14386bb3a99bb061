/*
 * Builds the ordered list of changelog groups shown in the app, each group being a title resource
 * plus its items flagged as new, updated or removed. Items are gathered into lists in display
 * order. Some are added only when a feature check, the demo-user state or the white-label state
 * allows it, so the result depends on client state at call time. The groups feed ChangelogGroup,
 * whose size counts one title row plus the items, or zero for an empty group.
 */
package com.lannelor.activity.config

import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import control.AllowedFeatures
import control.Control

import ssoserver.SsoAction

object ChangelogData {

    /**
     * Builds a fresh list on every call, so each feature and user check is read again each time
     * rather than cached. Group order in the result is the order of the add calls below.
     */
    fun getInAppChangelog(): List<ChangelogGroup> {
        val changelogGroups = ArrayList<ChangelogGroup>()

        // Removed items here and below pass titlePlainText instead of title, unlike the new and
        // updated entries.
        changelogGroups.add(
            ChangelogGroup(R.string.GENERAL, arrayListOf(
                SettingsChangelogItem(titlePlainText = PlainTextTitle(R.string.NAV_MENU), description = R.string.REMOVE_NAV_MENU_DESC, isRemoved = true)
            ))
        )

        changelogGroups.add(ChangelogGroup(R.string.HOMEPAGE, arrayListOf(
                SettingsChangelogItem(title = PlainTextTitle(R.string.CUSTOMIZABLE_SHORTCUTS), description = R.string.CUSTOMIZABLE_SHORTCUTS_DESC, isNew = true)
            )))

        // Typed as a list of base items so conditional items can be appended in place; the position of
        // each conditional add fixes where it appears in the menu list.
        val account_menu = arrayListOf<BaseChangelogItem>(
            SettingsChangelogItem(title = PlainTextTitle(R.string.GENERAL), description = R.string.ACCOUNT_MENU_GENERAL_DESC, isNew = true),
            SettingsChangelogItem(title = PlainTextTitle(R.string.SETTINGS), description = R.string.ACCOUNT_MENU_SETTINGS_DESC, isUpdated = true),
            SettingsChangelogItem(title = PlainTextTitle(R.string.TRANSACTIONS), description = R.string.ACCOUNT_MENU_TRANSACTIONS_DESC, isUpdated = true),
            SettingsChangelogItem(title = PlainTextTitle(R.string.ALERTS), description = R.string.ACCOUNT_MENU_ALERTS_DESC, isUpdated = true)
        )

        // The Message center entry sits right after Alerts only when the feature is allowed.
        // Otherwise Two-factor authentication follows Alerts directly.
        if (AllowedFeatures.allowMessageCenter()) {
            account_menu.add(SettingsChangelogItem(title = PlainTextTitle(R.string.MESSAGE_CENTER), description = R.string.ACCOUNT_MENU_MESSAGE_CENTER_DESC, isUpdated = true))
        }

        // Appending here, between the two conditional adds, keeps Two-factor authentication after
        // Message center and before the debit card entry.
        account_menu += listOf(
            SettingsChangelogItem(title = PlainTextTitle(R.string.TWO_FACTOR_AUTHENTICATION), description = R.string.ACCOUNT_MENU_TWO_FACTOR_DESC, isUpdated = true),
        )

        // The debit card check takes the log setting from IbKeyBaseTransactionModel and a platform
        // accessor built on the current app instance, created anew for this single call.
        if (AllowedFeatures.allowIbKeyDebitCard(IbKeyBaseTransactionModel.moreLogs(), IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()) )) {
            account_menu.add(SettingsChangelogItem(title = PlainTextTitle(R.string.IBKEY_DEBITCARD_BANKING_TITLE), description = R.string.ACCOUNT_MENU_DEBIT_CARDS_DESC, isUpdated = true))
        }

        // Demo users get no Statements and Tax entry. The account menu has 4 fixed items, up to 3
        // conditional ones, then 1 and 2 more. It therefore holds 7 items when no condition is met
        // and 10 when all are met, and the group sizes to 8 or 11 rows.
        if (!BaseClient.instance().isDemoUser) {
            account_menu.add(SettingsChangelogItem(title = PlainTextTitle(R.string.STATEMENTS_AND_TAX), description = R.string.ACCOUNT_MENU_STATEMENTS_AND_TAX_DESC, isUpdated = true))
        }

        account_menu += listOf(
            SettingsChangelogItem(title = PlainTextTitle(R.string.TRANSFER_POSITIONS), description = R.string.ACCOUNT_MENU_TRANSFER_POSITIONS_DESC, isUpdated = true),
            SettingsChangelogItem(title = PlainTextTitle(R.string.HELP_AND_FEEDBACK), description = R.string.ACCOUNT_MENU_HELP_AND_FEEDBACK_DESC, isUpdated = true)
        )

        changelogGroups.add(
            ChangelogGroup(R.string.ACCOUNT_MENU, account_menu)
        )

        changelogGroups.add(ChangelogGroup(R.string.TRANSACTIONS, arrayListOf(
            SettingsChangelogItem(title = PlainTextTitle(R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT), description = R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT_DESC, isUpdated = true)
        )))

        // White-labeled clients stop after the Transactions group. Every group from the
        // previous-releases header to the end of this block is added only for other clients.
        if (!Control.whiteLabeled()) {

            // This is a header group holding one description item. The groups after it reuse
            // titles such as Homepage, so the list can hold two groups with the same title, and
            // this code does not merge them.
            changelogGroups.add(ChangelogGroup(R.string.PREVIOUS_RELEASES,
                arrayListOf(DescriptionChangelogItem(R.string.PREVIOUS_RELEASES_DESC))
            ))

            changelogGroups.add(
                ChangelogGroup(
                    R.string.HOMEPAGE, arrayListOf(
                        SettingsChangelogItem(title = PlainTextTitle(R.string.SHORTCUTS), isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.OPTIONS_EXPIRATION_AND_HEADLINES_), description = R.string.OPTIONS_EXPIRATION_AND_HEADLINES_DESC_, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.YOUR_POSITIONS), description = R.string.YOUR_POSITIONS_DESC_NEW, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.UPCOMING_PORTFOLIO_EVENTS), description = R.string.UPCOMING_PORTFOLIO_EVENTS_DESC_, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.WATCHLIST),  description = R.string.WATCHLIST_OR_FINLENS_DESC_V2),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.FIN_LENS_SHORT), description = R.string.WATCHLIST_OR_FINLENS_DESC_V2),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.BRIEFING_COM_MARKET_UPDATE), description = R.string.BRIEFING_COM_MARKET_UPDATE_DESC_),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.COMPANIES_IN_THE_NEWS), description = R.string.COMPANIES_IN_THE_NEWS_DESC_1),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.NEWS), description = R.string.NEWS_DESC),
                        SettingsChangelogItem(titlePlainText = PlainTextTitle(R.string.MANAGE_ACCOUNTS), description = R.string.MANAGE_ACCOUNTS_DESC, isRemoved = true),
                        SettingsChangelogItem(titlePlainText = PlainTextTitle(R.string.DAILY_QUOTE), isRemoved = true)
                    )
                )
            )

            changelogGroups.add(
                ChangelogGroup(
                    R.string.TRADE_VERB, arrayListOf(
                        SettingsChangelogItem(title = PlainTextTitle(R.string.TOOLBOX), description = R.string.TOOLBOX_DESC, isNew = true)
                    )
                )
            )

            // This follows the same pattern as the account menu: a base-typed list, so the
            // conditional Virtual FX entry can be inserted second, after General.
            val portfolio = arrayListOf<BaseChangelogItem>(
                SettingsChangelogItem(title = PlainTextTitle(R.string.GENERAL), description = R.string.PORTFOLIO_GENERAL_DESC)
            )

            if (!BaseClient.instance().isDemoUser) {
                // The link attaches the account settings header to the result of copy() rather
                // than to the SsoAction constant itself.
                portfolio.add(SettingsChangelogItem(title = PlainTextTitle(R.string.VIRTUAL_FX), description = R.string.VIRTUAL_FX_DESC,
                    descriptionLinkInfo =  DescriptionLinkInfo(
                        SsoAction.ACCOUNT_SETTINGS_VIRTUAL_FX_PORTFOLIO_TRACKING.copy()
                            .header(L.getString(R.string.ACCOUNT_SETTINGS))
                    )))
            }

            // The first two entries pass both titlePlainText and title, unlike the other entries.
            // Portfolio ends with 4 items for demo users and 5 otherwise.
            portfolio += listOf(
                SettingsChangelogItem(titlePlainText = PlainTextTitle(R.string.OPTIONS_ITM_BRACKET), title = PlainTextTitle(R.string.OPTIONS_TAB), description = R.string.OPTIONS_TAB_NEW_DESC, isUpdated = true),
                SettingsChangelogItem(titlePlainText = PlainTextTitle(R.string.CHANGELOG_ACCOUNTS), title = PlainTextTitle(R.string.BALANCES_TAB), description = R.string.BALANCES_TAB_NEW_DESC, isUpdated = true),
                SettingsChangelogItem(title = PlainTextTitle(R.string.ORDERS_TAB), description = R.string.ORDERS_TAB_NEW_DESC, isNew = true)
            )

            changelogGroups.add(
                ChangelogGroup(R.string.PORTFOLIO, portfolio)
            )

            changelogGroups.add(
                ChangelogGroup(
                    R.string.MARKETS, arrayListOf(
                        SettingsChangelogItem(title = PlainTextTitle(R.string.GENERAL), description = R.string.MARKETS_GENERAL_DESC_),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.MARKET_INDEXES), description = R.string.MARKET_INDEXES_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.UPCOMING_EVENTS), description = R.string.UPCOMING_EVENTS_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.POPULAR_LISTS), description = R.string.POPULAR_LISTS_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.PERFORMANCE_BY_SECTOR), description = R.string.PERFORMANCE_BY_SECTOR_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.CRYPTO), description = R.string.CRYPTO_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.DISCOVER), description = R.string.DISCOVER_DESC, isNew = true),
                        SettingsChangelogItem(title = PlainTextTitle(R.string.CURRENCIES), description = R.string.CURRENCIES_DESC, isNew = true)
                    )
                )
            )
        }

        // The ArrayList is returned through the read-only List type.
        return changelogGroups
    }
}
