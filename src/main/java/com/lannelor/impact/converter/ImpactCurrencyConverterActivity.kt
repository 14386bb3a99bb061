/*
 * Runs a currency conversion flow as a single-fragment screen that shows one step at a time:
 * choose the target currency, choose the source currency, enter the conversion, then view the
 * post-trade result. The activity gets its ImpactConverterSubscription lazily and uses the
 * subscription's state to decide which step fragment to load. Two currency-pair listeners apply a
 * currency passed in the launch intent once the supported lists arrive, and then refresh the
 * current fragment. Lifecycle events are passed on to ImpactCurrencyActBaseLogic, and the
 * companion builds the launch intent after a full-auth check.
 */
package com.lannelor.impact.converter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.activity.converter.BaseConverterSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.ILog
import control.Control
import beltevia.CurrencyBalance
import orders.preview.OrderPreviewMessage
import utils.TwsPrivacyModeSnackbar

class ImpactCurrencyConverterActivity : BaseSingleFragmentActivity<ImpactConverterBaseFragment>(),
    ImpactCurrencyActBaseLogic.IActivity {
    /**
     * Cached subscription; it is filled only through getSubscription, so code that reads it
     * directly can see null before the first call.
     */
    private var m_subscription: ImpactConverterSubscription? = null
    private val logic = ImpactCurrencyActBaseLogic(this)
    override fun supportsTheming(): Boolean {
        return true
    }

    override fun onNavMenuClick(v: View?) {
        onBackPressed()
    }

    override fun customTitleLayoutId(): Int {
        // A single-account setup gets the collapsible title with no account chooser, and every
        // other setup gets the account-chooser title.
        return if (Control.instance().allocatDataHolder().singleAccountSetup()) {
            R.layout.window_title_impact_simple_collapsible_noprivacy
        } else {
            R.layout.impact_window_title_account_chooser_no_privacy
        }
    }

    override fun logger(): ILog {
        return super.logger()
    }

    /**
     * First reuses the subscription that locateSubscription finds (cast to the converter type),
     * and otherwise creates one from createSubscriptionKey, so the result is never null.
     */
    override fun getSubscription(): ImpactConverterSubscription {
        if (m_subscription == null) {
            val or = locateSubscription()
            if (or != null) {
                m_subscription = or as ImpactConverterSubscription
            }
        }
        if (m_subscription == null) {
            m_subscription = ImpactConverterSubscription(createSubscriptionKey())
        }
        return m_subscription!!
    }

    override fun createFragment(): ImpactConverterBaseFragment {
        // The default is true, so with the extra absent or true the To fragment is created, and
        // only an explicit false creates the From fragment.
        val from = intent.getBooleanExtra(INTENT_EXTRA_FROM, true)
        return if (!from) {
            ImpactConverterFromFragment()
        } else {
            ImpactConverterToFragment()
        }
    }

    // 13 shows the order confirmation dialog, 16 the order warning dialog
    override fun onCreateDialog(id: Int): Dialog? {
        // Reads m_subscription directly instead of the subscription property, so these dialog ids
        // give null if no subscription has been created yet.
        return when (id) {
            13 -> m_subscription?.confirmationDialog()
            16 -> m_subscription?.warningDialog()
            else -> super.onCreateDialog(id)
        }
    }

    /**
     * The checks run in order: a submitted order wins, then a missing target currency, then a
     * missing source currency. For example, with the target chosen and the source null, the From
     * fragment loads. The switch runs on the UI thread because it changes fragments.
     */
    fun loadWorkflowElementFragment() {
        runOnUiThread {
            if (subscription.m_orderSubmitted) {
                loadPostTradeFragment()
            } else if (subscription.toCurrency() == null) {
                loadToFragment()
            } else if (subscription.fromCurrency() == null) {
                loadFromFragment()
            } else {
                loadConverterFragment()
            }
        }
    }

    public override fun setupHeader() {
        val fragment: ImpactConverterBaseFragment? = fragment()
        if (fragment != null) {
            setTitle(fragment.title())
            // Only the single-account layout lets the fragment set the toolbar behavior, and the
            // account-chooser layout always uses NONE.
            if (Control.instance().allocatDataHolder().singleAccountSetup()) {
                setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded())
            } else {
                setBehaviors(BaseFragmentActivity.ToolbarBehavior.NONE, true, null)
            }
        }
    }

    private val m_currencyPairListenerForFrom: BaseCurrencyPairListenerImpl = object :
        BaseCurrencyPairListenerImpl(this) {
        // Here the default is false, so this listener applies the intent currency only when the
        // launch set the FROM extra to true.
        override fun canRun(): Boolean {
            return intent.getBooleanExtra(INTENT_EXTRA_FROM, false)
        }

        override fun balance(currency: String?): CurrencyBalance? {
            return CurrencyBalance.getByName(currency, subscription.fromCurrenciesSupported())
        }

        override fun setBalance(cb: CurrencyBalance) {
            subscription.fromCurrency(cb)
        }

        override fun intent(): Intent {
            return intent
        }

        override fun frag(): ImpactConverterBaseFragment? {
            return fragment()
        }
    }

    fun currencyPairListenerForFrom(): BaseCurrencyPairListenerImpl {
        return m_currencyPairListenerForFrom
    }

    private val m_currencyPairListenerForTo: BaseCurrencyPairListenerImpl = object :
        BaseCurrencyPairListenerImpl(this) {
        // Here the default is true, so this listener applies the intent currency only when the
        // FROM extra is explicitly false, and it never does when the extra is absent.
        override fun canRun(): Boolean {
            return !intent.getBooleanExtra(INTENT_EXTRA_FROM, true)
        }

        override fun balance(currency: String?): CurrencyBalance? {
            return CurrencyBalance.getByName(currency, subscription.toCurrenciesSupported())
        }

        override fun setBalance(cb: CurrencyBalance) {
            subscription.toCurrency(cb)
        }

        override fun intent(): Intent {
            return intent
        }

        override fun frag(): ImpactConverterBaseFragment? {
            return fragment()
        }
    }

    fun currencyPairListenerForTo(): BaseCurrencyPairListenerImpl {
        return m_currencyPairListenerForTo
    }

    /**
     * Refreshes whichever step fragment is showing when pair data arrives, and does nothing if
     * there is no fragment.
     */
    private val m_currencyPairDataListener = BaseConverterSubscription.CurrencyPairDataListener {
        val impactConverterBaseFragment: ImpactConverterBaseFragment? = fragment()
        if (impactConverterBaseFragment != null) {
            impactConverterBaseFragment.refreshData()
        }
    }

    fun currencyPairDataListener(): BaseConverterSubscription.CurrencyPairDataListener {
        return m_currencyPairDataListener
    }

    /**
     * Shared handling when a currency list arrives: on the UI thread, an active listener looks up
     * the intent currency in its supported list and stores the match. The fragment refreshes in
     * every case except one, when a currency was named but not found.
     */
    abstract class BaseCurrencyPairListenerImpl(@JvmField val m_activity: Activity) :
        BaseConverterSubscription.CurrencyPairListener {
        abstract fun canRun(): Boolean
        abstract fun balance(currency: String?): CurrencyBalance?
        abstract fun intent(): Intent
        abstract fun setBalance(cb: CurrencyBalance)
        abstract fun frag(): ImpactConverterBaseFragment?
        override fun receivedCurrencies() {
            m_activity.runOnUiThread {
                if (canRun()) {
                    val extras = intent().extras
                    val currency = extras?.getString(INTENT_EXTRA_CURRENCY)
                    val from = balance(currency)
                    // If the extra names a currency with no match in the supported list, nothing
                    // is set and no refresh happens.
                    if (currency != null) {
                        if (from != null) {
                            setBalance(from)
                            frag()?.refreshData()
                        }
                    } else {
                        frag()?.refreshData()
                    }
                } else {
                    frag()?.refreshData()
                }
            }
        }
    }

    override fun onCreateGuarded(instance: Bundle?) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(instance)

        BaseUIUtil.setWatermark(findViewById<TextView>(R.id.watermark_text))

        logic.onCreate(instance)
    }

    private fun loadToFragment() {
        val fragment: ImpactConverterBaseFragment? = fragment()
        // Each load helper replaces the fragment only when the current one is of a different type,
        // so calling loadWorkflowElementFragment again does not stack a duplicate step.
        if (fragment?.type() != ImpactConverterBaseFragment.Type.TO) {
            changeFragment(ImpactConverterToFragment::class.java, null, true)
        }
    }

    private fun loadFromFragment() {
        val fragment: ImpactConverterBaseFragment? = fragment()
        if (fragment?.type() != ImpactConverterBaseFragment.Type.FROM) {
            changeFragment(ImpactConverterFromFragment::class.java, null, true)
        }
    }

    private fun loadConverterFragment() {
        val fragment: ImpactConverterBaseFragment? = fragment()
        if (fragment?.type() != ImpactConverterBaseFragment.Type.CONVERT) {
            // Amounts are reset before the converter screen is shown, so it opens without amounts
            // from a previous visit.
            m_subscription?.resetFromToAmount()
            changeFragment(ImpactConverterFragment::class.java, null, true)
        }
    }

    private fun loadPostTradeFragment() {
        val fragment: ImpactConverterBaseFragment? = fragment()
        if (fragment?.type() != ImpactConverterBaseFragment.Type.POST) {
            // The back stack is cleared and the post-trade fragment is added with false instead of
            // true, unlike the other steps.
            clearFragmentBackStack()
            changeFragment(ImpactConverterPostTradeFragment::class.java, null, false)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        logic.onResume()

        // The privacy snackbar is anchored inside the account bottom sheet when that dialog is
        // showing with a view, and otherwise on the activity's coordinator.
        val dialogFragment: Fragment? =
            supportFragmentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
        TwsPrivacyModeSnackbar().showIfNeeded(
            this,
            dialogFragment?.view?.findViewById(R.id.impact_acc_dialog_container)
                ?: contentView().findViewById(R.id.coordinator)
        )
    }

    override fun onDestroyGuarded() {
        logic.onDestroy()
        super.onDestroyGuarded()
    }

    override fun onPause() {
        super.onPause()
        logic.onPause()
    }

    fun hideAccountSelector() {
        logic.hideAccountSelector()
    }

    fun accountChanged() {
        // Changing the account drops the back stack of step fragments.
        clearFragmentBackStack()
    }

    override fun clearToolbarToolViews() {}

    fun closePositionMode(): Boolean {
        return false
    }

    override fun activity(): ImpactCurrencyConverterActivity {
        return this
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    fun showPreviewBottomSheetError(msg: String?) {
        // The preview sheet is looked up by its class-name tag in the current fragment's child
        // fragment manager; if either the fragment or the sheet is missing, the error is dropped.
        val converterFragment: ImpactConverterBaseFragment? = fragment()
        converterFragment?.let {
            val fragment =
                it.childFragmentManager.findFragmentByTag("com.lannelor.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?
            fragment?.previewFailed(msg)
        }
    }

    fun showPreviewBottomSheet(response: OrderPreviewMessage.OrderPreviewMessageResponse?) {
        // Uses the same lookup as showPreviewBottomSheetError and passes the preview response to
        // the sheet, which may be null.
        val converterFragment: ImpactConverterBaseFragment? = fragment()
        converterFragment?.let {
            val fragment =
                it.childFragmentManager.findFragmentByTag("com.lannelor.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?
            fragment?.updatePreview(response)
        }
    }

    companion object {
        const val INTENT_EXTRA_FROM: String = "com.lannelor.converter.fx_from"
        const val INTENT_EXTRA_CURRENCY: String = "com.lannelor.converter.fx_currency"

        @JvmStatic
        fun startActivity(
            activity: FragmentActivity,
            currencyName: String? = null,
            isFrom: Boolean = false
        ) {
            // The activity is launched only when the full-auth callback returns a non-null
            // context.
            RoRwSwitchLogic.startFullAuthIfNeeded(activity) { context ->
                if (context != null) {
                    activity.startActivity(
                        getStartIntent(
                            context as Context,
                            currencyName,
                            isFrom
                        )
                    )
                }
            }
        }

        /**
         * Both extras are written only together with a currency. For example, ("USD", false)
         * stores FROM=false, which creates the From fragment and enables the To listener to look
         * up USD in toCurrenciesSupported. With no currency, neither listener applies anything,
         * and the To fragment opens.
         */
        @JvmStatic
        fun getStartIntent(
            context: Context,
            currencyName: String?,
            isFrom: Boolean
        ): Intent {
            val intent = Intent(context, ImpactCurrencyConverterActivity::class.java)
            if (currencyName != null) {
                intent.putExtra(INTENT_EXTRA_CURRENCY, currencyName)
                intent.putExtra(INTENT_EXTRA_FROM, isFrom)
            }
            return intent
        }
    }
}
