/*
 * Shows a contract's position, an optional exercise icon and the daily PnL for a record. The
 * constructor binds the views found in the given layout. update stores the record, shows or hides
 * the position and PnL views by whether the position is non-zero, writes the position with a long
 * or short label, and colors the PnL by halted state and market data type. Subclasses change which
 * view and labels are used by overriding the id getters.
 */
package com.lannelor.activity.contractdetails;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.StringSubAdapter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ZigzagUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;
import control.Record;

import portfolio.PositionUtils;

/**
 * Displays Position or Position related values.
 */
public class BasePositionOnlyWrapper extends BaseMarketColoredWrapper {

    public final View m_zigzagIcon;
    public StringSubAdapter m_positionData;
    public Record m_record;

    public TextView m_pnlValue;
    public TextView m_pnlLabel;


    public BasePositionOnlyWrapper(View buyAndSellLayout) {
        super(buyAndSellLayout.getContext());

        int positionResId = getPositionResId();
        // If a subclass returns Integer.MIN_VALUE, m_positionData stays null, and every later use
        // checks for that.
        if (positionResId != Integer.MIN_VALUE) {
            m_positionData = new StringSubAdapter(buyAndSellLayout, positionResId, PrivacyDisplayMode.HIDE_PASSTHROW_CLICK);
        }

        m_zigzagIcon = buyAndSellLayout.findViewById(R.id.zigzagIcon);

        if(m_zigzagIcon != null){
            // The listener reads m_record at click time, so it uses the record from the latest
            // update or record call.
            m_zigzagIcon.setOnClickListener(v-> ZigzagUtil.openExerciseTicketScreen(m_record));
        }

        // The PnL views are looked up only when the client allows contract PnL. Otherwise they
        // stay null and setPnlValue does nothing.
        if (Client.instance().allowContractPnl()) {
            m_pnlValue = buyAndSellLayout.findViewById(R.id.pnl_value);
            m_pnlLabel = buyAndSellLayout.findViewById(R.id.pnl_label);
            if (m_pnlLabel != null) {
                m_pnlLabel.setText(R.string.PnL);
            }
        }
    }

    /**
     * Subclasses may provide the id of the position TextView; Integer.MIN_VALUE means none.
     */
    public int getPositionResId() {
        return R.id.position_label;
    }

    /**
     * Subclasses may provide long constant label. Example 1 "Long"
     */
    public int getLongResId() {
        return R.string.LONG_2;
    }

    /**
     * Subclasses may provide short constant label. Example 1 "Short"
     */
    public int getShortRestId() {
        return R.string.SHORT_2;
    }


    public void setPnlValue(String value, boolean halted, int marketDataType, boolean showSaymentCurrency) {
        if (m_pnlValue != null) {
            // market data type 1 is delayed, 6 is frozen
            boolean delayed = marketDataType == 1;
            boolean frozen = marketDataType == 6;
            // Halted overrides both the background and the text color. Otherwise the background is
            // the delayed or default color, and the text color follows direction, with frozen
            // variants. Example: not halted, type 6, and a value counted as down give the default
            // background and m_negativeFrozenTextColor.
            int bgColor = halted ? m_haltedBgColor : (delayed ? m_delayBgColor : m_defaultBgColor);
            m_pnlValue.setText(BaseUtils.notNull(value));
            int color = halted ? m_haltedColor : getPositionRelatedTextColor(frozen, value);
            m_pnlValue.setTextColor(color);
            m_pnlValue.setBackgroundColor(bgColor);
            // Italic marks a value whose record reports a base value conversion, as passed in from
            // update.
            m_pnlValue.setTypeface(null, showSaymentCurrency ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    public void setPositionAndColors(String position, boolean showContext) {
        // A null position is treated as flat. Flatness is an exact string match with "0". A
        // leading "-" picks the short label and anything else the long one, so "-100" becomes the
        // short label, a space, then "-100".
        if (position == null) position = "0";

        boolean isFlat = position.equals("0");
        boolean isShort = position.startsWith("-");

        String prefix = isFlat ? "" : L.getString(isShort ? getShortRestId() : getLongResId()) + " ";
        SpannableString formattedPosition = BaseUIUtil.formatPosition(prefix + BaseUIUtil.forceLTRTextDirection(position), showContext);

        int positionColor = getSideColor();

        if (m_positionData != null) m_positionData.setTextAndColor(formattedPosition, positionColor);

        if (m_zigzagIcon != null) {
            // The icon's visibility comes from the stored record's option exercise value, or from
            // null when no record has been stored yet.
            String zigzagOptionExercise = m_record != null ? m_record.optionExerciseZigzag() : null;
            ZigzagUtil.setZigzagIconVisibility(m_zigzagIcon, zigzagOptionExercise);
        }
    }

    public int getSideColor() {
        return m_positionColor;
    }


    public void record(Record newRecord) {
        m_record = newRecord;
    }

    public void update(Record record, int marketDataType) {
        // The record is stored first, so setPositionAndColors and the icon click both see this
        // record.
        record(record);
        String positionStr = getPositionStr(record);

        boolean positionNotZero = PositionUtils.positionNotZero(positionStr);
        if (m_positionData != null) {
            m_positionData.setVisibility(positionNotZero ? View.VISIBLE : View.GONE);
        }
        BaseUIUtil.visibleOrGone(positionNotZero, m_pnlValue, m_pnlLabel);

        setPositionAndColors(positionStr, record.showPositionContext());


        // Without PnL permission an empty string is shown. Halted state counts only when the
        // halted feature is not allowed.
        String dailyPnl = Client.instance().allowContractPnl() ? record.dailyPnl() : "";
        boolean halted = record.halted() && !Control.instance().allowedFeatures().allowHalted();
        setPnlValue(dailyPnl, halted, marketDataType, record.hasBaseValueConversion());
    }

    public static String getPositionStr(Record record){
        // Bonds use the record's formatted position and all other types use the raw position
        // string. That string then drives both the non-zero check and the long or short label.
        SecType secType = SecType.get(record.secType());

        return SecType.isBond(secType) ?
                record.formattedPosition() :
                record.position();
    }
}
