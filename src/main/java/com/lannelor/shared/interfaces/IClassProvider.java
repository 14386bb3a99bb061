/*
 * Gives shared code a Class object, or in a few cases a prepared Intent, for each screen it may
 * need to open, so callers can start those screens by reference rather than by a direct type. Most
 * getters return a raw Class. Several narrow the result to Class<? extends Activity>. The members
 * that take a Context or Activity return an Intent built from their arguments, so the caller only
 * has to start it.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannelor.shared.web.RestWebAppDataHolder;

public interface IClassProvider {

    Class getWelcomeActivity();

    Class getConditionEditActivity();

    Class getEditFiltersActivity();

    Class getFyiIntentHandlingActivity();

    Class getAlertEditActivity();

    Class getVideoActivity();

    Class getLoginActivity();

    Class getFilterResultActivity();

    /**
     * The Activity bound lets the result go straight to Intent construction or other
     * Activity-typed APIs without an unchecked cast.
     */
    Class<? extends Activity> getCalendarActivity();

    Class getAccountActivity();

    Class getQuotesFragment();

    Class getPortfolioContainerFragment();

    Class getImpactListWebappActivity();

    /**
     * Returns an Intent rather than a Class, because the web app data holder must be supplied when
     * the Intent is built and not added afterwards by the caller.
     */
    Intent getNewsActivityIntent(Context context, RestWebAppDataHolder webAppDataHolder);

    Class getOrdersTradesActivity();

    Class getScannersListActivity();

    Class getSwapHoldingsActivity();

    Class getScannerActivity();

    Class getFyiActivity();

    Class getQuotesActivity();

    Class getMtaActivity();

    Class getGen2WebViewActivity();

    Class getWatchlistSyncActivity();

    Class<? extends Activity> getAlraFenActivity();

    Class getTradeFragment();

    Class getOrdersTradesFragment();

    Class getIBBotActivity();

    Class getNewsFragment();

    Class getMarketsFragment();

    Class getPortfolioActivity();

    Class getFAQWebAppActivity();

    Class getBalancesWebAppActivity();

    Class getCarbonOffsetsWebAppActivity();

    Class getSelectInstrumentActivity();

    Class getHomepageFragment();

    Class<? extends Activity> getContractDetailsActivity();

    Class getQueryContractActivity();

    Intent getWelcomeActivityIntent(Context context);

    Class getAlraFenModifyOrderActivity();

    Class getAlraFenOrderEntryActivity();

    Class getIAOpenActivity();

    Class<? extends Activity> getOrderEditActivity();

    Class getContactUsWebAppActivity();

    Class getMarketsWebAppActivity();

    Class getImpactExploreWebActivity();

    Class getPostTradeExperienceActivity();

    Class getRecurringInvActivity();

    Class getFullAccessLoginActivity();

    Class<? extends Activity> getTaxOptimizerWebActivity();

    Class getImpactOptionExpirationActivity();

    Class getMTAIntentHandlingActivity();

    Class getOptionExerciseListActivity();

    Class getIbKeyLandingActivity();

    Class getIbKeyCustomerVerificationActivity();

    Class getIbKeyChallengeActivity();

    Class getDeliveryIntentActivity();

    Class getIbKeyChallengeActivitySingleInstance();

    Class getSelectScannerTypeActivity();

    Intent getImpactFriendReferralActivityIntent(Context context);

    /**
     * Needs an Activity instead of a plain Context, along with a configuration Uri, to build the
     * Intent.
     */
    Intent getTradingSettingsActivityIntent(Activity act, Uri configUri);

    Intent getTwsFriendReferralActivityIntent(Context context);

    /**
     * Every card and auth detail is passed in as a separate string; the returned Intent is
     * expected to carry all of them.
     */
    Intent getIbKeyDebitCardPushPreauthActivity(Context context, String authToken,
            String accountId, String cardLastFour, String cardRecordKey);

    Intent getIbKeySIdEnableUserActivity(Context context, Uri redirectUri);

    Class getMelreLiaActivity();
}
