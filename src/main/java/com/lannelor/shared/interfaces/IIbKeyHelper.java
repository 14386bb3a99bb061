/*
 * Declares three entry points. Two start a flow directly from a Fragment or a Context, and their
 * behaviour depends on boolean flags. The third returns an Intent for the caller to start.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public interface IIbKeyHelper {

    void startIbKeyEnableUserActivity(Fragment fragment, boolean isAccessCardEnabled);

    void startIbKeyRegistration(Context context, boolean isOpeningFromDigitalDueDiligence, boolean isStartEnableIbKeyActivityInPreciseMode);

    Intent createDdStartIntent(Context context);

}
