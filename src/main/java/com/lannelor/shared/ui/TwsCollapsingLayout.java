/*
 * Animates the children of one child group toward matching children of another as the parent
 * AppBarLayout scrolls. onMeasure picks the source and target groups and queues every other child
 * for removal. onLayout removes those children, computes the collapsible height, lays both groups
 * out, undoes the previous layout's transforms and builds a TransformHelper for each visible
 * source child whose String tag matches a visible target child or starts with "transparent". The
 * offset listener turns each scroll offset into a 0..1 fraction and applies the change since the
 * last fraction to every helper. The fields offset and m_negativeMaxVerticalOffset are shared by
 * layout and listener and tie the helpers to the current scroll.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lannelor.shared.R;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeMap;

import utils.S;

public class TwsCollapsingLayout extends ViewGroup {

    /**
     * Holds the total change a view reaches at fraction 1 and applies only the difference between
     * two fractions, so values set on the view elsewhere are kept. With eY -40, going from 0 to
     * 0.5 moves the view up 20, and going back from 0.5 to 0 moves it down 20.
     */
    public static class TransformHelper {
        
        public final View view;
        /**
         * Offsets are in pixels; alpha and scale are amounts added to the view's values at
         * fraction 0.
         */
        public final int eX, eY;
        public final float eAlpha;
        public final float eScaleX, eScaleY;
        
        public TransformHelper(View toView, int deltaX, int deltaY, float deltaAlpha, float deltaScaleX, float deltaScaleY) {
            this.view = toView;
            this.eX = deltaX;
            this.eY = deltaY;
            this.eAlpha = deltaAlpha;
            this.eScaleX = deltaScaleX;
            this.eScaleY = deltaScaleY;
        }
        
        public final float scaleX(float fraction) {
            return eScaleX * fraction;
        }

        public final float scaleY(float fraction) {
            return eScaleY * fraction;
        }
        
        public final int offsetX(float fraction) {
            return (int) (eX * fraction);
        }

        public final int offsetY(float fraction) {
            return (int) (eY * fraction);
        }

        public final float alpha(float fraction) {
            return eAlpha * fraction;
        }
        
        /**
         * Each step is the difference of two truncated totals, so the steps add up to exactly the
         * total: eX -10 through 0.33 then 1 moves -3 then -7, with no rounding drift.
         */
        public final void updateOffsets(float oldfraction, float fraction) {
            view.offsetLeftAndRight(offsetX(fraction) - offsetX(oldfraction));
            view.offsetTopAndBottom(offsetY(fraction) - offsetY(oldfraction));
        }
    
        public final void updateScale(float oldfraction, float fraction) {
            view.setScaleX(view.getScaleX() + scaleX(fraction) - scaleX(oldfraction));
            view.setScaleY(view.getScaleY() + scaleY(fraction) - scaleY(oldfraction));
        }
        
        public final void updateAlpha(float oldfraction, float fraction) {
            // Relative update: the view's current alpha plus the change between the two fractions.
            float alpha = view.getAlpha() + alpha(fraction) - alpha(oldfraction);
            // Views tagged "transparent_nooverlap" get an absolute fade instead, ignoring the
            // relative value.
            if ("transparent_nooverlap".equals(view.getTag())) {
                alpha = updateAlphaNoOverlap(fraction);
            }
            view.setAlpha(roundEdgeAlpha(alpha));
            // A view is clickable only while it has a click listener and is at least partly
            // visible, so a faded-out view stops taking clicks.
            view.setClickable(view.hasOnClickListeners() && alpha > 0);
        }
        
        public final float updateAlphaNoOverlap(float fraction) {
            // Fades three times faster than the fraction and holds at 0 from about 0.3 on:
            // fraction 0.15 gives 0.5005.
            return Math.max(1f - fraction * 3.33f, 0f);
        }
        
        public final float roundEdgeAlpha(float x) {
            // Values within these small margins of 0 or 1 are snapped to them, so float error left
            // by repeated relative updates cannot leave a view barely visible or barely
            // translucent.
            return x > 0.99803921 ? 1f : x < 0.00196078 ? 0 : x;
        }
        
        public void update(float oldfraction, float fraction) {
            // A fraction is not finite when the maximum offset is 0, as when the height equals the
            // minimum height; treating it as 0 keeps NaN and infinities out of view properties.
            if (!Float.isFinite(oldfraction)) {
                oldfraction = 0;
            }
            if (!Float.isFinite(fraction)) {
                fraction = 0;
            }
            updateOffsets(oldfraction, fraction);
            updateScale(oldfraction, fraction);
            updateAlpha(oldfraction, fraction);
        }
    }
    
    /**
     * Receives the app bar's offset, 0 when expanded and negative while collapsing, and updates
     * both the moving views and the AppbarState.
     */
    public class OffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout layout, int offset) {
            if (TwsCollapsingLayout.this.offset != offset) {
                // Dividing two negatives gives a fraction from 0 to 1: offset -50 with a maximum
                // of -200 gives 0.25.
                float oldFraction = TwsCollapsingLayout.this.offset / (float) m_negativeMaxVerticalOffset;
                float fraction = offset / (float) m_negativeMaxVerticalOffset;
                for (TransformHelper h : m_movingViews) {
                    h.update(oldFraction, fraction);
                }
                // Stored only after all helpers have moved, since the next call computes its old
                // fraction from it.
                TwsCollapsingLayout.this.offset = offset;
            }
            // The state is set on every call, even when the offset has not changed.
            if (offset == 0) {
                m_appbarState = AppbarState.EXPANDED;
            }
            else if (Math.abs(offset) >= layout.getTotalScrollRange()) {
                m_appbarState = AppbarState.COLLAPSED;
            }
            else {
                m_appbarState = AppbarState.IDLE;
            }  
        }
    }

    public static enum VisibilityMode {
        SOURCE, TARGET, BOTH
    }
    
    public static enum AppbarState {
        EXPANDED, COLLAPSED, IDLE
    }

    /**
     * With SOURCE the target group is set GONE but still measured and laid out here, so its
     * children supply the positions the source children move to.
     */
    public final VisibilityMode m_vm = VisibilityMode.SOURCE;
    /**
     * Child indices to drop in the next onLayout, added from highest to lowest so each removal
     * leaves the remaining indices valid.
     */
    public final ArrayList<Integer> m_removableViews = new ArrayList<>(1);
    public final ArrayList<TransformHelper> m_movingViews = new ArrayList<>();
    /**
     * Scratch map from tag to target child, filled and cleared within each setMovingViews call.
     */
    public final TreeMap<String, View> m_pairMap = new TreeMap<>();
    public final Rect m_containerRect = new Rect();
    public final Rect m_childRect = new Rect();
    public final Rect m_childGravityRect = new Rect();
    public ViewGroup m_source, m_target;
    public AppBarLayout m_appBarLayout;
    public AppBarLayout.OnOffsetChangedListener m_OnOffsetChangeListener;
    public float m_touchSlopMultiplier;
    /**
     * The collapsible height as a negative number, matching the sign of app bar offsets; the old
     * value lets transforms built for the previous layout be undone.
     */
    public int m_negativeMaxVerticalOffset, m_oldNegativeMaxVerticalOffset;
    /**
     * Last offset applied to the moving views; 0 means nothing is transformed.
     */
    public int offset;
    public boolean m_touchSlopSet;
    /**
     * A setExpanded request made before attachment, applied and cleared in onAttachedToWindow;
     * null when none is pending.
     */
    public Boolean m_forceExpanded = null;
    /**
     * IDLE until the first offset callback.
     */
    public AppbarState m_appbarState = AppbarState.IDLE;
    
    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_touchSlopSet = false;
        init(context, attrs);
    }
    
    public final void init(Context context, AttributeSet attrs) {
        // Reads touchSlopMultiplier, defaulting to 1, the value that leaves the app bar's touch
        // slop unchanged.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TwsCollapsingLayout, 0, 0);
        try {
            m_touchSlopMultiplier = a.getFloat(
                    R.styleable.TwsCollapsingLayout_touchSlopMultiplier, 1f);
        } finally {
            a.recycle();
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent p = getParent();
        // Only a direct AppBarLayout parent is tracked; under any other parent no offset callbacks
        // arrive and the children stay where they were laid out.
        if (p instanceof AppBarLayout) {
            if (m_OnOffsetChangeListener == null) {
                // Created once and reused, so reattaching registers the same instance that
                // onDetachedFromWindow removed.
                m_OnOffsetChangeListener = new OffsetChangeListener();
            }
            m_appBarLayout = (AppBarLayout) p;
            m_appBarLayout.addOnOffsetChangedListener(m_OnOffsetChangeListener);
            if (m_forceExpanded != null) {
                // Applied without animation.
                m_appBarLayout.setExpanded(m_forceExpanded, false);
                m_forceExpanded = null;
            }
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        if (m_OnOffsetChangeListener != null && m_appBarLayout != null) {
            m_appBarLayout.removeOnOffsetChangedListener(m_OnOffsetChangeListener);
            m_appBarLayout = null;
        }
        // Lets the next layout set the touch slop again after reattachment.
        m_touchSlopSet = false;
        super.onDetachedFromWindow();
    }
    
    public final void layoutChild(View child) {
        // Each child fills the padded container minus its margins, then gravity places its
        // measured size inside that area.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        m_childRect.left = m_containerRect.left + lp.leftMargin;
        m_childRect.top = m_containerRect.top + lp.topMargin;
        m_childRect.right = m_containerRect.right - lp.rightMargin;
        m_childRect.bottom = m_containerRect.bottom - lp.bottomMargin;
        Gravity.apply(lp.m_gravity, child.getMeasuredWidth(), child.getMeasuredHeight(),
                m_childRect, m_childGravityRect);
        child.layout(
                m_childGravityRect.left,
                m_childGravityRect.top,
                m_childGravityRect.right,
                m_childGravityRect.bottom);
    }
    
    public final void setSourceAndTarget() {
        // Runs from the last child down, so when ids repeat, the last ViewGroup child with each id
        // is kept; earlier duplicates, non-ViewGroup children and children with other ids are
        // queued for removal. Expects m_source and m_target to be null, as onMeasure leaves them.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            int id = v.getId();
            if (id == R.id.source) {
                if (m_source == null && v instanceof ViewGroup) {
                    if (m_vm == VisibilityMode.TARGET) {
                        v.setVisibility(View.GONE);
                    }
                    m_source = (ViewGroup) v;
                } else {
                    m_removableViews.add(i);
                }
            } else if (id == R.id.target) {
                if (m_target == null && v instanceof ViewGroup) {
                    if (m_vm == VisibilityMode.SOURCE) {
                        v.setVisibility(View.GONE);
                    }
                    m_target = (ViewGroup) v;
                } else {
                    m_removableViews.add(i);
                }
            } else {
                m_removableViews.add(i);
            }
        }
    }
    
    /**
     * When toView is null, the view only fades, reaching alpha 0 at full collapse. The offset is
     * the centre shift plus the container shift: from 0..100 to 20..60 gives (80 - 100) / 2 = -10.
     * The scale is the visual width ratio times the current scale, minus the current scale: 100 -> 50 at scale 1 gives
     * -0.5, so the view ends at 0.5. A zero source size leaves the scale unchanged.
     */
    public final TransformHelper createTransformationHelper(View fromView, View toView, int deltaX, int deltaY) {
        if (toView == null) {
            return new TransformHelper(fromView, 0, 0, -fromView.getAlpha(), 0, 0);
        } else {
            float scaleX = 0;
            if (fromView.getWidth() * fromView.getScaleX() != 0) {
                scaleX = toView.getWidth() * toView.getScaleX() * fromView.getScaleX()
                        / (fromView.getWidth() * fromView.getScaleX()) - fromView.getScaleX();
            }
            float scaleY = 0;
            if (fromView.getHeight() * fromView.getScaleY() != 0) {
                scaleY = toView.getHeight() * toView.getScaleY() * fromView.getScaleY()
                        / (fromView.getHeight() * fromView.getScaleY()) - fromView.getScaleY();
            }
            return new TransformHelper(
                    fromView,
                    deltaX + (toView.getRight() + toView.getLeft() - (fromView.getRight() + fromView.getLeft())) / 2,
                    deltaY + (toView.getBottom() + toView.getTop() - (fromView.getBottom() + fromView.getTop())) / 2,
                    toView.getAlpha() - fromView.getAlpha(),
                    scaleX, scaleY);
        }
    }
    
    /**
     * Brings each helper-carrying child back to fraction 0 by undoing the current offset measured
     * against the previous maximum, since the helpers were built for that layout; an offset equal
     * to the old maximum is taken as exactly 1. Helpers on GONE children are dropped.
     */
    public final void resetTransforms(ViewGroup parent) {
        View child;
        TransformHelper th;
        for (int i = 0; i < parent.getChildCount(); i++) {
            child = parent.getChildAt(i);
            th = (TransformHelper) child.getTag(R.id.transformHelper);
            if (th != null) {
                if (offset != 0) {
                    if (offset == m_oldNegativeMaxVerticalOffset) {
                        th.update(1, 0);
                    } else {
                        th.update(offset / (float) m_oldNegativeMaxVerticalOffset, 0);
                    }
                }
                if (child.getVisibility() == View.GONE) {
                    child.setTag(R.id.transformHelper, null);
                }
            }
        }
    }
    
    /**
     * Matches children by tag in two passes: visible target children are indexed first, a later
     * duplicate tag replacing an earlier one, then each visible tagged source child gets a helper.
     * Tags are cast, so they must be Strings or null. A "transparent" prefix gives a fade-only
     * helper with no partner; any other tag without a target partner is skipped.
     */
    public final void setMovingViews(ViewGroup fromParent, ViewGroup toParent) {
        View child, toView;
        String tag;
        for (int i = 0; i < toParent.getChildCount(); i++) {
            child = toParent.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                tag = (String) child.getTag();
                if (tag != null) {
                    m_pairMap.put(tag, child);
                }
            }
        }
        // Child positions are relative to their own parent, so the shift between the two groups is
        // added to each helper's offset.
        int deltaX = toParent.getLeft() - fromParent.getLeft();
        int deltaY = toParent.getTop() - fromParent.getTop();
        boolean hasPair;
        for (int i = 0; i < fromParent.getChildCount(); i++) {
            child = fromParent.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                tag = (String) child.getTag();
                if (tag != null) {
                    hasPair = true;
                    if (tag.startsWith("transparent")) {
                        toView = null;
                    } else {
                        toView = m_pairMap.get(tag);
                        hasPair = toView != null;
                    }
                    if (hasPair) {
                        TransformHelper h = createTransformationHelper(child, toView, deltaX, deltaY);
                        // Each new helper is advanced to the current offset so the view matches
                        // the app bar's position at once.
                        if (offset != 0) {
                            h.update(0, offset / (float) m_negativeMaxVerticalOffset);
                        }
                        child.setTag(R.id.transformHelper, h);
                        m_movingViews.add(h);
                    }
                }
            }
        }
        // Cleared so target views are not held between layouts.
        m_pairMap.clear();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Selection and helper list are rebuilt on every measure pass; setMovingViews refills the
        // helpers in the following layout.
        m_target = null;
        m_source = null;
        m_movingViews.clear();
        m_removableViews.clear();
        setSourceAndTarget();
        int w = getSuggestedMinimumWidth();
        int h = getSuggestedMinimumHeight();
        // Width is the wider of the two groups, while height comes from the source only: source
        // 300x200 and target 360x80 without padding give 360x200 before resolveSize.
        if (m_target != null) {
            measureChildWithMargins(m_target, widthMeasureSpec, 0, heightMeasureSpec, 0);
            w = Math.max(w, m_target.getMeasuredWidth());
        }
        if (m_source != null) {
            measureChildWithMargins(m_source, widthMeasureSpec, 0, heightMeasureSpec, 0);
            w = Math.max(w, m_source.getMeasuredWidth());
            h = Math.max(h, m_source.getMeasuredHeight());
        }
        w += getPaddingLeft() + getPaddingRight();
        h += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Removal waits for layout, where removeViewsInLayout belongs.
        for (int i = 0; i < m_removableViews.size(); i++) {
            removeViewsInLayout(m_removableViews.get(i), 1);
        }
        m_removableViews.clear();
        m_oldNegativeMaxVerticalOffset = m_negativeMaxVerticalOffset;
        // The distance the app bar can collapse this view, negated: a height of 300 with a minimum
        // height of 100 gives -200.
        m_negativeMaxVerticalOffset = (getBottom() - getTop() - getMinimumHeight()) * -1;
        m_containerRect.left = getPaddingLeft();
        m_containerRect.top = getPaddingTop();
        m_containerRect.right = r - l - getPaddingRight();
        m_containerRect.bottom = b - t - getPaddingBottom();
        if (m_source != null) {
            // Transforms are undone before the groups are laid out again and new helpers are
            // built, so the new helpers start from untransformed views.
            resetTransforms(m_source);
            layoutChild(m_source);
            if (m_target != null) {
                layoutChild(m_target);
                setMovingViews(m_source, m_target);
                // If the collapsible range grew while the bar sat at or beyond the old maximum, it
                // is collapsed again without animation to the new range: old -200, new -250,
                // offset -200.
                if (m_negativeMaxVerticalOffset < m_oldNegativeMaxVerticalOffset) {
                    if (offset != 0 && offset <= m_oldNegativeMaxVerticalOffset) {
                        if (m_appBarLayout != null) {
                            m_appBarLayout.setExpanded(false, false);
                        }
                    }
                }
            }
        }
        // Uses m_appBarLayout, and takes effect once until the next reattachment.
        extendContainerTouchSlopIfNeeded();
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children without params default to wrap_content at the top start corner.
        return new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
    }
    
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
    
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
    
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the given params have them.
        return p instanceof ViewGroup.MarginLayoutParams ?
                new LayoutParams((MarginLayoutParams) p) :
                new LayoutParams(p);
    }
    
    public final void extendContainerTouchSlopIfNeeded() {
        // The behavior's touch slop becomes the scaled system slop times the multiplier,
        // truncated: 8 times 1.5 gives 12. On failure the error is logged and m_touchSlopSet stays
        // false, so the next layout tries again.
        if (!m_touchSlopSet && m_touchSlopMultiplier != 1f) {
            AppBarLayout.Behavior b = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams)
                    m_appBarLayout.getLayoutParams()).getBehavior();
            try {
                // the touch slop is a private field of the behavior's superclass
                Field field = b.getClass().getSuperclass().getDeclaredField("mTouchSlop");
                field.setAccessible(true);
                int ts = ViewConfiguration.get(m_appBarLayout.getContext()).getScaledTouchSlop();
                field.setInt(b, (int) (ts * m_touchSlopMultiplier));
                m_touchSlopSet = true;
            } catch (Exception e) {
                S.err("err: " + e, e);
            }
        }
    }
    
    public void setExpanded(boolean expanded, boolean animate) {
        // Without an app bar the request is stored and later applied without animation, so the
        // animate flag is then dropped.
        if (m_appBarLayout != null) {
            m_appBarLayout.setExpanded(expanded, animate);
        } else {
            m_forceExpanded = expanded;
        }
    }
    
    public boolean isExpanded() {
        // True only after an offset callback reported 0; before any callback the state is IDLE.
        return m_appbarState == AppbarState.EXPANDED;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Read from android:layout_gravity; top start when unset.
         */
        public int m_gravity = Gravity.TOP | Gravity.START;
        
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
        
        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwsCollapsingLayout);
            try {
                m_gravity = a.getInt(R.styleable.TwsCollapsingLayout_android_layout_gravity, m_gravity);
            } finally {
                a.recycle();
            }
        }
        
        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            m_gravity = gravity;
        }
        
    }
    
}
