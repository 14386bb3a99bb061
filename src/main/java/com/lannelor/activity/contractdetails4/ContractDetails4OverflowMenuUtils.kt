/*
 * Builds the overflow menu for the contract details screen as a list of PageConfigContext entries,
 * and holds the helpers those entries run when tapped. configItemsList decides which entries
 * appear from the record's position, security type, tab sections, recurring investment eligibility
 * and Config flags, and appends them in a fixed order. Each entry wraps a Runnable that runs only
 * when the user picks it. Most Runnables start another screen or call a helper below. Switch
 * entries read their current state from Config.INSTANCE when the list is built and flip that same
 * flag when tapped. createAlert is separate from the menu: it opens the alert editor with a price
 * condition already filled in for the contract.
 */
package com.lannelor.activity.contractdetails4

import alerts.AlertInfo
import alerts.AlertTriggerMethod
import alerts.ConditionType

import android.app.Activity
import android.content.Intent

import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import column.WebAppColumnsDescriptorWrapper

import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor
import com.lannelor.handydsa.R
import com.lannelor.handydsa.TwsApp
import com.lannelor.shared.activity.alerts.AlertParamsParcelable
import com.lannelor.shared.activity.alerts.ConditionEditorSubscriptionLogic
import com.lannelor.shared.activity.alerts.ConditionInfoParcelableWrapper
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.chart.ChartUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.util.ContractDetailsUtils
import com.lannelor.shared.util.OrdersTradesIntentBuilder
import com.lannelor.util.UIUtil

import contract.SecType

import control.Control
import control.Record

import portfolio.PartitionAllocation
import portfolio.PositionUtils

object ContractDetails4OverflowMenuUtils {
    /**
     * Entries go in this order: position actions, transaction history, recurring investment, a
     * separator, then chart and layout customization, the buy/sell swap switch, an optional legacy
     * option chain switch set between separators, and last the revert-to-legacy entry. The
     * Runnables capture record, activity and the recurring investment lookup as they are now, so
     * tapping an entry uses those values even if the data changes while the menu is open.
     */
    @JvmStatic
    fun configItemsList(
        cdData: ContractDetailsData,
        fragment: ContractDetailsFragment4,
        tabDescriptor: ContractDetails4TabDescriptor
    ): MutableList<PageConfigContext> {
        val activity = fragment.requireActivity()
        val record = cdData.record()
        val secType = record.secTypeObj()
        val list = mutableListOf<PageConfigContext>()
        // No allocation is passed here, so the test uses the record's overall position. The
        // close-position and exit-strategy entries both depend on this result.
        val positionNotZero = PositionUtils.positionNotZero(position(cdData))
        if (positionNotZero) {
            // The boolean after the null argument is false only for event-trading contracts when
            // event contracts are not an allowed feature for the account.
            list.add(
                PageConfigContext(
                    closePositionItemText(activity, record),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        ContractDetailsActUtils.createOrder(
                            fragment,
                            record,
                            null,
                            cdData.data(),
                            'B',
                            true
                        )
                    },
                    null, !cdData.isEventTrading() || Control.instance().allowedFeatures()
                        .eventContractsAllowed(), "ClosePosition",
                    R.drawable.ic_cd4_close_position, false
                ).apply {
                    setIconTintAttr(R.attr.fg_red_100)
                }
            )
        }
        if (positionNotZero && PositionUtils.isExitStrategyAvailable(
                record
            )
        ) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.EXIT_STRATEGY),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        // Passes the id of the core partition allocation, or null when there is no
                        // core allocation.
                        ContractDetailsActUtils.exitStrategy(
                            fragment,
                            record,
                            cdData.data(),
                            record.getPartitionAllocationData().coreAllocation()?.id()
                        )
                    }, null, "ExitStrategy",
                    R.drawable.ic_cd4_exit_strategy
                )
            )
        }
        if (PositionUtils.exercisable(record)) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.EXERCISE_ROLL),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        // fragment.activity is read again at tap time, so nothing starts if the
                        // fragment has no activity by then.
                        fragment.activity?.let {
                            SharedFactory.getOptExerciseHelper()
                                .startActivity(it, record.conidExch())
                        }
                    }, null, "ExerciseLapse", R.drawable.option_ex
                )
            )
        }
        list.add(
            PageConfigContext(
                L.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
                PageConfigContext.PageConfigType.ACTION,
                Runnable { openTransactionsHistory(cdData, record, activity) },
                null, "TransactionHistory", R.drawable.ic_transactions
            )
        )
        if (RecurringInvestmentManager.instance()
                .isCurrentAccountEligibleForRecurringInvestments() && record.allowRecurringInvestments()
        ) {
            // This is looked up once, when the menu is built. A non-null result means a plan
            // already exists: the entry then says manage, opens the manage SSO flow with that
            // plan's id and account, and gets a highlighted icon with the next occurrence as
            // subtitle. A null result offers to create a plan for this conid.
            val nextRecurringInvestmentData = RecurringInvestmentManager
                .instance()
                .getNextRecurringInvestmentData(record.conidExchObj().conid())
            val menuItem = PageConfigContext(
                L.getString(
                    if (nextRecurringInvestmentData != null)
                        R.string.RI_MANAGE else R.string.RI_CREATE_V2
                ),
                PageConfigContext.PageConfigType.ACTION, Runnable {
                    if (nextRecurringInvestmentData != null)
                        RecurringInvestmentManager.manageRecurringInvestmentSso(
                            activity,
                            nextRecurringInvestmentData.recurringInvestmentId(),
                            nextRecurringInvestmentData.custAcctNumber()
                        )
                    else RecurringInvestmentManager.createRecurringInvestmentSso(
                        activity,
                        record.conidExchObj().conid()
                    )
                }, null, "RecurringInvestment", R.drawable.ic_recurring_investments
            )
            if (nextRecurringInvestmentData != null) {
                menuItem.highlightIcon(true)
                menuItem.subtitle(
                    RecurringInvestmentManager.getNextOccurrenceString(
                        nextRecurringInvestmentData
                    )
                )
            }
            list.add(menuItem)
        }
        // The margins on both sides set off the account actions above from the layout settings
        // below.
        list.add(
            PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                addSeparatorMarginTop(true)
                addSeparatorMarginBottom(true)
            }
        )

        // Chart settings appears only when the record supports the integrated chart and the
        // current tab's sections include CHART.
        if (showIntegratedChart(cdData, tabDescriptor)) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.CHART_SETTINGS_2),
                    PageConfigContext.PageConfigType.ACTION,
                    // 40 is the chart settings dialog id
                    Runnable { activity.showDialog(40) },
                    null, "ChartSettings", R.drawable.ic_cd4_chart_settings
                )
            )
        }
        list.add(
            PageConfigContext(
                L.getString(R.string.REARRANGE_TABS),
                PageConfigContext.PageConfigType.ACTION,
                Runnable {
                    activity.startActivity(
                        Intent(
                            activity,
                            ContractDetails4TabEditActivity::class.java
                        )
                    )
                },
                null,
                "Sections", R.drawable.ic_manage_tabs
            )
        )
        // The quote check always uses the quote tab, whatever tab is open, and crypto is always
        // excluded.
        if (ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN.sectionAllowed(
                cdData.record(), ContractDetails4TabDescriptor.quote
            ) && !SecType.isCrypto(secType)
        ) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.CUSTOMIZE_QUOTE),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        openWebSectionsEditor(
                            activity, R.string.CUSTOMIZE_QUOTE,
                            ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN
                        )
                    }, null, "CustomizeQuotes", R.drawable.ic_customize_quote
                )
            )
        }
        if (ContractDetails4TabDescriptor.company.canShowTab(cdData)) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.CUSTOMIZE_COMPANY),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        openWebSectionsEditor(
                            activity, R.string.CUSTOMIZE_COMPANY,
                            ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY
                        )
                    }, null, "CustomizeCompany", R.drawable.ic_customize_company
                )
            )
        }

        if (WebAppColumnsDescriptorWrapper.isMktPanelSupported(secType)) {
            list.add(
                PageConfigContext(
                    L.getString(R.string.CUSTOMIZE_METRICS),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        // The key is worked out only when the entry is tapped. The same key picks
                        // both the panel layout and the chooser's target.
                        val secKey = secType.key()
                        openCustomizeMetrics(activity, secKey)
                    }, null, "Sections", R.drawable.ic_settings
                )
            )
        }
        // The switch shows buySellReversed as it is at build time. Tapping it saves the inverted
        // flag first and only then sends the local broadcast, so receivers that read Config see
        // the new order.
        list.add(
            PageConfigContext(
                L.getString(R.string.SWAP_BUY_SELL_BUTTONS),
                PageConfigContext.PageConfigType.SWITCH,
                Runnable {
                    Config.INSTANCE.buySellReversed(!Config.INSTANCE.buySellReversed())
                    LocalBroadcastManager.getInstance(
                        TwsApp.instance().applicationContext
                    ).sendBroadcast(Intent("BUYSELL_BUTTONS_ORDER_CHANGES"))
                }, Config.INSTANCE.buySellReversed(), null
            )
        )
        // In every branch the swap switch is followed by a separator with a top margin. Only when
        // the option trader is allowed and the legacy chain is shown or its switch is enabled does
        // the legacy switch go in, followed by a plain separator before the revert entry.
        if (ContractDetailsUtils.allowOptionTrader(record)) {
            if (Config.INSTANCE.showLegacyOptionChains() || Config.INSTANCE.switchToLegacyOptionsChainEnabled()) {
                list.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                    addSeparatorMarginTop(true)
                })
                list.add(
                    PageConfigContext(
                        L.getString(R.string.LEGACY_OPTION_CHAIN),
                        PageConfigContext.PageConfigType.SWITCH,
                        Runnable {
                            Config.INSTANCE.showLegacyOptionChains(
                                !Config.INSTANCE.showLegacyOptionChains()
                            )
                        },
                        Config.INSTANCE.showLegacyOptionChains(), null
                    )
                )
                list.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR))
            } else {
                list.add(
                    PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                        addSeparatorMarginTop(true)
                    })
            }
        } else list.add(
            PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                addSeparatorMarginTop(true)
            }
        )
        // The revert entry is always added last. Its title is aligned to the end.
        list.add(PageConfigContext(
            L.getString(R.string.REVERT_TO_LEGACY_),
            PageConfigContext.PageConfigType.ACTION, Runnable { switchToLegacy(activity) }, null,
            "RevertToLegacy", true, false
        ).apply{
            titleGravity(GravityCompat.END)
        })
        return list
    }

    /**
     * Opens the alert editor as a transparent screen, with one price condition that fires when the
     * price is at or above a starting value. It does not create the alert itself.
     */
    @JvmStatic
    fun createAlert(
        cdData: ContractDetailsData,
        activity: Activity
    ) {
        val conditionInfo = AlertInfo.ConditionInfo().apply {
            type(ConditionType.CONDITION_PRICE.key())
            conidEx(cdData.data().conidExch())
            contractDescription(
                ConditionEditorSubscriptionLogic.getAlertContractDetails(
                    cdData.getSymbol(),
                    cdData.contractInfo().description1(),
                    cdData.contractInfo().description2()
                )
            )
            operator(">=")
            // The starting value is the ask, then the last price, then "0". For example, a null
            // ask and a last of "12.5" give "12.5"; if both are null the value is "0".
            value(cdData.record().askPrice() ?: cdData.record().lastPrice() ?: "0")
            conditionTriggerMethod(AlertTriggerMethod.DEFAULT.key())
        }
        val alertParams = AlertParamsParcelable(
            "", "",
            arrayListOf(ConditionInfoParcelableWrapper(conditionInfo)), false, null, false
        )
        val intent = Intent(
            activity,
            SharedFactory.getClassProvider().alertEditActivity
        ).apply {
            // The editor receives the condition list through this extra key, wrapped in the
            // parcelable built above.
            putExtra("com.lannelor.activity.alerts.AlertData", alertParams)
            putExtra("com.lannelor.activity.transparent", true)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns the allocation's position when an allocation is given, otherwise the record's
     * overall position. The result may be null.
     */
    fun position(cdData: ContractDetailsData, allocation: PartitionAllocation? = null): String? {
        return if (allocation != null) allocation.pos()
        else cdData.record().position()
    }

    /**
     * Both checks must pass: the record must support the integrated chart, and the given tab's
     * sections for this data must contain CHART.
     */
    fun showIntegratedChart(
        cdData: ContractDetailsData,
        tabDescriptor: ContractDetails4TabDescriptor
    ): Boolean {
        return ChartUtils.supportsIntegratedChart(cdData.record())
                && tabDescriptor.getSections(cdData).contains(ContractDetails4SectionDescriptor.CHART)
    }

    /**
     * The title goes in as a string resource id, not as text. The section is identified by its
     * iServerCodeName.
     */
    fun openWebSectionsEditor(
        activity: Activity,
        title: Int,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) {
        val intent = Intent(activity, ContractDetails4WebSectionEditActivity::class.java).apply {
            putExtra("com.lannelor.activity.title", title)
            putExtra(
                "com.lannelor.contractdetails4.sectionId",
                sectionDescriptor.iServerCodeName()
            )
        }
        activity.startActivity(intent)
    }

    /**
     * The chooser starts from the current market data panel layout for this security key. It is
     * started for a result on the given activity, so the result comes back to that activity.
     */
    fun openCustomizeMetrics(activity: Activity, secKey: String){
        WebAppColumnsChooserActivity.startActivityForResult(
            activity,
            BaseLayoutManager.getMktDataPanelLayout(secKey), secKey,
            L.getString(R.string.CUSTOMIZE_METRICS)
        )
    }

    /**
     * The label is CLOSE_POSITION, then a space, then the short or long variant depending on
     * whether the position is below zero. The position text is put into that variant, masked when
     * privacy mode requires it.
     */
    fun closePositionItemText(activity: Activity, record: Record): String {
        return L.getString(
            R.string.CLOSE_POSITION
        ) + " " + L.getString(
            if (PositionUtils.positionLessThanZero(record))
                R.string.CLOSE_POSITION_SHORT else R.string.CLOSE_POSITION_LONG,
            UIUtil.getTextInPrivacyModeIfNeeded(activity, record.position())
        )
    }
    /**
     * The steps run in this order: save the legacy preference, report it to telemetry, then ask
     * the activity to switch. The activity must be a ContractDetailsActivity4, or the cast throws.
     */
    fun switchToLegacy(activity: Activity){
        Config.INSTANCE.showLegacyContractDetails(true)
        Control.instance().telemetryManager.onLegacyContractDetails(true)
        (activity as ContractDetailsActivity4).openLegacyContractDetails()
    }

    /**
     * Opens the trades page limited to this contract and symbol. It opens as a transparent screen
     * and not in the root.
     */
    fun openTransactionsHistory(cdData: ContractDetailsData, record: Record, activity: Activity){
        activity.startActivity(
            OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .contractDetails(cdData.data())
                .conIdEx(record.conidExch())
                .symbol(cdData.getSymbol())
                .openInRoot(false)
                .transparent(true)
                .build(activity)
        )
    }
}
