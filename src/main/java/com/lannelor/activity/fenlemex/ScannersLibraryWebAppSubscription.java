/*
 * Subscription behind the scanners web app. It starts the handshake in SCANNERS mode and runs
 * scanners only when that feature is allowed. A run's result is shown by launching the scanner
 * preview for a result. onSubscribeImpl resets the root flag and the force-resubscribe flag that
 * the fragment sets and checks.
 */
package com.lannelor.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.quotes.QuotesFromScannerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;

import control.Control;

import scanner.ScannerContentWithResults;

import melneno.WebDrivenHandshakePayload;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription {

   /**
    * Set by the fragment from activity results and read on resume. Cleared each time
    * onSubscribeImpl runs.
    */
   public boolean m_forceResubscribe;

   public ScannersLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
      super(key);

   }

   @Override public WebDrivenHandshakePayload handshakePayload() {
      // Carries the currently selected watchlist tab, so the web app opens on that tab.
      return new WatchlistLibraryWebAppPayload(m_watchlistSelectedTab, WebAppMode.SCANNERS);
   }

   @Override
   public String loggerName() {
      return "ScannersLibraryWebAppSubscription";
   }

   @Override
   public void runScanner(String scannerName, String scannerType, boolean abGroupAction, String subtitle) {
      // If the feature is not allowed, the call does nothing. scannerType is not used here.
      if (Control.instance().allowedFeatures().allowCCPScanners()) {
         runScannerInner(scannerName, abGroupAction, subtitle);
      }
   }

   @Override
   public void onSubscribeImpl() {
      // A fresh subscription starts at the web app root, which the fragment's nav-menu handling
      // checks.
      m_webAppRoot = true;
      m_forceResubscribe = false;
      super.onSubscribeImpl();
   }

   @Override
   public StatefullSubscription.SinglePassUiState createRunningScannerState(final ScannerContentWithResults result) {
      // This state shows once: both paths call clearCurrentState after acting.
      return new StatefullSubscription.SinglePassUiState() {

         public void showImpl(BaseActivity baseActivity) {
            final Intent intent = QuotesFromScannerActivity.createStartIntent(baseActivity, result, true);
            if (intent != null) {
               // The request code here matches what ScannersLibraryWebAppFragment checks for
               // preview results.
               baseActivity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_PREVIEW);
            } else {
               ScannersLibraryWebAppSubscription.this.showSnackBar(L.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
            }
            clearCurrentState();
         }

         @Override
         public void showImpl(Activity activity) {
            // This cast throws a ClassCastException if the activity is not a BaseActivity.
            showImpl((BaseActivity) activity);
         }
      };
   }

   public void forceResubscribe(boolean forceResubscribe) {
      m_forceResubscribe = forceResubscribe;
   }

   public boolean forceResubscribe() {
      return m_forceResubscribe;
   }

   @Override
   public void onFinishWebApp(BaseActivity baseActivity) {
      final IBaseFragment fragment = fragment();
      // If the fragment is absent or of another type, finishing does nothing.
      if (fragment instanceof ScannersLibraryWebAppFragment) {
         ScannersLibraryWebAppFragment watchlistLibraryWebAppFragment = (ScannersLibraryWebAppFragment) fragment;
         if (!watchlistLibraryWebAppFragment.isNavigationRoot()) {
            super.onFinishWebApp(baseActivity);
         } else {
            watchlistLibraryWebAppFragment.onFinishWebApp();
         }
      }
   }
}
