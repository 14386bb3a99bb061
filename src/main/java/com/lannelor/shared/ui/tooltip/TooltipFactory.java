/*
 * Turns a TooltipType and gravity into a configured Tooltip. It returns null when the type was
 * already shown, when its feature or upgrade conditions fail, or when the type has no case. A
 * lazily created shared instance caches the last upgrade state from Config at construction, and
 * isUpgrade compares against that copy. Two cases build a spanned message in which
 * ICON_PLACEHOLDER is formatted into the text and SharedUtils adds a bold span and an icon span.
 * addPopupBehaviour then makes taps on the content or message dismiss and tints the icon to the
 * message colour.
 */
package com.lannelor.shared.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;

import utils.SharedUtils;

public class TooltipFactory {
    public String m_lastUpgradeState;
    public static TooltipFactory INSTANCE;
    public static String ICON_PLACEHOLDER = " X ";
    
    public TooltipFactory() {
        // Read once, so later changes in Config are not seen by the shared instance.
        m_lastUpgradeState = Config.INSTANCE.lastUpgradeState();
    }
    
    static public TooltipFactory instance() {
        if (INSTANCE == null) {
            INSTANCE = new TooltipFactory();
        }
        return INSTANCE;
    }
    
    public Tooltip getTooltipByType(Context context, TooltipType type, int gravity) {
        // Types recorded by Tooltip.dismiss via saveAsShown stop producing tooltips here.
        if (type.isShown()) {
            return null;
        }
        
        Tooltip tooltip = null;
        
        switch (type) {
        case WATCHLIST_LIBRARY:
            // There are two condition for watch list library tooltip
            // 1: allows watchlists
            // 2: is upgrade version
            if (Control.instance().allowedFeatures().allowCCPWatchlists() && isUpgrade()) {
                tooltip = new TextTooltip(context, L.getString(R.string.WATCHLIST_LIBRARY),
                        L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), gravity,
                        TextTooltip.HighlightMode.CIRCULAR, type, false);
            }
            break;
        case PRESET_ERROR_HELP:
            // No highlight and a help layout, with the root consuming taps that dismiss it.
            tooltip = new TextTooltip(context, "",
                    L.getString(R.string.PRESET_ERROR_HELP), null, gravity,
                    TextTooltip.HighlightMode.NONE, type, R.layout.text_tooltip_help,
                    L.getColor(R.color.text_tooltip_text_bg), null, true);
            break;
        case CHART_TRADER:
            if (isUpgrade()) {
                tooltip = new TextTooltip(context, R.drawable.trade_chart,
                        L.getString(R.string.TRADE_FROM_CHARTS),
                        L.getString(R.string.CHART_TRADER_TOOLTIP_MESSAGE), gravity,
                        TextTooltip.HighlightMode.CIRCULAR, type, true);
            }
            break;
        case HOT_NEWS:
            // The anonymous subclass sets a minimum width, so a centred tooltip narrower than the
            // dimension switches to left or right alignment in Tooltip's layout.
            tooltip = new TextTooltip(context, L.getString(R.string.HOT_NEWS_SECTION_TITLE),
                    L.getString(R.string.HOT_NEWS_FEATURE_DESCRIPTION), gravity,
                    TextTooltip.HighlightMode.CIRCULAR, type, true) {
    
                @Override
                public int minimumWidth() {
                    return L.getDimensionPixels(R.dimen.hot_news_tooltip_min_width);
                }
            };
            break;
        case TAPPABLE_COLUMN_INFO:
        case TAPPABLE_COLUMN_INTRO:
            // Both types share one tooltip. An arrow border colour is given only under one feature
            // flag, otherwise null means no border.
            tooltip = new TextTooltip(context, "",
                    L.getString(R.string.TAPPABLE_COLUMN_MESSAGE), null, gravity,
                    TextTooltip.HighlightMode.NONE, type, R.layout.impact_text_tooltip,
                    BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color),
                    AllowedFeatures.useHsbcUi()
                            ? BaseUIUtil.getColorFromTheme(context, R.attr.impact_grey)
                            : null, true);
            break;
    
        case LOGIN_PAPER_LIVE:
            // The same build flag selects both the layout and the theme attribute used for the
            // arrow colour.
            tooltip = new TextTooltip(context, "",
                L.getString(R.string.PROD_PAPER_INVALID_CHOICE_TOOLTIP), null, gravity,
                TextTooltip.HighlightMode.NONE, type,
                AllowedFeatures.impactBuild() ? R.layout.impact_text_tooltip : R.layout.text_tooltip,
                BaseUIUtil.getColorFromTheme(context, AllowedFeatures.impactBuild() ? R.attr.tooltip_bg_color : R.attr.colorAccent),
                AllowedFeatures.useHsbcUi()
                        ? BaseUIUtil.getColorFromTheme(context, R.attr.impact_border)
                        : null,
                true);

            break;
    
        case HOME_WHAT_IS_NEW: {
            // The message joins two resource strings with a space, then bolds the WHAT_IS_NEW text
            // inside it. allowDismissByTapRoot is false, so dismissal also comes from taps on the
            // content.
            String tooltipMessage = L
                    .getWhiteLabeledString(R.string.HOME_POPOVER_TOOLTIP_MSG_PART_1, "${mobileTws}") + " "
                    + L.getString(R.string.HOME_POPOVER_TOOLTIP_MSG_PART_2, ICON_PLACEHOLDER);
            String boldMessage = L.getString(R.string.WHAT_IS_NEW);
            SpannableStringBuilder spannableStr = new SpannableStringBuilder(tooltipMessage);
            SharedUtils.Companion.addBoldSpan(spannableStr, tooltipMessage, boldMessage);
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.more_vert);
            SharedUtils.Companion.addDrawableSpan(spannableStr, drawable, tooltipMessage);
            tooltip = new TextTooltip(context, "", null, spannableStr, gravity,
                    TextTooltip.HighlightMode.NONE, type, R.layout.text_tooltip,
                    BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color), null, false);

            // The cast holds because the tooltip was just created as a TextTooltip.
            addPopupBehaviour((TextTooltip) tooltip, drawable);
            break;
        }
    
        case MARKETS_PAGE: {
            String tooltipMessage = L.getString(R.string.MARKETS_PAGE_TOOLTIP, ICON_PLACEHOLDER);
            String boldMessage = L.getString(R.string.MARKETS_TOOLTIP_BOLD_PART);
            SpannableStringBuilder spannableStr = new SpannableStringBuilder(tooltipMessage);
            SharedUtils.Companion.addBoldSpan(spannableStr, tooltipMessage, boldMessage);
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.more_vert);
            SharedUtils.Companion.addDrawableSpan(spannableStr, drawable, tooltipMessage);
            tooltip = new TextTooltip(context, "", null, spannableStr, gravity,
                    TextTooltip.HighlightMode.NONE, type, R.layout.text_tooltip,
                    BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color), null, false);
            addPopupBehaviour((TextTooltip) tooltip, drawable);
            break;
        }
    
        case ACCOUNT_MENU_INTRODUCTION: {
            // The null drawable means only the click handlers are added. This layout must contain
            // R.id.message, because addPopupBehaviour uses it without a null check.
            TextTooltip t = new TextTooltip(context,
                    L.getString(R.string.ACCOUNT_MENU_INTRO_TOOLTIP_TITLE),
                    L.getString(R.string.ACCOUNT_MENU_INTRO_TOOLTIP_DESC_), null, gravity,
                    TextTooltip.HighlightMode.NONE, type, R.layout.text_tooltip_with_button,
                    BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color), null, false);
            addPopupBehaviour(t, null);
            tooltip = t;
            break;
        }
        
        }
        return tooltip;
    }
    
    public final boolean isUpgrade() {
        // A null cached state yields false, since equals(null) is false.
        return BaseTwsPlatform.UpgradeState.UPGRADE.codeName().equals(m_lastUpgradeState);
    }
    
    /**
     * make the message act like popup
     * @param tooltip message needs to be popup
     */
    public final void addPopupBehaviour(TextTooltip tooltip, Drawable drawable) {
        // Both the content view and the message TextView get a dismiss listener, so a tap on
        // either closes the tooltip.
        tooltip.view().setOnClickListener(v -> tooltip.dismiss());

        TextView messageTextView = (TextView)tooltip.view().findViewById(R.id.message);
        if (null != drawable) {
            // The icon is tinted to the message's default text colour, which needs the message
            // view to exist.
            drawable.setTint(messageTextView.getTextColors().getDefaultColor()); // need the tint be same as message
        }
        
        messageTextView.setOnClickListener(v -> tooltip.dismiss());
    }
}
