/*
 * Web-view activity whose fragment is an IAOpenAccountFragment that receives the launching
 * intent's extras as its arguments.
 */
package com.lannelor.activity.portfolio.ia;

import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class IAOpenAccountActivity extends Gen2WebViewActivity {

    @Override
    public Gen2WebViewFragment createFragment() {
        Gen2WebViewFragment fragment = new IAOpenAccountFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
