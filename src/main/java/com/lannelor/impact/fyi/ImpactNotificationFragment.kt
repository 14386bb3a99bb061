/*
 * Hosts the Impact notification center. It inflates its own layout, fixes the pager so users
 * cannot swipe it, and provides the pager adapter and the FYI list fragment. It also adds a
 * configuration icon to the toolbar; clicking it opens ImpactFyiSettingsActivity. Read-only paid
 * users go through a switch to read-write mode; other users open the settings directly.
 */
package com.lannelor.impact.fyi

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ITwsToolbarAccessor
import com.lannelor.activity.fyi.BaseNotificationFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.fyi.BaseNotificationPagerAdapter
import com.lannelor.shared.interfaces.SharedFactory

class ImpactNotificationFragment : BaseNotificationFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.impact_notification_center_fragment, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // With user input off, swipes do nothing; the page changes only from code.
        view.findViewById<ViewPager2>(R.id.viewpager).isUserInputEnabled = false
    }

    override fun fyiFragment(): IBaseFragment {
        return ImpactFyiFragment().apply {
            // The FYI fragment gets the same arguments as this fragment, which came from the
            // activity's intent extras.
            arguments = this@ImpactNotificationFragment.arguments
            m_fyiProvider = this
        }
    }


    override fun createPagerAdapter(): BaseNotificationPagerAdapter {
        return ImpactNotificationPagerAdapter(this, this)
    }

    override fun addConfigurationIcon(accessor: ITwsToolbarAccessor): List<View?> {
        // The result is cast to List<View?> without a check, so addToolbarToolView must return a
        // list.
        return accessor.addToolbarToolView(R.drawable.ic_impact_fyi_config, R.id.configure,"config") as List<View?>
    }

    override fun onConfigureClicked() {
        val intent = Intent(requireContext(), ImpactFyiSettingsActivity::class.java)
        // Read-only paid users open settings through the read-write switch logic, not a direct
        // start.
        if (SharedFactory.getClient().isReadOnlyPaidUser) {
            roRwSwitchLogic().startActivityRwMode(intent)
        } else {
            requireContext().startActivity(intent)
        }
    }
}
