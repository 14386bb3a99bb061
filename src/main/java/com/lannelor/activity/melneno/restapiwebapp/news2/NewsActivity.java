/*
 * Activity hosting the news fragment, built from an intent that carries a RestWebAppDataHolder. It
 * switches to fullscreen when the HIDE_TOOLBAR display rule is present, creates the impact or the
 * regular fragment, and uses openInRoot to pick both the title layout and navigation-root status.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.AllowedFeatures;

/**
 * Searchable news activity.
 */
public class NewsActivity extends RestWebAppActivity<BaseNewsFragment> {
    public static Intent getStartIntent(Context context, RestWebAppDataHolder webAppDataHolder) {
        Intent i = new Intent(context, NewsActivity.class);

        // createFragment passes all intent extras, this holder included, on to the fragment as its
        // arguments.
        i.putExtra("com.lannelor.activity.webapp.url.data", webAppDataHolder);

        return i;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        RestWebAppDataHolder webAppInitData = WebHtmlUtil.webAppInitDataFromBundle(getIntent().getExtras());

        if (webAppInitData != null) {
            // The fullscreen feature is set before super.onCreateGuarded; missing init data leaves
            // the normal toolbar in place.
            if (BaseDisplayRule.isRulePresent(BaseDisplayRule.HIDE_TOOLBAR, webAppInitData.displayRules())) {
                setFeatureFullscreen();
            }
        }

        super.onCreateGuarded(savedInstanceState);
    }

    /**
     * Default title layout when opened in root, back title layout otherwise.
     */
    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public BaseNewsFragment createFragment() {
        // The build type decides the concrete fragment; both are used through the BaseNewsFragment
        // type.
        BaseNewsFragment fragment = AllowedFeatures.impactBuild() ? new ImpactNewsFragment() : new NewsFragment();

        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The toolbar is redrawn on every resume so it matches the subscription's current header
        // state.
        refreshToolbar();
    }
}
