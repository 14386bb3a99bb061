/*
 * Shows the page configuration menu as a wrap-content dialog pinned to the top corner on the
 * trailing side. It supplies the base dialog with its theme, layout resource and the id of the
 * view group that holds the menu items.
 */
package com.lannelor.activity.configmenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lannelor.activity.base.PageConfigurationDialog;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.util.BaseUIUtil;

public class PageConfigurationMenuDialog extends PageConfigurationDialog {

  public PageConfigurationMenuDialog(Activity context, com.lannelor.shared.activity.configmenu.IPageConfigurable pageConfigurable, boolean hasCustomStyle, int cusThemeRes) {
    // The caller's theme is used only when hasCustomStyle is true; otherwise the default config
    // dialog style applies.
    super(context, pageConfigurable, hasCustomStyle ? cusThemeRes : R.style.AppCompatConfigDialog);
  }

  @Override
  public int dialogResId() {
    return R.layout.page_config_menu_new;
  }

  @Override
  public void applyAppearence() {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    // In left-to-right layouts this gives TOP|RIGHT and in RTL TOP|LEFT, and the zero offsets
    // place the dialog flush against that corner.
    lp.gravity = Gravity.TOP | (BaseUIUtil.isInRtl() ? Gravity.LEFT : Gravity.RIGHT);
    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    lp.x = 0;
    lp.y = 0;
  }

  @Override
  public int configItemsContainerId() {
    return R.id.page_items_container_new;
  }
}
