/*
 * Acts as the single lookup point through which shared code reaches application-side services.
 * Most methods return a helper interface, such as the class provider, client, subscription manager
 * or one of the screen-start helpers. The rest perform an action directly: starting a screen,
 * logging in, converting currency, depositing, or showing a message. Shared code holds one
 * ISharedFactory and asks it for each helper when needed.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.INavigationDrawer;
import com.lannelor.activity.orders.orderconditions.OrderConditionsFragmentParams;
import com.lannelor.shared.activity.main.IMainProvider;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.fyi.INotificationProvider;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.tradelaunchpad.ITradeLaunchpadHelper;

import login.UserCredentials;

/**
 * Provides client application info for shared module
 */
public interface ISharedFactory {
    /**
     * The result comes back through the supplied launcher, which is typed to the same params class
     * as the input, so the caller registers it before calling.
     */
    void startOrderConditionsScreen(Context context, ActivityResultLauncher<OrderConditionsFragmentParams> externalResultLauncher, OrderConditionsFragmentParams params);

    void initPlatformIfNeeded(BaseTwsPlatform.PlatformContext context);

    void startOneCancelsAnotherScreen(Context context, String[] symbols);

    IScannersHelper getScannersHelper();

    IIADisclosureHelper getIADisclosureHelper();

    Class lastActivity();

    ITwsApp getTwsApp();

    /**
     * The host is typed as Object, so any argument compiles and its actual type is only checked
     * inside the implementation.
     */
    IMainProvider getMainProvider(Object hostingActivity);

    IDiscoverHelper getDiscoverHelper();

    ISwapOrderStatusProvider getSwapOrderStatusProvider();

    IClassProvider getClassProvider();

    Activity topMostActivity();

    INavigationDrawer navigationDrawer(Activity activity);

    IFundamentalsHelper getFundamentalsHelper();

    IStackCollapser stackCollapser();

    IOptionsHelper getOptionsHelper();

    ITaxOptimizerHelper getTaxOptimizerHelper();

    IClient getClient();

    IUIUtil getUIUtil();

    IOptExerciseHelper getOptExerciseHelper();

    ISubscriptionMgr getSubscriptionMgr();

    IPortfolioHelper getPortfolioHelper();

    IOptAnalysisHelper getOptAnalysisHelper();

    IPersistentStorage getPersistentStorage();

    ICurrencyConverterHelper getCurrencyConverterHelper();

    ITradeLaunchpadHelper getTradeLaunchpadHelper();

    void convertCurrencyOrShowDialog(FragmentManager supportFragmentManager, Activity activity, String symbol);

    INotificationProvider notificationProvider();

    ILensHelper getLensHelper();

    IIbKeyHelper getIbKeyHelper();

    IUserVoiceHelper getUserVoiceHelper();

    ITradeWorldwide getTradeWorldwideHelper();

    ICQELoginMessageHelper getCQELoginMessageHelper();

    /**
     * This getter and the next return the same helper type, so callers choose the variant by which
     * getter they call.
     */
    IOpenCdAuxBottomSheetHelper getEventTradingBottomSheetHelper();

    IOpenCdAuxBottomSheetHelper getUnsupportedBottomSheetHelper();

    void doPaidLogin(UserCredentials userCredentials);

    /**
     * Answers as a boolean, while depositOrShowDialog below takes an Activity and acts; they share
     * the same deposit-or-dialog naming.
     */
    boolean allowDepositOrShowDialog();

    void depositOrShowDialog(Activity activity);

    void showUserMessage(String msg);

}
