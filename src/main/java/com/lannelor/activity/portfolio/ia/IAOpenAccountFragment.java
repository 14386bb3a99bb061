/*
 * Web-view fragment that sends back presses to its loaded web app rather than handling them
 * itself.
 */
package com.lannelor.activity.portfolio.ia;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class IAOpenAccountFragment extends Gen2WebViewFragment {

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.SEND_ACTION_TO_WEB_APP;
    }
}
