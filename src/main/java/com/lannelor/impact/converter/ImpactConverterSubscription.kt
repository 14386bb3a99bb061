/*
 * Converter subscription tied to an ImpactCurrencyConverterActivity. On preBind it takes the
 * currency pair listeners from the activity and, if currency lists are already loaded, calls
 * receivedCurrencies on them again so a rebound activity sees the existing data. While subscribed,
 * it listens for account changes and then resets its state and subscribes again. Preview results
 * and preview errors go to the activity on the UI thread, and a finished order marks the
 * subscription as submitted and opens the workflow fragment. postUnbind drops the currency pair
 * listeners.
 */
package com.lannelor.impact.converter

import account.IAccountListener

import android.app.Activity

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.converter.BaseConverterSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform

import control.Control

import orders.preview.OrderPreviewMessage

class ImpactConverterSubscription(key: BaseSubscription.SubscriptionKey) :
    BaseConverterSubscription(key) {

    var m_displayedFromAmount : Double? = null
    var m_displayedToAmount : Double? = null
    /**
     * Becomes true only in setOrderDoneState and is never reset in this class; only this class can
     * write it.
     */
    var m_orderSubmitted = false
        private set

    /**
     * Order matters: impact data, currencies and the alert are cleared before resubscribing, and
     * the activity is told last; activity() may be null while unbound, and then that step is
     * skipped.
     */
    private val m_accountChangeListener = IAccountListener {
        clearImpactData()
        resetCurrencies(true)
        resetAlert()
        resubscribe()
        val activity = activity() as ImpactCurrencyConverterActivity?
        if ( activity != null ) {
            activity.accountChanged()
        }

    }
    /**
     * Each preBind overload casts to ImpactCurrencyConverterActivity, so binding any other
     * activity type throws ClassCastException.
     */
    override fun preBind(activity: BaseActivity<*>?) {
        preBind(activity as ImpactCurrencyConverterActivity)
    }

    fun preBind(activity: ImpactCurrencyConverterActivity) {
        super.preBind(activity)

        m_currencyPairListenerForTo = activity.currencyPairListenerForTo()
        m_currencyPairListenerForFrom = activity.currencyPairListenerForFrom()
        m_currencyPairDataListener = activity.currencyPairDataListener()

        // Replays receivedCurrencies for lists loaded before this bind, since those listeners
        // missed the original callback.
        if (m_fromCurrenciesSupported.isNotEmpty() || m_fromCurrenciesUnsupported.isNotEmpty()) {
             if ( m_currencyPairListenerForFrom != null ) {
                 m_currencyPairListenerForFrom!!.receivedCurrencies()
             }
        }
        if (m_toCurrenciesSupported.isNotEmpty() || m_toCurrenciesUnsupported.isNotEmpty()) {
            if ( m_currencyPairListenerForTo != null ) {
                m_currencyPairListenerForTo!!.receivedCurrencies()
            }
        }
        checkInTransmitState()
    }

    override fun preBind(activity: Activity?) {
        preBind(activity as ImpactCurrencyConverterActivity)
    }

    override fun onSubscribe() {
        // The account listener is added only while subscribed and removed in onUnsubscribe, so
        // account changes do not reach an unsubscribed instance.
        Control.instance().addAccountListener(m_accountChangeListener)
        super.onSubscribe()
    }

    override fun onUnsubscribe() {
        Control.instance().removeAccountListener(m_accountChangeListener)
        super.onUnsubscribe()
    }


    override fun showImpactData(response: OrderPreviewMessage.OrderPreviewMessageResponse?) {
        val activity = activity() as ImpactCurrencyConverterActivity?
        if (activity != null) {
            BaseTwsPlatform.invokeInUIThread(Runnable {
                // Looked up again inside the runnable because the activity may be unbound between
                // posting and running.
                val activity = activity() as ImpactCurrencyConverterActivity?
                if ( activity != null ) {
                    activity.showPreviewBottomSheet(response)
                }
            })
        }
    }


    override fun showImpactFailToast(error: String?) {
        val activity = activity() as ImpactCurrencyConverterActivity?
        if (activity != null) {
            BaseTwsPlatform.invokeInUIThread(Runnable {
                val activity = activity() as ImpactCurrencyConverterActivity?
                if ( activity != null ) {
                    activity.showPreviewBottomSheetError(error)
                }
            })
        }
    }

    /**
     * The impact converter leaves amounts empty instead of filling defaults.
     */
    override fun fillDefaultAmount(toAmountOnly: Boolean) {
        // nothing to do here
    }

    override fun loggerName() = "ImpactConverterSubscription"


    override fun setOrderDoneState(orderId: Long?, orderGroupId: Long?) {
        m_orderSubmitted = true
        // The transmit state is cleared before the workflow fragment loads; if no activity is
        // bound, only the flag and the state change.
        clearTransmitState()
        val activity = activity() as ImpactCurrencyConverterActivity?
        if (activity != null) {
            activity.loadWorkflowElementFragment()
        }
    }

    override fun postUnbind(activity: Activity?) {
        postUnbind(activity as ImpactCurrencyConverterActivity)
    }

    fun postUnbind(activity: ImpactCurrencyConverterActivity) {
        super.postUnbind(activity)
        // Clearing these stops currency callbacks from reaching an activity that has been unbound.
        m_currencyPairListenerForTo = null
        m_currencyPairListenerForFrom = null
    }

    override fun resetScreen() {
    }

}
