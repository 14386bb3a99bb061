/*
 * Binds one selected option-chain leg to a list row that has a read-only layout and an edit
 * layout, switched by toggleEditMode. The constructor looks up the views, sizes the buy/sell
 * toggle, wires the quantity spinner and delete listeners, and resolves the theme colours.
 * update() then copies the leg's side, expiry, strike, right and bid/ask into both layouts. Side
 * or quantity edits are written back into m_row and passed through updateLegNotify, which informs
 * the subscription's legs selection model and asks the dialog to recompute the combo premium.
 */
package com.lannelor.shared.activity.combo;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.editor.QuantityAdapter;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import combo.OptionChainLegData;
import combo.OptionChainSelectedLeg;

import control.Side;

public class ComboLegsListViewHolderNew
{
    /**
     * Looked up again on every call, and every caller in this class checks the result for null
     * before using it.
     */
    public static IOptionChainSubscription subscription() { return SharedFactory.getSubscriptionMgr().optionChainSubscription(); }

    public final IComboLegsSelectViewHolder m_comboLegsDialog;

    public final View m_normalView;
    public final View m_editView;

    public final CheckedTextView m_buySellEditor;
    public final TwsSpinnerEditor m_quantitiyEditor;

    public final TextView m_qtyTextView;

    public final TextView m_strikeEditTextView, m_expiryEditTextView, m_putCallEditTextView;
    public final TextView m_buySellTextView, m_expiryTextView, m_strikeTextView, m_putCallTextView, m_bboText;

    public final ImageButton m_deleteButton;
    public final ImageButton m_deleteButtonEdit;

    public final int m_buyColor;
    public final int m_sellColor;

    /**
     * Cleared by destroy(); after that the quantity listener and updateLegNotify skip their work.
     */
    public OptionChainSelectedLeg m_row;

    public final View m_rowContainer;

    public final TwsSpinnerEditor.OnItemSelectedListener m_quantityListener = new TwsSpinnerEditor.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(TwsSpinnerEditor spinner, int position)
        {
            if(null != m_row)
            {
                // The cast assumes the quantity adapter's items are Integer values, and the same
                // value is shown in the read-only quantity text.
                Integer qtyInt = (Integer) spinner.getSelection();

                // set data model
                m_row.quantity(qtyInt);
                // update info view
                m_qtyTextView.setText(qtyInt.toString());
                // notify about the changed leg
                updateLegNotify();
            }
        }
    };

    public ComboLegsListViewHolderNew(final View rowview, IComboLegsSelectViewHolder comboLegsDialog, OptionChainSelectedLeg row)
    {
        m_row = row;
        m_rowContainer = rowview;
        m_comboLegsDialog = comboLegsDialog;

        m_normalView = rowview.findViewById(R.id.normal_row);
        m_editView = rowview.findViewById(R.id.edit_row);

        m_buySellEditor = rowview.findViewById(R.id.legs_buy_sell_editor);

        // Measures the toggle with the BUY label and then with the SELL label and fixes its width
        // to the larger of the two, so the view keeps one size when the side flips; for example,
        // if BUY measures 40 px and SELL 48 px, the width becomes 48 px.
        m_buySellEditor.setText(Side.BUY_SIDE.name());
        m_buySellEditor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int widthBuy = m_buySellEditor.getMeasuredWidth();
        m_buySellEditor.setText(Side.SELL_SIDE.name());
        m_buySellEditor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_buySellEditor.setWidth(m_buySellEditor.getMeasuredWidth() > widthBuy ? m_buySellEditor.getMeasuredWidth() : widthBuy);

        m_buySellEditor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check state is flipped here, and sideCheckedChanged then maps checked to 'B'
                // and unchecked to 'S'.
                m_buySellEditor.setChecked(!m_buySellEditor.isChecked());
                sideCheckedChanged();
            }
        });

        m_quantitiyEditor = rowview.findViewById(R.id.legs_quantity_editor);

        QuantityAdapter adapter = new QuantityAdapter(rowview.getContext(), true, 1);
        m_quantitiyEditor.setAdapter(adapter);

        String qty = Integer.toString(row.quantity());

        // The selection is set before the listener is attached, so this initial value is not
        // reported through m_quantityListener.
        m_quantitiyEditor.setSelection(qty);
        m_quantitiyEditor.setOnItemSelectedListener(m_quantityListener);

        m_qtyTextView = rowview.findViewById(R.id.legs_qty_text);
        m_qtyTextView.setText(qty);

        m_strikeEditTextView = rowview.findViewById(R.id.legs_strike_edit_text);
        m_expiryEditTextView = rowview.findViewById(R.id.legs_expiry_edit_text);
        m_putCallEditTextView = rowview.findViewById(R.id.legs_put_call_edit_text);

        m_buySellTextView = rowview.findViewById(R.id.legs_buy_sell_text);
        m_expiryTextView = rowview.findViewById(R.id.legs_expiry_text);
        m_strikeTextView = rowview.findViewById(R.id.legs_strike_text);
        m_putCallTextView = rowview.findViewById(R.id.legs_put_call_text);
        m_bboText = rowview.findViewById(R.id.legs_bbo_text);
        m_deleteButton = rowview.findViewById(R.id.delete_button);
        m_deleteButtonEdit = rowview.findViewById(R.id.delete_button_edit);

        // Delete handling is wired only when the layout has the normal delete button, and the same
        // listener is then also put on the bid/ask text and on the edit-mode delete button.
        if(m_deleteButton != null)
        {
            View.OnClickListener onDeleteLegListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    IOptionChainSubscription subscription = subscription();
                    if(subscription != null)
                    {
                        // Reports a click on this leg's data, right and expiry to the legs
                        // selection model, then asks the page tracker to refresh all of its data
                        // sets.
                        subscription.legsSelectionModel().onLegClick(m_row.legData(), m_row.right(), m_row.expiry(), true, false);
                        subscription.pageTracker().notifyAllDataSetsChanged();
                    }
                }
            };

            m_deleteButton.setOnClickListener(onDeleteLegListener);
            m_bboText.setOnClickListener(onDeleteLegListener);
            m_deleteButtonEdit.setOnClickListener(onDeleteLegListener);
        }


        // colors
        TypedValue typedValue = new TypedValue();

        Context context = rowview.getContext();

        // typedValue is reused, so each colour is read right after its own resolve, before the
        // next call overwrites it.
        context.getTheme().resolveAttribute(R.attr.buy_blue_100, typedValue, true);
        m_buyColor = typedValue.data;

        context.getTheme().resolveAttribute(R.attr.common_red_100, typedValue, true);
        m_sellColor = typedValue.data;
    }

    /**
     * The toggle label is always refreshed, but the model, the read-only label and its colour, and
     * the notification are changed only when the derived side differs from the leg's current side.
     */
    public final void sideCheckedChanged()
    {
        final char side = m_buySellEditor.isChecked() ?  'B' : 'S';

        final String sideName = Side.get(side).name();
        m_buySellEditor.setText(sideName);

        if (m_row.side() != side)
        {
            // update data model
            m_row.side(side);
            m_buySellTextView.setText(sideName);
            m_buySellTextView.setTextColor(m_row.side() == 'B' ? m_buyColor : m_sellColor);
            updateLegNotify();
        }
    }

    public final void updateLegNotify()
    {
        if(null == m_row)
        {
            return;
        }

        IOptionChainSubscription sub = subscription();
        if(sub != null)
        {
            sub.legsSelectionModel().onLegDataUpdated(m_row);
        }

        m_comboLegsDialog.updateComboPremium();
    }

    public void update()
    {
        // Because the check is taken from the model, sideCheckedChanged finds no difference and
        // only relabels the toggle; the next two lines then set the read-only label and colour
        // that it skipped.
        m_buySellEditor.setChecked(m_row.side() == 'B');
        sideCheckedChanged();

        m_buySellTextView.setText(Side.get(m_row.side()).name());
        m_buySellTextView.setTextColor(m_row.side() == 'B' ? m_buyColor : m_sellColor);

        // Expiration Date
        String expire = " ";
        // A single space stands in for a missing expiry; the strike below uses the same rule.
        if (!BaseUtils.isNull(m_row.expiryToDisplay())) {
            expire = m_row.expiryToDisplay();
        }
        m_expiryTextView.setText(expire);
        m_expiryEditTextView.setText(expire);

        // Strike price
        OptionChainLegData data = m_row.legData();
        String strike = " ";
        if (!BaseUtils.isNull(data.strike())) {
            strike = data.strike();
        }
        m_strikeTextView.setText(strike);
        m_strikeEditTextView.setText(strike);

        m_putCallTextView.setText(m_row.rightToDisplay());
        m_putCallEditTextView.setText(m_row.rightToDisplay());

        // BBO
        OptionChainLegData dataBBO = m_row.legData();
        String ask = dataBBO.ask();
        String bid = dataBBO.bid();
        // Formatted as bid, then "x", then ask, with "-" for a missing side and a lone "-" when
        // both are missing; for example, bid 1.20 with no ask gives "1.20x-".
        StringBuilder strBBO = new StringBuilder();
        if (BaseUtils.isNull(ask) && BaseUtils.isNull(bid)) {
            strBBO.append("-");
        }
        else {
            strBBO.append(BaseUtils.isNull(bid) ? "-" : bid).append("x").
                    append(BaseUtils.isNull(ask) ? "-" : ask);
        }
        m_bboText.setText(strBBO.toString());
    }

    public void toggleEditMode(boolean edit)
    {
        // Each call leaves one of the two layouts visible and hides the other.
        BaseUIUtil.visibleOrGone(m_normalView, !edit);
        BaseUIUtil.visibleOrGone(m_editView, edit);
    }

    public void destroy()
    {
        m_row = null;
    }

    public View rowContainer()
    {
        return m_rowContainer;
    }

}
