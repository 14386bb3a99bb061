package com.lannelor.activity.ibkey.changepin;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;

/**
 * Changes the PIN of the IB Key: the user gives the credentials and the current PIN, then the new
 * PIN twice.
 */
public class IbKeyChangePinActivity extends IbKeyActivity<IbKeyChangePinHostFragment> {

    public static void startIbKeyChangePinActivity(Fragment callerFragment) {
        callerFragment.startActivity(new Intent(callerFragment.requireContext(), IbKeyChangePinActivity.class));
    }

    @Override
    public IbKeyChangePinHostFragment createHostFragment() {
        return new IbKeyChangePinHostFragment();
    }
}
