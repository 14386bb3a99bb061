/*
 * Hosts a PostTradeExperienceFragment whose arguments are the launching intent's extras. It
 * exposes that fragment's subscription and toolbar to the base activity, and lets
 * OrderActionsHelper handle activity results before the base does.
 */
package com.lannelor.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.contractdetails2.OrderActionsHelper;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.TwsToolbar;

import java.util.Collections;
import java.util.List;

public class PostTradeExperienceActivity extends BasePostTradeExperienceActivity<PostTradeExperienceFragment> {

  @Override
  public PostTradeExperienceFragment createFragment() {
    PostTradeExperienceFragment fragment = new PostTradeExperienceFragment();
    // Arguments are read from getIntent() when the fragment is made, which is why
    // onNewIntentGuarded updates the stored intent.
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }

  public static Intent createIntent(Context context, Bundle bundle) {
    Intent intent = new Intent(context, PostTradeExperienceActivity.class);
    // The caller's bundle becomes the extras the fragment later receives as its arguments.
    intent.putExtras(bundle);
    return intent;
  }

  @Override
  public BaseSubscription getSubscription() {
    return fragment().getOrCreateSubscription();
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // Exit-strategy results are handled first, then the base class sees the same result.
    OrderActionsHelper.processExitStrategyActivityResult(this, requestCode, resultCode, data);
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }
  @Override
  public List<TwsToolbar> getTwsToolbars() {
    PostTradeExperienceFragment fragment = fragment();
    if (fragment != null) {
      TwsToolbar toolbar = fragment.toolbar();
      return toolbar != null ? Collections.singletonList(toolbar) : Collections.<TwsToolbar>emptyList();
    }
    return Collections.emptyList();
  }

  @Override
  public void onNewIntentGuarded(Intent intent) {
    super.onNewIntentGuarded(intent);
    // Stored after the base handles it, so getIntent() returns the newest extras to later fragment
    // creation.
    setIntent(intent);
  }

  @Override
  public TwsToolbar getTwsToolbar() {
    return fragment() != null ? fragment().toolbar() : null;
  }

}
