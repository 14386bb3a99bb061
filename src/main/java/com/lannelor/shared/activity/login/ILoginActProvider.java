/*
 * Exposes a login screen's activity, view lookup, login actions, tooltips and background tint to
 * shared login code, and extends the demo login UIProvider so one object serves both roles.
 */
package com.lannelor.shared.activity.login;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.ui.tooltip.Tooltip;
import com.connection.auth2.LoadedTokenDataList;

public interface ILoginActProvider extends DemoLoginLogic.UIProvider {
    Activity getActivity();

    FragmentActivity getFragmentActivity();

    <T extends View> T findViewById(int id);

    void startLogin();

    void onPaidLoginClick(LoadedTokenDataList savedTokenList);

    boolean isFullAccessLogin();

    void applyBackgroundColorFilter(boolean isEmptyAndNotLocked);

    void showTooltip(Tooltip tooltip, View anchor);
}
