/*
 * Base for web-app activities that reads its launch data lazily from the intent extras and uses it
 * to set up the toolbars. setupTitle runs after the base onCreate and renders the data's title as
 * HTML when one is present. It then passes isNavigationRoot and the leaf image, BACK by default,
 * to each toolbar's menu-image setup.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

/**
 * Base activity for RESTful Web Apps.
 */
public abstract class RestWebAppActivity<U extends WebDrivenFragment> extends WebDrivenFragmentActivity<U> {

    private RestWebAppDataHolder m_webappInitData;

    /**
     * Lazy getter for initializing the web app data from activity extras
     */
    public RestWebAppDataHolder webappInitData() {
        if (m_webappInitData == null)
            m_webappInitData = WebHtmlUtil.webAppInitDataFromBundle(getIntent().getExtras());
        return m_webappInitData;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        setupTitle();
    }

    public void setupTitle() {
        String title = null;
        // This call is made for its side effect of filling m_webappInitData. If the field stays
        // null, the title view is left unchanged.
        webappInitData();
        if (m_webappInitData != null)
            title = m_webappInitData.title();

        if (BaseUtils.isNotNull(title)) {
            TwsToolbar twsToolbar = getTwsToolbar();
            TextView textView = (TextView) twsToolbar.getTitleView();
            textView.setText(Html.fromHtml(title));
        }

        // This loop runs even without a title, so the navigation image is set on every toolbar
        // regardless of the init data.
        for (TwsToolbar toolbar : getTwsToolbars()) {
            BaseUIUtil.setTWSToolbarMenuImage(toolbar, isNavigationRoot(), titleImageForLeaf());
        }
    }

    /**
     * Web app activities are not navigation root by default.
     */
    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
        return TwsToolbar.NavDefaultDrawable.BACK;
    }


}
