/*
 * Hosts a tabbed notification center on a ViewPager2 and builds its pages on request through
 * INotificationFragmentProvider: an FYI list, a bulletin viewer and a push page. It keeps
 * references to the bulletin viewer and the push fragment. The bulletin viewer is told whether its
 * tab is on screen at creation and on every page change. FYI and bulletin updates funnel into
 * updateTabs, which refreshes the tab titles and the bulletin unread badge on the UI thread.
 * m_tabs is set before the base view setup runs, so overrides reached from that setup see the tab
 * layout.
 */
package com.lannelor.activity.fyi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ITwsToolbarAccessor
import com.lannelor.activity.bulletin.BulletinDetailsFragment
import com.lannelor.activity.config.SettingsActivity
import com.lannelor.activity.raltara.TwsPushFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.bulletin.BulletinsMessageHandler
import com.lannelor.shared.bulletin.IBulletinDetailsViewer
import com.lannelor.shared.fyi.BaseNotificationPagerAdapter
import com.lannelor.shared.fyi.INotificationFragmentProvider
import com.lannelor.shared.fyi.NotificationMode
import com.lannelor.shared.fyi.NotificationPagerAdapter
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.CounterBadgeTextView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class NotificationFragment : BaseNotificationFragment(), INotificationFragmentProvider {

    private var m_bulletinViewer: IBulletinDetailsViewer? = null
    private var m_twsPushFragment: TwsPushFragment? = null
    private var m_tabs: TabLayout? = null

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.notification_center, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Assigned before calling the base so that setupTabLayoutMediator and updateTabs find the
        // TabLayout if the base setup calls them.
        m_tabs = view.findViewById(R.id.tabs)

        super.onViewCreatedGuarded(view, savedInstanceState)
    }

    override fun onPageSelectedInt(position: Int) {
        super.onPageSelectedInt(position)
        // onScreen gets true only when the new position equals the bulletin page index; a null
        // adapter makes the comparison false.
        m_bulletinViewer?.also { it.onScreen(position == adapter?.getIndexByNotificationMode(NotificationMode.BULLETIN)) }
    }

    override fun setupTabLayoutMediator(pager: ViewPager2) {
        m_tabs?.also {
            // The mediator links the tabs to the pager and runs this block once per tab: it sets
            // the custom tab view, the page title, and a red badge colour on the counter.
            TabLayoutMediator(it, pager) { tab, i ->
                tab.setCustomView(R.layout.tws_tab_item)
                tab.text = adapter?.getPageTitle(i)

                val counter = tab.customView?.findViewById<CounterBadgeTextView>(R.id.counter)
                counter?.badgeColorAttr = R.attr.bg_red
            }.attach()
        }
    }

    /**
     * A missing bulletin page (index null or -1) leaves all badges untouched. A null anywhere in
     * the chain from client to bulletin handler sets the badge to an empty string; an unread count
     * of 3 becomes "3".
     */
    private fun updateBulletinsBadge(){
        m_tabs?.also {
            val index = adapter?.getIndexByNotificationMode(NotificationMode.BULLETIN)
            if (index != null && index != -1){
                it.getTabAt(index)?.also { bulletinsTab ->
                    bulletinsTab.customView?.also { tabView ->
                        tabView.findViewById<CounterBadgeTextView>(R.id.counter)?.also { counter ->
                            val unreadCount = SharedFactory.getClient().loginSubscription()?.asyncNotificationManager()?.bulletinsMessageHandler()?.unreadCount()?.toString() ?: ""
                            counter.text = unreadCount
                        }
                    }
                }
            }
        }
    }

    override fun createPagerAdapter() : BaseNotificationPagerAdapter = NotificationPagerAdapter(this, this)

    override fun addConfigurationIcon(accessor: ITwsToolbarAccessor) : List<View> {
        return accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config") as List<View>
    }

    override fun onConfigureClicked(){
        SettingsActivity.startConfigurationActivityWithSubScreen(requireActivity(), SettingScreen.NOTIFICATION)
    }

    /**
     * The toolbar navigation is refreshed even when no tab layout exists. The title and badge
     * refresh is handed to invokeInUIThread so that views are touched on the UI thread.
     */
    fun updateTabs(){
        BaseActivity.updateToolbarNavigationView(activity)
        val tabs = m_tabs ?: return

        BaseTwsPlatform.invokeInUIThread {
            for (i in 0 until tabs.tabCount) {
                tabs.getTabAt(i)?.also {
                    it.text = adapter?.getPageTitle(i)
                }
            }
            updateBulletinsBadge()
        }
    }

    /**
     * Only the bulletin viewer and the push fragment are kept here; every other fragment goes to
     * the base. A fragment that is both kinds takes the first branch.
     */
    override fun initFragments(fragment: Fragment) {
        when(fragment){
            is IBulletinDetailsViewer -> m_bulletinViewer = fragment
            is TwsPushFragment -> m_twsPushFragment = fragment
            else -> super.initFragments(fragment)
        }
    }

    override fun fyiUpdateArrived(args: Bundle?) {
        super.fyiUpdateArrived(args)
        updateTabs()
    }

    /**
     * Each call builds a new FyiFragment with this fragment's arguments and stores it as
     * m_fyiProvider.
     */
    override fun fyiFragment(): IBaseFragment = FyiFragment().apply {
        arguments = this@NotificationFragment.arguments
        m_fyiProvider = this
    }

    override fun bulletinFragment(): IBaseFragment = BulletinDetailsFragment().apply {
        arguments = this@NotificationFragment.arguments
        // With no tab layout the position is null, so the viewer starts off screen.
        val index = m_tabs?.selectedTabPosition
        onScreen(index == adapter?.getIndexByNotificationMode(NotificationMode.BULLETIN))
        m_bulletinViewer = this
    }

    /**
     * Created on the first call and then reused, so every later request returns the same push
     * fragment.
     */
    override fun twsPushFragment(): IBaseFragment {
        if (m_twsPushFragment == null) {
            m_twsPushFragment = TwsPushFragment().apply { arguments = this@NotificationFragment.arguments }
        }
        return m_twsPushFragment!!
    }

    /**
     * Like onBulletinsUpdated, it only triggers a tab refresh and reports true.
     */
    override fun onFyisUpdated(): Boolean {
        updateTabs()
        return true
    }

    override fun onBulletinsUpdated(messageHandler: BulletinsMessageHandler): Boolean {
        updateTabs()
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun allowFeedback(): Boolean = false

    override fun allowGlobalSearch() = false

    override fun loggerName() = "NotificationFragment"
}
