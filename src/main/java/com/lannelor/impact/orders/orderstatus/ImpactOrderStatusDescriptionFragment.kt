/*
 * Shows the order-status color legend as a vertical list with dividers. It reads only static
 * configuration, so it returns the shared null subscription.
 */
package com.lannelor.impact.orders.orderstatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription

class ImpactOrderStatusDescriptionFragment : BaseFragment<BaseSubscription>() {

    /**
     * Empty body, so nothing is set up before the view is created.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.impact_order_status_description_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.order_status_definitions)
        // The adapter takes its items from the static configuration, so nothing is passed in here.
        recycler.adapter = ImpactOrderStatusColorAdapter()

        val divider = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)
        // checkNotNull throws IllegalStateException if the divider drawable cannot be loaded,
        // rather than falling back to the default divider.
        val drawable = checkNotNull(
            AppCompatResources.getDrawable(
                view.context,
                R.drawable.impact_preference_list_divider
            )
        )
        divider.setDrawable(drawable)
        recycler.addItemDecoration(divider)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // No subscription data is needed, since the list comes from static configuration.
        return BaseSubscription.NULL_SUBSCRIPTION
    }
}
