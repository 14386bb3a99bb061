/*
 * Drives an order-type dropdown: it resolves incoming order data, tokens or text to an OrderType,
 * preferring the matching entry in the current range, and keeps synthetic rows (edit preset,
 * basic/algo switch, iBot) in the adapter beside the real types. Values come in through update,
 * which routes through getOrderTypeFromAbstractDataInt and syncWithRange before setValue.
 * Selections come back through onSelected, which calls the learn-more hook. The nested adapter
 * draws a separate layout for each special row type. It also holds the current basic/algo mode,
 * which syncBasicAlgoSwitch writes and syncBotSection reads.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.ArrayUtils;
import utils.S;

/**
 * The class is abstract, and several hooks here are empty defaults for subclasses to fill:
 * openLearnMoreDialogIfNeeded, getOrderTypeFromAbstractData, showIBotRow and
 * resetSelectedValueIfOutOfRange.
 */
public abstract class OrderTypeDropDown extends OrderParamItemDropDown<OrderType> {

    /**
     * Both views are looked up in init and stay null when the container's layout lacks them.
     */
    public ImageView m_companyLogo;
    public View m_learnMoreBtn;

    public OrderTypeDropDown(IActivityAndContentViewProvider activity, ArrayList<OrderType> data,
        View container, int spinnerId, int labelId, int rowLabelId, AOrderParamItem.OrderChangeCallback orderChangeCallback)
    {
        super(activity, data, container, spinnerId, labelId, rowLabelId, orderChangeCallback);
    }

    public OrderTypeDropDown(IActivityAndContentViewProvider activity, ArrayList<OrderType> data, View container, AOrderParamItem.OrderChangeCallback orderChangeCallback)
    {
        // Uses the standard order-type spinner, value label and row label ids.
        this(activity, data, container, R.id.SpinnerOType, R.id.TextViewOTypeValue, R.id.SpinnerOrdTypeLabel, orderChangeCallback);
    }

    public void init()
    {
        // The parent setup runs before the extra views are looked up.
        super.init();
        m_learnMoreBtn = container().findViewById(R.id.learn_more_btn);
        // The click listener is attached only when the layout has the button. A click opens the
        // dialog for getValue, which can fall back to currentValue.
        if (m_learnMoreBtn != null) {
            m_learnMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openLearnMoreDialog(getValue());
                }
            });
        }
        m_companyLogo = (ImageView)container().findViewById(R.id.company_logo);
    }

    @Override
    public int hiddenFocusRequesterId()
    {
        return R.id.hidden_focus_requester;
    }

    @Override
    public Comparator rangeComparator()
    {
        return ORDER_TYPE_RANGE_COMPARATOR;
    }

    @Override
    public void onSelected(OrderType lastValue, OrderType orderType)
    {
        super.onSelected(lastValue, orderType);
        openLearnMoreDialogIfNeeded(orderType);
    }

    @Override
    public void onResetSelectedValue(OrderType lastValue, OrderType selectedValue)
    {
        // onSelected runs again only when the reset actually changed the type, so resetting to the
        // same type does not repeat the learn-more check.
        if (!BaseUtils.equals(lastValue, selectedValue)) {
            onSelected(lastValue, selectedValue);
        }
    }

    public void openLearnMoreDialogIfNeeded(OrderType orderType)
    {
    }

    public void openLearnMoreDialog(OrderType val)
    {
        // The base version only moves focus to the hidden view; subclasses add the dialog itself.
        requestFocusToHiddenView();
    }

    /**
     * Matches the string against each entry's token key or display name, and the first match in
     * data() order wins. On no match it returns an OrderType built from the NULL token key rather
     * than null; update then turns that into null through OrderType.isNull.
     */
    public OrderType getObject(String strValue)
    {
        for (OrderType orderType: data()) {
            OrderTypeToken token = orderType.token();
            if (BaseUtils.equals(token.key(), strValue) || BaseUtils.equals(token.displayName(), strValue)) {
                return orderType;
            }
        }
        return new OrderType(OrderTypeToken.NULL.key());
    }

    @Override
    public OrderType getValue()
    {
        OrderType orderType = super.getValue();
        // Falls back to currentValue when the parent has no selected value.
        return orderType == null ? currentValue(): orderType;
    }

    public boolean contains(OrderType val)
    {
        for (OrderType orderType: data()) {
            // Tokens are compared by reference, not with equals, and val must be non-null because
            // val.token() is called on it.
            if (orderType.token() == val.token()) return true;
        }
        return false;
    }

    public String getString(OrderType val)
    {
        // A null value shows as an empty string.
        return val != null ? val.token().displayName(): "";
    }

    public void update(Object val)
    {
        // val must be an AbstractOrderData, because the cast comes first. It is then replaced by
        // whatever the lookup returned, which the three branches below tell apart: an OrderType,
        // an OrderTypeToken, or anything else, which is read as text.
        val = getOrderTypeFromAbstractDataInt((AbstractOrderData)val);
        if (val instanceof OrderType) {
            setValue(syncWithRange((OrderType)val));
        } else if (val instanceof OrderTypeToken) {
            OrderTypeToken orderTypeToken = (OrderTypeToken)val;
            // A NULL token clears the value. Any other token gets a new OrderType from its key,
            // and syncWithRange swaps in the equal range entry if there is one.
            OrderType orderType = OrderTypeToken.isNull(orderTypeToken) ? null : new OrderType(orderTypeToken.key());
            setValue(syncWithRange(orderType));
        } else {
            // Text path: the value's string is looked up by key or display name, and a null or
            // empty string gives null. This branch does not sync with the range.
            OrderType orderType = val != null && !BaseUtils.isNull(val.toString()) ?
                OrderTypeDropDown.this.getObject(val.toString()) : null;
            OrderType newValue = OrderType.isNull(orderType) ? null: orderType;
            setValue(newValue);
            // no matching order type: show the raw text in the label
            if (newValue == null) {
                label().setText(val == null ? "": val.toString());
            }
        }
    }

    @Override
    public void setLabel(boolean bForce)
    {
        // Because && binds tighter than ||, the label is forced whenever the caller forces it, or
        // whenever an IB algo strategy is being edited.
        super.setLabel(bForce || inEditMode() && isIbAlgoStrategy());
    }

    public final boolean isIbAlgoStrategy()
    {
        OrderType orderType = getValue();
        OrderTypeToken token = orderType != null ? orderType.token() : null;
        // True only when there is a value whose token is non-null and whose type reports isIbAlgo.
        return token != null && token.type().isIbAlgo();
    }

    /**
     * The default returns null. For data without a strategy, update then takes the text branch
     * with null, which clears both the value and the label text.
     */
    public Object getOrderTypeFromAbstractData(AbstractOrderData orderData) { return null; }

    /**
     * When the order data names an algo strategy, the first range entry whose token key equals it
     * is returned. If none matches, the miss is logged through S.err and the result falls back to
     * the hook, just as it does when no strategy is given.
     */
    public final Object getOrderTypeFromAbstractDataInt(AbstractOrderData orderData)
    {
        String strategy = orderData.algoStrategy();
        if (BaseUtils.isNull(strategy)) {
            return getOrderTypeFromAbstractData(orderData);
        }
        List<OrderType> list = ArrayUtils.filter(data(), ot -> BaseUtils.equals(ot.token().key(), strategy));
        if (!S.isNull(list)) {
            return list.get(0);
        }
        S.err("OrderTypeDropDown.getOrderTypeFromAbstractDataInt failed to find Strategy with ID=" + strategy);
        return getOrderTypeFromAbstractData(orderData);
    }

    // we want the displayed value
    // to match one that's in the current range
    // so we sub out the value for the one in the
    // range with the same token.
    public final OrderType syncWithRange(OrderType item)
    {
        return OrderTypeDropDown.syncWithRange(item, data());
    }

    /**
     * Uses List.indexOf, so matching goes by OrderType.equals. It returns the range's own instance
     * when one is found. Otherwise, including for a null item or an empty range, it returns the
     * passed item unchanged.
     */
    public static OrderType syncWithRange(OrderType item, List<OrderType> range)
    {
        int indexOf = item == null || S.isNull(range) ? -1: range.indexOf(item);
        return indexOf >= 0 ? range.get(indexOf): item;
    }

    @Override
    public void setData(List<OrderType> data)
    {
        // An unsupported current type that is missing from the new list is appended to the
        // caller's list itself. This keeps the selection present in the range instead of losing
        // it.
        OrderType currentValue = getValue();
        if (currentValue != null && !currentValue.token().supported() && data != null) {
            if (!data.contains(currentValue)) {
                data.add(currentValue);
            }
        }
        super.setData(data);
    }

    @Override
    public OrderType createInvalid(String text)
    {
        return new OrderType(text);
    }

    /**
     * Sentinel entries for the synthetic rows. ArrayAdapter.add, remove and getPosition find them
     * through the list's equals-based lookups.
     */
    public static final OrderType FAKE_EDIT_PRESET_TYPE = new OrderType(OrderTypeToken.EDIT_PRESET.key());
    public static final OrderType FAKE_BASIC_ALGO_SWITCH = new OrderType(OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.key());
    public static final OrderType FAKE_IBOT_TYPE = new OrderType(OrderTypeToken.IBOT.key());

    /**
     * Both strings are read once, when the class loads. The X variant is a format string that
     * takes the preset name.
     */
    public static final String EDIT_PRESET_DROPDOWN_ROW_TEXT = L.getString(R.string.EDIT_PRESET);
    public static final String EDIT_PRESET_X_DROPDOWN_ROW_TEXT = L.getString(R.string.EDIT_PRESET_X);

    @Override
    public ButtonBaseSpinner.DropDownAdapter<OrderType> createDropDownAdapter(Activity activity, List<OrderType> data, ButtonBaseSpinner<OrderType> spinner)
    {
        return new OrderTypeDropDownAdapter(activity, R.layout.order_entry_spinner_item_new, data, spinner);
    }

    public void syncFakeServiceControls(OrderRulesResponse response, BaseOrderEntryDataHolder.OrderTypeDropDownMode mode, boolean showBot)
    {
        // The switch row is placed first, then the preset row is refreshed, then the label is
        // redrawn to match the new rows.
        syncBasicAlgoSwitch(response, mode);
        updateORTHControlVisibility(showBot);
        processLabel();
    }

    public final void updateORTHControlVisibility(boolean showIBot)
    {
        OrderRulesResponse orderRules = orderRules();
        OrderPresets orderPresets = orderRules != null ? orderRules.orderPresets(): null;

        // The preset row is shown only when the iBot row is not, and the rules carry presets with
        // a non-empty invalidFields and support for a preset name.
        boolean showPreset = !showIBot &&
            orderPresets != null &&
            !orderPresets.invalidFields().isEmpty() &&
            orderPresets.supportsPresetName();

        ArrayAdapter adapter = adapter();
        // Removing before adding means the row appears at most once and, when shown, sits at the
        // end of the adapter.
        adapter.remove(FAKE_EDIT_PRESET_TYPE);
        if (showPreset) {
            adapter.add(FAKE_EDIT_PRESET_TYPE);
        }
        spinnerEditor().updateLabel();
    }

    public void updateRowLabelForMidPrice(boolean showInfo)
    {
        // Passing false attaches nothing and does not clear a listener set earlier.
        if (showInfo) {
            rowLabel().setOnClickListenerIfPossible(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openLearnMoreDialog(getValue());
                }
            });
        }
    }

    public void updateLearnMoreVisibility(boolean showInfo)
    {
        BaseUIUtil.visibleOrGone(m_learnMoreBtn, showInfo);
    }

    public void updateCompanyLogoVisibility(boolean showCompanyLogo)
    {
        BaseUIUtil.visibleOrGone(m_companyLogo, showCompanyLogo);
    }

    public boolean showIBotRow()
    {
        return false;
    }

    /**
     * This function checks to see if the currently
     * selected Order Type is MIDPRICE
     * @return true if the Order Type is MIDPrice
     * false if otherwise
     */
    public boolean isMidPrice()
    {
        // True only when a value is selected and its token equals MIDPRICE.
        return getValue() != null && BaseUtils.equals(getValue().token(), OrderTypeToken.MIDPRICE);
    }

    /**
     * Return a name containing the associated Order Preset
     * @return the name, if any, containing the Order Preset
     */
    @Override
    public String getOrderPresetName()
    {
        OrderPresets orderPresets = orderRules() != null ? orderRules().orderPresets(): null;
        // Returns an empty string when there are no rules or no presets.
        return orderPresets != null ? orderPresets.presetsName() : "";
    }

    public boolean resetSelectedValueIfOutOfRange()
    {
        // The base version reports false and resets nothing.
        return false;
    }

    public final void syncBasicAlgoSwitch(OrderRulesResponse response, BaseOrderEntryDataHolder.OrderTypeDropDownMode currentMode)
    {
        ArrayAdapter<OrderType> adapter = adapter();
        // The switch row is removed when there is no rules response, during edit mode, or when the
        // response is not algo eligible.
        if (response == null || inEditMode() || !response.algoEligible()) {
            adapter.remove(FAKE_BASIC_ALGO_SWITCH);
        } else {
            // The position check keeps the switch row from being added twice.
            if (adapter.getPosition(FAKE_BASIC_ALGO_SWITCH) < 0) {
                OrderType fakeIbotType = FAKE_IBOT_TYPE;

                // keep the iBot row after the switch row
                int indexOfIBot = adapter.getPosition(fakeIbotType);
                if (indexOfIBot >= 0) {
                    // If the iBot row exists, it is taken out and re-appended after the switch.
                    // For example, with rows [LMT, MKT, IBOT] the result is [LMT, MKT, SWITCH,
                    // IBOT].
                    adapter.remove(fakeIbotType);
                }

                adapter.add(FAKE_BASIC_ALGO_SWITCH);

                if (indexOfIBot >= 0) {
                    adapter.add(fakeIbotType);
                }
            }

            ((OrderTypeDropDownAdapter)adapter).m_currentMode = currentMode;
        }
    }

    public void syncBotSection()
    {
        // The bot section needs both showIBotRow, which is false in this base class, and the
        // adapter's mode to be basic. Otherwise the section is removed.
        if (showIBotRow() && ((OrderTypeDropDownAdapter)adapter()).m_currentMode.basic()) {
            createBotSection(FAKE_IBOT_TYPE);
        } else {
            removeBotSection();
        }
    }

    /**
     * Gives four row types (iBot, edit preset, mid price, basic/algo switch) their own layouts,
     * and passes all other rows to the parent. The switch row's measured width is computed in
     * getView and read back by getRowWidth.
     */
    public static class OrderTypeDropDownAdapter extends ButtonBaseSpinner.DropDownAdapter<OrderType>
    {
        /**
         * Stays 0 until a switch row has been bound with its container found.
         */
        public int m_basicAlgoWidth;
        /**
         * Starts as BasicMode until syncBasicAlgoSwitch writes the mode from the rules response.
         */
        public BaseOrderEntryDataHolder.OrderTypeDropDownMode m_currentMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

        public OrderTypeDropDownAdapter(Context context, int textViewResId, List<OrderType> datalst, ButtonBaseSpinner<OrderType> spinner)
        {
            super(context, textViewResId, datalst, spinner);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            int viewType = getItemViewType(position);
            if (viewType == DropDownRowType.IBOT_KEY.id()) {
                // A passed-in convertView is reused. The click listener below is attached on every
                // bind, not only when the view is inflated.
                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_ask_ibot_spinner_item, parent, false);
                }

                convertView.findViewById(R.id.ask_ibot_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        spinnerEditor().openIBotActivity();
                    }
                });
                return convertView;
            } else if (viewType == DropDownRowType.EDIT_PRESET.id()) {
                if (convertView == null) {
                    // The row text is recomputed on every bind, so a changed preset name shows up.
                    convertView = layoutInflater().inflate(R.layout.order_entry_spinner_item_with_separator, parent, false);
                }
                TextView textView = (TextView)convertView.findViewById(R.id.text1);
                textView.setText(displayString(position));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        spinnerEditor().openPresetEditor();
                    }
                });
                return convertView;
            } else if (viewType == DropDownRowType.MIDPRICE.id()) {
                if (convertView == null) {
                    // Padding is applied only when the view is first inflated, while the selection
                    // is painted on every bind.
                    convertView = layoutInflater().inflate(R.layout.mid_price, parent, false);
                    int padding = L.getDimensionPixels(R.dimen.order_entry_drop_down_item_top_bottom_gap);
                    TextView textMidPrice = convertView.findViewById(R.id.midPriceTextView);
                    textMidPrice.setPadding(0, padding, 0, padding);
                    convertView.setPaddingRelative(L.getDimensionPixels(R.dimen.general_big_gap),0,0,0);
                }
                paintSelection(position, convertView, true);
                return convertView;
            } else if (viewType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                if (convertView == null) {
                    convertView = layoutInflater().inflate(R.layout.order_entry_spinner_ibalgo_item, parent, false);
                }

                RadioButton describable = (RadioButton)convertView.findViewById(R.id.order_type_basic);
                // The radio states follow m_currentMode at bind time. Clicks ask the spinner
                // editor to switch to BasicMode or to IbAlgoModeLimit.
                describable.setChecked(m_currentMode.basic());
                describable.setOnClickListener(v -> spinnerEditor().changeOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode));

                RadioButton algosButton = (RadioButton)convertView.findViewById(R.id.order_type_algos);
                algosButton.setChecked(m_currentMode.ibAlgo());
                algosButton.setOnClickListener(v -> spinnerEditor().changeOrderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit));

                FAQUtils.setupViewForFAQ(convertView.findViewById(R.id.learn_more_btn), FAQUtils.s_showFAQBuildCriteria,
                    v -> spinnerEditor().openIbalgoLearnMore());

                LinearLayout container = convertView.findViewById(R.id.ibalog_switch_container);
                if (container != null) {
                    // twice the wider of the two labels plus both buttons' horizontal paddings
                    m_basicAlgoWidth = (int)(Math.max(algosButton.getPaint().measureText(algosButton.getText().toString()),
                            describable.getPaint().measureText(describable.getText().toString())) * 2
                        + algosButton.getPaddingLeft() + algosButton.getPaddingRight()
                        + describable.getPaddingLeft() + describable.getPaddingRight());
                    // The compound += narrows the float back to int. For example, labels measuring
                    // 40 and 60 px with 8 px padding on each side give 60×2 + 32 = 152, and a 4 px
                    // gap adds 24, making 176.
                    m_basicAlgoWidth += L.getDimension(R.dimen.general_gap) * 6;

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(m_basicAlgoWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    container.setLayoutParams(layoutParams);
                }
                return convertView;
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        public String displayString(int position)
        {
            int viewType = getItemViewType(position);
            if (viewType == DropDownRowType.EDIT_PRESET.id()) {
                String presetName = spinnerEditor().getOrderPresetName();
                // With a non-empty preset name, the name is put into the X format; otherwise the
                // plain row text is used.
                return BaseUtils.isNotNull(presetName) ?
                    String.format(EDIT_PRESET_X_DROPDOWN_ROW_TEXT, presetName):
                    EDIT_PRESET_DROPDOWN_ROW_TEXT;
            } else if (viewType == DropDownRowType.IBOT_KEY.id()) {
                String string = L.getString(R.string.MORE_OPTIONS_ON_IBOT);
                // Only the text before the first newline of the localized string is shown.
                return string.split("\n")[0];
            } else if (viewType == DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                // Joins the two labels with a single space.
                return L.getString(R.string.BASIC) + " " + L.getString(R.string.ALGOS);
            }
            return super.displayString(position);
        }

        public float getRowWidth(TextPaint paint, int position)
        {
            float rowSize = super.getRowWidth(paint, position);

            // Only the switch row has a custom width. It uses the measured width once one exists,
            // and otherwise the parent's width plus twice the left gap.
            if (getItemViewType(position) != DropDownRowType.ORDER_TYPE_IBALGO.id()) {
                return rowSize;
            }

            return m_basicAlgoWidth != 0 ? m_basicAlgoWidth : (rowSize + 2*L.getDimension(R.dimen.order_entry_drop_down_item_left_gap));
        }
    }

    @SuppressWarnings("unchecked")
    public static final Comparator ORDER_TYPE_RANGE_COMPARATOR = new Comparator<OrderType>() {
        @Override
        public int compare(OrderType lhs, OrderType rhs)
        {
            // A null on either side ranks first, without its key being read.
            if (lhs == null) return -1;
            if (rhs == null) return 1;
            // Keys are compared first, then each flag in turn; only two order types with equal keys
            // and the same four flags compare as 0.
            int result = lhs.token().key().compareTo(rhs.token().key());
            // Boolean.compare ranks false before true, so an entry that allows cash quantity sorts
            // after an otherwise equal entry that does not.
            if (result == 0) result = Boolean.compare(lhs.allowsCashQuantity(), rhs.allowsCashQuantity());
            if (result == 0) result = Boolean.compare(lhs.allowsDisplaySize(), rhs.allowsDisplaySize());
            if (result == 0) result = Boolean.compare(lhs.allowsOutsideRTH(), rhs.allowsOutsideRTH());
            if (result == 0) result = Boolean.compare(lhs.allowsUseAlgo(), rhs.allowsUseAlgo());
            return result;
        }
    };
}
