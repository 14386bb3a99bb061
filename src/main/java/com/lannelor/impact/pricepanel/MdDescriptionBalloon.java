/*
 * Shows a balloon that explains a record's market data type and any trading restrictions, anchored
 * to a view. show stores the record and snapshots the anchor into a highlight bitmap. It then
 * displays a MarketDataDescriptionToolTip in the container. A layout listener on the anchor
 * repositions the balloon while it is showing. onBackPressed and destroy cancel it and clear
 * m_tooltip, which makes isTooltipShowing false. The nested tooltip fills its views from the
 * record and extends the highlight rect toward the arrow. It also sets margins that swap sides in
 * right-to-left layouts.
 */
package com.lannelor.impact.pricepanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

public class MdDescriptionBalloon {

    public final ViewGroup m_tooltipContainer;
    public final View m_anchor;
    public MarketDataDescriptionToolTip m_tooltip;
    /**
     * Record last passed to show; it is kept after the tooltip is destroyed.
     */
    public Record m_record;

    /**
     * <p>A balloon that displays market data description of a record.
     *
     * @param tooltipContainer View group that act as a view for the balloon graphic
     * @param anchor            View that the balloon will anchor on
     */
    public MdDescriptionBalloon(ViewGroup tooltipContainer,
                                View anchor) {
        m_tooltipContainer = tooltipContainer;
        m_anchor = anchor;
        // Repositions the tooltip whenever the anchor's bounds change, but only while it is
        // showing.
        anchor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (isTooltipShowing()) {
                m_tooltip.update(tooltipContainer, anchor);
            }
        });
    }

    /**
     * Show tooltip balloon
     * @param record  record to be used to generate description
     */
    public void show(Record record) {
        m_record = record;
        // Animates the container's coming layout change, so the tooltip appears with a transition.
        TransitionManager.beginDelayedTransition(m_tooltipContainer);

        // The snapshot of the anchor is drawn as the highlight over the row.
        BitmapDrawable highlightDrawable = createHighlight();
        Context context = m_tooltipContainer.getContext();
        m_tooltip =  new MarketDataDescriptionToolTip(context, highlightDrawable, m_record);
        Tooltip.displayTooltip(m_tooltipContainer, m_tooltip, m_anchor);
    }

    /**
     * Custom highlight drawable that includes the highlight of the row
     */
    public final BitmapDrawable createHighlight() {
        Context context = m_tooltipContainer.getContext();
        // The anchor must already be laid out, because Bitmap.createBitmap throws on a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(m_anchor.getWidth(), m_anchor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        BitmapDrawable highlightDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // Draws the anchor's current appearance into the bitmap that backs the returned drawable.
        m_anchor.draw(canvas);
        return highlightDrawable;
    }

    /**
     * Close tooltip when the back press is intercepted
     * @return true if the tooltip is closed
     */
    public boolean onBackPressed() {
        // Consumes the back press only when a tooltip is showing. Otherwise the caller handles it.
        if (isTooltipShowing()) {
            destroy();
            return true;
        }

        return false;
    }

    public final boolean isTooltipShowing() {
        return m_tooltip != null && m_tooltip.state() == Tooltip.State.SHOWING;
    }

    /**
     * Destroy tooltip
     */
    public void destroy() {
        // Calling this again, or before show, does nothing.
        if (m_tooltip != null) {
            m_tooltip.cancel();
            m_tooltip = null;
        }
    }

    /**
     * Tooltip for generating full description of a record
     */
    public static class MarketDataDescriptionToolTip extends Tooltip {

        /**
         * Space between the arrow and the anchor. It also widens the highlight rect in
         * highlightRect.
         */
        public final static int ARROW_GAP = L.getDimensionPixels(R.dimen.component_gap);

        public MarketDataDescriptionToolTip(Context context,
                                     Drawable highlightDrawable,
                                     Record record) {
            // Horizontal gravity follows layout direction: RIGHT in right-to-left layouts, LEFT
            // otherwise, always combined with TOP.
            super(context, R.layout.md_description_tooltip, highlightDrawable, BaseUIUtil.getColorFromTheme(context,  R.attr.impact_elevated_background),
                    (BaseUIUtil.isInRtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, false, null, true);

            View tooltipView = view();
            View mdTypeParent = tooltipView.findViewById(R.id.md_type_container);
            ImageView mdTypeImg = tooltipView.findViewById(R.id.md_type_icon);
            TextView mdTypeTxt = tooltipView.findViewById(R.id.md_type_text);
            // The show mode picks both the indicator icon and its description. A resource id of 0
            // means none exists.
            int showMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), true);
            int indicatorRes = BaseUIUtil.getMktDataIndicator(showMode);
            int descriptionRes = BaseUIUtil.getImpactMktDataIndicatorDescription(showMode);
            if (indicatorRes == 0 || descriptionRes == 0) {
                // No indicator or description for this mode
                mdTypeParent.setVisibility(View.GONE);
            } else {
                mdTypeImg.setImageResource(indicatorRes);
                mdTypeTxt.setText(descriptionRes);
            }

            View tradingRestrictParent = tooltipView.findViewById(R.id.non_tradeable_container);
            // The restriction section is visible only when a non-tradeable warning applies. Its
            // reason text is filled only in that case.
            boolean showTradingRestrictionContainer = TradingPermissionsTradingUtils.showNonTradeableWarning(record);
            BaseUIUtil.visibleOrGone(tradingRestrictParent, showTradingRestrictionContainer);
            if (showTradingRestrictionContainer) {
                TextView nonTradeableReasonText = tooltipView.findViewById(R.id.trading_ineligibility_reasons);
                nonTradeableReasonText.setText(TradingPermissionsTradingUtils.formatTradingIneligibilityReasons(record.tradingIneligibilityReasons()));
            }
        }

        @Override
        public void prepare(FrameLayout frameLayout) {
            // Full-size layer added under the tooltip content.
            frameLayout.addView(LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.impact_md_description_layer, null), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public Rect highlightRect(View anchor) {
            Rect r = new Rect();
            anchor.getGlobalVisibleRect(r);
            // Resolves the gravity for the view's layout direction and keeps only its vertical
            // part. Example: with TOP, the rect's bottom grows by ARROW_HEIGHT + ARROW_GAP. With
            // BOTTOM, its top moves up by the same amount, and other values leave the rect as is.
            int gravityVertical = Gravity.getAbsoluteGravity(gravity(), view().getLayoutDirection()) & Gravity.VERTICAL_GRAVITY_MASK;

            switch (gravityVertical) {
                case Gravity.TOP:
                    r.bottom += ARROW_HEIGHT + ARROW_GAP;
                    break;
                case Gravity.BOTTOM:
                    r.top -= ARROW_HEIGHT + ARROW_GAP;
                    break;
            }

            return r;
        }

        @Override
        public int getTooltipLayoutRightMargin(Rect anchorRect, Rect parentRect) {
            // In right-to-left layouts the right side gets the fixed big gap. Otherwise the base
            // class computes the margin.
            return BaseUIUtil.isInRtl() ? L.getDimensionPixels(R.dimen.component_big_gap_dp) : super.getTooltipLayoutRightMargin(anchorRect, parentRect);
        }

        @Override
        public int getTooltipLayoutLeftMargin(Rect anchorRect, Rect parentRect) {
            // The sides swap: left-to-right layouts get the fixed gap on the left. Right-to-left
            // layouts use the base class's right-margin value here.
            return BaseUIUtil.isInRtl() ? super.getTooltipLayoutRightMargin(anchorRect, parentRect) : L.getDimensionPixels(R.dimen.component_big_gap_dp);
        }

        @Override
        public int getArrowGap() {
            return ARROW_GAP;
        }

        @Override
        public int getTooltipLayoutWidth(int parentWidth) {
            // The width always wraps its content, whatever the parent width.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
