/*
 * Web-app fragment that shows balances in a scrolling web-driven layout, backed by a
 * BalancesWebAppSubscription created in newSubscriptionInstance. It keeps its instance across
 * configuration changes and lets back press go to native navigation once the web app is loaded. It
 * also closes on nav-menu clicks and adds a privacy-mode item to the inherited config menu.
 */
package com.lannelor.activity.melneno.restapiwebapp.balances;

import android.os.Bundle;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.lannelor.util.UIUtil;

import control.AllowedFeatures;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

public class BalancesWebAppFragment extends RestWebAppFragment<BalancesWebAppSubscription> implements IPageConfigurable {

    /**
     * The container calls this factory, and the bundle becomes the fragment's arguments, so the
     * account keys the container adds later land in this same bundle.
     */
    public static BalancesWebAppFragment getInstance(Bundle opts) {
        BalancesWebAppFragment f = new BalancesWebAppFragment();
        f.setArguments(opts);
        return f;
    }


    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.NATIVE_BACK;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps this fragment object and its fields across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }

    @Override
    public BalancesWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionId, RestWebAppDataHolder restWebAppDataHolder) {
        return new BalancesWebAppSubscription(subscriptionId, restWebAppDataHolder);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> to = super.configItemsList();

        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException.
        BaseActivity activity = (BaseActivity) getActivity();

        UIUtil.setupPrivacyModeMenuItem(activity, to);

        return to;
    }

    @Override
    public boolean configItemsPresent() {
        // Config items are reported when either the simulated privacy-mode feature check or
        // extended logging is on.
        return AllowedFeatures.s_allowPrivacyMode.simulated(true) || Config.INSTANCE.extendedLog();
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout;
    }


    @Override
    public boolean privacyModeSupport() {
        return true;
    }
}
