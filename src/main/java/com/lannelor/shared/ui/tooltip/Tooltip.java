/*
 * Implements overlay tooltips: a full-size FrameLayout root holds a highlight view (highlight
 * image plus arrow) placed over the anchor and a content view placed next to it, and the root is
 * added to a container. The constructor inflates the content and builds the highlight view once.
 * show() clears the root, computes the content params, which may flip the vertical gravity and
 * rebuild the highlight view, then places the highlight and attaches the root. State goes NEW to
 * SHOWING on show, to SHOWED on dismiss while attached, and to CANCELLED on cancel, and show is
 * ignored while SHOWING or CANCELLED. displayTooltip defers showing until the anchor has been laid
 * out and can add a delay.
 */
package com.lannelor.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.TriangleDrawable;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

public abstract class Tooltip {

    public Runnable m_dismissRunnable;
    public Drawable m_highlight;
    /**
     * Not final because createTooltipViewLayoutParameters rebuilds it when the vertical side
     * flips.
     */
    public View m_highlightView;
    public final FrameLayout m_root;
    public final View m_view;
    public final int m_arrowColor;
    public Integer m_arrowBorderColor;
    public final boolean m_fullScreen;
    public final TooltipType m_type;
    public State m_state;
    /**
     * Mutable: layout may flip its vertical side or switch a centred tooltip to left or right
     * alignment.
     */
    public int m_gravity;

    /**
     * Resolved once when the class loads, so L must be able to serve resources before any Tooltip
     * is touched.
     */
    public static final int ARROW_HEIGHT = L.getDimensionPixels(R.dimen.tooltip_arrow_height);

    public enum State {
        NEW, SHOWING, SHOWED, CANCELLED
    }

    public Tooltip(
            Context context,
            int viewLayoutResourceId,
            Drawable highlight,
            int arrowColor,
            int gravity,
            boolean fullScreen,
            TooltipType type,
            boolean allowDismissByTapRoot) {
        this(context, viewLayoutResourceId, highlight, arrowColor, gravity, fullScreen, type, allowDismissByTapRoot, null);
    }

    public Tooltip(
            Context context,
            int viewLayoutResourceId,
            Drawable highlight,
            int arrowColor,
            int gravity,
            boolean fullScreen,
            TooltipType type,
            boolean allowDismissByTapRoot,
            Integer arrowBorderColor) {
        m_highlight = highlight;
        m_arrowColor = arrowColor;
        m_arrowBorderColor = arrowBorderColor;
        LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_root = new FrameLayout(context);
        m_root.setLayoutParams(rootLayoutParams);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // assigned.
        if (allowDismissByOutSideTouch()) {
            // Any ACTION_UP that reaches the root dismisses. The return value tells the framework
            // whether the root consumed the event.
            m_root.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return allowDismissByTapRoot; // Warning: Not calling View.performClick when the return value is false
            });
        }

        m_view = inflateView(context, viewLayoutResourceId);
        // Being clickable, the content consumes taps itself, so taps inside it do not reach the
        // root's dismiss listener.
        m_view.setClickable(true);
        // Built with the constructor's gravity, and replaced later if layout flips the side.
        m_highlightView = highlightView(context, highlight, arrowColor, gravity, arrowBorderColor);

        m_fullScreen = fullScreen;
        m_gravity = gravity;
        m_type = type;
        m_state = State.NEW;
    }

    public boolean allowDismissByOutSideTouch() {
        return true;
    }

    public View inflateView(Context context, int viewLayoutResourceId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(viewLayoutResourceId, null);
    }

    public final Rect containerRect(ViewGroup container) {
        Rect containerRect = new Rect();
        container.getGlobalVisibleRect(containerRect);
        return containerRect;
    }

    public abstract Rect highlightRect(View anchorView);

    /**
     * Stacks a pointer column onto the inflated highlight layout. The column is two ARROW_HEIGHT
     * squares, the triangle and a strip filled with the arrow colour. For TOP gravity the content
     * sits below the anchor, so the column goes after the highlight image (index 1) with the
     * triangle pointing north above the strip. Otherwise it goes first (index 0) with the strip
     * above a south-pointing triangle. The layout root must be a LinearLayout, or the cast throws.
     */
    public final View highlightView(Context context, Drawable highlight, int arrowColor, int gravity, Integer arrowBorderColor) {
        TriangleDrawable arrowDrawable = new TriangleDrawable(arrowColor, arrowBorderColor);
        final boolean isPointerNorth = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

        LinearLayout highlightView = (LinearLayout) createHighlightView(context, highlight);

        LinearLayout pointer = new LinearLayout(context);
        pointer.setOrientation(LinearLayout.VERTICAL);
        ImageView arrow = new ImageView(context);
        arrowDrawable.direction(
                isPointerNorth ? TriangleDrawable.Direction.NORTH
                        : TriangleDrawable.Direction.SOUTH);
        arrow.setImageDrawable(arrowDrawable);
        LinearLayout.LayoutParams pointerLayoutParams = new LinearLayout.LayoutParams(ARROW_HEIGHT, ARROW_HEIGHT);
        pointer.addView(arrow, pointerLayoutParams);
        View arrowBottomBorder = new View(context);
        arrowBottomBorder.setBackgroundColor(arrowColor);
        pointer.addView(arrowBottomBorder, isPointerNorth ? 1 : 0, pointerLayoutParams);

        // The height of two arrow heights matches the two squares and the amount
        // TextTooltip.highlightRect adds. getArrowGap adds spacing on the side that faces the
        // highlight image.
        LinearLayout.LayoutParams highlightViewParams = new LinearLayout.LayoutParams(ARROW_HEIGHT, 2 * ARROW_HEIGHT);
        if (isPointerNorth) {
            highlightViewParams.setMargins(0, getArrowGap(), 0, 0);
        } else {
            highlightViewParams.setMargins(0, 0, 0, getArrowGap());
        }

        highlightView.addView(pointer, isPointerNorth ? 1 : 0, highlightViewParams);
        highlightView.setElevation(L.getDimensionPixels(R.dimen.card_item_elevation));
        return highlightView;
    }

    public int getArrowGap() {
        return 0;
    }

    public final View createHighlightView(Context context, Drawable highlight) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View highlightView = inflater.inflate(R.layout.tooltip_highlight, null);
        ImageView highlightImg = highlightView.findViewById(R.id.highlight);
        if (highlight != null) {
            highlightImg.setImageDrawable(highlight);
        }
        return highlightView;
    }

    public void prepare(FrameLayout root) {

    }

    /**
     * highlightRect is computed twice on purpose. The first call feeds layout, which may flip
     * m_gravity, and the second reflects the possibly flipped side used for the highlight
     * placement.
     */
    public final void show(ViewGroup container, View targetView) {

        if (m_state == State.CANCELLED || m_state == State.SHOWING) {
            S.warning("ignored Tooltip.show(...) - state.ordinal() = " + m_state.ordinal());
            return;
        }

        // The children are removed first because adding a view that still has a parent throws,
        // which would happen when a tooltip is shown again after dismiss.
        m_root.removeAllViews();
        prepare(m_root);

        LayoutParams tooltipLayoutParams = createTooltipViewLayoutParameters(container, highlightRect(targetView),
                containerRect(container), targetView);

        Rect highlightRect = highlightRect(targetView);

        LayoutParams highlightLayoutParams = new LayoutParams(highlightRect.width(), highlightRect.height());

        setHighlightViewLayoutParameters(highlightRect, containerRect(container), highlightLayoutParams);

        // The highlight is added before the content, so the content is drawn above it.
        m_root.addView(
                // view around the highlightView
                m_highlightView,
                
                highlightLayoutParams); // highlightView layout parameter

        m_root.addView(
                // view represent content
                m_view,

                tooltipLayoutParams); // Tooltip view layout parameter

        container.addView(m_root);
        m_state = Tooltip.State.SHOWING;
    }

    /**
     * Positions the highlight by margins from the container edge. For example, highlight left 150
     * and container left 20 give leftMargin 130. In RTL only the right margin is set, measured
     * from the container's right edge.
     */
    public final void setHighlightViewLayoutParameters(Rect highlightRect, Rect containerRect, LayoutParams params) {
        if (BaseUIUtil.isInRtl()) {
            params.rightMargin = containerRect.right - highlightRect.right;
        } else {
            params.leftMargin = highlightRect.left - containerRect.left;
        }

        params.topMargin = highlightRect.top - containerRect.top;
    }

    /**
     * Measures the content at most the container's width with an unspecified height (a spec of 0).
     * It then chooses the vertical side, the horizontal alignment and a width clamp. The params
     * use absolute gravity, so start and end become left and right for the container's direction.
     */
    public final LayoutParams createTooltipViewLayoutParameters(ViewGroup container, Rect highlightRect,
            Rect containerRect, View anchorView) {

        final int containerWidth = container.getWidth();
        final int containerHeight = container.getHeight();

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.AT_MOST);
        m_view.measure(widthMeasureSpec, 0);

        int measuredHeight = m_view.getMeasuredHeight();
        int measuredWidth = m_view.getMeasuredWidth();

        // The width comes from getTooltipLayoutWidth, two thirds of the container unless the
        // tooltip is full screen.
        FrameLayout.LayoutParams layoutParams = new LayoutParams(getTooltipLayoutWidth(containerWidth),
                m_fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!m_fullScreen) {

            int direction = container.getLayoutDirection();
            int pointerGravity = Gravity.getAbsoluteGravity(m_gravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK; // right, left, center
            int gravityVertical = Gravity.getAbsoluteGravity(m_gravity, direction) & Gravity.VERTICAL_GRAVITY_MASK; // top, center, bottom

            // TOP places the content below the anchor. If it would run past the container bottom
            // but fits above, the side flips to BOTTOM. For example, with container top 0, height
            // 2000, highlight 1700..1800 and content 400, 1800+400 ≥ 2000 and 1700-400 ≥ 0, so it
            // flips. The rect and the highlight view are rebuilt because both depend on gravity.
            // The new view is attached by show() or swapped in by update().
            switch (gravityVertical) {
                case Gravity.TOP:
                    if (highlightRect.bottom - containerRect.top + measuredHeight >= containerHeight
                            && highlightRect.top - containerRect.top - measuredHeight >= 0) {
                        m_gravity = pointerGravity | Gravity.BOTTOM;
                        highlightRect = highlightRect(anchorView);
                        m_highlightView = highlightView(m_root.getContext(), m_highlight, m_arrowColor, m_gravity,
                                m_arrowBorderColor);
                        gravityVertical = Gravity.BOTTOM;
                    }
                    break;
                // The mirror case: it flips to below when the content cannot fit above but fits
                // below.
                case Gravity.BOTTOM:
                    if (highlightRect.top - containerRect.top - measuredHeight <= 0
                            && highlightRect.bottom - containerRect.top + measuredHeight <= containerHeight) {
                        m_gravity = pointerGravity | Gravity.TOP;
                        highlightRect = highlightRect(anchorView);
                        m_highlightView = highlightView(m_root.getContext(), m_highlight, m_arrowColor, m_gravity,
                                m_arrowBorderColor);
                        gravityVertical = Gravity.TOP;
                    }
                    break;
            }

            switch (gravityVertical) {
                case Gravity.TOP:
                    // The content is pulled back toward the anchor by highlightExtraHeight. For
                    // example, with ARROW_HEIGHT 20 the extra height is 26, so highlight bottom
                    // 540 and container top 100 give topMargin 414. For BOTTOM the margin is
                    // measured from the container's bottom instead.
                    layoutParams.topMargin = highlightRect.bottom - highlightExtraHeight() - containerRect.top;
                    break;
                case Gravity.BOTTOM:
                    layoutParams.bottomMargin = containerHeight
                            - (highlightRect.top + highlightExtraHeight() - containerRect.top);
                    break;
            }

            switch (pointerGravity) {
                case Gravity.RIGHT:
                    layoutParams.rightMargin = getTooltipLayoutRightMargin(containerRect, highlightRect);
                    break;
                case Gravity.LEFT:
                    layoutParams.leftMargin = getTooltipLayoutLeftMargin(highlightRect, containerRect);
                    break;
                // off is how far the highlight centre lies from the container centre. A negative
                // leftMargin (or a negative rightMargin) shifts the centred content onto the
                // anchor, and the width is capped at twice the distance to the nearer container
                // edge. For example, container 0..1000 with highlight centre 300 gives off -200,
                // rightSpace 300, and the width is capped to 600, spanning 0..600.
                case Gravity.CENTER_HORIZONTAL:
                    final int off = highlightRect.centerX() - containerRect.centerX();
                    if (off < 0) {
                        layoutParams.leftMargin = off;
                        final int rightSpace = containerRect.width() / 2 + off;
                        if (layoutParams.width > rightSpace * 2) {
                            layoutParams.width = rightSpace * 2;
                        }
                    } else if (off > 0) {
                        layoutParams.rightMargin = off * -1;
                        final int leftSpace = containerRect.width() / 2 - off;
                        if (layoutParams.width > leftSpace * 2) {
                            layoutParams.width = leftSpace * 2;
                        }
                    }
                    if (minimumWidth() != -1 && minimumWidth() > layoutParams.width) {
                        layoutParams.width = minimumWidth();
                        if (off < 0) {
                            pointerGravity = Gravity.LEFT;
                            layoutParams.leftMargin = getTooltipLayoutLeftMargin(highlightRect, containerRect);
                        } else {
                            pointerGravity = Gravity.RIGHT;
                            layoutParams.rightMargin = getTooltipLayoutRightMargin(containerRect, highlightRect);
                        }
                        m_gravity = pointerGravity | gravityVertical;
                    }
                    break;
            }

            // Negative margins enlarge the remaining width. For example, container 1000,
            // leftMargin 400 and width 720 leave 600, so the width becomes 599.
            final int containerRemainWidth = containerWidth - layoutParams.leftMargin - layoutParams.rightMargin;
            // For WRAP_CONTENT the measured width is used.
            final int tooltipWidthNeeded = layoutParams.width != LayoutParams.WRAP_CONTENT ? layoutParams.width : measuredWidth;
            if (containerRemainWidth < tooltipWidthNeeded) {
                layoutParams.width = containerRemainWidth - 1;

            }
            layoutParams.gravity = m_gravity;
        }
        return layoutParams;
    }

    public int getTooltipLayoutLeftMargin(Rect highlightRect, Rect containerRect) {
        return highlightRect.left - containerRect.left;
    }

    public int getTooltipLayoutRightMargin(Rect containerRect, Rect highlightRect) {
        return containerRect.right - highlightRect.right;
    }

    public int getTooltipLayoutWidth(int containerWidth) {
        // Integer arithmetic, so 1080 gives 720 and 1000 gives 666.
        return m_fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : containerWidth * 2 / 3;
    }

    public int gravity() {
        return m_gravity;
    }

    public int highlightExtraHeight() {
        // Truncated, so ARROW_HEIGHT 20 gives 26.
        return (int) (ARROW_HEIGHT * 1.3);
    }

    public int minimumWidth() {
        // -1 means no minimum, the value layout checks for before applying it.
        return -1;
    }

    /**
     * Repositions an already shown tooltip after the anchor or container moves. It reuses the
     * existing highlight layout params unless the highlight view was rebuilt for a new gravity.
     */
    public void update(ViewGroup container, View targetView) {
        // The content params are computed first because that call may rebuild m_highlightView. A
        // rebuilt view replaces the old one at the same child index so the drawing order is kept,
        // and the existing highlight params are then re-marginned in place.
        final Rect containerRect = containerRect(container);
        final View oldHighlightView = m_highlightView;

        m_view.setLayoutParams(createTooltipViewLayoutParameters(container, highlightRect(targetView), containerRect,
                targetView));
        final Rect highlightRect = highlightRect(targetView);

        if (m_highlightView != oldHighlightView) {
            final int index = m_root.indexOfChild(oldHighlightView);
            m_root.removeView(oldHighlightView);
            m_root.addView(m_highlightView, index, new LayoutParams(highlightRect.width(), highlightRect.height()));
        }

        FrameLayout.LayoutParams highlightLayoutParams = (FrameLayout.LayoutParams) m_highlightView.getLayoutParams();
        setHighlightViewLayoutParameters(highlightRect, containerRect, highlightLayoutParams);
        m_highlightView.setLayoutParams(highlightLayoutParams);

        m_root.requestLayout();
        container.requestLayout();
    };

    /**
     * The root is removed and the type is recorded as shown only while the root is attached. The
     * dismiss runnable runs on every call, attached or not.
     */
    public final void dismiss() {
        ViewParent parent = m_root.getParent();
        if (null != parent) {
            ((ViewGroup) parent).removeView(m_root);

            if (m_type != null) {
                m_type.saveAsShown();
            }

            m_state = State.SHOWED;
        }
        if (m_dismissRunnable != null) {
            m_dismissRunnable.run();
        }
    }

    /**
     * It neither records the type as shown nor runs the dismiss runnable, and CANCELLED makes
     * later show() calls no-ops.
     */
    public final void cancel() {
        ViewParent parent = m_root.getParent();
        if (null != parent) {
            ((ViewGroup) parent).removeView(m_root);
        }
        m_state = State.CANCELLED;
    }

    public State state() {
        return m_state;
    }

    public final View view() {
        return m_view;
    }

    public void dismissRunnable(final Runnable runnable) {
        m_dismissRunnable = runnable;
    }

    public static void displayTooltip(final ViewGroup container, final Tooltip tooltip, final View anchor) {
        displayTooltip(container, tooltip, anchor, 0);
    }

    /**
     * A null tooltip or anchor is a no-op. For an anchor not yet laid out, a one-shot global
     * layout listener removes itself before showing, so it fires once. A negative delay is treated
     * like zero either way.
     */
    public static void displayTooltip(final ViewGroup container, final Tooltip tooltip, final View anchor, final long delay) {
        if (null == tooltip) {
            return;
        }

        if (null == anchor) {
            return;
        }

        if (anchor.isLaidOut()) {
            showTooltip(container, anchor, tooltip, delay);
        } else {
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    long delayTime = Math.max(0, delay);
                    showTooltip(container, anchor, tooltip, delayTime);
                }
            });
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread with a Looper,
     * normally the UI thread. A delayed show is skipped if the container has detached meanwhile.
     */
    public static void showTooltip(final ViewGroup container, final View anchor, final Tooltip tooltip, long delay) {
        if (delay > 0) {
            new Handler().postDelayed(() -> {
                if (container.isAttachedToWindow()) {
                    tooltip.show(container, anchor);
                }
            }, delay);
        } else {
            tooltip.show(container, anchor);
        }
    }
}
