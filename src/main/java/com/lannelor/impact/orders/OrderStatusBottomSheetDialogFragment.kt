/*
 * Shows an order-status bottom sheet that hosts post-trade child fragments and serves as their
 * provider of subscription, views and activity. onCreate lazily builds an
 * ImpactPostTradeExperienceSubscription keyed by the fragment arguments, and
 * attachAsDelegateToParent may swap it for a matching delegate that a parent subscription already
 * holds. Child ImpactPostTradeExperienceFragments receive this sheet as provider, plus its
 * arguments, when attached. Dialog requests are forwarded to child fragments. On dismiss, while
 * the activity is alive, an order-submit counter is bumped and a complete-application sheet may
 * follow; on destroy the cached subscription and key are dropped and children's subscriptions
 * collapsed.
 */
package com.lannelor.impact.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import com.lannelor.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import com.lannelor.impact.orders.posttrade.ImpactPostTradeExperienceSubscription
import com.lannelor.impact.orders.posttrade.ImpactPostTradeProvider
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.CounterMgr
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class OrderStatusBottomSheetDialogFragment: TwsBottomSheetDialogFragment(), IBaseFragment, ImpactPostTradeProvider {
    /**
     * Created on the first getSubscription call or replaced by a parent's matching delegate;
     * cleared in onDestroy.
     */
    private var m_subscription: ImpactPostTradeExperienceSubscription? = null
    /**
     * Set only in onCreateViewGuarded; calling findViewById before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_content: View
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private var m_openedFromSwapOrder: Boolean = false

    companion object {
        const val TAG = "OrderStatusBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(bundle: Bundle): OrderStatusBottomSheetDialogFragment {
            // Callers must pass the bundle here, because subscriptionKey and getSubscription call
            // requireArguments, which throws when no arguments are set.
            return OrderStatusBottomSheetDialogFragment().apply { arguments = bundle }
        }
    }

    override fun context(): Context {
        // Several supertypes declare context(), so the ImpactPostTradeProvider default is chosen
        // explicitly.
        return super<ImpactPostTradeProvider>.context()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the subscription as soon as the fragment is created, which requires arguments to
        // be set already.
        getSubscription()
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean("com.lannelor.activity.impact.preview.opened_from_swap_order")
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.impact_order_status_bottom_sheet_dialog, container, false)
        return m_content
    }

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // Asks each child IBaseFragment in turn and returns the first non-null dialog; returns
        // null when no child supplies one.
        if (childFragmentManager.fragments.isNotEmpty()) {
            for (f in childFragmentManager.fragments) {
                if (f is IBaseFragment) {
                    f.onCreateDialog(dialogId, bundle, activity)?.also {
                        return it
                    }
                }
            }
        }
        return null
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onDestroy() {
        super.onDestroy()
        m_subscription = null
        m_subscriptionKey = null

        // Collapses the subscription of each post-trade child still listed after super.onDestroy;
        // other child types are skipped.
        for(fragment in childFragmentManager.fragments)
            (fragment as? ImpactPostTradeExperienceFragment)?.subscription?.onCollapse(true)
    }

    override fun getSubscription(): ImpactPostTradeExperienceSubscription {
        if(m_subscription == null)
            m_subscription = ImpactPostTradeExperienceSubscription(subscriptionKey(), requireArguments())
        return m_subscription!!
    }

    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if(m_subscriptionKey == null) {
            // The key embeds the string argument and a missing value prints as null, so sheets
            // with equal argument values share a key, e.g. both absent gives
            // OrderStatusBottomSheetDialogFragment:null:null.
            val openedFromNft =
                requireArguments().getString("com.lannelor.activity.impact.swap.swapped_contracts")
            val openedFromListOfOrders =
                requireArguments().getString("com.lannelor.activity.impact.swap.swapped_contracts")
            m_subscriptionKey = BaseSubscription.SubscriptionKey("OrderStatusBottomSheetDialogFragment:$openedFromNft:$openedFromListOfOrders")
        }
        return m_subscriptionKey!!
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if(childFragment is ImpactPostTradeExperienceFragment) {
            // The child gets this sheet as provider and the same arguments, so it sees the
            // argument values this sheet was created with.
            childFragment.m_provider = this
            childFragment.arguments = arguments
        }
    }

    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key = subscriptionKey()

        var subscription: ImpactPostTradeExperienceSubscription? = null
        // Each delegate is cast to BaseSubscription and a key match to
        // ImpactPostTradeExperienceSubscription, so a delegate of another type throws
        // ClassCastException; if several match, the last one wins.
        for(sub in parentSubscription.delegateSubscriptions())
            if((sub as BaseSubscription).subscriptionKey() == key)
                subscription = sub as ImpactPostTradeExperienceSubscription

        // With no match this sheet's own subscription is registered with the parent; otherwise the
        // instance the parent already holds is reused.
        if (subscription == null)
            parentSubscription.addDelegate(getSubscription())
        else
            m_subscription = subscription
    }

    override fun findViewById(id: Int): View? {
        return m_content.findViewById<View>(id)
    }

    override fun onDismiss() {
        // DialogFragment.dismiss closes the dialog, which leads to onDismiss(DialogInterface)
        // below.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity()
        // Skips the follow-up work while the host is finishing or destroyed, so no new sheet is
        // shown on a dying activity.
        if (!activity.isDestroyed && !activity.isFinishing) {
            CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)
            (if (SharedFactory.isFactorySet()) SharedFactory.getClient() else null)?.let { pClient ->
                if (pClient.isRequiredCompleteApplicationDialogShow) {
                    ImpactCompleteApplicationBottomSheetDialog.displayIfNeeded(
                        activity.supportFragmentManager,
                        R.string.IMPACT_COMPLETEAPP_HEADLINE_1
                    )
                }
            }
        }
        // Base dismissal runs after the extra work in every case.
        super.onDismiss(dialog)
    }

    override fun activity(): BaseActivity<*> {
        // Throws if the fragment is detached or its host is not a BaseActivity.
        return activity as BaseActivity<*>
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun locateSubscription(): BaseSubscription? {
        // Null before onCreate and after onDestroy.
        return m_subscription
    }

    override fun onResultCancel() {
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }
}
