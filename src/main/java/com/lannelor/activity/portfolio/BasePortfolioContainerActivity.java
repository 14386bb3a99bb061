/*
 * Abstract activity that hosts a single portfolio container fragment. openInRoot() decides whether
 * it acts as a navigation root, and that choice sets both the title layout and the nav icon: the
 * icon goes back when not root and opens the inherited menu when root. Search clicks, window-focus
 * changes and portfolio page switches are passed to the hosted fragment.
 */
package com.lannelor.activity.portfolio;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.util.RootActivityDescription;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePortfolioContainerActivity<FragT extends BasePortfolioContainerFragment> extends BaseSingleFragmentActivity<FragT> implements
    IConditionalNavigationRootActivity, IRootActivity, IPortfolioContainer
{

  @Override
  public abstract RootActivityDescription description();

  @Override
  public int customTitleLayoutId()
  {
    // A root page uses the plain 3-dot title; a non-root page uses the title with back and search.
    return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
  }

  @Override
  public void onNavMenuClick(View menuIcon)
  {
    if (!isNavigationRoot()) {
      onBackPressed();
    } else
      super.onNavMenuClick(menuIcon);
  }

  @Override
  public boolean isNavigationRoot() {
    return openInRoot();
  }

  @Override
  public View.OnClickListener getSearchClickListener() {
    final View.OnClickListener commonSearch = super.getSearchClickListener();
    // The fragment receives the common listener and may wrap or replace it; a null result falls
    // back to the common one.
    final View.OnClickListener fragmentSearchOnListener = fragment().getSearchClickListener(commonSearch);
    return fragmentSearchOnListener != null ? fragmentSearchOnListener : commonSearch;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The fragment is notified after the activity's own focus handling.
    fragment().onWindowFocusChanged(hasFocus);
  }

  @Override
  public boolean switchToPortfolioPage(PortfolioPageNames pageName, boolean manual)
  {
    final BasePortfolioContainerFragment fragment = fragment();
    // With no fragment attached yet, no page switch happens and false is returned.
    if (fragment != null) {
      return fragment.switchToPortfolioPage(pageName, manual);
    }
    return false;
  }

  @Override
  public List<PageConfigContext> configItemsList() {
    // Returns a new empty list on each call, so the activity adds no config menu items of its own.
    return new ArrayList<>();
  }

  @Override
  public boolean supportsTheming()
  {
    return true;
  }

  @Override
  public boolean supportsTooltips()
  {
    return true;
  }

  @Override
  public boolean supportsWideScreen()
  {
    return true;
  }

}
