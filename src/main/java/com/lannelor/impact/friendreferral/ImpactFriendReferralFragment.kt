/*
 * Builds the Impact friend-referral page. The factory puts its layouts, image, title and details
 * into the fragment arguments for the base fragment to read. The page wires four share actions and
 * hides the disclaimer text.
 */
package com.lannelor.impact.friendreferral

import android.view.View
import android.widget.TextView
import com.lannelor.activity.rating.FriendReferralFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

class ImpactFriendReferralFragment: FriendReferralFragment() {
    companion object {
        @JvmStatic
        fun createFragment(index: Int): ImpactFriendReferralFragment {
            val fragment = ImpactFriendReferralFragment()
            // The title goes in as a resource id, but the details are resolved to a String here,
            // so the text is fixed in the language active when the fragment is created.
            fragment.arguments = createBundle(
                    index,
                    R.layout.friend_referral_description,
                    R.layout.friend_referral_actions,
                    R.drawable.impact_friend_referral,
                    R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE,
                    L.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_DETAILS),
                    true
            )
            return fragment
        }
    }

    /**
     * The codes 1, 2, 4 and 8 are separate single bits, so shareOptions can combine them as a
     * mask; initShareAction decides what each bit means.
     */
    override fun initShareButtons(contentView : View, shareOptions: Int, useNewContent : Boolean) {
        initShareAction(contentView, R.id.smsImageButton, R.id.smsButton, 1, shareOptions, useNewContent);
        initShareAction(contentView, R.id.emailImageButton, R.id.emailButton, 2, shareOptions, useNewContent);
        initShareAction(contentView, R.id.urlImageButton, R.id.urlButton, 4, shareOptions, useNewContent);
        initShareAction(contentView, R.id.shareImageButton, R.id.shareButton, 8, shareOptions, useNewContent);
    }

    //Not to display disclaimer text for Impact application
    override fun setupDisclaimerTextView(disclaimerTV: TextView) {
        // GONE also takes the view out of the layout, so it leaves no empty gap.
        disclaimerTV.visibility = View.GONE
    }
}
