/*
 * Drives the expand and collapse height animation of partitioned-portfolio table rows. update
 * sends each PartitionedPortfolioRow to the final updatePartitionedPortfolioRow. That method
 * records the first row type, lets the subclass bind the row and return the view to size, then
 * hands that view to animateView. The shared AnimData holds the views and layout params for the
 * current step, and the subclass hooks preAnimate, initSharedAnim and applyAnimate run in that
 * order around the height change. m_desiredHeight keeps the fully expanded height between partial
 * steps and goes back to -1 at either end.
 */
package com.lannelor.activity.partitions;

import amc.table.BaseTableRow;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/*
 *	Base class for Partition Portfolio rows view holder hierarchy.
 */

public abstract class BasePartitionPortfolioRowViewHolder extends ViewHolder {
    /**
     * The item view; every lookup by id in this hierarchy goes through it.
     */
    public final View m_view;
    /**
     * Set only while still null, so a later row of another type leaves it unchanged.
     */
    public PartitionedPortfolioRowType m_rowType;
    @Nullable
    public View m_contentContainer;
    /**
     * Full height measured at the first partial step and reused by later steps; -1 means it must
     * be measured again.
     */
    public int m_desiredHeight = -1;
    /**
     * Taken once at construction and used as the measuring width for views not yet laid out.
     */
    public int m_displayWidth = UIUtil.getDisplayDimension().widthPixels;
    /**
     * Reused by every animateView call; init clears the previous contents first.
     */
    public AnimData m_sharedAnim = new AnimData();

    /**
     * The views whose heights move together; the first view's visibility stands for the group.
     */
    public static class AnimData {
        public List<View> m_animateViews;
        public ViewGroup.LayoutParams m_layoutParams;
        public int m_oldHeight;

        public AnimData() {
            m_animateViews = new ArrayList<>();
        }

        /**
         * Clears the list so only v, plus an optional second view, is animated in this step.
         */
        public void init(View v, ViewGroup.LayoutParams lparams, int oldHeight) {
            m_animateViews.clear();
            m_animateViews.add(v);

            m_layoutParams = lparams;
            m_oldHeight = oldHeight;
        }

        public void init(View w, View h, ViewGroup.LayoutParams lparams, int oldHeight) {
            /* second view is animated together with the first one */
            init(w, lparams, oldHeight);
            m_animateViews.add(h);
        }

		/*
         * measures the tallest animated view, using the given width for views not laid out yet
		 */

        public int getMeasuredHeight(int width) {
            // Starts at 0, so an empty list measures as 0.
            int h = 0;
            var actualWidth = 0;
            for (View v : m_animateViews) {
                actualWidth = v.getWidth();
                actualWidth = actualWidth > 0 ? actualWidth : width;
                // Width is at most the given width and the height spec is 0 (unspecified), so each
                // view reports its natural height; with views of 40 and 55 px the result is 55.
                v.measure(View.MeasureSpec.makeMeasureSpec(actualWidth, View.MeasureSpec.AT_MOST), 0);
                h = Math.max(h, v.getMeasuredHeight());
            }
            return h;
        }

        public int getVisibility() {
            // Relies on init having added a view; the first view's state is taken for all.
            return m_animateViews.get(0).getVisibility();
        }

        public void setVisibility(int v) {
            for (View view : m_animateViews) {
                view.setVisibility(v);
            }
        }

        public void setLayoutParamsHeight(int h) {
            for (View w : m_animateViews) {
                // Changes the params in place; the views pick this up only after
                // updateLayoutParamsIfNeeded.
                w.getLayoutParams().height = h;
            }
        }

		/*
         * re-applies the layout params so that height changes take effect
		 */

        public void updateLayoutParamsIfNeeded() {
            for (View w : m_animateViews) {
                var l = w.getLayoutParams();
                // Setting the same params object again makes the view request a new layout with
                // the new height.
                w.setLayoutParams(l);
            }
        }
    }

    public BasePartitionPortfolioRowViewHolder(View itemView) {
        super(itemView);
        m_view = itemView;
    }

    @Override
    public void update(BaseTableRow row) {
        // Rows of any other kind are ignored.
        if (row instanceof PartitionedPortfolioRow) {
            updatePartitionedPortfolioRow((PartitionedPortfolioRow) row);
        }
    }

    @Nullable
    @Override
    public View getScreenWidthView(View itemView, BaseTableRow row) {
        // Non-partitioned rows have no screen-width view; otherwise the subclass chooses by row
        // type.
        if (row instanceof PartitionedPortfolioRow) {
            PartitionedPortfolioRow pprow = (PartitionedPortfolioRow) row;
            return getScreenWidthView(pprow.type());
        }
        else {
            return null;
        }
    }

    /**
     * Hook run last, after heights and visibility are set; h is the height ratio.
     */
    public void applyAnimate(AnimData data, PartitionedPortfolioRowsAnimation anim, float h) {
    }

	/* called before the shared animation data is initialized for an animated row */

    public void preAnimate(PartitionedPortfolioRow row, PartitionedPortfolioRowsAnimation anim,
                              PartitionedPortfolioRowType rtype) {
    }

    /**
     * Hook run after preAnimate and before the ratio is applied, so subclasses can add views to
     * shared.
     */
    public void initSharedAnim(AnimData shared, PartitionedPortfolioRowsAnimation anim,
                                  PartitionedPortfolioRow row) {
    }

    /**
     * Default: no view spans the screen width.
     */
    public View getScreenWidthView(PartitionedPortfolioRowType rowType) {
        return null;
    }

    public final void updatePartitionedPortfolioRow(PartitionedPortfolioRow row) {

        PartitionedPortfolioRowType rtype = row.type();

        if (m_rowType == null) {
            // remember the first row type shown by this holder
            m_rowType = rtype;
        }

        // call overriden to do the row specific updates
        View animateView = updatePartitionedPortfolioRow(row, rtype);
        // A null view means the row has nothing to size.
        if (animateView != null) {
            animateView(animateView, row);
        }
    }

    public final void animateView(View animateView, PartitionedPortfolioRow row) {

        // The params object itself is stored, so later height changes land on the view.
        var lParams = animateView.getLayoutParams();
        var oldHeight = lParams.height;
        m_sharedAnim.init(animateView, lParams, oldHeight);

        final PartitionedPortfolioRowsAnimation anim = row.animation();

        if (anim != null) {
            final PartitionedPortfolioRowType rtype = row.type();
            preAnimate(row, anim, rtype);
            initSharedAnim(m_sharedAnim, anim, row);
            // Only 0 and 1 are treated as the collapsed and expanded ends; any other value scales
            // the measured height.
            float ratio = anim.heightRatio(row);
            if (ratio == 0) {
                // collapsed: keep a height of one pixel
                m_sharedAnim.setLayoutParamsHeight(1);
                // force remeasuring on the next partial step
                m_desiredHeight = -1;
            } else if (ratio == 1) {
                m_sharedAnim.setLayoutParamsHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // force remeasuring on the next partial step
                m_desiredHeight = -1;
            } else {
                m_sharedAnim.setLayoutParamsHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                if (m_desiredHeight == -1) {
                    // Measured only once per animation; for example, 200 px at ratio 0.25 gives 50
                    // px, and at ratio 0.001 the product truncates to 0 and is raised to 1.
                    m_desiredHeight = m_sharedAnim.getMeasuredHeight(m_displayWidth);
                }
                // at least one pixel
                int h = Math.max((int) (m_desiredHeight * ratio), 1);
                m_sharedAnim.setLayoutParamsHeight(h);
            }
            if (rtype == PartitionedPortfolioRowType.WIZARD) {
                // wizard rows are hidden while fully collapsed
                int current = m_sharedAnim.getVisibility();
                // Visibility is changed only when it differs from the current value.
                int visibility = ratio == 0f ? View.GONE : View.VISIBLE;
                if (visibility != current) {
                    m_sharedAnim.setVisibility(visibility);
                }
            }
            applyAnimate(m_sharedAnim, anim, ratio);
        } else {
            // Rows without an animation get their natural height.
            m_sharedAnim.setLayoutParamsHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Runs on every path so whichever height was set takes effect.
        m_sharedAnim.updateLayoutParamsIfNeeded();
    }

    @Nullable
    public View lookupContentContainer() {
        // A failed lookup leaves the field null, so the next call tries again.
        if (m_contentContainer == null) {
            m_contentContainer = m_view.findViewById(R.id.CONTENT);
        }
        return m_contentContainer;
    }

    public PartitionedPortfolioRowType rowType() {
        return m_rowType;
    }

    /**
     * Binds the row and returns the view whose height should animate, or null.
     */
    public abstract View updatePartitionedPortfolioRow(PartitionedPortfolioRow row, PartitionedPortfolioRowType rtype);

    @Override
    public String toString() {
        return "BasePartitionPortfolioRowViewHolder[rowType=" + m_rowType + "]";
    }
}
