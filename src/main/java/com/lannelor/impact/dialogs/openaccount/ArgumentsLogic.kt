/*
 * Lists the selling points shown on the complete-application screen as icon and text rows in a
 * RecyclerView. Each Argument entry decides its own visibility from two feature flags. The adapter
 * filters the entries once, when it is constructed. initUi attaches that adapter to a root view
 * and hides the footnote for accounts that allow the global feature.
 */
package com.lannelor.impact.dialogs.openaccount

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R

import control.AllowedFeatures
import control.Control

abstract class ArgumentsLogic {
    /**
     * Icons and texts are resource ids that are bound directly in onBindViewHolder. The entries
     * appear in declaration order after filtering.
     */
    enum class Argument(internal val iconId: Int, internal val textId: Int) {
        ZERO_COMMISSIONS(R.drawable.ic_zero_commissions, R.string.IMPACT_ZERO_COMMISSIONS) {
            // For example, with allowImpactGlobal=false and globalTrader=false, the visible
            // entries are ZERO_COMMISSIONS, NO_MINIMUM_BALANCES, FRACTIONAL_SHARES and IMPACT.
            // With true and false they are TRADE_IN_135_MARKETS, NO_MINIMUM_BALANCES and IMPACT.
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = !allowImpactGlobal
        },
        TRADE_IN_135_MARKETS(R.drawable.ic_impact_global, R.string.IMPACT_TRADE_IN_135_MARKETS) {
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = allowImpactGlobal
        },
        NO_MINIMUM_BALANCES(R.drawable.ic_money_bag, R.string.IMPACT_NO_MINIMUM_BALANCES) {
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = true
        },
        FRACTIONAL_SHARES(R.drawable.ic_impact_pizza_slice, R.string.IMPACT_TRADE_FRACTIONAL_SHARES) {
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = !allowImpactGlobal
        },
        IMPACT(R.drawable.ic_donut_with_heart, R.string.IMPACT_MAKE_AN_IMPACT_WITH_INVESTMENT) {
            // IMPACT and AWARD_WINNING depend only on globalTrader and exclude each other, so
            // exactly one of them is always shown.
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = !globalTrader
        },
        AWARD_WINNING(R.drawable.ic_impact_award, R.string.IMPACT_COMPLETE_APPLICATION_AWARD_WINNING) {
            override fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean) = globalTrader
        };
        internal abstract fun isVisible(allowImpactGlobal: Boolean, globalTrader: Boolean): Boolean
    }

    class ArgumentAdapter(val inflater: LayoutInflater) : RecyclerView.Adapter<ArgumentAdapter.ArgumentViewHolder>() {
        /**
         * The row is inflated without a parent, so the row root gets no layout params from the
         * RecyclerView.
         */
        class ArgumentViewHolder(inflater: LayoutInflater) : RecyclerView.ViewHolder(inflater.inflate(R.layout.impact_complete_application_argument, null)) {
            internal val iconIV = itemView.findViewById<ImageView>(R.id.imageView)
            internal val textTV = itemView.findViewById<TextView>(R.id.textView)
        }
        /**
         * The flags are read once, when the adapter is created, so later changes to the features
         * need a new adapter to show up.
         */
        private val argumentList = run {
            val allowImpactGlobal = Control.instance().allowedFeatures().allowImpactGlobal()
            val globalTrader = AllowedFeatures.globalTrader()
            Argument.values().filter {
                it.isVisible(allowImpactGlobal, globalTrader)
            }
        }
        override fun getItemCount() = argumentList.size
        /**
         * The parent and the view type are ignored; every row uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArgumentViewHolder = ArgumentViewHolder(inflater)
        override fun onBindViewHolder(viewHolder: ArgumentViewHolder, i: Int) {
            val argument = argumentList[i]
            viewHolder.iconIV.setImageResource(argument.iconId)
            viewHolder.textTV.setText(argument.textId)
        }
    }

    companion object {
        fun initUi(rootView: View) {
            // Hides the footnote under the same flag that switches the ZERO_COMMISSIONS and
            // FRACTIONAL_SHARES entries off.
            if (Control.instance().allowedFeatures().allowImpactGlobal()) {
                rootView.findViewById<View>(R.id.footnote).visibility = View.GONE
            }
            // The root view must contain the argumentRecyclerView and footnote ids, or
            // findViewById returns null and the following calls throw.
            val argumentRecyclerView = rootView.findViewById<RecyclerView>(R.id.argumentRecyclerView)
            val inflater = LayoutInflater.from(rootView.context)
            argumentRecyclerView.adapter = ArgumentAdapter(inflater)
        }
    }
}
