/*
 * Binds a portfolio section row, which has a header with the account label, a tinted corner image
 * and a chevron, and an expandable block of account values below it. updatePartitionedPortfolioRow
 * fills the header from the row's SectionData. It looks up the account text view, the details view
 * and the AccountDetailsHolder on first use and then reuses them. On the very first bind of any
 * section it measures the collapsed row to set the static row height that animations share. When
 * the row carries an animation, it returns the details view, which initSharedAnim and applyAnimate
 * then drive; otherwise it returns null and lets the details view wrap its content.
 */
package com.lannelor.activity.partitions;

import account.AccountAnnotateData;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.activity.partitions.PortfolioAccountData;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.AccountAnnotateFieldUtil;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

public class SectionViewHolder extends BaseSectionViewHolder  {
  public final View m_fixedView;
  public AdjustableTextView m_accountTf;
  public static class AccountDetailsHolder {
    /**
     * Short form for cells with no warning icon, annotation or title; because warning is null, the
     * else branch below neither clears nor forces an annotation.
     */
    public static void updateAccountData(TextView tv, PortfolioAccountData.PortfolioAccountCell cell) {
      updateAccountData(tv, null, cell, null, null);
    }
    /**
     * Writes the cell text, which is passed through BaseUtils.notNull first. It annotates the text
     * view's parent when annotation data is given and the text passes isNotNull. Otherwise, if
     * both a warning icon and a parent exist, it clears any earlier annotation and applies a
     * forced annotation when tryCreateForcedAnnotation returns one.
     */
    public static void updateAccountData(TextView tv, ImageView warning,
                                        PortfolioAccountData.PortfolioAccountCell cell,
                                        AccountAnnotateData annotateFieldData,
                                        String title) {
      final String text = BaseUtils.notNull(cell.data());
      tv.setText(text);
      // There is no else branch, so when highlighting is off the text color already set on the
      // view is left unchanged.
      if (cell.highLighting())
        tv.setTextColor(BaseUIUtil.getMarketTextColor(text, tv.getContext()));
      // The parent view, not the text view itself, is the target for applying and clearing
      // annotations.
      final View parent = (View) tv.getParent();
      if (annotateFieldData != null && BaseUtils.isNotNull(text)) {
        AccountAnnotateFieldUtil.applyAnnotation(annotateFieldData, parent, warning, "Portfolio", title);
      } else {
        if (warning != null && parent != null) {
          AccountAnnotateFieldUtil.clearAnnotation(parent, warning);
          AccountAnnotateData tryCreateForcedAnnotation = AccountAnnotateData.tryCreateForcedAnnotation();
          if (tryCreateForcedAnnotation != null) {
            AccountAnnotateFieldUtil.applyAnnotation(
                    tryCreateForcedAnnotation, parent, warning, "Portfolio", title);
          }
        }
      }
    }
    public final TextView m_netLiqValue;
    public final ImageView m_netLiqWarning;
    public final TextView m_unrlzdValue;
    public final TextView m_mntMngValue;
    public final TextView m_exLiqValue;
    public final ImageView m_exLiqWarning;
    public final TextView m_SMAValue;
    public final TextView m_rlzdValue;
    public final TextView m_deltaValue;
    public final TextView m_thetaValue;
    public final TextView m_vegaValue;
    public final View m_detailsBody;
    public final View m_deltaContainer;
    public final View m_thetaContainer;
    public final View m_vegaContainer;
    public final View m_fundsOnHoldContainer;
    public final TextView m_fundsOnHoldValue;
    public final ImageView m_fundsOnHoldWarning;
    /**
     * Most values are found under details_body, but the excess-liquidity warning, the three greek
     * views and their containers, and the funds-on-hold views are searched from the whole row
     * view.
     */
    public AccountDetailsHolder(View view) {
      m_detailsBody = view.findViewById(R.id.details_body);
      m_netLiqValue = (TextView) m_detailsBody.findViewById(R.id.netLiqValue);
      m_netLiqWarning = (ImageView) m_detailsBody.findViewById(R.id.netLiqWarning);
      m_mntMngValue = (TextView) m_detailsBody.findViewById(R.id.mntMngValue);
      m_unrlzdValue = (TextView) m_detailsBody.findViewById(R.id.unrlzdValue);
      m_exLiqValue = (TextView) m_detailsBody.findViewById(R.id.exLiqValue);
      m_exLiqWarning = (ImageView) view.findViewById(R.id.exLiqWarning);
      m_SMAValue = (TextView) m_detailsBody.findViewById(R.id.SMAValue);
      m_rlzdValue = (TextView) m_detailsBody.findViewById(R.id.rlzdValue);
      m_deltaValue = (TextView) view.findViewById(R.id.deltaValue);
      m_vegaValue = (TextView) view.findViewById(R.id.vegaValue);
      m_thetaValue = (TextView) view.findViewById(R.id.thetaValue);
      m_deltaContainer = view.findViewById(R.id.delta_container);
      m_thetaContainer = view.findViewById(R.id.theta_container);
      m_vegaContainer = view.findViewById(R.id.vega_container);

      m_fundsOnHoldContainer = view.findViewById(R.id.funds_on_hold_container);
      m_fundsOnHoldValue = view.findViewById(R.id.funds_on_hold_value);
      m_fundsOnHoldWarning = view.findViewById(R.id.funds_on_hold_warning);
    }

    /**
     * Does nothing for a collapsed section, so its views keep whatever values they last showed.
     */
    public void update(PartitionedPortfolioRow.SectionData sectionData) {
      if (sectionData.expanded()) {
        PortfolioAccountData aData = sectionData.accountData();
        updateAccountData(m_netLiqValue, m_netLiqWarning, aData.netLiq(),
            aData.annotateNetLiqFieldData(), L.getString(R.string.NET_LIQUIDITY_FAQ_TITLE));
        updateAccountData(m_mntMngValue, aData.mntMng());
        updateAccountData(m_unrlzdValue, aData.unrlzd());
        updateAccountData(m_exLiqValue, m_exLiqWarning, aData.exLiq(),
            aData.annotateExLiqFieldData(), L.getString(R.string.EXCESS_LIQUIDITY_FAQ_TITLE));
        updateAccountData(m_SMAValue, aData.sma());
        updateAccountData(m_rlzdValue, aData.rlzd());
        PortfolioAccountData.PortfolioAccountCell delta = aData.delta();
        PortfolioAccountData.PortfolioAccountCell theta = aData.theta();
        PortfolioAccountData.PortfolioAccountCell vega = aData.vega();
        updateAccountData(m_deltaValue, delta);
        updateAccountData(m_thetaValue, theta);
        updateAccountData(m_vegaValue, vega);
        // Each greek container is shown only when its cell has non-empty data; these use
        // visibleOrInvisible, while funds on hold below uses visibleOrGone.
        UIUtil.visibleOrInvisible(m_deltaContainer, BaseUtils.isNotEmpty(delta.data()));
        UIUtil.visibleOrInvisible(m_thetaContainer, BaseUtils.isNotEmpty(theta.data()));
        UIUtil.visibleOrInvisible(m_vegaContainer, BaseUtils.isNotEmpty(vega.data()));
        // Funds on hold is filled and shown only when this feature check passes; otherwise its
        // container is set to GONE without its value being touched.
        if (AllowedFeatures.s_allowFundsOnHold.simulated(true)) {
          updateAccountData(m_fundsOnHoldValue, m_fundsOnHoldWarning, aData.fundsOnHold(),
                  aData.annotateFundsFieldData(), L.getString(R.string.FUNDS_ON_HOLD_FAQ_TITLE));
          UIUtil.visibleOrGone(m_fundsOnHoldContainer, BaseUtils.isNotEmpty(aData.fundsOnHold().data()));
        } else
          m_fundsOnHoldContainer.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Created on the first bind by updatePartitionedPortfolioRow, so it is null until then.
   */
  public AccountDetailsHolder m_detailsHolder;
  /**
   * Cached by getDetails; read it through that method rather than directly.
   */
  public View m_details;
  public final ImageView m_coloredImage;
  public final ChevronView m_chevron;
  public SectionViewHolder(View view) {
    super(view);
    m_fixedView = view.findViewById(R.id.pp_section_row_fixed);
    m_coloredImage = view.findViewById(R.id.colored_image);
    m_chevron = view.findViewById(R.id.chevron);
  }

  /**
   * Shows the details view for any fraction above exactly 0 and hides it with GONE at 0. For
   * example, 0.0 gives GONE and 0.01 gives VISIBLE. The setter is called only when the visibility
   * actually changes.
   */
  @Override
  public void applyAnimate(BasePartitionPortfolioRowViewHolder.AnimData animData, PartitionedPortfolioRowsAnimation anim, float fraction) {
    int visibility = animData.getVisibility();
    int val = fraction == 0.0 ? View.GONE : View.VISIBLE;
    if (val != visibility)
      animData.setVisibility(val);
  }

  /**
   * Records the details view, its layout params and its current height as the animation's starting
   * state.
   */
  @Override
  public void initSharedAnim(BasePartitionPortfolioRowViewHolder.AnimData animData, PartitionedPortfolioRowsAnimation anim, PartitionedPortfolioRow row) {
    View details = getDetails();
    ViewGroup.LayoutParams lp = details.getLayoutParams();
    animData.init(details, lp, lp.height);
  }

  @Override
  public View updatePartitionedPortfolioRow(PartitionedPortfolioRow pprow, PartitionedPortfolioRowType type) {
    final PartitionedPortfolioRow.SectionData sectionData = pprow.sectionData();
    updateBaseSection(sectionData);
    // The corner image is tinted with the full section color, and its background with the same
    // color at alpha 25 of 255.
    m_coloredImage.setImageTintList(ColorStateList.valueOf(sectionData.cornerColor()));
    m_coloredImage.setBackgroundTintList(
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(sectionData.cornerColor(), 25)));
    // Looked up lazily on the first bind and then reused.
    if (m_accountTf == null) {
      m_accountTf = m_view.findViewById(R.id.acct);
    }
    final String account = BaseUtils.notNull(sectionData.account());
    m_accountTf.setText(account);
    PrivacyModeTextView.adjustPrivacyModeForAccount(m_accountTf, account);
    View details = getDetails();
    // s_rowHeight is static, so only the first section bound computes it. The details are hidden,
    // the row is measured unconstrained, and three fifths of the height is kept. Because integer
    // math multiplies first, a measured 101 gives 303 / 5 = 60.
    if (PartitionedPortfolioRowsAnimation.s_rowHeight == null) {
      details.setVisibility(View.GONE);
      m_view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      PartitionedPortfolioRowsAnimation.s_rowHeight = m_view.getMeasuredHeight() * 3 / 5;
    }
    // The details holder is created once, because its constructor runs several findViewById
    // lookups.
    if (m_detailsHolder == null)
      m_detailsHolder = new AccountDetailsHolder(m_view);
    m_detailsHolder.update(sectionData);
    boolean expanded = sectionData.expanded();
    UIUtil.visibleOrGone(details, expanded);
    m_chevron.direction(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
    PartitionedPortfolioRowsAnimation anim = pprow.animation();
    // With no animation running, the height goes back to WRAP_CONTENT so that any fixed height an
    // animation set does not stay.
    if (anim == null)
      details.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The details view is returned only when an animation is present, for the caller to animate.
    return anim == null ? null : details;
  }

  public final View getDetails() {
    if (m_details == null) m_details = m_view.findViewById(R.id.details);
    return m_details;
  }

  /**
   * Returns the fixed part of the row whatever arguments are passed.
   */
  @Override
  public View getScreenWidthView(View interestedViewOrNull, int selectionCount) {
    return m_fixedView;
  }

  @Override
  public String toString() {
    return "SectionViewHolder";
  }
}
