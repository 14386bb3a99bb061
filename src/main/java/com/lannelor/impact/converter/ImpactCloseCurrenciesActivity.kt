/*
 * Hosts the impact close-currencies screen and picks its layout, title bar and toolbar behaviour
 * by whether the setup is single-account. Launches go through startActivity, which stores the
 * order origin as an intent extra. createFragment then hands all intent extras to the fragment as
 * its arguments. Lifecycle callbacks are forwarded to one ImpactCurrencyActBaseLogic instance. The
 * toolbar's expanded state is saved under "toolbar_expanded" and restored on recreation. A FAQ
 * button is inflated into a bottom view stub and is visible only when FAQ topics are allowed.
 */
package com.lannelor.impact.converter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.lannelor.activity.base.ActivityStackCollapser
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.converter.BaseCloseCurrenciesActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.ILog
import control.Control

class ImpactCloseCurrenciesActivity : BaseCloseCurrenciesActivity<ImpactCloseCurrenciesFragment>(), ImpactCurrencyActBaseLogic.IActivity {

    companion object {
        /**
         * @param fromOrderOrigin - the order origin passed on as an intent extra
         */
        fun startActivity(activity: BaseActivity<*>?, fromOrderOrigin: String?) {
            // Returns without launching when ActivityStackCollapser reports that the caller is
            // already this activity.
            if (ActivityStackCollapser.isSameActivity(activity, ImpactCloseCurrenciesActivity::class.java))
                return
            val intent = Intent(activity, ImpactCloseCurrenciesActivity::class.java).apply {
                putExtra("com.lannelor.act.contractdetails.orderOrigin", fromOrderOrigin)
            }
            // The caller must not be null, because the !! throws otherwise. The launch goes
            // through the read-write mode switch with the converter request code.
            RoRwSwitchLogic.startActivityRwMode(activity!!, intent, ActivityRequestCodes.CONVERTER_REQUEST_CODE)
        }
    }

    private val logic = ImpactCurrencyActBaseLogic(this)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The IMPACT container type is set before the super call so it is in place while the base
        // creation runs. Multi-account setups keep the default container type.
        if (Control.instance().allocatDataHolder().singleAccountSetup())
            setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)
        logic.onCreate(savedInstanceState)
        // Every toolbar's navigation view behaves like the back button.
        for (toolbar in twsToolbars) {
            toolbar.navigationView?.setOnClickListener { onBackPressed() }
        }
        // The toolbar shrinks only in single-account setups. The last argument is null on a fresh
        // start; on recreation it is the saved state, defaulting to true when the key is missing.
        setBehaviors(
            if(Control.instance().allocatDataHolder().singleAccountSetup()) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE,
            true,
            savedInstanceState?.getBoolean("toolbar_expanded", true)
        )
        BaseUIUtil.setWatermark( findViewById<TextView>(R.id.watermark_text) )
        /*
             * This is to put the FAQ button in place
             */
        val containerForFreeSpace = findViewById<ViewStub>(R.id.extraBottomView)
        // The stub's layout must be set before inflate(). The FAQ button looked up below only
        // exists after inflation.
        containerForFreeSpace.layoutResource = R.layout.impact_close_currencies_extra_button
        containerForFreeSpace.inflate()

        // Initialize the Button
        val viewById: View = findViewById<View>(R.id.convert_currency_faq_source)!!
        viewById.visibility = if (ImpactUtils.allowFaqTopics()) View.VISIBLE else View.GONE
        viewById.setOnClickListener {
            FAQUtils.openFaq(
                "all_close_nominal_fx",
                R.string.CLOSE_CURRENCIES_FAQ_HEADER
            )
        }
    }

    override fun customTitleLayoutId(): Int {
        if(Control.instance().allocatDataHolder().singleAccountSetup())
            return R.layout.window_title_impact_close_currencies
        else
            return R.layout.window_title_impact_close_currencies_multi_acc
    }

    override fun layout(): Int {
        if(Control.instance().allocatDataHolder().singleAccountSetup())
            return super.layout()
        else
            return R.layout.close_currencies_multi_acc
    }

    override fun logger(): ILog = super.logger()

    override fun createFragment(): ImpactCloseCurrenciesFragment = ImpactCloseCurrenciesFragment().apply {
        // This is how the order origin extra reaches the fragment, which reads it back from its
        // arguments.
        arguments = intent.extras
    }

    override fun activity() = this

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        logic.onResume()
    }

    override fun onDestroyGuarded() {
        logic.onDestroy()
        super.onDestroyGuarded()
    }

    override fun onPause() {
        super.onPause()
        logic.onPause()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // Written only when a collapser exists. Otherwise onCreate falls back to the expanded
        // default.
        twsToolbarCollapser?.isExpanded?.let { outState?.putBoolean("toolbar_expanded", it) }
    }

    override fun allowShowNavMenu() = false

    fun closePositionMode() = true

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsWideScreen() = true
}
