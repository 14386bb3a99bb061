/*
 * Animates a floating action button growing into a panel of buttons and shrinking back. On each
 * animator frame it resizes the button, and at the end it swaps visibility between the button's
 * LinearLayout parent and the panel container. init must run first: it captures the parent's
 * padding and, after layout, calls layoutFAB, which records the collapsed width that clamps every
 * frame. Clicks and scrolls enter through toggleButtonsPanel, which picks expand or shrink.
 * m_animationGoingOn blocks further toggles until an end or cancel listener clears it, and
 * "expanded" is read from the parent being GONE.
 */
package com.lannelor.shared.ui.component;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import utils.S;

public class FloatingButtonAnimation {

    /**
     * End value of both animators; each frame's value is scaled to the panel width by
     * widthIncrementFactor rather than used as a size directly.
     */
    private static final int EXPANED_MAXIMUM_PIXEL_WIDTH = 300;
    private static final int EXPANED_ANIMATION_DURATION = 300;

    public FloatingActionButton m_floatingButton;
    public View m_buttonsPanelContainer;

    /**
     * Target square size of the button at the end of expanding and the start of shrinking; the
     * height is instead given to the button's parent in prepFABForExpand.
     */
    public int m_buttonsPanelWidth;
    public int m_buttonsPanelHeight;

    /**
     * Set in toggleButtonsPanel before an animation starts and cleared in the end/cancel handlers,
     * so toggles arriving mid-animation are ignored.
     */
    public boolean m_animationGoingOn;
    /**
     * True when the latest toggle was a scroll with a positive distance; layoutFAB then leaves the
     * button collapsed instead of expanding it.
     */
    public boolean m_wasScrolled;

    /**
     * Collapsed button width, 0 until layoutFAB runs; both update listeners raise any smaller
     * frame size to it.
     */
    public int m_floatingButtonWidth;
    /**
     * Parent padding read once in init and reapplied after each expand or shrink, because the
     * preparation steps set it to zero.
     */
    public int m_floatingButtonParentEndPadding;
    public int m_floatingButtonParentBottomPadding;

    public final View m_bottomPlaceholder;

    /**
     * Grows the button square from 0 toward m_buttonsPanelWidth: with a 600 px panel the factor is
     * 2, so frame value 150 gives 300 px, while frame 50 gives 100 px and is raised to a 168 px
     * collapsed width.
     */
    public final AnimatorUpdateListener m_expandUpdateListener = new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Integer value = (Integer) valueAnimator.getAnimatedValue();
            int layoutSize = (int) (value * widthIncrementFactor());

            if (layoutSize < m_floatingButtonWidth) {
                layoutSize = m_floatingButtonWidth;
            }

            setFABDimensions(layoutSize, layoutSize, true);
        }
    };

    /**
     * Mirror of the expand listener: the scaled value is subtracted from the panel width, so with
     * a 600 px panel frame 150 gives 300 px and the last frame 300 gives 0, which is raised to the
     * collapsed width.
     */
    public final AnimatorUpdateListener m_shrinkUpdateListener = new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Integer value = (Integer) valueAnimator.getAnimatedValue();
            int layoutSize = m_buttonsPanelWidth - (int) (value * widthIncrementFactor());

            if (layoutSize < m_floatingButtonWidth) {
                layoutSize = m_floatingButtonWidth;
            }

            setFABDimensions(layoutSize, layoutSize, true);
        }
    };

    /**
     * Cancel is handled like end so the expanded layout is applied and m_animationGoingOn cleared
     * even when the animation is interrupted.
     */
    public final AnimatorListener m_expandAnimatorListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            handleLayoutOnExpandEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            handleLayoutOnExpandEnd();
        }

    };

    /**
     * Cancel is handled like end so the collapsed layout is restored and toggling is unblocked
     * after an interrupted shrink.
     */
    public final AnimatorListener m_shrinkAnimatorListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            handleLayoutOnShrinkEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            handleLayoutOnShrinkEnd();
        }

    };

    public FloatingButtonAnimation(FloatingActionButton floatingButton, View buttonsPanelContainer, int buttonsPanelHeight, int buttonsPanelWidth, View bottomPlaceholder) {
        m_floatingButton = floatingButton;
        m_buttonsPanelContainer = buttonsPanelContainer;
        m_buttonsPanelHeight = buttonsPanelHeight;
        m_buttonsPanelWidth = buttonsPanelWidth;
        m_bottomPlaceholder = bottomPlaceholder;
    }

    public void init() {
        // Waits for the first global layout in which the button is laid out, then removes itself
        // so layoutFAB runs only once.
        m_floatingButton.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (m_floatingButton.isLaidOut()) {
                    m_floatingButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    layoutFAB();
                }
            }
        });

        // Assumes the button's parent is a LinearLayout; without a parent both paddings default to
        // 0.
        m_floatingButtonParentEndPadding = isFABOk() ? ((LinearLayout) m_floatingButton.getParent()).getPaddingEnd() : 0;
        m_floatingButtonParentBottomPadding = isFABOk() ? ((LinearLayout) m_floatingButton.getParent()).getPaddingBottom() : 0;

        m_floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click always takes the expand branch of toggleButtonsPanel, even when the
                // panel is already expanded.
                toggleButtonsPanel(true, -1);
            }
        });
    }

    public final void layoutFAB() {
        m_floatingButtonWidth = m_floatingButton.getWidth();
        Rect rect = new Rect();
        int fabHeight;

        // The content rect excludes the button's inset, so subtracting its top from the full
        // height gives the height from the content top to the bottom edge.
        if (m_floatingButton.getContentRect(rect)) {
            fabHeight = m_floatingButton.getHeight() - rect.top;
        } else {
            fabHeight = m_floatingButton.getHeight();
            S.err("FAB at Contract Details is not laid out in its onGlobalLayout(...). That is impossible!");
        }

        m_bottomPlaceholder.setMinimumHeight(fabHeight);

        // On first layout the panel is shown expanded at once, without animation, unless a
        // positive scroll has already been recorded.
        if (!isExpanded() && !m_wasScrolled) {
            setFABLayoutExpanded();
        }
    }

    public final void setFABDimensions(int widthPx, int heightPx, boolean isCompatPadding) {
        // Fresh LinearLayout params replace the old ones, so the old margins are copied across or
        // they would be lost.
        LayoutParams params = new LayoutParams(widthPx, heightPx);
        MarginLayoutParams currentParams = (MarginLayoutParams) m_floatingButton.getLayoutParams();
        params.setMargins(currentParams.leftMargin, currentParams.topMargin, currentParams.rightMargin, currentParams.bottomMargin);
        m_floatingButton.setLayoutParams(params);
        // The flag is applied inverted: passing true turns compat padding off and false turns it
        // on.
        m_floatingButton.setUseCompatPadding(!isCompatPadding);
    }

    public final void setFABLayoutExpanded() {
        // Applies the end-of-expand state first (parent GONE, panel shown), then prepares the
        // hidden button and sizes it to the full panel width.
        handleLayoutOnExpandEnd();
        prepFABForExpand();
        setFABDimensions(m_buttonsPanelWidth, m_buttonsPanelWidth, false);
    }

    public final void handleLayoutOnExpandEnd() {
        if (isFABOk()) {
            LinearLayout fabLinearLayout = (LinearLayout) m_floatingButton.getParent();
            fabLinearLayout.setVisibility(View.GONE);
            // Restored here because prepFABForExpand zeroes this padding.
            fabLinearLayout.setPaddingRelative(0, 0, m_floatingButtonParentEndPadding, m_floatingButtonParentBottomPadding);

            View menu = m_buttonsPanelContainer;
            menu.setAlpha(1.0f);
            menu.setVisibility(View.VISIBLE);
            setButtonsPanelDimension(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        m_animationGoingOn = false;
    }

    public final void handleLayoutOnShrinkEnd() {
        // Undoes the expand preparation: parent and button back to wrap-content, panel hidden, and
        // the icon cleared in prepFABForExpand put back.
        setFABParentDimensions(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setFABDimensions(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        hideButtonsPanel();

        m_floatingButton.setImageDrawable(L.getDrawable(R.drawable.tws_toolbar_buysell));

        if (isFABOk()) {
            LinearLayout fabLinearLayout = (LinearLayout) m_floatingButton.getParent();
            fabLinearLayout.setPaddingRelative(0, 0, m_floatingButtonParentEndPadding, m_floatingButtonParentBottomPadding);
            // Reverses the clipping turned on in prepFABForExpand.
            fabLinearLayout.setClipChildren(false);
        }

        m_animationGoingOn = false;
    }

    public final RelativeLayout.LayoutParams getRelativeLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Anchors the parent to the bottom-end corner; these rules only take effect if that parent
     * sits inside a RelativeLayout.
     */
    public final void setFABParentDimensions(int width, int height) {
        if (isFABOk()) {
            View fabLinearLayout = (LinearLayout) m_floatingButton.getParent();
            RelativeLayout.LayoutParams layoutParams = getRelativeLayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(0, 0, 0, 0);
            fabLinearLayout.setLayoutParams(layoutParams);
        }
    }

    public final void setButtonsPanelDimension(int width, int height) {
        View menu = m_buttonsPanelContainer;
        RelativeLayout.LayoutParams layoutParams = getRelativeLayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        menu.setLayoutParams(layoutParams);
    }

    public final void hideButtonsPanel() {
        View menu = m_buttonsPanelContainer;

        menu.setAlpha(0.0f);
        setButtonsPanelDimension(0, 0);
        menu.setVisibility(View.GONE);
    }

    /**
     * The panel becomes VISIBLE but transparent and zero-sized, taking no room while the button
     * grows; handleLayoutOnExpandEnd later gives it alpha 1 and full width.
     */
    public final void prepButtonsPanelContaineForExpand() {
        View menu = m_buttonsPanelContainer;
        menu.setVisibility(View.VISIBLE);
        menu.setAlpha(0.0f);
        setButtonsPanelDimension(0, 0);
    }

    /**
     * Expanded state is held only in the parent's visibility, which handleLayoutOnExpandEnd sets
     * to GONE and prepButtonsPanelContaineForShrink sets back to VISIBLE.
     */
    public boolean isExpanded() {
        return isFABOk() && ((LinearLayout) m_floatingButton.getParent()).getVisibility() == View.GONE;
    }

    /**
     * Guards the casts of the parent; with no parent, the steps that check it do nothing.
     */
    public final boolean isFABOk() {
        return m_floatingButton != null && m_floatingButton.getParent() != null;
    }

    /**
     * Shows the collapsed button's parent again with zero padding and hides the panel, so the
     * shrink listener resizes a visible button down from the panel width.
     */
    public final void prepButtonsPanelContaineForShrink() {
        if (isFABOk()) {
            LinearLayout fabLinearLayout = (LinearLayout) m_floatingButton.getParent();
            fabLinearLayout.setPaddingRelative(0, 0, 0, 0);
            fabLinearLayout.setVisibility(View.VISIBLE);

            m_buttonsPanelContainer.setAlpha(0.0f);
            setButtonsPanelDimension(0, 0);
        }
    }

    /**
     * The parent takes the panel height, centres the button vertically at the end edge and clips
     * it; the icon stays removed until handleLayoutOnShrinkEnd.
     */
    public final void prepFABForExpand() {
        if (isFABOk()) {
            LinearLayout fabLinearLayout = (LinearLayout) m_floatingButton.getParent();
            setFABParentDimensions(LayoutParams.WRAP_CONTENT, m_buttonsPanelHeight);
            fabLinearLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            fabLinearLayout.setClipChildren(true);
            fabLinearLayout.setPaddingRelative(0, 0, 0, 0);

            m_floatingButton.setImageDrawable(null);
            setFABDimensions(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        }
    }

    public final void startExpanding() {
        prepFABForExpand();
        prepButtonsPanelContaineForExpand();

        // Runs 0 to 300 over 300 ms, and m_expandUpdateListener maps each value to a pixel size.
        ValueAnimator expandAnimation = ValueAnimator.ofInt(0, EXPANED_MAXIMUM_PIXEL_WIDTH);
        expandAnimation.setDuration(EXPANED_ANIMATION_DURATION);
        expandAnimation.addUpdateListener(m_expandUpdateListener);
        expandAnimation.addListener(m_expandAnimatorListener);
        expandAnimation.start();
    }

    public final void startShrinking() {
        prepButtonsPanelContaineForShrink();

        // Uses the same 0 to 300 range as expanding; m_shrinkUpdateListener turns it into a
        // decreasing size.
        ValueAnimator expandAnimation = ValueAnimator.ofInt(0, EXPANED_MAXIMUM_PIXEL_WIDTH);
        expandAnimation.setDuration(EXPANED_ANIMATION_DURATION);
        expandAnimation.addUpdateListener(m_shrinkUpdateListener);
        expandAnimation.addListener(m_shrinkAnimatorListener);
        expandAnimation.start();
    }

    public void toggleButtonsPanel(final boolean fromClick, int scrollDistance) {

        // Only a scroll with a positive distance sets the flag; clicks and non-positive scrolls
        // clear it, even while an animation is running.
        if (!fromClick && scrollDistance > 0) {
            m_wasScrolled = true;
        } else {
            m_wasScrolled = false;
        }

        if (m_animationGoingOn) {
            return;
        }


        // Expand on any click, or on a non-positive scroll while collapsed; shrink only on a
        // positive scroll while expanded. For example, scrollDistance 12 while collapsed and -1
        // while expanded both start nothing.
        if (fromClick || (!fromClick && scrollDistance <= 0 && !isExpanded())) {
            m_animationGoingOn = true;
            startExpanding();
        } else if (isExpanded() && scrollDistance > 0) {
            m_animationGoingOn = true;
            startShrinking();
        }
    }

    /**
     * Ratio of panel width to the animator range, e.g. 600 / 300 = 2.0; the float cast keeps 450 /
     * 300 at 1.5 instead of truncating to 1.
     */
    public final float widthIncrementFactor() {
        return m_buttonsPanelWidth / (float) EXPANED_MAXIMUM_PIXEL_WIDTH;
    }

}
