/*
 * Builds the Impact version of the friend-referral screen on top of the shared referral activity.
 * The base class asks this activity for one fragment per index, and it returns the Impact
 * fragment. It also hides the navigation menu, uses a title layout with only a back control, and
 * allows wide-screen layouts. Callers launch the screen with createStartIntent, which stores the
 * share subject and message string ids in the intent.
 */
package com.lannelor.impact.friendreferral

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lannelor.activity.rating.FriendReferralActivity
import com.lannelor.handydsa.R
import com.connection.util.ILog
import utils.NamedLogger

class ImpactFriendReferralActivity : FriendReferralActivity<ImpactFriendReferralFragment>() {
    override fun createFriendReferralFragment(index: Int): ImpactFriendReferralFragment {
        return ImpactFriendReferralFragment.createFragment(index)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Toolbar navigation taps go to back handling; if the toolbar or its navigation view is
        // null, no listener is set.
        twsToolbar?.navigationView?.setOnClickListener{ onBackPressed() }
    }

    override fun logger(): ILog {
        return NamedLogger("ImpactFriendReferralActivity")
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_notitle_nofyi_back
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun createStartIntent(packageContext: Context): Intent {
            val intent : Intent = Intent(packageContext, ImpactFriendReferralActivity::class.java)
            // The content string id is passed twice, once for each content slot, and two false
            // flags whose effect putIntentExtras decides.
            putIntentExtras(
                intent,
                false,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                false)
            return intent
        }
    }
}
