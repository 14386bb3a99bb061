/*
 * Creates the web view fragment for the recurring investment creation screen, handing it the
 * launching intent's extras as its arguments.
 */
package com.lannelor.activity.recurringinvesttment;

import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class RecurringInvestmentCreateActivity extends Gen2WebViewActivity
{
    // ----------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Gen2WebViewFragment createFragment()
    {
        RecurringInvestmentCreateFragment fragment = new RecurringInvestmentCreateFragment();
        // An intent without extras gives null here, so the fragment then starts with no arguments.
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }
}
