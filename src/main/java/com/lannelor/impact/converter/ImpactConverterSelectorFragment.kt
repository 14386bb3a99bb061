/*
 * Base fragment for choosing a currency from a RecyclerView. When its view is created, it takes
 * the subscription from its host ImpactCurrencyConverterActivity, gets an adapter and a layout
 * manager from the subclass, and restores whether the toolbar was expanded. refreshData posts to
 * the UI thread and calls refreshAdapter with the activity's subscription. Row clicks reach
 * onCurrencySelected through m_clickListener, which drops null balances.
 */
package com.lannelor.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.TwsCollapsingLayout

import control.Control

import beltevia.CurrencyBalance

import utils.S

abstract class ImpactConverterSelectorFragment<T : RecyclerView.Adapter<*>> :
    ImpactConverterBaseFragment() {

    lateinit var m_recyclerView: RecyclerView

    /**
     * Shared listener that subclasses give to their adapters or holders; it turns a click into
     * onCurrencySelected and ignores null balances.
     */
    val m_clickListener: CurrencyClickListener = object : CurrencyClickListener {
        override fun onCurrencyClick(balance: CurrencyBalance?) {
            if (balance != null) {
                onCurrencySelected(balance)
            }
        }
    }
    /**
     * Starts expanded; replaced by the saved "toolbar_expanded" value on recreation and reported
     * through toolbarExpanded().
     */
    var m_toolbarExpanded = true
    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        // The toolbar shrinks only in a single-account setup; otherwise it gets no collapse
        // behaviour.
        return if (Control.instance().allocatDataHolder().singleAccountSetup()) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE
    }

    override fun toolbarExpanded(): Boolean? {
        return m_toolbarExpanded
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.impact_converter_to_from, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        m_recyclerView = recyclerView

        val parentActivity = activity
        // With any other host activity the error is only logged, no adapter or layout manager is
        // set, and the list stays empty.
        if (parentActivity is ImpactCurrencyConverterActivity) {
            val subscription = parentActivity.getSubscription()

            val adapter = adapter(subscription)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager()

            if (savedInstanceState != null) {
                // Missing key defaults to expanded, which matches the case where
                // onSaveInstanceGuarded found no collapser.
                m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
            }
        } else {
            S.err("ImpactConverterSelectorFragment onCreateViewGuarded() activity is not ImpactCurrencyConverterActivity")
        }

        return view
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // The "toolbar_expanded" flag is saved only when both the base activity and its toolbar
        // collapser exist.
        val baseActivity = baseActivity
        if (baseActivity != null) {
            val collapser: TwsCollapsingLayout? = baseActivity.getTwsToolbarCollapser()
            if (collapser != null) {
                outState.putBoolean("toolbar_expanded", collapser.isExpanded())
            }
        }
    }

    override fun refreshData() {
        val activity = activity
        if (activity != null && activity is ImpactCurrencyConverterActivity) {
            // The isAdded check runs inside the posted runnable because the fragment may be
            // detached by the time it executes.
            activity.runOnUiThread(Runnable {
                if (isAdded()) {
                    refreshAdapter(activity.getSubscription())
                }
            })
        }
    }

    /**
     * The fragment has no subscription of its own; its data always comes from the host activity's
     * ImpactConverterSubscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }
    abstract fun layoutManager(): RecyclerView.LayoutManager
    abstract fun refreshAdapter(subscription: ImpactConverterSubscription)
    abstract fun onCurrencySelected(balance: CurrencyBalance)
    abstract fun adapter(subscription: ImpactConverterSubscription): T

    interface CurrencyClickListener {
        fun onCurrencyClick(balance: CurrencyBalance?)
    }
}
