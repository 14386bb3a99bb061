/*
 * Builds a tooltip whose content is an inflated layout with a title, a plain or spanned message,
 * an optional title icon and an optional close button, plus an optional circular or rectangular
 * highlight drawn over the anchor. The constructors chain from the icon variant to the full one,
 * which picks the highlight drawable from the mode and hands everything to Tooltip. highlightRect
 * squares the anchor's visible bounds in circular mode and extends them toward the arrow side.
 * inflateView gives the content card elevation.
 */
package com.lannelor.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Class represents an usual tooltip view used to a small information bubble
 */
public class TextTooltip extends Tooltip{
    /**
     * NONE passes a null drawable to the base, so the highlight image is left without a drawable.
     */
    public enum HighlightMode {CIRCULAR, RECTANGULAR, NONE}
    
    public TextTooltip(
            Context context,
            int titleIconId,
            String title,
            String message,
            int gravity,
            HighlightMode highlightMode,
            TooltipType type,
            boolean allowDismissByTapRoot) {
        // The icon lookup has no null check, so the layout chosen by the delegated constructor
        // (R.layout.text_tooltip) must contain text_tooltip_title_icon.
        this(context, title, message, gravity, highlightMode, type, allowDismissByTapRoot);
        
        ImageView titleIcon = view().findViewById(R.id.text_tooltip_title_icon);
        titleIcon.setImageResource(titleIconId);
        titleIcon.setVisibility(View.VISIBLE);
    }
    
    public TextTooltip(Context context, String title, String message, int gravity, HighlightMode highlightMode,
            TooltipType type, boolean allowDismissByTapRoot) {
        // Defaults: no spanned message, the standard layout, the theme's tooltip background as
        // arrow colour, and no arrow border.
        this(context, title, message, null, gravity, highlightMode, type, R.layout.text_tooltip,
                BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color), null, allowDismissByTapRoot);
    }
    
    public TextTooltip(Context context, String title, String message, Spanned spannableMessageToDisplay, int gravity,
            HighlightMode highlightMode, TooltipType type, int viewLayoutResourceId, int arrowColor,
            Integer arrowBorderColor, boolean allowDismissByTapRoot) {
        // super runs before m_highlightMode is assigned, so any override that the base constructor
        // calls (such as inflateView) must not read that field.
        super(context, viewLayoutResourceId,
                highlightMode == HighlightMode.NONE ? null
                        : L
                                .getDrawable(highlightMode == HighlightMode.CIRCULAR ? R.drawable.highlight_circle
                                        : R.drawable.highlight_rectangle),
                arrowColor, gravity, false, type, allowDismissByTapRoot, arrowBorderColor);
        m_highlightMode = highlightMode;
        
        // The null checks let layouts without a title, message or close button be used with this
        // constructor.
        TextView titleView = view().findViewById(R.id.title);
        if (null != titleView) {
            titleView.setText(title);
        }
        TextView messageView = view().findViewById(R.id.message);
        if (null != messageView) {
            // A spanned message takes precedence over the plain message string.
            if (spannableMessageToDisplay != null) {
                messageView.setText(spannableMessageToDisplay);
            } else {
                messageView.setText(message);
            }
        }
        View closeButton = view().findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> dismiss());
        }
    }
    
    /**
     * Starts from the anchor's global visible rect. In circular mode the longer side is trimmed
     * equally on both ends to a square; for example, a 100x60 rect gives gap 20, so left+20 and
     * right-20 leave 60x60. With an odd difference such as 61x60, the gap is (61-60)/2 = 0 and the
     * rect stays 61x60. The rect is then stretched by two arrow heights on the pointer side to
     * match the pointer column that Tooltip.highlightView adds. gravity() is read at call time, so
     * a flipped gravity changes the result.
     */
    @Override
    public Rect highlightRect(final View anchorView) {
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);

        // if mode is circular, rect should be rect with inscribe circle return from anchor view
        if (m_highlightMode == HighlightMode.CIRCULAR) {
            if (rect.height() > rect.width()) {
                final int gap = (rect.height() - rect.width()) / 2;
                rect.top += gap;
                rect.bottom -= gap;
            } else if (rect.width() > rect.height()) {
                final int gap = (rect.width() - rect.height()) / 2;
                rect.left += gap;
                rect.right -= gap;
            }
        }
        // add gap to avoid display arrow over the highlight view
        switch (gravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                rect.bottom += ARROW_HEIGHT * 2;
                break;
            case Gravity.BOTTOM:
                rect.top -= ARROW_HEIGHT * 2;
                break;
        }

        return rect;
    }
    
    /**
     * Uses the same elevation that Tooltip.highlightView gives the highlight, so the content and
     * the arrow sit at one depth.
     */
    @Override
    public View inflateView(Context context, int viewLayoutResourceId) {
        View view = super.inflateView(context, viewLayoutResourceId);
        view.setElevation(L.getDimensionPixels(R.dimen.card_item_elevation));
        return view;
    }
    
    public final HighlightMode m_highlightMode;
}
