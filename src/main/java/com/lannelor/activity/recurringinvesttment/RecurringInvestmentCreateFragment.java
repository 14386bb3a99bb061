/*
 * Adapts the generic web-app fragment to the recurring investment flow: it supplies its own
 * processor, which wraps outgoing parameters in a call to the page's sendToWebApp function, and
 * hands back presses to the loaded web app.
 */
package com.lannelor.activity.recurringinvesttment;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class RecurringInvestmentCreateFragment extends Gen2WebViewFragment
{
    // -----------------------------------------------------------------------------------------------
    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor()
    {
        return new RecInvWebappProcessor();
    }

    // -----------------------------------------------------------------------------------------------
    @Override
    public BackPressAction backPressActionForLoadedWebApp()
    {
        // Once the web app has loaded, back presses are sent to the page instead of closing the
        // screen.
        return BackPressAction.SEND_ACTION_TO_WEB_APP;
    }
    // -----------------------------------------------------------------------------------------------
    @Override
    public boolean closeOnNavMenuClick() { return closeOnNavMenuClickCommonImpl(); }
    // -----------------------------------------------------------------------------------------------
    @Override
    public String       loggerName() {  return "RecurringInvestmentCreateFragment"; }

    // ****************************************************************************************************************************
    public class RecInvWebappProcessor extends Gen2WebappProcessor
    {
        @Override
        public String prepareJSExpression(String funcParams) { return "javascript:sendToWebApp(" + funcParams + ")"; }

        @Override
        public String loggerName() { return "RecInvWebappProcessor"; }
    }
}
