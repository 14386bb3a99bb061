/*
 * Lets a web-app leaf activity adapt its window to the init data carried in its intent extras.
 * Before creation it switches the root container type when the display rules ask for a transparent
 * header. `setupHeader` then applies the rules, the fragment's title and the toolbar height. The
 * init data is read once and cached, so both steps see the same value.
 */
package com.lannelor.impact.melneno;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import com.lannelor.handydsa.R;
import com.lannelor.impact.give.GiveDisplayRule;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.RestWebAppDataHolder;

import java.util.List;

public abstract class ImpactBaseWebAccountSelectorAwareActivity<Frag extends BaseContainerForWebAppWithAccountSelector>
    extends BaseLeafWebActivityAccountSelectorAware<Frag> {

  /**
   * The container type is set before the superclass creation runs, so it is already in place when
   * that code executes; with no data or no rules the default type is kept.
   */
  @Override public void onCreateGuarded(Bundle icicle) {
    RestWebAppDataHolder data = webappInitData();

    if (data != null) {
      List rules = data.displayRules();

      if (rules != null && GiveDisplayRule.transparentHeader(rules)) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT);
      }
    }

    super.onCreateGuarded(icicle);
  }

  /**
   * Filled lazily by `webappInitData`; while the extras yield null it stays null, and each call
   * reads the extras again.
   */
  private RestWebAppDataHolder m_webappInitData;

  public RestWebAppDataHolder webappInitData() {
    if (m_webappInitData == null) {
      m_webappInitData = WebHtmlUtil.webAppInitDataFromBundle(getIntent().getExtras());
    }
    return m_webappInitData;
  }

  @Override
  public void setupHeader() {
    final RestWebAppDataHolder initData = webappInitData();

    if (initData != null) {
      final List disp_rules = initData.displayRules();

      // Highlighting is applied to every toolbar the activity reports, not only the primary one.
      if (BaseDisplayRule.isRulePresent(BaseDisplayRule.HIGHLIGHT_HEADER_ITEMS, disp_rules)) {
        for (TwsToolbar toolbar : getTwsToolbars()) {
          toolbar.highlightItems();
        }
      }
    }

    // Without a fragment, the title and toolbar behaviors are left as they are and only the height
    // is adjusted.
    final Frag fragment = fragment();

    if (fragment != null) {
      setTitle(fragment.getTitle(), fragment.getTitleView());
      setBehaviors(fragment.toolbarBehavior(), true);
    }

    final View toolbar = getTwsToolbar();
    if (toolbar != null) {
      final ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

      if (layoutParams != null) {
        // The toolbar is forced to the standard action bar height whatever title layout it holds.
        layoutParams.height = L.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
      }
    }
  }

  @Override public int customTitleLayoutId() {
    return R.layout.impact_window_title_account_chooser;
  }
}
