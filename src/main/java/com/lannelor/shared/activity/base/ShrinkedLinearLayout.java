/*
 * A horizontal row container: each child keeps its natural width and is placed side by side after
 * the row's paddings and the child's margins. When the children overflow the available width, the
 * shrinkable ones get a smaller width. When there is spare width, children declared MATCH_PARENT
 * share it. onMeasure measures the children, then picks shrinking or distributing, then computes a
 * shared baseline. Any shrunk width is stored as a view tag that onLayout reads back through
 * getChildWidth, and per-index baselines are cached in a map for children that stop reporting one.
 */
package com.lannelor.shared.activity.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.IMeasureCacheInvalidate;

import java.util.HashMap;
import java.util.Map;

public class ShrinkedLinearLayout extends ViewGroup implements IMeasureCacheInvalidate {
   /**
    * Baseline of the whole row, in pixels from its top; stays -1 until the first measure pass sets
    * it.
    */
   public int m_baseLine = -1;
   /**
    * Maps child index to the last non -1 baseline that child reported; keys are boxed ints, so
    * remove(i) with an int index matches them.
    */
   public Map m_baseLineMap = new HashMap();
   /**
    * Ratio of shrunk to natural width for shrinkable children; 1.0 means no shrinking is in
    * effect, and any other value makes the next distribute pass clear the shrunk-width tags.
    */
   public double m_shrinkRate;
   /**
    * Null until the first layout, then fixed for the life of the view.
    */
   public Boolean m_isInRtl;
   public Paint m_debugPaint;

   public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      m_debugPaint = null;
      m_shrinkRate = 1.0;
   }

   public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   @Override
   public LayoutParams generateDefaultLayoutParams() {
      return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
   }

   @Override
   public LayoutParams generateLayoutParams(AttributeSet attrs) {
      return new MarginLayoutParams(getContext(), attrs);
   }

   @Override
   public LayoutParams generateLayoutParams(LayoutParams p) {
      return new MarginLayoutParams(p);
   }

   @Override
   public boolean checkLayoutParams(LayoutParams lp) {
      // Every child must carry MarginLayoutParams, because measuring and layout cast to it without
      // checking.
      return lp instanceof MarginLayoutParams;
   }

   /** The parent's spec for a MATCH_PARENT height, unspecified for WRAP_CONTENT, else exactly the fixed height. */
   private static int childHeightSpec(int height, int matchParentSpec) {
      return height == LayoutParams.MATCH_PARENT ? matchParentSpec : height == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
   }

   /**
    * Measured width is the sum of child measured widths plus paddings and margins; these are
    * subtracted again from the space children may use.
    */
   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int left = getPaddingLeft();
      int right = getPaddingRight();
      int childCount = getChildCount();
      // result starts with the horizontal paddings and gathers each visible child's margins, while
      // childMaxHeight, despite its name, sums the children's measured widths.
      int result = left + right;
      int heightLimit = 0;
      // MATCH_PARENT and WRAP_CONTENT widths are measured unconstrained on both axes, so such
      // children report their natural size.
      int iChild = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int childMaxHeight = 0;

      int childResult;
      for(childResult = 0; childResult < childCount; ++childResult) {
         View child = this.getChildAt(childResult);
         if (child.getVisibility() != View.GONE) {
            MarginLayoutParams baseline = (MarginLayoutParams)child.getLayoutParams();
            int width = baseline.width;
            if (width != ViewGroup.LayoutParams.MATCH_PARENT && width != ViewGroup.LayoutParams.WRAP_CONTENT) {
               // A fixed width is an upper bound; a fixed height is passed as an exact measure
               // spec.
               child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec(baseline.height, heightMeasureSpec));
            } else {
               child.measure(iChild, iChild);
            }

            int h = child.getMeasuredWidth();
            int baseline1 = child.getMeasuredHeight();
            heightLimit = Math.max(baseline1, heightLimit);
            childMaxHeight += h;
            int heightOverride = baseline.leftMargin + baseline.rightMargin;
            result += heightOverride;
         }
      }

      // For example, widths 120 + 80 with paddings and margins of 20 give 220, and resolveSize
      // clamps that to an AT_MOST or EXACTLY parent width.
      childResult = View.resolveSize(childMaxHeight + result, widthMeasureSpec);
      int measuredHeight = View.resolveSize(heightLimit, heightMeasureSpec);
      this.setMeasuredDimension(childResult, measuredHeight);
      // available width for children is the measured width minus paddings and margins
      adjustComponents(heightMeasureSpec, childMaxHeight, childResult - result);
      // result and left are reused here as the chosen child's baseline and the tallest baseline
      // child's height.
      result = 0;
      left = 0;

      // the tallest child with a baseline defines the layout baseline
      for(right = 0; right < childCount; ++right) {
         View paddingTop1 = this.getChildAt(right);
         if (paddingTop1.getVisibility() != View.GONE) {
            iChild = this.getChildBaseline(right, paddingTop1);
            int childHeight = paddingTop1.getMeasuredHeight();
            if (iChild != -1 && childHeight > left) {
               left = childHeight;
               result = iChild;
            }
         }
      }

      // This centres the tallest baseline child vertically. With height 60, child height 40 and
      // baseline 30 it gives 10 + 30 = 40. With no baseline child it gives half the height.
      this.m_baseLine = (measuredHeight - left) / 2 + result;
   }

   /**
    * specWidth is the width children may use and width is their summed natural width; for example
    * 250 available against 300 needed shrinks, and 300 or more distributes.
    */
   public final void adjustComponents(int specHeight, int width, int specWidth) {
      if (specWidth < width) {
         this.shrinkComponents(specHeight, width, specWidth);
      } else {
         this.distributeComponents(specHeight, width, specWidth);
      }

   }

   /**
    * Grows each visible MATCH_PARENT child by an equal share of the spare width, then undoes any
    * earlier shrink state.
    */
   public final void distributeComponents(int specHeight, int width, int specWidth) {
      int count = this.countDistributeComponents();
      if (count > 0 && specWidth - width > 0) {
         // Integer division drops the remainder: 10 spare pixels over 3 children adds 3 to each,
         // and 1 pixel stays unused.
         int factor = (specWidth - width) / count;
         if (factor > 0) {
            int i = 0;

            for(int cnt = this.getChildCount(); i < cnt; ++i) {
               View child = this.getChildAt(i);
               if (child.getVisibility() != View.GONE) {
                  MarginLayoutParams lps = (MarginLayoutParams)child.getLayoutParams();
                  if (lps.width == MarginLayoutParams.MATCH_PARENT) {
                     // lps.width is swapped for the target width only while measureChild runs, and
                     // restored at once so the child still counts as MATCH_PARENT later.
                     int orgWidth = lps.width;
                     lps.width = child.getMeasuredWidth() + factor;
                     measureChild(child, MeasureSpec.makeMeasureSpec(lps.width, MeasureSpec.EXACTLY), lps.height == MarginLayoutParams.MATCH_PARENT ? specHeight : lps.height);
                     lps.width = orgWidth;
                  }
               }
            }
         }
      }

      // After shrinking, the tags would keep overriding measured widths in getChildWidth, so they
      // are cleared once there is enough room again.
      if (m_shrinkRate != 1.0) {
         m_shrinkRate = 1.0;
         int i = 0;

         for(int cnt = this.getChildCount(); i < cnt; ++i) {
            View child = this.getChildAt(i);
            child.setTag(R.integer.shrinked_width_key, null);
         }
      }
   }

   /**
    * Counts visible children whose declared width is MATCH_PARENT; both distribution and onLayout
    * divide spare width by this count.
    */
   public final int countDistributeComponents() {
      int count = 0;
      int i = 0;

      for(int cnt = this.getChildCount(); i < cnt; ++i) {
         View child = this.getChildAt(i);
         if (child.getVisibility() != View.GONE) {
            MarginLayoutParams lps = (MarginLayoutParams)child.getLayoutParams();
            if (lps.width == MarginLayoutParams.MATCH_PARENT) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Sums the fixed widths of non-shrinkable children, excluding GONE ones, so that only the
    * shrinkable part is scaled.
    */
   public final void shrinkComponents(int specHeight, int width, int specWidth) {
      int fixedWidth = 0;
      int i = 0;
      int cnt = this.getChildCount();

      while(true) {
         if (i >= cnt) {
            this.shrinkComponents(specHeight, width, specWidth, fixedWidth);
            return;
         }

         // This uses the declared pixel width from the layout params, not the measured width.
         int childWidth = ((MarginLayoutParams)this.getChildAt(i).getLayoutParams()).width;
         if (this.getChildAt(i).getVisibility() != View.GONE && !canShrinkChild(childWidth)) {
            fixedWidth += childWidth;
         }

         ++i;
      }
   }

   public void shrinkComponents(int specHeight, int width, int specWidth, int fixedWidth) {
      // Only the shrinkable part is scaled: with 300 available, 100 fixed and 400 needed, the rate
      // is 200 / 300 ≈ 0.667, so a 150-pixel child becomes 100.
      m_shrinkRate = ((double)specWidth - fixedWidth) / (width - fixedWidth);
      int left = 0;
      int i = 0;
      int cnt = this.getChildCount();

      while(true) {
         if (i >= cnt) {
            return;
         }

         View child = this.getChildAt(i);
         if (child.getVisibility() != View.GONE) {
            int widthTmp = child.getMeasuredWidth();
            LayoutParams lps = child.getLayoutParams();
            if (canShrinkChild(lps.width)) {
               // The cast truncates toward zero, so rounding losses fall to the last child when it
               // is shrinkable.
               int newWidth = (int)((double)widthTmp * m_shrinkRate);
               // the last child takes whatever width is left
               if (i == cnt - 1) {
                  newWidth = specWidth - left;
               }

               // Tags and remeasures only children whose width really changes; unchanged children
               // keep any earlier tag.
               if (newWidth != widthTmp) {
                  child.setTag(R.integer.shrinked_width_key, newWidth);
                  child.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), childHeightSpec(lps.height, specHeight));
                  // A remeasured child may report a different baseline, so its cached one is
                  // dropped.
                  baseLineMap().remove(i);
               }

               left += newWidth;
            } else {
               left += widthTmp;
            }
         }

         ++i;
      }
   }

   @Override
   public void onLayout(boolean changed, int l, int t, int r, int b) {
      // Read once and cached, so later changes to the layout direction do not affect this view.
      if (m_isInRtl == null) {
         m_isInRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      }

      int childCount = this.getChildCount();
      // A cache whose size differs from the child count is taken to be stale and is emptied, since
      // its entries are keyed by index.
      if(childCount > 0 && !m_baseLineMap.isEmpty() && childCount != m_baseLineMap.size()) {
         m_baseLineMap.clear();
      }

      int childWidth = 0;

      int index;
      int offset;
      for(index = 0; index < childCount; ++index) {
         View location = getChildAt(index);
         if (location.getVisibility() != View.GONE) {
            childWidth += this.getChildWidth(location);
            MarginLayoutParams heightWithoutPadding = (MarginLayoutParams)location.getLayoutParams();
            childWidth += heightWithoutPadding.leftMargin + heightWithoutPadding.rightMargin;
         }
      }

      int layoutHeight = b - t;
      offset = 0;
      int count = countDistributeComponents();
      if (count > 0) {
         // Spare width is the full width r - l minus child widths and margins, shared equally by
         // MATCH_PARENT children; a result of zero or less adds nothing.
         int remain = r - l - childWidth;
         if (remain > 0) {
            offset = remain / count;
         }
      }

      int x;
      // x is the leading edge: the left padding in LTR, or width minus the right padding in RTL,
      // from which children run leftwards.
      if (m_isInRtl) {
         x = this.getWidth() - this.getPaddingRight();
      } else {
         x = this.getPaddingLeft();
      }
      
      int _r;
      
      int centerLine;
      for(l = 0; l < childCount; ++l) {
         View fit = getChildAt(l);
         if (fit.getVisibility() != View.GONE) {
            MarginLayoutParams cb_h = (MarginLayoutParams)fit.getLayoutParams();
            boolean cb_h1 = cb_h.height == ViewGroup.LayoutParams.MATCH_PARENT;
            int w = getChildWidth(fit);
            t = fit.getMeasuredHeight();
            // MATCH_PARENT height children span the full row height; others keep their measured
            // height.
            centerLine = cb_h1 ? layoutHeight : t;
            if(cb_h.width == MarginLayoutParams.MATCH_PARENT) {
               w += offset;
            }

            // Children without a baseline are top-aligned if they match the parent's height and
            // centred otherwise. The rest are shifted so their baseline lies on m_baseLine.
            int baseLine = getChildBaseline(l, fit);
            if (baseLine == -1) {
               baseLine = cb_h1 ? 0 : (layoutHeight - t) / 2;
            } else {
               // For example, with m_baseLine 30 and a child baseline of 12, the child's top is
               // placed at 18.
               baseLine = this.m_baseLine - baseLine;
            }

            if (!m_isInRtl) {
               _r = x + cb_h.leftMargin;
            } else {
               _r = x - cb_h.rightMargin;
            }

            // In RTL, _r is the child's right edge and the child spans w pixels to its left; in
            // LTR, _r is its left edge.
            int _l = m_isInRtl ? _r - w : _r;
            r = m_isInRtl ? _r : _r + w;

            fit.layout(_l, baseLine, r, baseLine + centerLine);

            // Advances past the child and both margins, so the next child starts after this one's
            // far margin.
            if (m_isInRtl) {
               x -= w + cb_h.leftMargin + cb_h.rightMargin;
            } else {
               x += w + cb_h.leftMargin + cb_h.rightMargin;
            }
         }
      }

   }

   /**
    * A shrunk width stored in the tag takes precedence over the measured width.
    */
   public final int getChildWidth(View child) {
      Object tag = child.getTag(R.integer.shrinked_width_key);
      return tag == null ? child.getMeasuredWidth() : (Integer)tag;
   }

   /**
    * Records each real baseline under the child's index. When the child returns -1, the cached
    * value is used, or -1 if none was cached.
    */
   public final int getChildBaseline(int i, View child) {
      int baseline = child.getBaseline();
      if (baseline == -1) {
         Integer baselineObj = (Integer)m_baseLineMap.get(i);
         baseline = baselineObj != null ? baselineObj : baseline;
      } else {
         m_baseLineMap.put(i, baseline);
      }

      return baseline;
   }

   /**
    * Drops the cached baselines and passes the request up through any chain of parents that also
    * implement the interface.
    */
   @Override
   public void invalidateMeasureCache() {
      baseLineMap().clear();
      ViewParent parent = this.getParent();
      if (parent instanceof IMeasureCacheInvalidate) {
         ((IMeasureCacheInvalidate)parent).invalidateMeasureCache();
      }
   }

   @Override
   public void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
   }

   @Override
   public boolean drawChild(Canvas canvas, View child, long drawingTime) {
      return super.drawChild(canvas, child, drawingTime);
   }

   /**
    * Only WRAP_CONTENT and MATCH_PARENT widths can be shrunk; a fixed pixel width is never
    * changed.
    */
   public static boolean canShrinkChild(int childWidth) {
      return childWidth == MarginLayoutParams.WRAP_CONTENT || childWidth == MarginLayoutParams.MATCH_PARENT;
   }

   public Map baseLineMap() {
      return m_baseLineMap;
   }

   /**
    * Returns the row baseline computed in onMeasure, so parents can align this row with siblings.
    */
   @Override
   public int getBaseline() {
      return this.m_baseLine;
   }

   /**
    * Values other than 1.0 mark the row as shrunk, so the next distribute pass clears the
    * shrunk-width tags.
    */
   public void shrinkRate(double shrinkRate) {
      m_shrinkRate = shrinkRate;
   }
}
