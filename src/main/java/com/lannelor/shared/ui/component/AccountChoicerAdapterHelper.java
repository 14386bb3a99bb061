/*
 * Paints one row of an account drop-down: it shows the account's name, or the all-accounts label
 * for an all-named account, applies privacy mode when the text view supports it, and marks pending
 * accounts with a green background and a pending label. The helper keeps state across rows. The
 * first time a pending account is painted, it saves that row's current background and, from then
 * on, sets a copy of either the green or the saved drawable on every row.
 */
package com.lannelor.shared.ui.component;

import account.Account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

/**
 * common code for painting account combo drop down views.
 */
public class AccountChoicerAdapterHelper
{
  public Drawable m_origBackground;
  /**
   * Stays true until the first pending account is painted, so the original background is captured
   * only once.
   */
  public boolean m_saveOrigBackGround = true;
  public final Drawable m_pendingBgDrawable;

  public AccountChoicerAdapterHelper(final Context context)
  {
    super();

    m_pendingBgDrawable = new PaintDrawable(BaseUIUtil.getColorFromTheme(context, R.attr.common_green_60));
  }

  public void paintDropDownView(final View dropDownView, final Account account)
  {
    final TextView txt = (TextView) dropDownView.findViewById(R.id.custom_combo_text);

    final TextView extraText = (TextView) dropDownView.findViewById(R.id.extra_text_id);

    final String displayName;

    if (account != null)
    {
      displayName = account.displayName();
    }
    else
    {
      displayName = null;
    }

    // displayName is only set when account is non-null, so account can be dereferenced here.
    if (BaseUtils.isNotNull(displayName))
    {
      txt.setText((account.isAllNamed() ? L.getString(R.string.ALL_ACCOUNTS) : displayName));
      if (txt instanceof PrivacyModeTextView)
      {
        PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) txt, account);
      }
    }

    final boolean isPending = (account != null && account.isPending());

    if (m_saveOrigBackGround && isPending)
    {
      m_origBackground = dropDownView.getBackground();
      m_saveOrigBackGround = false;

    }

    if (!m_saveOrigBackGround)
    {
      // m_origBackground comes from whichever view was painted first, and a copy of it is set on
      // every view this helper paints.
      dropDownView.setBackgroundDrawable(copyOf(isPending ? m_pendingBgDrawable : m_origBackground));
      if (isPending)
      {
        extraText.setVisibility(View.VISIBLE);
        extraText.setText(R.string.PENDING);
      }
      else
      {
        extraText.setVisibility(View.GONE);
      }
    }
    else
    {
      extraText.setVisibility(View.GONE);
    }
  }

  private static Drawable copyOf(final Drawable drawable)
  {
    if (drawable == null)
    {
      return null;
    }
    final Drawable.ConstantState state = drawable.getConstantState();
    // Each row gets its own mutated drawable, so changing one row's drawable does not change the
    // others; a drawable without constant state is shared as is.
    return (state != null) ? state.newDrawable().mutate() : drawable;
  }

}
