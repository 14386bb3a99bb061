/*
 * Hosts one OrderConditionsFragment built from the launching intent's extras and forwards
 * config-menu queries to it. The static starter stores the params under "ORDER_CONDITIONS_PARAMS"
 * and launches through the caller's result launcher, so the result arrives in that launcher's
 * callback.
 */
package com.lannelor.activity.orders.orderconditions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.PageConfigContext

class OrderConditionsActivity :
    BaseSingleFragmentActivity<OrderConditionsFragment>() {

    override fun createFragment(): OrderConditionsFragment {
        // The fragment receives the whole extras bundle, including the params put there by
        // startForResult.
        return OrderConditionsFragment.newInstance(intent.extras)
    }

    override fun onNavMenuClick(anchor: View?) {
        // The navigation button acts as back.
        onBackPressed()
    }

    /**
     * With no fragment attached, reports no config items instead of failing.
     */
    override fun configItemsPresent(): Boolean = fragment()?.configItemsPresent() ?: false

    override fun configItemsList(): List<PageConfigContext> {
        return fragment()?.configItemsList() ?: emptyList()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Set before the base onCreateGuarded runs, so that call already sees the coordinator
        // container type.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateGuarded(savedInstanceState)
    }

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsTheming() = true

    override fun supportsWideScreen() = true

    companion object {
        /** Launches a new instance of this activity expecting its result in an [ActivityResult] */
        @JvmStatic
        fun startForResult(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: OrderConditionsFragmentParams,
            isModal: Boolean
        ) {
            val intent = Intent(
                context,
                OrderConditionsActivity::class.java
            )
            // Only modal launches carry the transparent flag extra.
            if (isModal) {
                intent.putExtra("com.lannelor.activity.transparent", true)
            }
            intent.putExtra("ORDER_CONDITIONS_PARAMS", params)
            launcher.launch(intent)
        }
    }
}
