/*
 * Shows a bottom sheet for picking the portfolio orders sort type and, when user storage exists,
 * for toggling whether filled and cancelled orders are shown. A picked sort type is written
 * straight to the persisted config and the sheet closes. A toggle only flips its switch and calls
 * the listener; storing the change is left to that listener.
 */
package com.lannelor.activity.portfolio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.orders.PortfolioOrdersSortType
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.TwsBottomSheetDialog
import com.lannelor.shared.util.TwsThemeUtils

/**
 * The dark config style is used only when the theme is dark and additional settings are requested;
 * every other case uses the regular config style.
 */
class PortfolioOrdersSortBottomSheetDialog(val listener: OrdersSortBottomSheetListener?, activity: Activity, showAdditionalSettings: Boolean) : TwsBottomSheetDialog(activity, if (TwsThemeUtils.isDarkTheme(activity) && showAdditionalSettings) R.style.TwsBottomSheetConfigDialogDark else R.style.TwsBottomSheetConfigDialog) {

    interface OrdersSortBottomSheetListener {
        fun onShowFilledToggled()
        fun onShowCancelledToggled()
    }

    var containerView : ViewGroup? = null

    init {
        ownerActivity = activity

        // Inflated without a parent and set as the whole dialog content. initItems then looks up
        // its containers in this view.
        containerView = layoutInflater.inflate(R.layout.portfolio_orders_sort_bottom_sheet, null) as ViewGroup
        setContentView(containerView!!)

        initItems()
    }

    private fun initItems() {
        val sortType = Config.INSTANCE.portfolioOrdersSortType()
        val containerProvider = containerView?.findViewById<ViewGroup>(R.id.page_items_container)
        // Adds one row per sort type, in enum order, each titled by its display name.
        val pageTypes = PortfolioOrdersSortType.values()
        for (pageType in pageTypes) {
            val itemView = layoutInflater.inflate(R.layout.portfolio_orders_sort_item, containerProvider, false)
            val titleView = itemView?.findViewById<TextView>(R.id.item_title)
            val radioButton = itemView?.findViewById<RadioButton>(R.id.item_radio_button)

            titleView?.text = pageType.displayName()
            radioButton?.run {
                // The check is posted to the button's message queue, and
                // jumpDrawablesToCurrentState skips the check animation.
                post {
                    isChecked = pageType == sortType
                    jumpDrawablesToCurrentState()
                }
            }

            itemView?.setOnClickListener {
                Config.INSTANCE.portfolioOrdersSortType(pageType)
                // The clicked option is the new selection, so its button is shown checked.
                radioButton?.isChecked = true
                dismiss()
            }

            containerProvider?.addView(itemView)
        }

        // Without user storage, the switch rows are not added at all.
        val sharedPrefsConfig = UserPersistentStorage.instance() ?: return

        val additionalSettingsContainer = containerView?.findViewById<ViewGroup>(R.id.container_additional_settings)
        setupSwitchItem(R.string.SHOW_FILLED_ORDERS, sharedPrefsConfig.showFilledOrdersOnOrdersScreen(), additionalSettingsContainer, Runnable { listener?.onShowFilledToggled() })
        setupSwitchItem(R.string.SHOW_CANCELLED_ORDERS, sharedPrefsConfig.showCancelledOrdersOnOrdersScreen(), additionalSettingsContainer, Runnable { listener?.onShowCancelledToggled() })
    }

    fun setupSwitchItem(switchTitle : Int, checked : Boolean, additionalSettingsContainer : ViewGroup?, onToggledCallback : Runnable) {
        val itemView = layoutInflater.inflate(R.layout.page_config_item, additionalSettingsContainer, false)
        val itemSwitch = itemView?.findViewById<SwitchCompat>(R.id.item_switch)
        itemSwitch?.let { it.visibility = View.VISIBLE }
        val titleView = itemView?.findViewById<TextView?>(R.id.item_title)
        titleView?.text = L.getString(switchTitle)
        itemSwitch?.isChecked = checked
        // A tap anywhere on the row flips the switch and runs the callback; the preference itself
        // is not written here.
        itemView.setOnClickListener {
            itemSwitch?.isChecked = !(itemSwitch?.isChecked ?: true)
            onToggledCallback.run()
        }
        additionalSettingsContainer?.addView(itemView)
    }
}
