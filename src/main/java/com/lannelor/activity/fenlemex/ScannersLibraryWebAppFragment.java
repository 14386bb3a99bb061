/*
 * Hosts the scanners web app and decides when its subscription must be rebuilt on return to the
 * screen. Activity results from the scanner preview or the contract search set a force-resubscribe
 * flag on the subscription. On the next resume, that flag marks the subscription unsubscribed
 * before the base resume runs. Any native header message left pending is then passed to the
 * subscription. When the fragment is the navigation root, nav-menu clicks and finishing the web
 * app go to the host activity's navigation drawer.
 */
package com.lannelor.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment<ScannersLibraryWebAppSubscription> {

   @Override
   public String loggerName() {
      return "ScannersLibraryWebAppFragment";
   }

   @Override
   public ScannersLibraryWebAppSubscription subscriptionNewInstance(BaseSubscription.SubscriptionKey subscriptionKey) {
      return new ScannersLibraryWebAppSubscription(subscriptionKey);
   }

   /**
    * Only stores the flag on the subscription; onResumeGuarded acts on it later, and the
    * subscription's onSubscribeImpl clears it.
    */
   public void forceResubscribe(boolean forceResubscribe) {
      ScannersLibraryWebAppSubscription subscription = getSubscription();
      subscription.forceResubscribe(forceResubscribe);
   }

   @Override
   public void onResumeGuarded() {
      ScannersLibraryWebAppSubscription subscription = getSubscription();

      // This must run before super.onResumeGuarded so the base resume logic sees the subscription
      // as unsubscribed.
      if (subscription.forceResubscribe()) {
         subscription.setSubscribed(false);
      }
      super.onResumeGuarded();

      // The pending header is read and cleared in one call and handled after super, so each stored
      // message is processed at most once.
      final JSONObject json = subscription.getAndResetUnprocessedNativeHeaderMessage();
      if (json != null) {
         try {
            subscription.preProcessCustomSentData(json, "native_header");
         } catch (JSONException e) {
            S.err("ScannersLibraryWebAppFragment.onResumeGuarded JSON error: " + e.getMessage());
         }
      }
   }

   @Override
   public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
      // A preview that ends without RESULT_OK forces a resubscribe, and a search that is cancelled
      // does the same. Any other result for these codes writes false, overwriting an earlier true.
      if (requestCode == ActivityRequestCodes.REQUEST_SCANNER_PREVIEW) {
         forceResubscribe(resultCode != Activity.RESULT_OK);
      } else if (requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE) {
         forceResubscribe(resultCode == Activity.RESULT_CANCELED);
      }
      super.onActivityResultGuarded(requestCode, resultCode, data);
   }

   @Override
   public String defaultTitle() {
      return L.getString(R.string.SCANNERS);
   }

   @Override
   public Boolean onNavMenuClick(View view) {
      // Returning FALSE at the web app's root stops the base handling; every other case falls
      // through to super.
      if (isNavigationRoot()) {
         ScannersLibraryWebAppSubscription subscription = getOrCreateSubscription();
         if (subscription.webAppRoot()) {
            return Boolean.FALSE;
         }
      }
      return super.onNavMenuClick(view);
   }

   public void onFinishWebApp() {
      final BaseActivity activity = getBaseActivity();
      if (activity != null) {
         // Finishing the web app at the navigation root behaves like a back press on the root
         // activity.
         NavigationBase.processNavRootActivityBackPress(activity, activity.navigationDrawer());
      } else {
         S.err("NewsFragment.onFinishWebApp can't send back press due activity is null");
      }
   }
}
