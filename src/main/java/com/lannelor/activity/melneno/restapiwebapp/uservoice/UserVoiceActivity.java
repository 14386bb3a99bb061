/*
 * Launches the UserVoice web app. prepareStartIntent marks the activity transparent and supplies
 * an empty RestWebAppDataHolder, and createFragment forwards it with all other extras as the
 * fragment's arguments.
 */
package com.lannelor.activity.melneno.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class UserVoiceActivity extends RestWebAppActivity<UserVoiceFragment> {

    public static Intent prepareStartIntent(Context ctx) {
        Intent intent = new Intent(ctx, UserVoiceActivity.class);
        intent.putExtra("com.lannelor.activity.transparent", true);
        // An empty holder is supplied up front; UserVoiceFragment rejects a null holder when
        // building its subscription.
        intent.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder());
        return intent;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public UserVoiceFragment createFragment() {
        UserVoiceFragment fragment = new UserVoiceFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
