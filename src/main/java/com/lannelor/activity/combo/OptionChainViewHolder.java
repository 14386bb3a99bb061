/*
 * Base view holder for option chain table cells on either the call or put side. The constructor
 * caches theme colors and the primary and secondary text views. update picks normal or frozen
 * colors from the row's market data availability and hands them to the subclass's updateContent.
 * Touch handling turns a short tap into a click, resolves the tapped list position and forwards it
 * to the parent table adapter.
 */
package com.lannelor.activity.combo;

import amc.table.BaseTableRow;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.StatDataNano;

import control.MktDataAvailability;

import java.text.NumberFormat;
import java.text.ParseException;

import utils.NumberUtils;

public abstract class OptionChainViewHolder extends ViewHolder implements View.OnTouchListener {
    public static final NumberFormat SIZE_FORMAT =
            NumberFormat.getNumberInstance(NumberUtils.DEFAULT_LOCALE);

    /**
     * These timers are shared by every holder; enter and exit run only while
     * OptPerfStatMgr.s_countStat is set.
     */
    public static StatDataNano s_createStat = new StatDataNano();
    public static StatDataNano s_updateStat = new StatDataNano();

    public final TextView m_primaryText;
    public final TextView m_secondaryText;
    public final Context m_context;
    /**
     * -1 in either coordinate means no tap is being tracked; isListening tests for it.
     */
    public float m_downX = -1;
    public float m_downY = -1;
    public final boolean m_isCallRight;
    public final int m_primaryColor;
    public final int m_secondaryColor;
    public final int m_buyColor;
    public final int m_buyColorLight;
    public final int m_sellColor;
    public final int m_sellColorLight;
    public final int m_noSideColor;
    public final int m_inTheMoneyColor;
    public final int m_frozenColor;

    public OptionChainViewHolder(View itemView, boolean isCallRight, IColorProvider provider) {
        this(itemView, isCallRight, provider, true);
    }

    public OptionChainViewHolder(View itemView, boolean isCallRight, IColorProvider provider,
                                 boolean addListener) {
        super(itemView);
        // Creation timing brackets only the color lookups through the provider, not the view
        // lookups or the frozen color read below.
        if (OptPerfStatMgr.s_countStat) {
            s_createStat.enter();
        }

        m_primaryColor = provider.provideColor(R.attr.primary_text);
        m_secondaryColor = provider.provideColor(R.attr.secondary_text);
        m_buyColor = provider.provideColor(R.attr.buy_blue_100);
        m_buyColorLight = provider.provideColor(R.attr.buy_blue_25);
        m_sellColor = provider.provideColor(R.attr.common_red_100);
        m_sellColorLight = provider.provideColor(R.attr.common_red_25);
        m_noSideColor = provider.provideColor(R.attr.table_header_bg);
        m_inTheMoneyColor = provider.provideColor(R.attr.in_the_money);

        if (OptPerfStatMgr.s_countStat) {
            s_createStat.exit();
        }

        m_primaryText = (TextView) itemView.findViewById(R.id.primary_text);
        m_secondaryText = (TextView) itemView.findViewById(R.id.secondary_text);

        if (m_primaryText != null) {
            m_primaryText.setText("");
        }
        if (m_secondaryText != null) {
            m_secondaryText.setText("");
        }

        m_isCallRight = isCallRight;
        if (addListener) {
            itemView.setOnTouchListener(this);
        }

        m_context = itemView.getContext();
        // Unlike the other colors, the frozen color is read from the context theme, not from the
        // provider.
        m_frozenColor = BaseUIUtil.getColorFromTheme(m_context, R.attr.frozen_fg);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A tap is a DOWN followed by an UP less than 10 units away on both axes, with no MOVE
        // straying that far in between. For example, DOWN at (100, 200) then UP at (105, 209)
        // clicks, while a MOVE to (111, 200) resets tracking and the later UP does nothing.
        // Returning true consumes every event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = event.getX();
                m_downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isListening() && !closeToTouchPoint(event)) {
                    m_downX = -1;
                    m_downY = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activeAndCloseToTouchPoint(event)) {
                    onClick(v, m_isCallRight);
                }
                break;
            default:
                break;
        }

        return true;
    }

    public final boolean activeAndCloseToTouchPoint(MotionEvent event) {
        return isListening() && closeToTouchPoint(event);
    }

    public final boolean closeToTouchPoint(MotionEvent event) {
        return closeToTouchPoint(event.getX(), event.getY());
    }

    public final boolean closeToTouchPoint(float x, float y) {
        return (Math.abs(x - m_downX) < 10) && (Math.abs(y - m_downY) < 10);
    }

    public final void onClick(View v, boolean isCallRight) {
        // Climbs the parent chain recursively until a ListView is found; a parent that is not a
        // ViewGroup ends the climb without a click.
        ViewGroup listOrgrid = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        if (listOrgrid == null) {
            return;
        }
        if (listOrgrid instanceof ListView) {
            ListView lv = (ListView) listOrgrid;
            int p = lv.getPositionForView(v);
            if (p != AdapterView.INVALID_POSITION) {
                handleClick(lv, p, isCallRight);
            }
        } else {
            onClick(listOrgrid, isCallRight);
        }
    }

    public void handleClick(ListView listView, int position, boolean isCallRight) {
        // The list's adapter must be an OptionChainSubTableAdapter; the click is reported to its
        // parent adapter by row position and side.
        OptionChainTableAdapter.OptionChainSubTableAdapter subTableAdapter = (OptionChainTableAdapter.OptionChainSubTableAdapter) listView.getAdapter();
        subTableAdapter.getParentAdapter().onClick(position, isCallRight, false);
    }

    @Override
    public void update(BaseTableRow row) {
        // Rows of other types are skipped before timing starts, so they are never counted.
        if (!(row instanceof OptionChainRow)) {
            return;
        }
        if (OptPerfStatMgr.s_countStat) {
            s_updateStat.enter();
        }

        OptionChainRow optionRow = (OptionChainRow) row;
        String availability = optionRow.getMktDataAvailability(m_isCallRight);
        // Frozen market data replaces both the primary and the secondary color with the frozen
        // color.
        boolean frozen = MktDataAvailability.isFrozen(availability);
        updateContent(
                optionRow,
                frozen ? m_frozenColor : m_primaryColor,
                frozen ? m_frozenColor : m_secondaryColor
        );

        if (OptPerfStatMgr.s_countStat) {
            s_updateStat.exit();
        }
    }

    public abstract void updateContent(OptionChainRow optionRow, int color, int secondaryColor);

    public final boolean isListening() {
        return m_downX != -1 && m_downY != -1;
    }

    public static String reformat(String sizeStr) {
        if (BaseUtils.isNull(sizeStr)) {
            return sizeStr;
        }

        try {
            // The text is parsed with the default-locale number format and truncated by longValue,
            // so any fraction is dropped. Parsing stops at the first character it cannot use, so
            // trailing text is ignored. Text that does not start with a number is returned as
            // given.
            return NumberUtils.formatSize(SIZE_FORMAT.parse(sizeStr).longValue());
        } catch (ParseException e) {
            return sizeStr;
        }
    }
}
