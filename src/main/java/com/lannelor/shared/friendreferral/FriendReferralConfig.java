/*
 * Decides once, at construction, whether a friend-referral entry can be offered and with what
 * intent, caption and icon. A master account is looked up only for eligible users, then the TWS
 * variant is tried before the impact variant; if neither applies, every field is null or zero and
 * isAvailable reports false.
 */
package com.lannelor.shared.friendreferral;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.Control;

import utils.FeaturesHelper;

public class FriendReferralConfig {

    public final Intent m_startIntent;
    public final int m_captionResId;
    public final int m_iconResId;
    public final Account m_account;

    public FriendReferralConfig(Context ctx) {
        FeaturesHelper featuresHelper = FeaturesHelper.instance();
        Account masterAccount = null;
        // Storage must exist and the user must be paid, not white-labeled, not a financial advisor
        // and not on a prod-like paper account; otherwise masterAccount stays null and both
        // referral branches are skipped.
        if ( UserPersistentStorage.instance() != null &&
            BaseClient.instance().isPaidUser() &&
             !Control.whiteLabeled() &&
             !Control.instance().userAccountTypes().isFinancialAdvisor() &&
             !Control.instance().userAccountTypes().isProdLikePaperAccount() ) {
            masterAccount = AllocationDataHolder.findMasterAccount();
        }

        // Checked first, so an impact build that is also global-trader takes the TWS intent even
        // when impact referral is allowed.
        if ( masterAccount != null && masterAccount.isAccount() && featuresHelper.twsFriendReferralAllowed() && (!AllowedFeatures.impactBuild() || AllowedFeatures.globalTrader()) ) {
            m_startIntent = SharedFactory.getClassProvider().getTwsFriendReferralActivityIntent(ctx);
            m_captionResId = R.string.FRIEND_REFERRAL_CONTENT_TITLE;
            m_iconResId = R.drawable.friend_referral;
            m_account = masterAccount;
        } else if( masterAccount != null && masterAccount.isAccount() && featuresHelper.impactFriendReferralAllowed() && AllowedFeatures.impactBuild() ) {
            m_startIntent = SharedFactory.getClassProvider().getImpactFriendReferralActivityIntent(ctx);
            // The impact variant carries no caption or icon, so callers get 0 here.
            m_captionResId = 0;
            m_iconResId = 0;
            m_account = masterAccount;
        } else {
            m_startIntent = null;
            m_captionResId = 0;
            m_iconResId = 0;
            m_account = null;
        }
    }

    public Intent getStartIntent() {
        return m_startIntent;
    }

    public int getCaptionResId() {
        return m_captionResId;
    }

    public int getIconResId() {
        return m_iconResId;
    }

    public Account getAccount() {
        return m_account;
    }

    public boolean isAvailable() {
        return m_startIntent != null;
    }
}
