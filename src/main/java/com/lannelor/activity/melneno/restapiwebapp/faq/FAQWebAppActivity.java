/*
 * Hosts the FAQ web fragment and adjusts its toolbars from the web app's init data. On create, the
 * contact-us display rule makes the contact-us tool visible in each toolbar and routes its clicks
 * to the message centre in a browser, and a missing title falls back to the localized support
 * string. The fragment receives the launching intent's extras as arguments, and the config menu
 * items come from it.
 */
package com.lannelor.activity.melneno.restapiwebapp.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import ssoserver.SsoAction;

/**
 * Activity hosting the FAQ web app.
 */
public class FAQWebAppActivity extends RestWebAppActivity<FAQWebAppFragment>
{
    /**
     * One listener shared by every toolbar's contact-us view, so each opens the same browser
     * action.
     */
    private final View.OnClickListener m_contactUSListener
            = v -> AssoAuthenticator.openBrowser(FAQWebAppActivity.this, SsoAction.MESSAGE_CENTER);

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        RestWebAppDataHolder initData = webappInitData();
        if (initData != null) {
            if (BaseDisplayRule.isRulePresent(FAQDisplayRule.CONTACT_US, initData.displayRules()) ) {
                for (TwsToolbar twsToolbar : getTwsToolbars()) {
                    View contactUs = twsToolbar.findViewById(R.id.contact_us_tool);
                    // Toolbars without the tool are skipped.
                    if (contactUs != null) {
                        contactUs.setVisibility(View.VISIBLE);
                        contactUs.setOnClickListener(m_contactUSListener);
                    }
                }
            }

            if (BaseUtils.isNull(initData.title())) {
                setTitle(L.getString(R.string.SUPPORT));
            }
        }
    }

    @Override
    public FAQWebAppFragment createFragment()
    {
        FAQWebAppFragment fragment = new FAQWebAppFragment();
        Intent intent = getIntent();
        // Passing the extras unchanged hands the fragment everything the activity was started
        // with.
        fragment.setArguments(intent.getExtras());

        return fragment;
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        FAQWebAppFragment fragment = fragment();
        // Before the fragment exists the menu gets an empty list rather than null.
        return fragment != null ?
                fragment.configItemsList() : new ArrayList<>(0);
    }

    @Override
    public boolean allowAsyncDialogRecreate()
    {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_nofyi_back_contact_us_3dot;
    }
}
