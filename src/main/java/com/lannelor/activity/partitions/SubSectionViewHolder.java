/*
 * Binds a subsection row: it applies the base section data, tints the corner image with the parent
 * section's color and sets the chevron direction. In shared animations, only the animation's first
 * row sets up animation data, using the header's fixed and scrollable views. Visibility changes
 * happen only while collapsing. updatePartitionedPortfolioRow always returns the whole row view.
 */
package com.lannelor.activity.partitions;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;

public class SubSectionViewHolder extends BaseSectionViewHolder  {
  public final View m_fixedView;
  public final ImageView m_coloredImage;
  public final ChevronView m_chevron;
  public SubSectionViewHolder(View view) {
    super(view);
    m_fixedView = view.findViewById(R.id.pp_subsection_row_fixed);
    m_coloredImage = view.findViewById(R.id.colored_image);
    m_chevron = view.findViewById(R.id.chevron);
  }

  /**
   * Does nothing while expanding. While collapsing, a fraction of exactly 0 gives GONE and
   * restores the height to WRAP_CONTENT, and any other fraction gives VISIBLE.
   */
  @Override
  public void applyAnimate(BasePartitionPortfolioRowViewHolder.AnimData animData, PartitionedPortfolioRowsAnimation anim, float fraction) {
    if (!anim.isExpanding()) {
      int visibility = animData.getVisibility();
      int val = fraction == 0.0 ? View.GONE : View.VISIBLE;
      if (val != visibility)
        animData.setVisibility(val);
      if (fraction == 0.0)
        animData.setLayoutParamsHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  @Override
  public void initSharedAnim(BasePartitionPortfolioRowViewHolder.AnimData animData, PartitionedPortfolioRowsAnimation anim, PartitionedPortfolioRow row) {
    // This is a reference comparison, so only the row identical to the animation's first row sets
    // up the header animation data.
    if (anim.firstRow() == row) {
      ViewGroup.LayoutParams headerFixedParams = m_headerFixed.getLayoutParams();
      animData.init(m_headerFixed, m_headerScrollable, headerFixedParams, headerFixedParams.height);
    }
  }

  @Override
  public View updatePartitionedPortfolioRow(PartitionedPortfolioRow pprow, PartitionedPortfolioRowType type) {
    final PartitionedPortfolioRow.SubsectionData subSectionData = pprow.subSectionData();
    updateSubSection(subSectionData);
    // Read-only or interactive-advisors subsections point the chevron to END whatever their
    // expanded state; the single | means both flags are always evaluated.
    if (m_chevron != null)
      m_chevron.direction(
        subSectionData.isReadonly() | subSectionData.isInteractiveAdvisors()
          ? Chevron.Direction.END
          : subSectionData.expanded() ? Chevron.Direction.UP : Chevron.Direction.DOWN
      );
    return m_view;
  }

  public void updateSubSection(PartitionedPortfolioRow.SubsectionData subSectionData) {
    updateBaseSection(subSectionData);
    // Returns true here; a subclass can override applyRowBackgroundFromSection to leave the corner
    // image untinted.
    if (applyRowBackgroundFromSection()) {
      // The colors come from the parent section, with alpha 25 for the background, so the
      // subsection matches its section row.
      PartitionedPortfolioRow.SectionData sectionData = subSectionData.parent();
      m_coloredImage.setImageTintList(ColorStateList.valueOf(sectionData.cornerColor()));
      m_coloredImage.setBackgroundTintList(
              ColorStateList.valueOf(ColorUtils.setAlphaComponent(sectionData.cornerColor(), 25)));
    }
  }

  public boolean applyRowBackgroundFromSection() {
    return true;
  }

  @Override
  public View getScreenWidthView(View interestedViewOrNull, int selectionCount) {
    return m_fixedView;
  }
}
