package com.lannelor.activity.rating;

import android.content.Intent;

import com.lannelor.activity.base.BaseSingleFragmentActivity;

/**
 * Screen of the refer-a-friend flow: hosts one FriendReferralFragment made by the subclass. The
 * share texts travel as intent extras and are handed to the fragment together with its arguments.
 */
public abstract class FriendReferralActivity<F extends FriendReferralFragment> extends BaseSingleFragmentActivity<F>
{
    public static final String FRIEND_REFERRAL_ID = "friend_referral_id";

    /**
     * Puts the share texts (string resource ids) and flags into the start intent.
     *
     * @param useNewContent passed on to FriendReferralFragment.initShareButtons
     * @param htmlEmail     the email content is HTML
     */
    public static void putIntentExtras(Intent intent, boolean useNewContent, int subjectResId, int contentResId,
                                       int emailContentResId, boolean htmlEmail)
    {
        intent.putExtra(FriendReferralFragment.USE_NEW_CONTENT, useNewContent);
        intent.putExtra(FriendReferralFragment.SUBJECT_RES_ID, subjectResId);
        intent.putExtra(FriendReferralFragment.CONTENT_RES_ID, contentResId);
        intent.putExtra(FriendReferralFragment.EMAIL_CONTENT_RES_ID, emailContentResId);
        intent.putExtra(FriendReferralFragment.HTML_EMAIL, htmlEmail);
    }

    public abstract F createFriendReferralFragment(int friendReferralId);

    @Override
    public F createFragment()
    {
        F fragment = createFriendReferralFragment(getIntent().getIntExtra(FRIEND_REFERRAL_ID, 0));
        // The fragment's own arguments are kept; the share texts of the intent are added to them.
        if (fragment.getArguments() != null && getIntent().getExtras() != null)
        {
            fragment.getArguments().putAll(getIntent().getExtras());
        }
        return fragment;
    }
}
