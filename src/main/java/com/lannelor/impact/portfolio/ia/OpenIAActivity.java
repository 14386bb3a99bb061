/*
 * Web app screen that opens the IA portfolio in a Gen2WebViewFragment, which receives the intent
 * extras as arguments. It uses the IA title layout and turns off the trade launchpad. It also
 * wires the toolbar close button to finish the web app.
 */
package com.lannelor.impact.portfolio.ia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import com.lannelor.handydsa.R;

public class OpenIAActivity  extends RestWebAppActivity<Gen2WebViewFragment> {

    @Override
    public Gen2WebViewFragment createFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar and its close button may be absent. In that case no close handler is
        // attached.
        View toolbar = getTwsToolbar();
        if (toolbar != null) {
            ImageView closeButton = toolbar.findViewById(R.id.ia_close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener((v)-> finishWebAppActivity());
            }
        }
   }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_ia_portfolio;
    }
}
