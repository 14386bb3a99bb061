/*
 * Hosts the referral screen in a referral activity typed to TwsFriendReferralFragment. A caller
 * gets its launch intent from createStartIntent, which records the share subject, share text and
 * email text string resources through putIntentExtras. The base activity then asks
 * createFriendReferralFragment for the fragment of a given referral id. After the base
 * onCreateGuarded has run, the toolbar's back arrow and help icon are wired up.
 */
package com.lannelor.activity.rating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.ILog;

import utils.NamedLogger;

public class TwsFriendReferralActivity extends FriendReferralActivity<TwsFriendReferralFragment>
{
    public static Intent createStartIntent(Context context)
    {
        Intent intent = new Intent(context, TwsFriendReferralActivity.class);

        putIntentExtras(intent, true, R.string.FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT_3,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT_2, R.string.FRIEND_REFERRAL_2_EMAIL_CONTENT, true);
        return intent;
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public TwsFriendReferralFragment createFriendReferralFragment(int friendReferralId)
    {
        // The activity's resources are passed so the fragment factory can build its description
        // text before any view exists.
        return TwsFriendReferralFragment.createFragment(friendReferralId, getResources());
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        // The toolbar is read only after the base setup has run, and it may still be null, so each
        // toolbar step below is guarded.
        TwsToolbar twsToolbar = getTwsToolbar();

        if( twsToolbar != null )
        {
            View navigationView = twsToolbar.getNavigationView();
            if (navigationView != null) {
                // The toolbar back arrow behaves like the system back key.
                navigationView.setOnClickListener(view -> onBackPressed());
            }

            final View helpView = twsToolbar.findViewById(R.id.help);
            // Points the help icon at the refer_a_friend FAQ topic, using the referral window
            // title as its heading.
            FAQUtils.setupViewForFAQ_WL(helpView, "refer_a_friend", R.string.FRIEND_REFERRAL_WINDOW_TITLE);
        }
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public ILog         logger() { return new NamedLogger("TwsFriendReferralActivity"); }
    @Override
    public int          customTitleLayoutId() { return R.layout.window_title_nofyi_back_help; }
}
