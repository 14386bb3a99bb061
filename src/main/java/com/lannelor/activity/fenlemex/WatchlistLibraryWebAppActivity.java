/*
 * Generic activity hosting a watchlist library web app fragment, with toolbar behavior adapted for
 * the web app. createIntent builds the launch intent with the tab and mode extras, which the
 * fragment receives as arguments. A new intent flagged as modified quotes content makes the
 * fragment resubscribe. Title and tool-view calls are applied to every toolbar the activity has.
 */
package com.lannelor.activity.fenlemex;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.view.WindowManager;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

public class WatchlistLibraryWebAppActivity<F extends WatchlistLibraryWebAppFragment> extends WebDrivenFragmentActivity<F> {

   @Override
   public F createFragment() {
      // This unchecked cast only holds when F is WatchlistLibraryWebAppFragment itself; subclasses
      // with another F override this method, as ScannersWebAppActivity does.
      F fragment = (F) new WatchlistLibraryWebAppFragment();
      fragment.setArguments(getIntent().getExtras());
      return fragment;
   }

   @Override
   public void finish() {
      // Every exit reports RESULT_OK to the caller, however the screen is closed.
      setResult(RESULT_OK);
      super.finish();
   }

   @Override public void onNewIntentGuarded(Intent intent) {
      super.onNewIntentGuarded(intent);
      final BaseBundle bundle = intent != null ? intent.getExtras() : null;

      // Only the presence of the key matters; its value is never read.
      if (bundle != null && bundle.containsKey("com.lannelor.form.quotes.quotesPageContentModified")) {
         F fragment = fragment();
         fragment.resubscribeWebAppAndWatchlist();
      }
   }

   public static Intent createIntent(Context context, WatchlistLibraryWebAppSubscription.ScreenOpenMode mode, WatchlistToCcpStorageMgr.LibraryTab tab) {
      // This always targets this base class, not a subclass.
      Intent intent = new Intent(context, WatchlistLibraryWebAppActivity.class);
      intent.putExtra("com.lannelor.skip_check.feature.intro", true);

      if (tab != null) {
         intent.putExtra("com.lannelor.activity.ccp_cloud.watchlist.tab", tab);
      }

      if (mode != null) {
         intent.putExtra("com.lannelor.activity.newslistactivity.mode", mode.codeName());
      }
      return intent;
   }

   @Override
   public void onResumeGuarded() {
      super.onResumeGuarded();
      onResumeGuardedInt();
   }

   public void onResumeGuardedInt() {
      // Lets the window accept touches again once the activity resumes.
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
   }

   /**
    * Intentionally empty, so navigation icon changes have no effect.
    */
   @Override public void setNavigationType(TwsToolbar.NavDefaultDrawable drawable) {}

   @Override
   public void setTitle(String title, int resid) {
      for (TwsToolbar twsToolbar : getTwsToolbars()) {
         twsToolbar.setTitleText(title);
      }
   }

   @Override public List<View> addToolbarCustomToolView(
            int resId, int margin, int order, int direction, int priority, int marginEnd, String tag) {

      // One inflated view per toolbar, each tagged the same; the list is empty when there are no
      // toolbars.
      final List<View> twsVendorActions = new ArrayList<>();
      for (TwsToolbar twsToolbar : getTwsToolbars()) {
         final View item = getLayoutInflater().inflate(resId, twsToolbar, false);
         item.setTag(tag);
         twsToolbar.addToolView(item, margin, order, direction, priority, marginEnd);
         twsVendorActions.add(item);
      }

      return twsVendorActions;
   }

   @Override
   public void clearToolbarToolViews() {
      for (TwsToolbar twsToolbar : getTwsToolbars()) {
         twsToolbar.removeToolViews();
      }
   }

   @Override
   public boolean isNavigationRoot() {
      // This activity never reports itself as a navigation root.
      return false;
   }
}
