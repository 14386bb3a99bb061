/*
 * Hosts the alert list fragment. Whether the activity was opened as the navigation root decides
 * the title layout and what the navigation button does. The fragment receives this activity's
 * intent extras as its arguments, and the overflow menu items come from the fragment.
 */
package com.lannelor.activity.alerts;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;

import java.util.ArrayList;
import java.util.List;

public class AlertsListActivity extends BaseSingleFragmentActivity<AlertsListFragment> implements
    IConditionalNavigationRootActivity {
  @Override
  public int customTitleLayoutId() {
    // As the navigation root it uses the title layout without a back button; otherwise it uses the
    // one with back.
    return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_3dot;
  }

  @Override
  public boolean isNavigationRoot() {
    return openInRoot();
  }

  @Override
  public void onNavMenuClick(final View v) {
    // When not opened as root, the navigation button acts as back; at root it keeps the base menu
    // behaviour.
    if (!openInRoot()) {
      onBackPressed();
    } else {
      super.onNavMenuClick(v);
    }
  }

  @Override
  public AlertsListFragment createFragment() {
    AlertsListFragment f = new AlertsListFragment();
    f.setArguments(getIntent().getExtras());
    return f;
  }
  
  
  @Override
  public List<PageConfigContext> configItemsList() {
    // Returns an empty list, never null, when there is no fragment yet or the fragment supplies no
    // items.
    List<PageConfigContext> list = fragment() != null ? fragment().configItemsList() : null;
    return list != null ? list : new ArrayList<PageConfigContext>(); 
  }
  
  @Override
  public boolean supportsTheming() {
    return true;
  }
}
