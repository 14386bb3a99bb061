/*
 * Shows a bottom sheet for one order that this screen does not handle itself, built from an
 * OrderDataRecord whose fields are copied into a parcelable UnsupportedOrderData stored under a
 * single argument key. newInstance packs that data, onCreateViewGuarded creates the subscription,
 * and onViewCreated then stores the unpacked data on it, fills in the texts and picks which
 * buttons to show from whether the order status still allows cancelling. The open buttons hand off
 * to ImpactBaseUnsupportedBottomSheetDialog. The cancel button runs full authentication if needed
 * and then CancelOrderLogic, which calls back into this class's data-provider methods; those read
 * the order from the subscription when one exists and from the arguments otherwise.
 */
package com.lannelor.impact.transactionhistory

import account.AllocationDataHolder

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import com.lannelor.impact.contractdetails3.components.ImpactContractOrderViewHolder
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.orders.CancelOrderLogic
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.AlertDialogFragment
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import contract.ConidEx
import contract.ContractInfo

import orders.CancelOrderMessage
import orders.ICancelOrderProcessor
import orders.OrderDataRecord
import orders.OrderStatus

class UnsupportedOrderBottomSheetFragment: TwsBottomSheetDialogFragment(), IBaseFragment, CancelOrderLogic.ICancelOrderDataProvider {
    /**
     * Shared tag for both result alerts shown by the cancel processor.
     */
    private val ALERT_TAG = "ALERT"
    private val m_logic = BaseFragmentLogic(this)
    private lateinit var m_content: View
    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView
    private lateinit var m_openIBKRMobilePrimary: Button
    private lateinit var m_openIBKRMobileSecondary: Button
    private lateinit var m_cancelOrder: Button
    /**
     * Created lazily by getSubscription, or swapped for a matching delegate already held by a
     * parent subscription in attachAsDelegateToParent.
     */
    private var m_subscription: UnsupportedOrderSubscription? = null
    /**
     * Cached after the first call to subscriptionKey, so whichever form was built first, with or
     * without the activity part, stays until onDestroy clears it.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null

    companion object
    {
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(orderDataRecord: OrderDataRecord): UnsupportedOrderBottomSheetFragment
        {
            val args = Bundle()
            // The record's key must be a Long here, or the cast throws before any fragment is
            // built.
            val key = orderDataRecord.key() as Long
            val conidExch = orderDataRecord.conidExch()
            val secType = orderDataRecord.secType()
            val symbol = orderDataRecord.symbol()
            val description1 = orderDataRecord.contractDescription1()
            val description2 = orderDataRecord.contractDescription2()
            val description4 = orderDataRecord.contractDescription4()
            val account = orderDataRecord.account()
            val primaryDesc = orderDataRecord.impactPrimaryDescription()
            // The order time string is parsed with the view holder's formatter and kept as a
            // numeric time, which UnsupportedOrderData formats back for the subtitle.
            val time = ImpactContractOrderViewHolder.ORDER_TIME_FORMATTER.parse(orderDataRecord.orderTime()).time
            val status = orderDataRecord.orderStatus()

            val data = UnsupportedOrderData.createOrderData(key,
                    conidExch,
                    secType,
                    symbol,
                    description1,
                    description2,
                    description4,
                    account,
                    primaryDesc,
                    time,
                    status,
                    orderDataRecord.isEventTrading)

            val fragment = UnsupportedOrderBottomSheetFragment()
            // onViewCreated and the three provider fallbacks read the data back under this same
            // key, so the key must match in all four places.
            args.putParcelable("impact.unsupported.order.data", data)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called here so the subscription exists before onViewCreated stores the order data on it.
        getSubscription()
        m_content = inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Arguments are required to hold the data put there by newInstance; the non-null assertion
        // and the cast throw otherwise.
        val orderData = requireArguments().getParcelable<Parcelable>("impact.unsupported.order.data")!! as UnsupportedOrderData

        getSubscription().orderData = orderData

        m_content.let {
            m_title = it.findViewById(R.id.uo_title)
            m_subtitle = it.findViewById(R.id.uo_subtitle)
            m_message = it.findViewById(R.id.uo_message)
            m_openIBKRMobilePrimary = it.findViewById(R.id.uo_open_ibkr_primary)
            m_openIBKRMobileSecondary = it.findViewById(R.id.uo_open_ibkr_secondary)
            m_cancelOrder = it.findViewById(R.id.uo_cancel_order)
        }


        m_title.text = orderData.impactPrimaryDescription
        m_subtitle.text = orderData.formattedTime()
        // Cancellability is decided first. For example, a cancellable order gets the order message
        // whatever its status, a non-cancellable "Filled" order gets the trade message, and any
        // other finished status gets the finished-order message.
        val cancelIsAllowed = OrderStatus.cancelationAllowed(orderData.status)
        val messageStringId = if (cancelIsAllowed) R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE
        else if (orderData.status == "Filled") R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE
        else R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE
        val contractDescription = ContractInfo.getDescription(ConidEx(orderData.conidEx),
                orderData.secType,
                orderData.symbol,
                orderData.description1,
                orderData.description2,
                orderData.description4,
                orderData.isEventTrader)
        m_message.text = L.getString(messageStringId, contractDescription)
        m_openIBKRMobilePrimary.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobilePrimary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }

        m_openIBKRMobileSecondary.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobileSecondary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }

        m_cancelOrder.setOnClickListener {
            if (activity != null) {
                // The callback may run after authentication, when this fragment can already be
                // detached, so it only uses its own argument and the fragment's provider methods,
                // which fall back to arguments when no subscription is left.
                RoRwSwitchLogic.startFullAuthIfNeeded(activity) {
                    val ctx = it as Context?
                    CancelOrderLogic(this@UnsupportedOrderBottomSheetFragment).startToCancel(AllocationDataHolder.findAccountByAllocId(allocationId()))
                    // After authentication this instance may be detached; then the shown sheet is looked up by tag
                    val dlgFragment = when {
                        this@UnsupportedOrderBottomSheetFragment.isAdded -> {
                            this@UnsupportedOrderBottomSheetFragment
                        }

                        // Looks in the child fragment manager of the activity's first fragment for
                        // a fragment shown under TAG, the tag that show(manager) uses.
                        ctx is FragmentActivity && ctx.supportFragmentManager.fragments.size > 0 -> {
                            val mainFragment = ctx.supportFragmentManager.fragments[0]
                            val taggedFragment = mainFragment.childFragmentManager.findFragmentByTag(TAG)
                            if (taggedFragment != null) {
                                taggedFragment
                            } else {
                                null
                            }
                        }

                        else -> {
                            null
                        }
                    }

                    // Any fragment found under TAG is assumed to be a BottomSheetDialogFragment;
                    // the cast throws otherwise.
                    if (dlgFragment != null) {
                        (dlgFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
                    }
                }
            } else {
                logger().err(" m_cancelOrder.clickListener can't cancel order. Activity is null")
            }

        }

        // The visibility conditions are mutually exclusive: a cancellable order shows the cancel
        // button plus the secondary open button, and a finished one shows only the primary open
        // button; either open button also needs the parent package to be present.
        BaseUIUtil.visibleOrGone(m_openIBKRMobilePrimary, !cancelIsAllowed && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.visibleOrGone(m_openIBKRMobileSecondary, cancelIsAllowed && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.visibleOrGone(m_cancelOrder, cancelIsAllowed)
    }

    /**
     * Always uses TAG, which the cancel callback relies on to find a shown sheet by tag.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing both lets a recreated instance build a fresh key and subscription instead of
        // reusing stale ones.
        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The shared logic's destroy step is tied to the view being destroyed, not to the fragment
        // itself.
        m_logic.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, options: Bundle?): Boolean {
        return false
    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun onResultCancel() {

    }

    override fun findViewById(id: Int): View? {
        // m_content is lateinit, so this throws if it is called before onCreateViewGuarded has
        // inflated the layout.
        return m_content.findViewById(id)
    }

    override fun getSubscription(): UnsupportedOrderSubscription {
        if (m_subscription == null)
            m_subscription = UnsupportedOrderSubscription(subscriptionKey())

        return m_subscription!!
    }

    /**
     * With no activity the key holds TAG alone; otherwise the activity must implement
     * ISharedBaseActivity, or the cast throws.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null)
        {
            m_subscriptionKey = when(activity){
                null -> {
                    BaseSubscription.SubscriptionKey(TAG)
                }

                else -> {
                    BaseSubscription.SubscriptionKey(TAG, (activity as ISharedBaseActivity).createSubscriptionKey())
                }
            }
        }

        return m_subscriptionKey!!
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.onAttach()
    }

    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key = subscriptionKey()
        // Takes the last delegate whose key equals this fragment's key. When one exists it is
        // adopted, together with the order data it already carries; otherwise this fragment's own
        // subscription is registered as a new delegate.
        val childSubscription = parentSubscription.delegateSubscriptions().findLast { (it as BaseSubscription).subscriptionKey() == key } as UnsupportedOrderSubscription?
        if (childSubscription == null)
            parentSubscription.addDelegate(getSubscription())
        else
        {
            m_subscription = childSubscription
        }
    }

    override fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    /**
     * Once a subscription exists its orderData must be set, or the non-null assertion throws;
     * without a subscription the arguments are used, and the result is null if they are missing.
     */
    private fun allocationId(): String? {
        val subscription = m_subscription
        if (subscription != null)
            return subscription.orderData!!.orderAccount
        else
        {
            val arguments = arguments

            return if(arguments != null){
                (arguments.getParcelable<Parcelable>("impact.unsupported.order.data") as UnsupportedOrderData?)?.orderAccount
            }else
            {
                null
            }
        }
    }

    override fun orderId(): Long? {
        val subscription = m_subscription
        if (subscription != null)
            return subscription.orderData!!.orderId
        else
        {
            val arguments = arguments

            return if (arguments != null)
            {
                (arguments.getParcelable<Parcelable>("impact.unsupported.order.data") as UnsupportedOrderData?)?.orderId
            } else
            {
                null
            }
        }
    }

    /**
     * Reports false whenever neither the subscription nor the arguments give any order data.
     */
    override fun cancelIsAllowed(): Boolean {
        val subscription = m_subscription
        if (subscription != null)
            return OrderStatus.cancelationAllowed(subscription.orderData!!.status)
        else
            {
            val arguments = arguments

            return if (arguments != null)
            {
                val data = arguments.getParcelable<Parcelable>("impact.unsupported.order.data") as UnsupportedOrderData?
                if (data != null) OrderStatus.cancelationAllowed(data.status) else false
            } else
            {
                false
            }
        }
    }

    override fun cancelStarted() {
    }

    override fun cancelOrderProcessor(): ICancelOrderProcessor? {
        // A new processor object is built on each call. Both outcomes show an alert only when an
        // activity is attached and the text is non-null, and then dismiss the sheet either way.
        return object : ICancelOrderProcessor {
            override fun onOrderCancelled(message: CancelOrderMessage?) {
                if (activity != null && BaseUtils.isNotNull(message?.text())) {
                    val cancelDialogFragment = AlertDialogFragment()
                    cancelDialogFragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, message!!.text(), L.getString(R.string.OK), null)
                    cancelDialogFragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }
                this@UnsupportedOrderBottomSheetFragment.dismiss()
            }

            override fun fail(s: String?) {
                if (activity != null && BaseUtils.isNotNull(s)) {
                    val failDialogFragment = AlertDialogFragment()
                    failDialogFragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, s, L.getString(R.string.OK), null)
                    failDialogFragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                }
                this@UnsupportedOrderBottomSheetFragment.dismiss()
            }
        }
    }

    override fun activity(): BaseActivity<out BaseSubscription>? {
        return activity as? BaseActivity<out BaseSubscription>
    }
}
