/*
 * Builds the host fragment for a VIEW intent by taking the URI path as the session ID, with its
 * leading slash removed. Any other action logs an error and finishes the activity, but a host
 * fragment with a null ID is still returned.
 */
package com.lannelor.activity.ibkey.newpassword;

import android.content.Intent;
import android.net.Uri;

import com.lannelor.activity.ibkey.IbKeyActivity;

import utils.S;

/**
 * Activity that displays a new one time password for the IB Key session given in the path of the VIEW intent.
 */
public class IbKeyNewPasswordActivity extends IbKeyActivity<IbKeyNewPasswordHostFragment> {
    @Override
    public boolean runInSeparateTask() {
        return true; // is triggered from externally opened link.
    }

    @Override
    public IbKeyNewPasswordHostFragment createHostFragment() {
        String sessionId;
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri data = getIntent().getData();
            sessionId = data.getPath();
            // A path of "/abc" becomes "abc". An empty path fails the first check, so charAt is
            // never reached, and it is logged and kept as is.
            if (!sessionId.isEmpty() && sessionId.charAt(0) == '/') {
                sessionId = sessionId.substring(1);
            } else {
                LOG.warning("IbKeyNewPasswordActivity is started and received \"path\" (" + sessionId +
                            ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
        } else {
            S.err("IbKeyNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            sessionId = null;
            // The fragment is still built. The controller shows progress but requests no challenge
            // when the ID is null.
            finish();
        }
        IbKeyNewPasswordHostFragment hostFragment = new IbKeyNewPasswordHostFragment();
        hostFragment.setArguments(IbKeyNewPasswordHostFragment.createBundle(sessionId));
        return hostFragment;
    }
}
