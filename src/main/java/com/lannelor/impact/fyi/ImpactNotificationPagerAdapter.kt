/*
 * Sets the notification pager to a single FYI page by adding one fragment provider when the
 * adapter is created.
 */
package com.lannelor.impact.fyi

import androidx.fragment.app.Fragment
import com.lannelor.shared.fyi.BaseNotificationPagerAdapter
import com.lannelor.shared.fyi.IBaseNotificationFragmentProvider
import com.lannelor.shared.fyi.NotificationMode

class ImpactNotificationPagerAdapter(provider : IBaseNotificationFragmentProvider, fragment: Fragment) : BaseNotificationPagerAdapter(provider, fragment) {

  init {
    m_fragmentProviders.add(FragmentProvider(NotificationMode.FYI))
  }

}
