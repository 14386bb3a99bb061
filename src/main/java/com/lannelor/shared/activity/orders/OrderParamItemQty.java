/*
 * Edits the order quantity (size) field of an order entry form on top of a wheel-based double
 * editor, with a drop-down dialog for picking values. Order rules arrive through
 * orderRules(rules), which sets the step increment, display formatter, row label, estimate text,
 * keyboard type and wheel multiplier. update(model) pushes saved order data into the field.
 * Whether the quantity is a cash amount or a unit count is held by the data holder; this class
 * reads it through modelHasCashQuantityMode(), switches it from the drop-down's unit listener, and
 * converts the value in changeCashQuantityMode. Validation and the row label's decoration are
 * derived from the rules, the account, the order type and the security type.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.wheeleditor.DoubleWheelEditor;
import com.lannelor.shared.activity.wheeleditor.DoubleWheelEditorDialogForDropDown;
import com.lannelor.shared.activity.wheeleditor.IntegerWheelEditorDialog;
import com.lannelor.shared.activity.wheeleditor.QuantityWheelEditorDialogForDropdown;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.QuantityWheelControllerForDropdown;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.tags.FixTags;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderStatus;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.S;

@SuppressWarnings("unchecked")
public class OrderParamItemQty extends DoubleWheelEditor {
    /**
     * Looked up only when estimateComp passes the BaseUtils.isNull check, so it can be null; the
     * constructor hides it for crypto.
     */
    public final TextView              m_estimateText;
    /**
     * Non-null only while the drop-down is open: createDoubleDropDownDialog assigns it and
     * onDialogDismissed clears it, and the unit listener below works on it.
     */
    public QuantityWheelEditorDialogForDropdown m_dropDown;
    public SecType                     m_secType;
    public final View                  m_editorContainer;
    /**
     * Format taken from rules.sizeDisplayFormatter(); null until rules arrive, and handed to
     * getFormattedQuantityDisplayString in getDisplayString.
     */
    public String                      m_displayFormatter;
    /**
     * Position text stored by updatePositionInDropdown and passed to each new or re-initialised
     * drop-down; also decides in applyEditorAndLabelVisibility whether the drop-down button stays.
     */
    public String                      m_position;
    public String                      m_displayName;
    /**
     * When true at dismissal, reopenDropdownIfNeeded shows the drop-down once more and clears the
     * flag.
     */
    public boolean                     m_reopenDropdown;
    /**
     * Rewritten by every midpointPreferred() call; syncMidpointPreferred reads it to decide
     * whether a refresh is needed.
     */
    public final AtomicBoolean         m_midpointPreferredAvailable = new AtomicBoolean(false);
    public final static String         QUANTITY_LABEL = L.getString(R.string.QUANTITY);
    /**
     * Only resolved for crypto, so every use must allow null.
     */
    public final TextView              m_qtyExtraLabel;

    public OrderParamItemQty(OrderEntryDataHolder dataHolder, Activity ctx,
                             ArrayList<String> choices, View attachPoint,
                             int rowLbl, int paramEditor, int editComp, int dropDownComp, int qtyExtraLbl,
                             int estimateComp,
                             final OrderChangeCallback orderChangeCallback) {
        // The provider may be missing, in which case no content view is passed to the base editor.
        super(dataHolder.provider() == null ? null : dataHolder.provider().contentView(),
            dataHolder, ctx, choices, attachPoint, Integer.MAX_VALUE, rowLbl, paramEditor, editComp,
              dropDownComp,qtyExtraLbl, orderChangeCallback);

        m_estimateText = BaseUtils.isNull(estimateComp) ? null : (TextView) attachPoint.findViewById(estimateComp);
        m_editorContainer = attachPoint.findViewById(R.id.QtyEditorContainer);
        IOrderEditProvider orderEditProvider = dataHolder() != null ? dataHolder().provider() : null;

        // Resolved once here and reused afterwards; it stays UNKNOWN when there is no provider or
        // record at construction time.
        m_secType = orderEditProvider != null && orderEditProvider.getRecord() != null ?
            SecType.get(orderEditProvider.getRecord().secType()) : SecType.UNKNOWN;

        // Crypto gets the extra unit label and loses the estimate line; other types keep the
        // estimate and have no extra label.
        m_qtyExtraLabel = isCrypto() ? (TextView) attachPoint.findViewById(R.id.QtyExtraLabel) :  null;
        BaseUIUtil.visibleOrGone(!isCrypto(), m_estimateText);
    }

    public boolean isCrypto() {
        return SecType.isCrypto(m_secType);
    }

    @Override
    public boolean allowValueLessThanStep() {
        // In cash mode a value below the step is never accepted.
        if (modelHasCashQuantityMode()) {
            return false;
        }

        final Integer multiplier = requiredMultiple();
        final Double step = increment() != null ? increment() : 0d;

        // Without a required multiple any small value is accepted; otherwise only when the
        // multiple is smaller than the step, e.g. multiple 1 and step 100 gives true, multiple 100
        // and step 100 gives false.
        return S.isNull(multiplier) || multiplier < step;
    }

    @Override
    public int fractionalQty() {
        // Cash mode or unsupported fractions give zero decimals; otherwise the rules' fractional
        // size, defaulting to 0 when rules or the value are missing.
        if (!supportsFractionalSize()) {
            return 0;
        }

        OrderRulesResponse rules = orderRules();
        return S.safeUnbox(rules != null ? rules.quantityFractionalSize() : null, 0);
    }

    @Override
    public Integer requiredMultiple() {
        OrderRulesResponse response = orderRules();
        return response != null ? response.requiredMultiple() : null;
    }

    @Override
    public void orderRules(OrderRulesResponse rules) {
        // The base call comes first so that orderRules() already returns the new rules in the
        // steps below.
        super.orderRules(rules);

        // The increment is set before the estimate and editor refresh so they see the step for
        // these rules; rules must be non-null, since its getters are called directly.
        setupIncrement();

        m_displayFormatter = rules.sizeDisplayFormatter();
        setDisplayName(rules);
        refreshEstimate();
        setupEditor();
        dataHolder().syncMarketDataUi();

        // The wheel's multiplier follows the rules' required multiple, which may be null.
        wheelLogicHolder().multiplier(rules.requiredMultiple());

        checkCryptoSpecificFields();
    }

    /**
     * Does nothing when there is no inline text editor.
     */
    public final void setupEditor() {
        EditText editControl = inlineTextEditor();
        if (editControl == null)
            return;

        setInputType(editControl);
    }

    /**
     * Non-crypto uses the rules' size display name when present, else the generic quantity label;
     * crypto shows the amount label only for a buy at market, and the generic label otherwise;
     * m_displayName is only updated on the non-crypto path.
     */
    public void setDisplayName(final OrderRulesResponse rules) {
        String qtyLabel= QUANTITY_LABEL;

        if(!isCrypto()) {
            m_displayName = rules != null ? rules.sizeDisplayName() : null;
            if (BaseUtils.isNotNull(m_displayName)) {
                qtyLabel = m_displayName;
            }
        } else if ('B' == dataHolder().side() && dataHolder().orderTypeToken() ==
            OrderTypeToken.MARKET) {
            qtyLabel = L.getString(R.string.QTY_IN_AMOUNT);
        }

        rowLabel().setText(qtyLabel);
        setExtraLabel();
    }

    public void setExtraLabel() {
        // Only the crypto label exists; it is hidden when the text is null.
        if(m_qtyExtraLabel != null) {
            final String t = qtyExtraLabelText();
            m_qtyExtraLabel.setText(BaseUtils.notNull(t));
            BaseUIUtil.visibleOrGone(BaseUtils.isNotNull(t), m_qtyExtraLabel);
        }
    }

    /**
     * Returns the trading currency in cash mode and the record's underlying otherwise; null when
     * the holder or rules are missing.
     */
    public final String qtyExtraLabelText() {
        OrderEntryDataHolder holder = dataHolder();
        OrderRulesResponse rules = orderRules();

        if (holder == null || rules == null) {
            return null;
        }

        boolean hasCashQty = modelHasCashQuantityMode();
        AbstractRecord rec = holder.provider().getRecordOrSnapshot();

        return hasCashQty ? rules.tradingCurrency() : rec != null ? rec.underlying() : null;
    }

    @Override
    public void setInputType(EditText editControl) {
        OrderEntryDataHolder holder = dataHolder();
        IOrderEditProvider provider = holder != null ? holder.provider() : null;

        // The security type is resolved again here from the current record instead of reusing
        // m_secType.
        SecType secType = provider == null || provider.getRecord() == null ? SecType.UNKNOWN :
            SecType.get(provider.getRecord().secType());

        // A decimal keyboard is offered for fund sells or exchanges, when fractional sizes are
        // supported, or when the current value already has a fraction, so that an existing value
        // like 1.5 can still be edited.
        if (OrderUtils.isFundSellOrExchange(holder != null ? holder.side() : null, secType)
            || supportsFractionalSize()
            || WheelAdapterLogicHolder.hasFractionalPart(getValue())) {
            editControl.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else {
            editControl.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Cash mode always disables fractional sizes; the IgnoreCurrentMode variant is what
     * changeCashQuantityMode uses to decide whether a cash-to-units conversion keeps fractions.
     */
    public boolean supportsFractionalSize() {
        return supportsFractionalSizeIgnoreCurrentMode() && !modelHasCashQuantityMode();
    }

    public boolean supportsFractionalSizeIgnoreCurrentMode() {
        OrderEntryDataHolder holder = dataHolder();

        OrderType orderType = holder != null ? holder.orderType() : null;
        Account  account = holder != null ? holder.account() : null;

        return OrderUtils.supportsFractionalSize(orderRules(), account, orderType, m_secType);
    }

    @Override
    public OrderParamItemDescription getFieldDescription() {
        return BaseOrderEntryDataHolder.FIELD_QUANTITY;
    }

    @Override
    public void showDropDownDialog(Activity ctx, View anchor) {
        super.showDropDownDialog(ctx, anchor);

        // After the dialog is shown, the cash-quantity intro is marked as done.
        SharedFactory.getClient().newIntroManager().markIntroAsDone("CASH_QTY_BLINK");
    }

    @Override
    public DoubleWheelEditorDialogForDropDown createDoubleDropDownDialog(Activity ctx,
                                                                              Intent intent,
                                                                              IntegerWheelEditorDialog.OnClickListener clickListener,
                                                                              ViewGroup rootView,
                                                                              View anchor) {
        // Builds the drop-down dialog, stores it in m_dropDown, and passes the cash/shares switch
        // flag both through the intent and the constructor.
        BaseOrderEntryDataHolder holder = dataHolder();
        final boolean hasCashMode = modelHasCashQuantityMode();
        final boolean showCashSharesSwitch = displayCashSharesSwitch();
        intent.putExtra("com.lannelor.activity.wheeleditor.qty.cash.shares.switch", showCashSharesSwitch);
        OrderRulesResponse rules = orderRules();
        final boolean isNewOrder = holder != null && holder.isNewOrder();

        m_dropDown = new QuantityWheelEditorDialogForDropdown(ctx, intent, clickListener,
            rootView, anchor, m_unitSelectorListener,
            rules != null ? rules.tradingCurrency() : null, showCashSharesSwitch,
            hasCashMode,
            isNewOrder);

        // an existing order in cash mode gets no position in the drop-down
        m_dropDown.updatePosition(isNewOrder|| !hasCashMode ? m_position : "", m_secType.isStock());

        // Uses the same threshold as hideStepperControls: more than 6 fractional digits hides the
        // wheel container.
        final boolean showBigButtons = !hideStepperControls(orderRules());
        m_dropDown.setWheelContainerVisibility(showBigButtons);

        return m_dropDown;
    }

    /**
     * Never for crypto; otherwise shown when cash mode is on or the context allows it.
     */
    private boolean displayCashSharesSwitch() {
        return (modelHasCashQuantityMode() || isCashQuantityModeAllowed()) && !isCrypto();
    }

    @Override
    public void onDialogDismissed() {
        // Cleared before any reopen so showDropDownDialog builds a fresh dialog.
        m_dropDown = null;

        reopenDropdownIfNeeded();

        // The fractions ad is updated after the dismissal handling.
        dataHolder().updateFractionsAd();
    }

    public final void reopenDropdownIfNeeded() {
        if (m_reopenDropdown) {
            showDropDownDialog(m_ctx, inlineControl().dropDownButton());
            m_reopenDropdown = false;
        }
    }
    
    @Override
    public void update(final Object model) {
        // The model must be an AbstractOrderData, or the cast throws.
        AbstractOrderData data = (AbstractOrderData) model;
        Object quantity = data.getQuantity();
        Boolean isInCash = data.isInCash();

        if (isInCash != null) {
            // Cash mode is applied before the value so formatting and the estimate run under the
            // right mode.
            dataHolder().setCashQuantityMode(isInCash);
        }

        Double quantityVal;
        if (quantity instanceof Double) {
            quantityVal = (Double) quantity;
        }
        else {
            // A non-Double quantity is parsed from its text; null becomes an empty string for
            // getObject.
            String quantityStr = quantity != null ? quantity.toString() : "";
            quantityVal = getObject(quantityStr);
        }
        setValue(quantityVal);

        //disable editing quantity field if editing child order
        if (!inEditMode() || data.getParentOrderId() == null ||
            !OrderStatus.isPreSubmitted(data.getOrderStatus() != null ? data.getOrderStatus().toString() : null)) {
            setEnabled(true);
        }
        else {
            setEnabled(false);
        }

        // Crypto labels depend on side and order type, so they are refreshed after each model
        // update.
        checkCryptoSpecificFields();
    }

    @Override
    public void applyEditorAndLabelVisibility(boolean containerControlsOnly) {
        super.applyEditorAndLabelVisibility(containerControlsOnly);

        if (m_editorContainer != null) {
            // Container visibility follows the flag; stepper and drop-down rules only apply when
            // the full editor is shown.
            m_editorContainer.setVisibility(containerControlsOnly ? View.GONE : View.VISIBLE);

            if (!containerControlsOnly && hideStepperControls(orderRules())) {
                hidePlusMinusControls(true);
                // The drop-down button is kept only when there is a position or a cash/shares
                // switch to show.
                if (!OrderUtils.hasPosition(m_position) && !displayCashSharesSwitch()) {
                    hideDropDown(true);
                }
            }
        }
    }

    public static boolean hideStepperControls(OrderRulesResponse rules) {
        // For example, a fractional size of 8 hides the steppers, 6 keeps them, and missing rules
        // count as 0.
        return S.safeUnbox(rules != null ? rules.quantityFractionalSize() : null, 0) > 6;
    }

    @Override
    public void applyValue(Double value) {
        OrderEntryDataHolder holder = dataHolder();
        OrderType orderType = holder != null ? holder.orderType() : null;

        // When cash mode is on but the account or order type rejects it, the incoming value is
        // dropped and the current value re-applied.
        if (!noCashOrCashSupportedByAccount() || !noCashOrCashSupportedByOrderType(orderType)) {
            super.applyValue(currentValue());

            // Label, keyboard and decoration are refreshed for the rejected case.
            validateFractionalAndCashSetup();
            return;
        }

        super.applyValue(value);
    }

    @Override
    public void setValue(Double value) {
        super.setValue(value);

        // Every value change updates the estimate text.
        refreshEstimate();
    }

    @Override
    public void openedDropdown() {
        super.openedDropdown();

        dataHolder().cashQuantityAdShown();
    }

    public void refreshEstimate() {
        OrderEntryDataHolder holder = dataHolder();

        // A missing holder or a finished order hides the estimate.
        if (holder == null || holder.isDone()) {
            BaseUIUtil.visibleOrGone(false, m_estimateText);
            return;
        }

        // Shown only for non-crypto types whose security type and order type permit an estimate
        // and when a midpoint price exists; the midpointPreferred() call also refreshes
        // m_midpointPreferredAvailable.
        if (!isCrypto() && SecType.showQtyEstimate(holder.secType()) &&
            !S.isNull(midpointPreferred()) &&
            OrderTypeToken.showQtyEstimate(holder.orderTypeToken())) {
            m_estimateText.setVisibility(View.VISIBLE);
            m_estimateText.setText(holder.getQuantityEstimateForDisplay(orderRules(), true, true));
        } else {
            BaseUIUtil.visibleOrGone(false, m_estimateText);
        }
    }

    public String verify() {
        OrderRulesResponse orderRules = orderRules();
        final OrderEntryDataHolder dataHolder = dataHolder();

        if(orderRules == null || dataHolder == null) {
            // Returns null, meaning no message, while rules or the holder are missing.
            return null;
        }

        Double val = getValue();
        String field = getDisplayString(val);

        final String verifyRes = OrderUtils.verify(val, field, dataHolder.account(),
            dataHolder.orderType(), orderRules, modelHasCashQuantityMode(),
            dataHolder.algoPramsIfSelected(), m_secType);

        // The decoration is refreshed as a side effect, whatever the verify result.
        validateFractionalAndCashSetup();

        return verifyRes;
    }

    @Override
    public String getString(Double value) {
        // A null value is shown as an empty string.
        if(value == null) {
            return "";
        }

        OrderRulesResponse rules = orderRules();
        final DecimalFormat dfmt = rules != null ? rules.fundSellSideFormatter() : null;
        // Formatting depends on security type, order side and the fund sell-side formatter, and
        // the result is forced to left-to-right direction.
        String result = OrderRulesResponse.formatDoubleForSizeControl(value, m_secType, dataHolder().side(), dfmt);
        return BaseUIUtil.forceLTRTextDirection(result).toString();
    }

    @Override
    public String getDisplayString(Double value) {
        if(value == null) {
            return "";
        }

        try {
            final View editor = inlineTextEditor();
            // Treated as numeric input while the editor has focus, and always for crypto.
            final boolean isNumericInput = (editor != null && editor.hasFocus()) || isCrypto();
            OrderRulesResponse rules = orderRules();
            return OrderRulesResponse.getFormattedQuantityDisplayString(value, isNumericInput, m_displayFormatter, m_secType,
                rules != null ? rules.tradingCurrency() : "", modelHasCashQuantityMode(), dataHolder().side(), false,
                rules != null ? rules.fundSellSideFormatter() : null);
        }
        catch (UnknownFormatConversionException e) {
            // If the display format cannot be applied, the plain double text is used.
            return value.toString();
        }
    }

    @Override
    public Double getObject(String text) {
        if(BaseUtils.equals(text, " ")) {
            return super.getObject(text);
        }

        return super.getObject(text);
    }

    /**
     * Updates the open drop-down first, then stores the position and re-runs the label processing.
     */
    public void updatePositionInDropdown(String position) {
        if (m_dropDown != null) {
            m_dropDown.updatePosition(position, m_secType.isStock());
        }

        m_position = position;
        processLabel();
    }

    @Override
    public int fixId() {
        return FixTags.SIZE.fixId();
    }

    /**
     * Mode switches happen only when the chosen unit differs from the current mode, so a repeated
     * selection does nothing.
     */
    public QuantityWheelControllerForDropdown.IUnitSelectorListener m_unitSelectorListener =
        new QuantityWheelControllerForDropdown.IUnitSelectorListener() {
            @Override
            public void onSharesSelected() {
                boolean dataHolderHasCash = modelHasCashQuantityMode();

                if (dataHolderHasCash) {
                    dataHolder().switchCashQuantityMode();
                    reinitDropdown();
                }
            }

            @Override
            public void onCashSelected() {
                boolean dataHolderHasCash = modelHasCashQuantityMode();

                if (!dataHolderHasCash) {
                    dataHolder().switchCashQuantityMode();
                    reinitDropdown();
                }
            }

            @Override
            public void applyPosition(double posval) {
                // Called from the open dialog, so m_dropDown is expected to be set here.
                m_dropDown.dismiss();
                dataHolder().applyPositionValue(posval);
            }

            // Rebuilds the dialog's intent from the current value, so the drop-down shows it under
            // the new mode.
            public final void reinitDropdown() {
                Intent intent = new Intent();
                intent.putExtra("com.lannelor.activity.wheeleditor.init_info", createInitValues(getValue()));

                final boolean showCashSharesSwitch = displayCashSharesSwitch();
                intent.putExtra("com.lannelor.activity.wheeleditor.qty.cash.shares.switch", showCashSharesSwitch);

                m_dropDown.reInit(intent, m_position, showCashSharesSwitch, m_secType.isStock());
            }
        };

    /**
     * The quantity row is always made visible.
     */
    @Override
    public void checkVisibility() {
        setContainerVisible(true);
    }

    /**
     * Label, keyboard type and decoration are refreshed in this order from the current value.
     */
    public void validateFractionalAndCashSetup() {
        syncLabelAndEditor(getValue());
        setupEditor();
        showInvalidDecorationForFractionalSizeOrCash();
    }

    /**
     * Starts from the base validity check; with rules present, all four verifyFractionPrecision
     * overloads (order type, value, account and sec type, algo strategy) must return false;
     * without rules the base result is returned.
     */
    private boolean isFractionSizeCorrectAndSupported() {
        Double val = getValue();
        boolean checkFractionalSizeOK = super.isValidValue(val);
        OrderRulesResponse orderRules = orderRules();

        if (checkFractionalSizeOK && orderRules != null) {
            final OrderEntryDataHolder dataHolder = dataHolder();
            OrderType orderType = dataHolder != null ? dataHolder.orderType() : null;
            final Account account = dataHolder != null ? dataHolder.account() : null;
            final String strategy = dataHolder != null ? dataHolder.ibalgoStrategy() : null;

            checkFractionalSizeOK = !orderRules.verifyFractionPrecision(orderType, val) &&
                !orderRules.verifyFractionPrecision(val.doubleValue()) &&
                !orderRules.verifyFractionPrecision(account, val, m_secType) &&
                !orderRules.verifyFractionPrecision(strategy, val);
        }
        return checkFractionalSizeOK;
    }

    /**
     * False without a holder; true when not in cash mode, when the account is null or a hint, or
     * when the account supports cash size.
     */
    public final boolean noCashOrCashSupportedByAccount() {
        final OrderEntryDataHolder dataHolder = dataHolder();
        final Account account = dataHolder != null ? dataHolder.account() : null;

        return dataHolder != null && (!modelHasCashQuantityMode() || Account.isNullOrHint(account) ||
            account.supportsCashSize());
    }

    /**
     * Same pattern for the order type: a null order type does not block cash mode.
     */
    public boolean noCashOrCashSupportedByOrderType(final OrderType orderType) {
        return dataHolder() != null && (!modelHasCashQuantityMode() || OrderType.isNull(orderType) ||
            orderType.allowsCashQuantity());
    }

    public boolean modelHasCashQuantityMode() {
        BaseOrderEntryDataHolder dataHolder = dataHolder();
        return dataHolder != null && dataHolder.isCashQuantityMode();
    }

    @Override
    public void applyInvalidDecoration() {
        super.applyInvalidDecoration();
        showInvalidDecorationForFractionalSizeOrCash();
    }

    private void showInvalidDecorationForFractionalSizeOrCash() {
        // The row label decoration flag is true when cash mode is off or allowed and the
        // fractional check passes.
        final boolean setInvalid = dataHolder() != null && (!modelHasCashQuantityMode() || isCashQuantityModeAllowed())
            && isFractionSizeCorrectAndSupported();

        applyRowLabelInvalidDecoration(setInvalid);
    }

    /**
     * setupIncrement reads the holder's mode, so the holder should already be in newMode for
     * increment() below to match.
     */
    public void changeCashQuantityMode(boolean newMode, Double value) {
        setupIncrement();

        // An explicit value is set as is, with no conversion.
        if(value != null) {
            setValue(value);
            setupEditor();
            return;
        }

        Double currentQuantity = getValue();

        if(S.isNull(currentQuantity)) {
            return;
        }

        final OrderEntryDataHolder dataHolder = dataHolder();
        // Price per unit used for the conversion; 1 when unavailable, which leaves the number
        // unchanged.
        Double currentAmount = dataHolder != null ? dataHolder.calculatePriceForAmount() : null;

        if(S.isNull(currentAmount)) {
            currentAmount = 1.;
        }

        OrderRulesResponse response = orderRules();
        double convertedQuantity;
        Double increment = null;

        if (!newMode) { // switch cash -> shares
            // Cash to units: divides by price, flooring unless fractions are allowed, e.g. 250 at
            // price 25 gives 10.
            double quantitySizeNoFractional = supportsFractionalSizeIgnoreCurrentMode() ? currentQuantity/currentAmount
                : Math.floor(currentQuantity / currentAmount);
            convertedQuantity = quantitySizeNoFractional;
            increment = increment();
        } else { // switch shares -> cash
            // Units to cash: multiplies by price, e.g. 10 at price 25 gives 250, rounded by the
            // cash increment if set.
            convertedQuantity = currentQuantity * currentAmount;
            Integer cashQtyIncrement = response != null ? response.cashQuantityIncrement() : null;
            increment = cashQtyIncrement != null ? cashQtyIncrement.doubleValue() : null;
        }

        // Rounds to the nearest increment only above one increment: 250 with step 100 gives
        // Math.round(2.5) * 100 = 300, while 50 stays 50; crypto cash-to-units skips this.
        if((!isCrypto() || newMode) && (increment != null) && (convertedQuantity > increment)) {
            convertedQuantity = Math.max(Math.round(convertedQuantity / increment) * increment, increment);
        }

        // Crypto cash-to-units keeps quantityFractionalSize decimals with HALF_DOWN, e.g. 100 /
        // 30000 at 4 decimals gives 0.0033; every other case is rounded to a whole number.
        double value2Set = isCrypto() && !newMode && response != null ?
            BigDecimal.valueOf(convertedQuantity).setScale(S.safeUnbox(response.quantityFractionalSize(), 0),
            RoundingMode.HALF_DOWN).doubleValue() : Math.round(convertedQuantity);

        setValue(value2Set);
        setupEditor();
    }

    public void onOrderTypeChanged(){
        checkCryptoSpecificFields();
    }

    /**
     * Crypto labels depend on side and order type, so they are refreshed here when the holder
     * exists.
     */
    public void checkCryptoSpecificFields() {
        OrderEntryDataHolder holder = dataHolder();
        if (isCrypto() && holder != null) {
            setDisplayName(orderRules());
        }
    }

    public boolean isCashQuantityModeAllowed() {
        OrderEntryDataHolder holder = dataHolder();

        OrderType orderType = holder != null ? holder.orderType() : null;
        Account account = holder != null ? holder.account() : null;
        AbstractRecord record = holder != null  ? holder.provider().getRecordOrSnapshot() : null;
        // Unlike m_secType, this is null when there is no record.
        SecType secType = record != null ? SecType.get(record.secType()) : null;

        return OrderUtils.isCashQtyAllowed(orderType, orderRules(), account, secType);
    }

    private void setupIncrement() {
        final OrderRulesResponse orderRules = orderRules();
        if ( orderRules == null ) {
            return;
        }
        boolean cashMode = dataHolder() != null && modelHasCashQuantityMode();
        final Integer inc = cashMode ? orderRules.cashQuantityIncrement() : orderRules.sizeIncrement();
        // Cash mode uses the cash increment, units use the size increment; 100 is the fallback
        // when the rules give none.
        final Integer incrementI = S.isNull(inc) ? 100 : inc;
        S.log(String.format("OrderParamItemQty.setupIncrement: %s-> increment=%s", cashMode ? "Dollar QTY ": "Shares QTY", incrementI));
        increment(incrementI.doubleValue());
    }

    public final Double midpointPreferred() {
        final OrderEntryDataHolder dataHolder = dataHolder();
        final IOrderEditProvider provider = dataHolder != null ? dataHolder.provider() : null;

        // Each call also records whether a midpoint price exists in m_midpointPreferredAvailable.
        Double midpointPrice = FractionalSizeUtils.midpointPreferred(provider != null ? provider.getRecordOrSnapshot() : null,
                provider != null ? provider.orderRules() : null);
        m_midpointPreferredAvailable.set(!S.isNull(midpointPrice));

        return midpointPrice;
    }

    public void syncMidpointPreferred() {
        // Acts only while the last check found no midpoint, rechecking decoration and estimate.
        if (!m_midpointPreferredAvailable.get()) {
            showInvalidDecorationForFractionalSizeOrCash();
            refreshEstimate();
        }
    }

    public void onEstimateQuantityChanged(Double qtyEstimate) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null && isValidValue(qtyEstimate)) {
            // Nothing is refreshed while any quantity-related field is being edited.
            if (holder.qtyFieldsInEditing()) { // if some of QTY related fields editing at the moment don't do any refreshing
                S.log("OrderParamItemQty.onEstimateQuantityChanged: editor has focus, don't refresh estimate");
                return;
            }

            boolean sharesMode = !holder.isCashQuantityMode();
            // The estimate is converted by price into the current unit, units or cash.
            double convertedQuantity =
                    OrderUtils.calculateCryptoQuantityEstimate(orderRules(), holder.calculatePriceForAmount(),
                    sharesMode, qtyEstimate);

            if (isValidValue(convertedQuantity)) {
                setValue(convertedQuantity);
                // An applied estimate counts as a user change and redraws the control.
                changedByUser(true);
                invalidate();
            }
        }
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    @Override
    public boolean allowNegativeValue() {
        // Quantities can never be negative.
        return false;
    }

    @Override
    public boolean allowZeroValue() {
        // A zero quantity is rejected as well.
        return false;
    }

    @Override
    public int  hiddenFocusRequesterId() {
        return R.id.hidden_focus_requester_qty;
    }

    public String position() {
        return m_position;
    }
}
