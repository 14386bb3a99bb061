package com.lannelor.shared.fyi

import androidx.fragment.app.Fragment
import control.Control
import lang.CL

class NotificationPagerAdapter(
    provider: INotificationFragmentProvider,
    fragment: Fragment
) : BaseNotificationPagerAdapter(provider, fragment) {
    init {
        // Insertion order sets tab order: FYI, then bulletins, then the optional push tab last.
        m_fragmentProviders.add(FragmentProvider(NotificationMode.FYI))
        m_fragmentProviders.add(FragmentProvider(NotificationMode.BULLETIN))
        // The push tab is added only when the feature is allowed, so tab count is two or three.
        if (Control.instance().allowedFeatures().allowIbTabNotificationCenter()) {
            m_fragmentProviders.add(FragmentProvider(NotificationMode.TWS_PUSH))
        }
    }

    inner class FragmentProvider(mode: NotificationMode) : BaseNotificationPagerAdapter.FragmentProvider(mode) {
        override fun getFragment(): Fragment? {
            // Cast is unchecked against m_provider's declared type; a provider not implementing
            // INotificationFragmentProvider throws here.
            val provider = m_provider as INotificationFragmentProvider
            return when (m_mode) {
                NotificationMode.BULLETIN -> provider.bulletinFragment().fragment
                NotificationMode.TWS_PUSH -> provider.twsPushFragment().fragment
                else -> super.getFragment()
            }
        }

        override fun getTitle(): String {
            return when (m_mode) {
                NotificationMode.BULLETIN -> BULLETIN_TITLE
                // The push tab is titled with the white-labeled company name rather than a fixed
                // string.
                NotificationMode.TWS_PUSH -> CL.getWhiteLabeled("\${companyName}")
                NotificationMode.FYI -> FYI_TITLE
                else -> ""
            }
        }
    }
}
